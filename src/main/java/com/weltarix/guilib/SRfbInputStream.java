/*
 * Wraps a stream of SRFB packets and exposes only the payloads of non-client packets as one
 * continuous byte stream. Each packet has a type byte, a 24-bit length (extended to 32 bits when
 * all ones) and a 32-bit stamp. The read methods load the next header once the current payload is
 * used up and pass client-packet payloads to the canvas vc. packet_len counts the payload bytes
 * left, and stream_pointer counts every header and payload byte consumed. mark and reset keep both
 * counters in step with the underlying stream.
 */
package com.weltarix.guilib;

import com.weltarix.guilib.util.BytesConverter;
import com.weltarix.guilib.util.EOBException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SRfbInputStream extends FilterInputStream {
    SRfbCanvas vc;
    int packet_stamp;
    /**
     * Payload bytes still unread in the current packet; zero means the next read starts at a
     * header.
     */
    private int packet_len;
    byte packet_type;
    long stream_pointer = 0;
    long mark_pointer = 0;

    public SRfbInputStream(InputStream in) {
        super(in); // wrap the input stream
    }

    public InputStream getUnderlying() {
        return in;
    }

    public void mark(int readlimit) {
        super.mark(readlimit);

        mark_pointer = stream_pointer;
    }

    /**
     * Gives back to packet_len the bytes read since mark. With a mark at pointer 100 and 10 bytes
     * read, packet_len grows by 10 and the pointer returns to 100.
     */
    public void reset()
            throws IOException {
        super.reset();

        packet_len += stream_pointer - mark_pointer;
        stream_pointer = mark_pointer;
    }

    //
    // Override FilterInputStream methods to manage pos
    //
    public int read()
            throws IOException {
        check_header();
        check_client();

        setPacket_len(getPacket_len() - 1);
        stream_pointer++;

        return super.read();
    }

    /**
     * Keeps reading across packet boundaries until all len bytes arrive, capping each read at the
     * remaining payload so a header is never copied as data. For 100 bytes with 30 left, it takes
     * 30, loads the next header and takes 70. An early end of stream raises EOFException instead
     * of returning a short count.
     */
    public int read(byte[] b, int off, int len)
            throws IOException {
        int total_len = len;
        int count = 0;
        int ret = 0;

        while (count < total_len) {
            check_header();
            check_client();

            ret = super.read(b, off + count, Math.min(getPacket_len(), len));
            if (ret < 0) {
                throw new EOFException();
            }
            count += ret;
            len -= ret;
            setPacket_len(getPacket_len() - ret);

            stream_pointer += ret;
        }


        return count;
    }

    /**
     * Reads raw bytes without header handling and subtracts them from packet_len, so it is meant
     * for discarding bytes within the current payload.
     */
    public long skip(long len)
            throws IOException {
        long count = 0;
        //
        // Read and discard from the underlying stream.
        //
        while (count < len) {
            byte[] b = new byte[4096];
            int ret = super.read(b, 0, (int) Math.min(len - count, b.length));
            if (ret < 0) {
                throw new EOFException();
            }
            count += ret;
        }

        setPacket_len(getPacket_len() - (int) count);

        stream_pointer += count;

        return (count);
    }

    //
    // Management methods.
    //

    // Read and discard packet data
    public void clear()
            throws IOException {
        skip(getPacket_len());
    }

    //
    // Read a packet header, and if there's an error at this point, we should
    // throw a EOF or EOB exception for clean disconnect
    //
    public void readHeader()
            throws IOException {
        // A header is read only once the current payload is exhausted, so repeated calls between
        // reads are harmless.
        if (getPacket_len() > 0) {
            return;
        }

        packet_type = (byte) super.read();
        stream_pointer += 1;

        setPacket_len(readInt24());
        stream_pointer += 3;

        packet_stamp = readInt32();
        stream_pointer += 4;

        if (packet_type == SRfbProto.RfbEOB
                || getPacket_len() == SRfbProto.RfbEOB
                || packet_stamp == SRfbProto.RfbEOB) {
            throw new EOBException();
        } else if (packet_type == SRfbProto.RfbEOF) {
            throw new EOFException();
        }

        //
        // If p_len & 0xFFFFFF == 0xFFFFFF, the real length follows as a
        // 32-bit value.
        //
        if ((getPacket_len() & 0x00FFFFFF) == 0x00FFFFFF) {
            setPacket_len(readInt32());
            stream_pointer += 4;
        }

        if (getPacket_len() < 0) {
            throw new IOException("SRFB packet header error: invalid packet length");
        }
    }

    protected int readInt24()
            throws IOException {
        byte[] b = new byte[3];
        // Header bytes come straight from the wrapped stream so they are not charged against
        // packet_len.
        b[0] = (byte) super.read();
        b[1] = (byte) super.read();
        b[2] = (byte) super.read();

        return BytesConverter.bytes_2_int24(b);
    }

    protected int readInt32()
            throws IOException {
        byte[] b = new byte[4];
        b[0] = (byte) super.read();
        b[1] = (byte) super.read();
        b[2] = (byte) super.read();
        b[3] = (byte) super.read();

        return BytesConverter.bytes_2_int(b);
    }

    //
    // Header management; client message packets are consumed here
    //
    protected void check_header()
            throws IOException {
        readHeader();
    }

    /**
     * Loops so that consecutive client packets are all consumed; it returns with a non-client
     * header loaded.
     */
    protected void check_client()
            throws IOException {
        while (true) {
            if (packet_type != SRfbProto.RfbClientPacket) {
                return;
            }

            process_client_message();
            check_header();
        }
    }

    /**
     * Reads the whole payload in chunks of up to 8 KB and passes it to the canvas when one is set.
     * A failure in client processing is printed and not rethrown, and the payload is consumed
     * either way, so packet_len drops to zero and the next header is read.
     */
    public void process_client_message()
            throws IOException {
        int len = getPacket_len();
        byte[] chunk = new byte[8192];
        ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(len, chunk.length));
        int count = 0;

        while (count < len) {
            int n = super.read(chunk, 0, Math.min(chunk.length, len - count));
            if (n < 0) {
                throw new EOFException();
            }
            buf.write(chunk, 0, n);
            count += n;
        }
        byte[] b = buf.toByteArray();

        if (vc != null) {
            ByteArrayInputStream bis = new ByteArrayInputStream(b, 0, count);
            DataInputStream is = new DataInputStream(bis);

            try {
                vc.processClientProtocol(is);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        setPacket_len(getPacket_len() - count);

        stream_pointer += count;
    }

    public void setPacket_len(int packet_len) {
        this.packet_len = packet_len;
    }

    public int getPacket_len() {
        return packet_len;
    }
}
