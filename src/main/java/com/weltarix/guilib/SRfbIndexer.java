/*
 * Builds a seek index and a context file next to a recorded SRFB session. The constructor opens
 * the recording (or stdin), creates filename.idx and filename.con, and reads the file header and
 * session info on the caller's thread. It then starts SRfbThread, which parses every byte the
 * caller writes to out_stream() through a pipe; main does this by copying the rest of rfb_stream()
 * into it. About every 500 KB of packet data the thread appends an index record and a canvas
 * snapshot. close() sends an EOF packet, waits for the thread, patches the total duration into the
 * index header and closes every stream.
 */
package com.weltarix.guilib;

import com.weltarix.guilib.util.BytesConverter;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.RandomAccessFile;

public class SRfbIndexer {

    /**
     * Each output file is opened twice: the DataOutputStream appends records in order, and the
     * matching RandomAccessFile overwrites fixed positions that are only known later.
     */
    DataOutputStream index_stream;
    DataOutputStream context_stream;

    InputStream rfb_is;
    RandomAccessFile index_fs;
    RandomAccessFile context_fs;
    KeyMouseEventDumper eventDumper;

    SRfbThread th;
    PipedOutputStream os;
    /**
     * Bytes consumed by the file header and session info on the caller's thread. The piped stream
     * starts after them, so adding this to the thread's pointers gives offsets in the source file.
     */
    int rfb_off;
    /**
     * Size of the .con header: the magic string plus the two version bytes.
     */
    int con_off;
    String clipEncode;

    public SRfbIndexer(
            boolean from_stdin,
            String filename, boolean want_events, boolean human_readable,
            String clip_charset)
            throws Exception {
        createStreams(from_stdin, filename);
        initialize(filename, want_events, human_readable, clip_charset);
        startThread();
    }

    public SRfbIndexer(String filename, boolean want_events, boolean human_readable,
                       String clip_charset)
            throws Exception {
        this(false, filename, want_events, human_readable, clip_charset);
    }

    public SRfbIndexer(String filename, boolean want_events,
                       String clip_charset)
            throws Exception {
        this(filename, want_events, false, clip_charset);
    }

    public SRfbIndexer(String filename)
            throws Exception {
        this(filename, true, "ISO-8859-1");
    }

    public OutputStream out_stream() {
        return os;
    }

    public InputStream rfb_stream() {
        return rfb_is;
    }

    public KeyMouseEventDumper getEventDumper() {
        return eventDumper;
    }

    /**
     * Stored for the thread's own initialize, and applied straight away when the thread has
     * already built its SRfbProto.
     */
    public void setClipEncode(String clipEncode) {
        this.clipEncode = clipEncode;
        if (th != null && th.rfb != null) {
            th.rfb.setClipEncode(this.clipEncode);
        }
    }

    /**
     * The EOF packet is what ends the thread: its readHeader throws EOFException on that type,
     * which leaves run() through its catch block. Closing the pipe afterwards makes any further
     * read end the stream.
     */
    public void close()
            throws IOException {
        DataOutputStream dos = new DataOutputStream(os);
        dos.write(SRfbProto.RfbEOF);
        dos.write(BytesConverter.int24_2_bytes(-1));
        dos.writeInt(-1);
        os.flush();
        os.close();

        try {
            // Waits at most 120 seconds, so onClose can still run while the thread is alive.
            th.join(120000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        th.onClose(); // after join(), once the thread has seen the last stamp

        if (rfb_is != null) {
            rfb_is.close();
            rfb_is = null;
        }

        if (index_fs != null) {
            index_fs.close();
            index_fs = null;
        }

        if (context_fs != null) {
            context_fs.close();
            context_fs = null;
        }

        if (index_stream != null) {
            index_stream.flush();
            index_stream.close();
            index_stream = null;
        }

        if (context_stream != null) {
            context_stream.flush();
            context_stream.close();
            context_stream = null;
        }

        if (eventDumper != null) {
            eventDumper.close();
            eventDumper = null;
        }
    }

    /**
     * The FileOutputStreams create or truncate .idx and .con before the RandomAccessFiles open the
     * same paths for patching.
     */
    void createStreams(boolean from_stdin, String filename)
            throws FileNotFoundException {
        index_stream = new DataOutputStream(new FileOutputStream(filename + ".idx"));
        context_stream = new DataOutputStream(new FileOutputStream(filename + ".con"));
        rfb_is = from_stdin ? System.in : new FileInputStream(filename);
        index_fs = new RandomAccessFile(filename + ".idx", "rw");
        context_fs = new RandomAccessFile(filename + ".con", "rw");
    }

    /**
     * Consumes the header and session info from rfb_is before the pipe thread exists. Whatever the
     * caller reads from rfb_is afterwards starts at the first packet, which is what the thread
     * expects to receive.
     */
    public void initialize(String file_name_base, boolean want_events, boolean human_readable,
                           String clip_charset)
            throws Exception {
        SRfbInputStream sis;
        SRfbProto rfb;
        SessionInfo sinfo;

        sis = new SRfbInputStream(rfb_is);
        rfb = new SRfbProto(sis);

        sinfo = new SessionInfo();

        rfb.readSRfbHeader();
        rfb.readSessionInfo(sinfo);

        if (want_events) {
            // Event times are based on the session's recorded start time.
            eventDumper = new KeyMouseEventDumper(file_name_base + ".evt", sinfo.getStartTime(), human_readable);
        }

        rfb_off = (int) rfb.getStreamPointer(); // full pointer
        con_off = SRfbProto.ConFileMagic.length() + 2;

        this.clipEncode = clip_charset;
    }

    /**
     * The pipe is connected only when a thread that is not yet running is returned; createThread
     * hands back an existing live thread unchanged.
     */
    void startThread()
            throws IOException {
        th = createThread();
        if (!th.isAlive()) {
            os = new PipedOutputStream();
            os.connect(th.is);
            th.start();
        }
    }

    SRfbThread createThread()
            throws IOException {
        if (th != null && th.isAlive()) {
            return th;
        }

        th = new SRfbThread();
        return th;
    }

    /**
     * Accepts "file [human]" or "stdin base [human]". For {"stdin","rec","human"} it reads
     * System.in and writes rec.idx, rec.con and rec.evt in readable form. A lone "stdin" argument
     * is opened as a file of that name.
     */
    public static void main(String[] argv)
            throws Exception {
        if (argv.length == 0 || argv[0] == null) {
            throw new Exception("SRFB filename not specified");
        }

        boolean from_stdin = false;

        if (argv.length >= 2 && argv[0].equalsIgnoreCase("stdin")) {
            from_stdin = true;
        }

        boolean human_readable = false;
        if (from_stdin && argv.length >= 3 && argv[2].equalsIgnoreCase("human")) {
            human_readable = true;
        } else if (!from_stdin && argv.length >= 2 && argv[1].equalsIgnoreCase("human")) {
            human_readable = true;
        }

        SRfbIndexer indexer = new SRfbIndexer(
                from_stdin,
                argv.length >= 2 && from_stdin ? argv[1] : argv[0],
                true,
                human_readable,
                "UTF-8");

        int x;
        try {
            // Copies byte by byte into the pipe; the finally block makes sure close() still writes
            // the EOF packet and patches the index when a read fails.
            while ((x = indexer.rfb_stream().read()) != -1) {
                indexer.out_stream().write(x);
            }
        } finally {
            indexer.close();
        }
    }

    /**
     * Parses the piped packet stream, replays it onto a canvas and writes the index and context
     * records.
     */
    class SRfbThread extends Thread {

        PipedInputStream is;
        SRfbProto rfb;
        SRfbCanvas canvas;
        /**
         * Highest packet stamp seen, together with the wall-clock time at which it was last
         * reached.
         */
        int maxstamp = 0;
        long basetime = System.currentTimeMillis();
        /**
         * Offset within the .con body where the next context packet starts, used to patch its
         * length field.
         */
        long fp_packet_len = 0;

        public SRfbThread()
                throws IOException {
            is = new PipedInputStream();
        }

        public void run() {
            try {
                initialize();

                final int block_size = 500;
                long con_fp = 0;
                int con_len = 0;
                // acc counts kilobytes consumed since the last index entry. It starts at -1 so
                // that an entry and a snapshot are written before the first packet is read.
                double acc = -1;
                double peak_in = 0;

                // The loop ends only through an exception, normally the EOFException raised by the
                // EOF packet that close() writes.
                while (true) {
                    long fp1 = rfb.getStreamPointer();

                    // Each entry is 20 bytes: int stamp, long source offset, long .con offset.
                    // With packets of 300 KB and then 250 KB, acc reaches 550 and the next pass
                    // writes an entry and resets acc.
                    if (acc >= block_size || acc < 0) {
                        acc = 0;

                        index_stream.writeInt(rfb.getPacketStamp());
                        index_stream.writeLong(fp1 + rfb_off);
                        index_stream.writeLong(con_fp + con_off);

                        con_len = writeContext(context_stream, canvas, rfb.getPacketStamp());
                        con_fp += con_len;
                    }

                    rfb.readPacket();
                    // Context packets restore canvas state directly; every other packet goes
                    // through normal protocol processing so that the canvas stays current for the
                    // next snapshot.
                    if (rfb.getPacketType() == SRfbProto.RfbContextPacket) {
                        canvas.loadContext(rfb.getIn());
                    } else {
                        canvas.processNormalProtocol();
                    }

                    writeStampMax(rfb.getPacketStamp());

                    long fp2 = rfb.getStreamPointer();

                    acc += (fp2 - fp1) / 1024.0;

                } // end while

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs on the thread, so the version message and server init must be the first bytes
         * written to the pipe.
         */
        void initialize()
                throws Exception {
            // Create a new SRfbProto object with the is stream.
            rfb = new SRfbProto(new SRfbInputStream(is));
            rfb.setClipEncode(clipEncode);
            // Read server version
            rfb.readVersionMsg();

            // Read server init msg.
            rfb.readServerInit();
            canvas = createCanvas(rfb);
            rfb.setCanvas(canvas);

            // write header
            context_stream.writeBytes(SRfbProto.ConFileMagic);
            context_stream.writeByte(1);
            context_stream.writeByte(0);

            index_stream.writeBytes(SRfbProto.IdxFileMagic);
            index_stream.writeByte(SRfbProto.IdxFileVerMajor);
            index_stream.writeByte(SRfbProto.IdxFileVerMinor);
            // Placeholder for the session duration, overwritten by onClose.
            index_stream.writeInt(0);
        }

        SRfbCanvas createCanvas(SRfbProto rfb)
                throws IOException {
            // Forwards pointer, key and clipboard events to the dumper when events were requested;
            // server cut text is tagged 1 and client cut text 0.
            SRfbCanvas canvas = new SRfbCanvas(rfb) {
                protected void onReadPointerEvent(SRfbProto rfb_in) {
                    if (eventDumper != null) {
                        eventDumper.pushPointer(rfb_in.getPacketStamp(), rfb_in.getButton_mask(),
                                rfb_in.getX_position(), rfb_in.getY_position());
                    }
                }

                protected void onReadKeyEvent(SRfbProto rfb_in) {
                    if (eventDumper != null) {
                        eventDumper.pushKey(rfb_in.getPacketStamp(), rfb_in.getKey_down_flag()
                                , rfb_in.getKey_code());
                    }
                }

                protected void onReadServerCutText(SRfbProto rfb_in, String text) {
                    if (eventDumper != null) {
                        eventDumper.pushCutText(rfb_in.getPacketStamp(), 1, text);
                    }
                }

                protected void onReadClientCutText(SRfbProto rfb_in, String text) {
                    if (eventDumper != null) {
                        eventDumper.pushCutText(rfb_in.getPacketStamp(), 0, text);
                    }
                }
            };
            canvas.setWorkMode(1);
            return canvas;
        }

        /**
         * Stamps below the current maximum are ignored; an equal stamp still refreshes basetime.
         */
        void writeStampMax(int stamp)
                throws IOException {
            if (maxstamp > stamp) {
                return;
            }
            maxstamp = stamp;

            basetime = System.currentTimeMillis();
        }

        /**
         * Duration is maxstamp plus the milliseconds since it was reached. For example, maxstamp
         * 90000 with 1500 ms elapsed gives 91500, which is written over the zero placeholder.
         */
        void onClose() {
            int gap = (int) (System.currentTimeMillis() - basetime);

            try {
                index_fs.seek(SRfbProto.IdxFileMagic.length() + 2);
                index_fs.writeInt(maxstamp + gap);
            } catch (IOException x) {
                x.printStackTrace();
            }
        }

        /**
         * Writes an 8-byte header with a zero length, lets the canvas write its state, and then
         * patches the 24-bit length just after the type byte. The first snapshot of 1000 bytes is
         * patched at con_off+1, and the next one starts at body offset 1008.
         */
        int writeContext(DataOutputStream context_stream, SRfbCanvas canvas, int packet_stamp)
                throws IOException {
            context_stream.write(SRfbProto.RfbContextPacket);
            context_stream.write(new byte[3]);
            context_stream.writeInt(packet_stamp);

            int len = canvas.saveContext(context_stream);

            context_fs.seek(fp_packet_len + 1 + con_off);
            context_fs.write(BytesConverter.int24_2_bytes(len));
            System.err.println(String.format("indexer: stamp %d type %d len %d", packet_stamp, SRfbProto.RfbContextPacket, len));

            fp_packet_len += len + 8; // 8 - packet header length

            return len + 8;
        }
    }
}
