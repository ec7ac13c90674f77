/*
 * Cuts a time range out of a recorded RFB session and writes it as one merged file: a short header
 * with two block pointers, the source stream with a rebuilt key-frame context placed at the clip
 * start, then a block of saved contexts and a block of index entries. The constructor opens the
 * source stream, context file and index through FileController and wraps the index in a
 * ClipSeeker. clipx reads the session info, rebuilds the canvas state at the begin stamp through
 * readContext and ClipCanvas, and copies packets up to the end stamp. For context formats other
 * than 1.0 it recompresses ZRLE rectangles up to the next index entry. It then appends the shifted
 * contexts and index entries and back-patches the header. clip, writeClipHeader, mergeRfxFile and
 * ClipIndexer form the older path, which builds the blocks through an indexer.
 */
package com.weltarix.guilib;

import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZStream;
import com.jcraft.jzlib.ZStreamException;
import com.weltarix.guilib.util.BytesConverter;
import com.weltarix.guilib.util.FileController;
import com.weltarix.guilib.util.RAFInputStream;
import com.weltarix.guilib.util.Utility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SRfbClipper
{
    /**
     * Source session stream, read packet by packet; close() sets it to null, which makes clipx and
     * clip refuse to run.
     */
    RandomAccessFile 	rfbFile;
    /**
     * Saved-context file; its file pointer after the seeker's seek marks where copying of contexts
     * resumes in clipx.
     */
    RandomAccessFile    ctxFile;
    ClipSeeker    		seeker;
    /**
     * Created anew by each readContext call and null before it, so clipx may only read its
     * protocol versions after readContext has run.
     */
    ClipCanvas    		canvas;
    
    
    /**
     * Fails if the seeker reports its index unusable, closing the opened files first so the
     * exception leaves nothing open.
     */
    public SRfbClipper(String filepath) throws Exception
    {
        FileController controller = new FileController(filepath, false);
        rfbFile = controller.getRFBFile();
        ctxFile = controller.getCTXFile();
        seeker 	= new ClipSeeker(controller.getIDXFileStream(), ctxFile);
        
        if(seeker.disabled())
        {
            close();
            throw new Exception("The index information is not available.");
        }
    }
    
    
	/* (non-Javadoc)
     * 对文件进行剪切，输出到指定文件中。
     * @param newfile 指定输出的文件路径
     * @param begin_time 剪切开始时间点，格式：yyyy-MM-dd HH:mm:ss
     * @param end_time 剪切结束时间点，格式：yyyy-MM-dd HH:mm:ss
     * @throws Exception
     */
    public void clipx(String newfile, String begin_time, String end_time) throws Exception
    {
        System.err.println("Start clipping rfb file.");
        
        // Both fields are null only after close(), so this rejects a clipper that has already been
        // closed.
        if(rfbFile == null || seeker == null)
            throw  new Exception("the source file has been closed");
        
        
        // Both times become epoch milliseconds; they are later turned into stamps by subtracting
        // the session start time.
        long begin 	= parseDate(begin_time);
        long end 	= parseDate(end_time);

        if(end <= begin)
            throw  new Exception("the end time must be bigger than the begin time.");

        // RandomAccessFile in "rw" mode does not truncate, so an old file is removed to keep stale
        // bytes from trailing the new output.
        File outfile = new File(newfile);
        if(outfile.exists())
        	outfile.delete();

        RandomAccessFile out = new RandomAccessFile(outfile, "rw");

        //read the magic of the source file
        byte[] buf = new byte[SRfbProto.RfbFileMagic.length()];
        // count is used for the comparison so a file shorter than the magic fails the check
        // instead of matching leftover buffer bytes.
        int count = rfbFile.read(buf);
        
        //verify the source file
        if(!SRfbProto.RfbFileMagic.equals(new String(buf, 0, count)))
            throw new Exception("invalid file format");
        
        //write "MRFB" and the image version 
        out.writeBytes(SRfbProto.MergeFileMagic);
        // Header layout: merge magic, two version bytes, then two 8-byte pointers at offset magic
        // length + 2 that are back-patched at the end.
        out.writeByte(SRfbProto.MergeFileVerMajor);
        out.writeByte(SRfbProto.MergeFileVerMinor);
        // Everything written from here on mirrors the source stream from its first byte, so
        // offsets inside the embedded stream match source offsets until the context is inserted.
        out.writeLong(0); 				//FilePointer of block .con    (written at the end)
        out.writeLong(0);		 	//FilePointer of block .idx    (written at the end)
        
        out.write(buf); //write "SRFB"
        
        //rfb version 
        out.write(rfbFile.readByte());
        out.write(rfbFile.readByte());
        
        //session info 
        buf = this.readPacket(rfbFile);
        out.write(buf);
        
        //read session info 
        SessionInfo si = new SessionInfo();
        SRfbProto.readSessionInfo(si, new SRfbInputStream(new ByteArrayInputStream(buf)));
        
        //remember where the packets begin
        long p_begin = rfbFile.getFilePointer();
        
        // find the minimum time-stamp of the packets:
        // the stamp may be not the least one.
        int min_stamp = peekTheMinStamp(rfbFile, p_begin);
        
        
        // A begin earlier than the first real packet is clamped to it: with start 1,000,000 and
        // min_stamp 500, a begin of 1,000,200 gives clip_begin 500, while 1,003,000 gives 3,000.
        int clip_begin = min_stamp;
        if(begin >= min_stamp + si.getStartTime())
        	clip_begin = (int)(begin - si.getStartTime());
        
        // End stamp relative to the session start; packets with a larger stamp are not copied.
        int clip_end = (int)(end - si.getStartTime());
        // Stays clip_end if no packet gets copied; otherwise it ends as the stamp of the last
        // copied packet and becomes the first field of the index block.
        int last_clip = clip_end;
        
        
        
        //copy the first two packets unchanged
        buf = this.readPacket(rfbFile);
        out.write(buf);
        
        buf = this.readPacket(rfbFile);
        out.write(buf);
        
        // Where the rebuilt context is inserted in the stream, right after the two copied packets.
        long p_con_last = rfbFile.getFilePointer(); 
        
        //go back so that readContext can parse the first packets again
        rfbFile.seek(p_begin);
        
        
        //rebuild the context at the clip begin
        byte[] context = this.readContext(rfbFile, clip_begin);
        out.write(context);


        // The whole index, the entry whose context readContext started from, and the entry found
        // for the end stamp.
        ArrayList<SRfbSeeker.IndexEntry> entries 	= this.seeker.getIndexEntries();
        SRfbSeeker.IndexEntry preEntry 			= this.seeker.getCurrentEntry();
        SRfbSeeker.IndexEntry lastEntry 			= this.seeker.findEntry(clip_end);
        
        // Only entries after this position are written to the new index; their pointers get
        // shifted.
        int con_thisfile_index 	= entries.indexOf(preEntry);
        
        //file pointer of the first packet after the context
        long idx_p_rfb			= p_con_last + context.length;
        
        //source bytes replaced by the context
        long read_len 	 		= rfbFile.getFilePointer() - p_con_last;
        
        //offset between the source and the target rfb file pointers
        long rfb_delta 				= context.length - read_len;
        
        SRfbSeeker.IndexEntry 	curEntry		= null;
        long rebuild_end 			= 0;
        int stampdelta 				= 0;
        
        // For any context-file version other than 1.0, ClipCanvas writes the key frame without the
        // zlib state, so packets up to the next index entry are rebuilt with ZRLE data
        // recompressed by the canvas's own deflate stream.
        if(canvas.getRfb().conFileVerMajor != 1 || canvas.getRfb().conFileVerMinor != 0)
        {
        	// curEntry is the entry after the one the context came from, if there is one.
        	if(con_thisfile_index < entries.size() - 1)
            {
        		curEntry = entries.get(con_thisfile_index+1);
            }
        	
        	
        	// With no next entry, or one at the same stream position, rebuilding runs to the end
        	// of the file.
        	if(curEntry != null && curEntry.fp_rfb != preEntry.fp_rfb)	//up to the next index entry
        	{
        		rebuild_end = curEntry.fp_rfb;
        	}
        	else	//to the end of this file
        		rebuild_end = rfbFile.length();
        	
        	
	        
	        while(true)
	        {
	        	try
	        	{
	        		// readPacket throws EOFException on a zero length, which is how the end of the
	        		// stream is detected.
	        		buf = this.readPacket(rfbFile);
	        	}
	        	catch(EOFException e)
	        	{
	        		break;
	        	}
	        	// Bytes 4 to 7 of the 8-byte header hold the packet stamp.
	        	stampdelta = BytesConverter.bytes_2_int(buf, 4);
	        	if(stampdelta > clip_end){
					break;}
	
	        	//rebuild rectangle buf for zlib encoding patch
	        	last_clip = stampdelta;
	        	// Returns the original array unless the packet is a framebuffer update whose
	        	// rectangles could be rebuilt.
	        	byte[] rebuilt = canvas.rebuildPacket(buf);
	
	        	// The 24-bit length at bytes 1 to 3 counts only the body, hence minus the 8 header
	        	// bytes.
	        	byte[] len = BytesConverter.int24_2_bytes(rebuilt.length - 8);
				System.arraycopy(len, 0, rebuilt, 1, len.length);
										
	
	        	//re-write buf
	        	out.write(rebuilt);
	
	        	//update the offset
	        	rfb_delta +=  rebuilt.length - buf.length;
	        	
				
	            //stop at the next index entry
	            if(rfbFile.getFilePointer() >= rebuild_end)
	                break;
	        }
        }
        
        
        // Remaining packets up to clip_end are copied unchanged.
        while(true)
        {
        	try
        	{
        		buf = this.readPacket(rfbFile);
        	}
        	catch(EOFException e)
        	{
        		break;
        	}
        	
        	stampdelta = BytesConverter.bytes_2_int(buf, 4);
        	if(stampdelta > clip_end)
				break;

        	last_clip = stampdelta;
        	

        	//re-write buf
        	out.write(buf);
        }
        
        
        // Context-file header size: its magic plus the two version bytes.
        long CON_HEADER_LENGTH = SRfbProto.ConFileMagic.length() + 2;
        // With ctx pointer P and header size h, an entry at P maps to P + context.length - (P - h)
        // = h + context.length, exactly where the first copied context lands after the rebuilt
        // one.
        long ctx_con_nextfile 	= this.ctxFile.getFilePointer() - CON_HEADER_LENGTH;
        long con_delta = context.length - ctx_con_nextfile;
        
       
        //开始写.con文件
        long p_conx = out.getFilePointer();
        out.writeBytes(SRfbProto.ConFileMagic);
        out.writeByte(seeker.getConFileVerMajor());
        out.writeByte(seeker.getConFileVerMinor());
        
        //write the context and stamp
        out.write(context);
        
        
        //copy the saved contexts up to the last entry
        while(true)
        {
            try
            {
                buf = this.readPacket(ctxFile);
            }
            catch(EOFException e)
            {
                break;
            }
            out.write(buf);
            if(ctxFile.getFilePointer() > lastEntry.fp_con)
                break;
        }
        
        
        
        
        //写IDX条目开始
        long p_idxx = out.getFilePointer();
        
        out.writeBytes(SRfbProto.IdxFileMagic);
        out.writeByte(seeker.getIdxFileVerMajor());
        out.writeByte(seeker.getIdxFileVerMinor());
        // Index header: last copied stamp, then the stamp of the starting entry paired with the
        // rebuilt context's stream and block offsets.
        out.writeInt(last_clip);
        out.writeInt(preEntry.stamp);
        out.writeLong(idx_p_rfb);
        out.writeLong(CON_HEADER_LENGTH);

        SRfbSeeker.IndexEntry idx;
        
        // Each later entry through lastEntry is rewritten with its stream offset shifted by
        // rfb_delta and its context offset by con_delta.
        for(int i = con_thisfile_index + 1; i <= entries.indexOf(lastEntry); i++)
        {
            idx = entries.get(i);
            out.writeInt(idx.stamp);
            out.writeLong(idx.fp_rfb + rfb_delta);
            out.writeLong(idx.fp_con + con_delta);
            
            if(idx == lastEntry)
                break;
        }
        
        //fill in the block pointers of the header
        out.seek(SRfbProto.MergeFileMagic.length() + 2);
        out.writeLong(p_conx);
        out.writeLong(p_idxx);


        out.close();
    }

	@Deprecated
	/* (only for compatibility)
     * 对文件进行剪切，输出到指定文件中。
     * @param newfile 指定输出的文件路径
     * @param begin_time 剪切开始时间点，格式：yyyy-MM-dd HH:mm:ss
     * @param end_time 剪切结束时间点，格式：yyyy-MM-dd HH:mm:ss
     * @throws Exception
     */
    public void clip(String newfile, String begin_time, String end_time) throws Exception
    {
        if(rfbFile == null || seeker == null)
            throw  new Exception("the source file has been closed");
        
        File outfile = new File(newfile);
        if(outfile.exists())
        	outfile.delete();

        RandomAccessFile out = new RandomAccessFile(outfile, "rw");
        
        //write the header
        long begin = writeClipHeader(out);
        
        
        // The indexer receives the same bytes as the output so it can build the .con and .idx
        // files that mergeRfxFile appends.
        ClipIndexer indexer = new ClipIndexer(newfile);
        
        
        //get the begin position 
        int clip_begin 	= (int)(parseDate(begin_time) - begin);
        int clip_end 	= (int)(parseDate(end_time) - begin);
        
        
        long p_begin = rfbFile.getFilePointer();
        
        
        //copy the first two packets unchanged
        byte[] buf = this.readPacket(rfbFile);
        out.write(buf);
        indexer.out_stream().write(buf);
        
        buf = this.readPacket(rfbFile);
        out.write(buf);
        indexer.out_stream().write(buf);
        
        
        //go back so that readContext can parse the first packets again
        rfbFile.seek(p_begin);
        
        //start reading context
        buf = this.readContext(rfbFile, clip_begin);
        out.write(buf);
        indexer.out_stream().write(buf);
        
        
        //continue to write next classic packets
        int stampdelta = clip_begin;
        // Unlike clipx, no packet is rebuilt; all packets up to clip_end are copied verbatim.
        while(true)
        {
            try
            {
                buf = this.readPacket(rfbFile);
            }
            catch(EOFException e)
            {
                break;
            }
            stampdelta = BytesConverter.bytes_2_int(buf, 4);
            if(stampdelta > clip_end)
                break;
            
            out.write(buf);
            indexer.out_stream().write(buf);
        }
        
        
        // The indexer is closed before its .con and .idx files are read back and appended.
        indexer.close();
        
        //merge the content of the generated .con file
        mergeRfxFile(out, newfile);
        
                
        out.close();
    }
    
    
    
    /**
     * Each resource is released once and set to null, so repeated calls do nothing further and
     * later clips fail fast; the seeker is disabled rather than closed.
     */
    void close() throws IOException
    {
        if(rfbFile != null)
        {
            rfbFile.close();
            rfbFile = null;
        }
        
        if(seeker != null)
        {
            seeker.disable();
            seeker = null;
        }
        
        if(ctxFile != null)
        {
            ctxFile.close();
            ctxFile = null;
        }
        
        System.err.println("SRfbClipper closed.");
    }
    
    
    
    /**
     * Returns the session start time so the caller can turn wall-clock times into stamps; leaves
     * rfbFile at the first packet after the session info.
     */
    @Deprecated
    protected long writeClipHeader(RandomAccessFile out) throws Exception
    {
        byte[] buf = new byte[SRfbProto.RfbFileMagic.length()];
        int count = rfbFile.read(buf);
        
        //verify the source file
        if(!SRfbProto.RfbFileMagic.equals(new String(buf, 0, count)))
        	throw new Exception("invalid file format");
        
        //start writing
        
        //first, write "MRFB"
        out.writeBytes(SRfbProto.MergeFileMagic);
        
        //second, write image version 
        out.writeByte(SRfbProto.MergeFileVerMajor);
        out.writeByte(SRfbProto.MergeFileVerMinor);
        
        //FilePointer of block .con    (not available)
        out.writeLong(0);
        //FilePointer of block .idx    (not available)
        out.writeLong(0);
        
        //write "SRFB"
        out.write(buf);
        
        
        //rfb version
        out.write(rfbFile.readByte());
        out.write(rfbFile.readByte());
        
        
        //session info
        buf = readPacket(rfbFile);
        out.write(buf);
        
        //read session info
        ByteArrayInputStream bis = new ByteArrayInputStream(buf);
        SessionInfo si = new SessionInfo();
        SRfbProto.readSessionInfo(si, new SRfbInputStream(bis));
        
        return si.getStartTime();
    }
    
    
    /**
     * Skips packets by their header lengths until a client or server packet appears, giving up
     * after 20; any exception, including end of file, just ends the search, and the finally block
     * always restores the pointer to p_begin.
     */
    private int peekTheMinStamp(RandomAccessFile raf, long p_begin) throws IOException
    {
        int min_stamp = 0;
        int times = 0;
        try
        {
            while(times++ < 20)
            {
                int[] header = read_header(raf);
                //stop at the first packet of type 3 or 2
                if( header[0] == SRfbProto.RfbClientPacket || header[0] == SRfbProto.RfbServerPacket)
                {
                	// header[2] is the stamp field read by read_header.
                	min_stamp = header[2];
                	break;
                }
                
                raf.seek(raf.getFilePointer() + header[1]);
            }
        }
        catch(Exception e)
        {}
        finally
        {
            //skip to p_begin
            raf.seek(p_begin);
        }
        
        return min_stamp;
    }
    
    
    /**
     * Returns the packet header as type, body length and stamp; the type byte is read signed.
     */
    protected int[] read_header(RandomAccessFile raf) throws IOException
    {
        int[] ret = new int[3];
        ret[0] = raf.readByte(); //type 
        ret[1] = readInt24(raf); //length
        ret[2] = raf.readInt();  //time_stamp
        
        return ret;
    }
    
    protected int readInt24(RandomAccessFile raf) throws IOException
    {
    	byte[] buf = new byte[3];
    	raf.readFully(buf);
        return BytesConverter.bytes_2_int24(buf);
    }
    
    /**
     * The header array starts zeroed, so when nothing can be read the length is zero and end of
     * data is signalled with EOFException.
     */
    protected byte[] readPacket(RandomAccessFile raf) throws IOException
    {
    	byte[] header = new byte[8];
    	raf.read(header, 0, header.length);
    	
    	int len = BytesConverter.bytes_2_int24(header, 1);
    	if(len <= 0)
    		throw new EOFException();
    	
        // The returned packet holds the 8 header bytes followed by the body of len bytes.
        byte[] ret = new byte[header.length + len];
        for(int i = 0; i < header.length; i++)
            ret[i] = header[i];
        
        raf.read(ret, header.length, len);
        
        return ret;
    }
    
    
    /**
     * read image context, and seek the file pointer to the next packet
     * @param raf						the rfb file
     * @param stamp_point				the stamp of the saved context
     * @return							the key frame packet holding the context
     * @throws Exception				
     */
    protected byte[] readContext(RandomAccessFile raf, int stamp_point) throws Exception
    {
    	// A fresh protocol reader over the source, positioned by the caller at the version
    	// message, so version and server init are parsed first.
    	SRfbProto rfb = new SRfbProto(new SRfbInputStream(new RAFInputStream(raf)));
        rfb.readVersionMsg();
        
        // read server init 
        rfb.readServerInit();
        
        //read ctx header
        long ctxPos = ctxFile.getFilePointer();
        ctxFile.seek(0);
        rfb.readConHeader(new RAFInputStream(ctxFile));
        ctxFile.seek(ctxPos);
        
        
        // A new canvas bound to this protocol reader; clipx and rebuildPacket rely on it holding
        // the state reached at stamp_point.
        canvas = new ClipCanvas(rfb);
        
        canvas.setWorkMode(1);
        
        rfb.setCanvas(canvas);

        

        //load the saved context that is nearest with the timestamp point
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Writes the saved context nearest to stamp_point into the buffer and repositions raf at
        // the matching point of the stream.
        seeker.seek(stamp_point, raf, new DataOutputStream(bos));
        
        ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
        SRfbInputStream sis = new SRfbInputStream(bis);
        
       

            //first, context info (SRfbProto)
        	sis.readHeader();
        
            //then, context data (SRfbCanvas)
            canvas.loadContext(sis);
        

        //continue to seek the clip begin, and save the context
        try
        {
	        // Replays packets from the saved context onwards: context packets replace the canvas
	        // state and other packets are drawn, until a packet's stamp reaches stamp_point.
	        while(true)
	        {
	            //read proto buf
	            rfb.readPacket();
	
	            //check stamp delta
	            if(rfb.getPacketStamp() >= stamp_point)
	                break;
	
	            //continue to process packets 
	            if(rfb.getPacketType() == SRfbProto.RfbContextPacket)	//a key frame 
	            {
	                canvas.loadContext(rfb.getIn());
	            }
	            else
	                canvas.processNormalProtocol();
	        }
	        
	        //back the last packet
	        raf.seek(raf.getFilePointer() - 8);
        }
        catch(EOFException e)
        {
        	System.err.println("SRfbClipper: got EOFException on reading context");
        }
        
        
        // Builds the key frame: type byte, 3 placeholder length bytes, the stamp, then the saved
        // canvas state.
        bos.reset();
        bos.write(SRfbProto.RfbContextPacket);
        bos.write(new byte[3]);				//length, filled in below
        bos.write(BytesConverter.int_2_bytes(stamp_point));
        
        //the context data
        int datalen = canvas.saveContext(new DataOutputStream(bos), true);
        
        
        // saveContext returns the number of body bytes it wrote, which becomes the 24-bit length
        // patched into bytes 1 to 3.
        byte[] len = BytesConverter.int24_2_bytes(datalen);
        
        byte[] ret = bos.toByteArray();
        
        int index = 1;
        for(int i = 0; i < 3; i++)
        {
        	ret[index++] = len[i];
        }
        
        return ret;
    }
    
    
    /**
     * Appends the indexer's .con and .idx files to the output, then deletes them.
     */
    @Deprecated
    protected void mergeRfxFile(RandomAccessFile out, String outfile) throws IOException
    {
        File confile = new File(outfile + ".con");
        File idxfile = new File(outfile + ".idx");

        // Back-patches the header: the context block starts at the current end of the output and
        // the index block after it.
        out.seek(SRfbProto.MergeFileMagic.length() + 2);

        out.writeLong(out.length());
        if(confile.exists())
            out.writeLong(out.length() + confile.length());
        else
            out.writeLong(out.length());

        byte[] buf = new byte[1024 * 4];
        FileInputStream in;
        int read;

        out.seek(out.length());

        //.con
        if(confile.exists())
        {
            in = new FileInputStream(confile);
            read = in.read(buf);

            while(read > 0)
            {
                out.write(buf, 0, read);
                read = in.read(buf);
            }
            
            in.close();
            confile.delete();
        }
        
        //.idx
        if(idxfile.exists())
        {
            in = new FileInputStream(idxfile);
            read = in.read(buf);

            while(read > 0)
            {
                out.write(buf, 0, read);
                read = in.read(buf);
            }
            
            in.close();
            idxfile.delete();
        }
    }
    
    
	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" in the default time zone; text that does not match raises
	 * ParseException.
	 */
	protected long parseDate(String str) throws Exception
    {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = fmt.parse(str);
        
        return date.getTime();
    }
    
    /**
     * Arguments are source file, target file, begin time and end time; a failed clip prints its
     * stack trace and the clipper is always closed.
     */
    public static void main(String[] args) throws Exception
    {
        if(args.length < 4)
            throw new Exception("not enough parameters: srcfile, tagfile, begintime, endtime.");
        
        SRfbClipper clipper = new SRfbClipper(args[0]);
        
        try
        {
            clipper.clipx(args[1], args[2], args[3]);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            clipper.close();
        }
    }


    
    
  @Deprecated
  class ClipIndexer extends SRfbIndexer
  {
	public ClipIndexer(String dstFilePath) throws Exception
      {
          super(dstFilePath, false, "UTF-8");
      }

      /**
       * Skips the merge header of magic, two version bytes and two 8-byte pointers before the base
       * initialization, so the indexer sees only the embedded stream.
       */
      public void initialize(String dstFilePath, boolean want_events, boolean human_readable, String clip_charset) throws Exception
      {
    	  //skip some bytes
          int pos = SRfbProto.MergeFileMagic.length();
          pos += 2;   //image version 
          pos += 8;   //FilePointer of block .con
          pos += 8;   //FilePointer of block .idx
    	  
          super.rfb_stream().skip(pos);
          super.initialize(dstFilePath, want_events, human_readable, "UTF-8");
      }
  }
    
    
    class ClipCanvas extends SRfbCanvas
    {
        public ClipCanvas(SRfbProto proto) throws IOException
        {
			super(proto);
		}

        /**
         * Writes pixel format, zlib state and image, returning the byte count; for context formats
         * other than 1.0 a key frame writes a single zero byte in place of the zlib state.
         */
        public int saveContext(DataOutputStream dosStream, boolean keyframe) throws IOException
        {
            int count = 0;
            count += super.saveContext_PixelFormat(dosStream);
            
            //key frames of newer formats carry no z-stream state
            if(keyframe && (getRfb().conFileVerMajor != 1 || getRfb().conFileVerMinor != 0))
            {
                dosStream.write(0);
                count++;
            }
            else
            	count += super.saveContext_ZStream(dosStream);
            
            count += super.saveContext_Image(dosStream);
            
            return count;
        }
        
        /**
         * After loading, the same ZStream is also set up for deflating, which
         * rebuildPacket_EncodingZRLE uses to recompress ZRLE data.
         */
        @Override
        protected void loadContext_ZStream(DataInputStream disStream) throws IOException
        {
            super.loadContext_ZStream(disStream);
            
            if(zStream != null)
            	zStream.deflateInit(JZlib.Z_DEFAULT_COMPRESSION);
        }
        
        
        /**
         * Parses a packet through the protocol reader, copying header and rectangle headers
         * unchanged and each body by its measured length, replacing ZRLE bodies with recompressed
         * ones.
         */
        byte[] rebuildPacket(byte[] oldbuf) throws Exception
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(oldbuf.length);
            bos.write(oldbuf, 0, 8);
        
            byte type = oldbuf[0];
            int read = 8;
            int remain = oldbuf.length - read;
            
            SRfbProto rfb = getRfb();
            
            DataInputStream is = new DataInputStream(new ByteArrayInputStream(oldbuf, 8, remain));
            
            //replace the input stream
            rfb.setIs(is);
            
            if(type == SRfbProto.RfbClientPacket)
            {
                // Client message 0 carries the pixel format: after 3 padding bytes, bits per pixel
                // become bytes per pixel, 32 giving 4 and 16 giving 2.
                if(is.readUnsignedByte() == 0)
                {
                    is.skip(3); //padding
                    setBytesPixel((is.readUnsignedByte()+7)/8);
                }
               
                //not modified
                return oldbuf;
            }
            
            else if(type == SRfbProto.RfbContextPacket)
            {
                // Context packets carry the bits per pixel after 4 leading bytes; tracking it
                // keeps later body measurements right.
                is.skip(4);
                
                setBytesPixel((is.readUnsignedByte()+7)/8);
                
                //not modified
                return oldbuf;
            }
               
            
            Utility.serr("SRfbClipper Start Decoding");



            // read tracks the offset in oldbuf in step with what the stream consumes, so the
            // source bytes can be copied by position.
            while ((remain = oldbuf.length - read) > 0)
            {
                int msgType = rfb.readServerMessageType();
               	
                // Any message other than a framebuffer update makes the whole packet go back
                // unchanged, discarding partial rebuilding.
                if (msgType != 0)
                {
                    //not modified
                    return oldbuf;
                }

                
                bos.write(oldbuf[read ++]);

                if (msgType == 0)	//framebuffer update
                {
                    // Message type, padding and the 16-bit rectangle count take 4 bytes, copied as
                    // one plus three.
                    rfb.readFramebufferUpdate();
                    bos.write(oldbuf, read, 3);
                    read += 3;

                    for (int i = 0; i < rfb.updateNRects; i++)
                    {
                        getRfb().readFramebufferUpdateRectHdr();
                        
                        //rectangle header
                        bos.write(oldbuf, read, 12);
                        read += 12;
                        
                        
                        //measure the body of the rectangle
                        int fill = 0;
                        // Measuring may consume body bytes; reset and skip afterwards leave the
                        // stream exactly at the next rectangle header.
                        is.mark(1024 * 64);
                        
                        int x = getRfb().updateRectX;
                        int y = getRfb().updateRectY;
                		int w = getRfb().updateRectW;
                		int h = getRfb().updateRectH;
                		
                		// processing according to the encoding of each rectangle
                        switch (rfb.updateRectEncoding)
                        {
                        	case -240:	//XCursor
                        	{
                            	if (w * h == 0)
                                    break;
                            	// Two RGB colours then two bitmaps of ((w + 7) / 8) * h bytes
                            	// each: w 10, h 4 gives 6 + 2 * 8 = 22.
                            	fill += 6 + (w + 7) / 8 * h * 2;
                                break;
                        	}
                        	case -239:	//RichCursor
                        	{
                            	if (w * h == 0)
                                    break;
                            	// The mask bitmap plus the pixels, counted at one byte each when
                            	// cursor updates are ignored.
                            	int bytesPre = (w + 7) / 8 * h;
                            	if(isIgnoreCursorUpdates())
                                {
                                    fill += w * h + bytesPre;
                                }
                                else
                                {
                                    fill += w * h * getBytesPixel() + bytesPre;
                                }
                                break;
                        	}
                        	case -232:
                        	case -224:
                        	case -223:
                        	{
                        		//no body
                        		break;
                        	}
                        	case 0:		//Raw
                        	{
                        		// For example a 16 by 16 rectangle at 4 bytes per pixel takes
                        		// 1,024 bytes.
                        		fill = w * h * getBytesPixel();
                        		break;
                        	}
                           	case 1:		//CopyRect
                           	{
                           		// Only the 2-byte source x and y.
                           		fill = 4;
                           		break;
                           	}
                           	case 2:		//RRE
                           	{
                           		// Subrectangle count, background pixel, and per subrectangle a
                           		// pixel plus four 16-bit fields.
                           		int nSubs = is.readInt();
                           		fill = 4 + getBytesPixel() + nSubs * (getBytesPixel() + 8);
                           		break;
                           	}
                           	case 4:		//CoRRE
                           	{
                           		// As RRE, but subrectangle geometry takes four single bytes.
                           		int nSubs = is.readInt();
                           		fill = 4 + getBytesPixel() + nSubs * (getBytesPixel() + 4);
                           		break;
                           	}
                        	case 5:		//Hextile
                        	{
                        		fill = measureEncodingHextile(x, y, w, h);
                        		break;
                        	}
                           	case 6:		//Zlib
                           	{
                           		// A 4-byte length followed by that many compressed bytes.
                           		fill = 4 + rfb.getIs().readInt();
                           		break;
                           	}
                        	case 7:		//Tight
                        	{
                        		fill = measureEncodingTight(x, y, w, h);
                               break;
                        	}
                        	case 16:	//ZRLE
                        	{
                        		// Writes its own length and body into bos and returns the source
                        		// body size, so read still advances past the original data.
                        		fill = rebuildPacket_EncodingZRLE(bos);
                        		break;
                        	}
                            default:
                                throw new Exception("Unknown RFB rectangle encoding " + rfb.updateRectEncoding);
                        }                    
                        
                        // write body of rect, ZRLE has been written re-encoded
                        if(rfb.updateRectEncoding != 16)
                        {
                        	bos.write(oldbuf, read, fill);
                        }
                        
                        is.reset();
                        is.skip(fill);
                        read += fill;
                    } //end for(update rect)
                }
            }
            
            Utility.serr("SRfbClipper End Decoding");
            
            return bos.toByteArray();
        }


        /**
         * Reads one ZRLE body, inflates it with the canvas zlib stream, deflates the result with
         * the same stream's deflate side, and writes the new 4-byte length and data.
         */
        int rebuildPacket_EncodingZRLE(ByteArrayOutputStream bos) throws Exception
        {
            SRfbProto rfb = getRfb();
            
            int fill = 0;
            
            // Processing ZRLE
            int nBytes = rfb.getIs().readInt();
            fill += 4;

            // Rejects lengths above 64 MiB; smaller buffers are grown with 4,096 bytes to spare so
            // slightly larger bodies reuse them.
            if (nBytes > 64 * 1024 * 1024)
            {
                throw new Exception("ZRLE decoder: illegal compressed data size");
            }
            if (zrleBuf == null || zrleBufLen < nBytes)
            {
                zrleBufLen = nBytes + 4096;
                zrleBuf = new byte[zrleBufLen];
            }

            rfb.readFully(zrleBuf, 0, nBytes);


            fill += nBytes;
            
            
            // Created lazily for both directions when no context supplied a stream.
            if (zStream == null)
            {
                zStream = new ZStream();
                zStream.inflateInit();
                
                zStream.deflateInit(JZlib.Z_DEFAULT_COMPRESSION);
            }

            ByteArrayOutputStream bos_zStream = new ByteArrayOutputStream();
            
            byte[] buf = new byte[4096];
            int rc = 0;
            
            
            
            // Need to initialize the decompressor state.
            
            zStream.next_in = zrleBuf;
            zStream.next_in_index  = 0;
            zStream.avail_in  = nBytes;
            
            
            // Drains inflate output in 4,096-byte chunks while input remains or a chunk came out
            // full.
            while(true)
            {
                zStream.next_out = buf;
                zStream.next_out_index = 0;
                zStream.avail_out = buf.length;
                
                rc = zStream.inflate(JZlib.Z_NO_FLUSH);
                
                // No input left and no output produced means the data is exhausted, so the call
                // counts as a normal end.
                if(zStream.avail_in == 0 && zStream.avail_out == buf.length)
                    rc = JZlib.Z_STREAM_END;
                
                if(rc == JZlib.Z_OK || rc == JZlib.Z_STREAM_END)
                {
                    bos_zStream.write(buf, 0, buf.length - zStream.avail_out);
                }
                else
                {
                    throw new ZStreamException("inflate error: "+zStream.msg);
                }
                
                if(zStream.avail_in > 0 || zStream.avail_out == 0)
                    continue;
                
                break;
            }
            
            
            // re encoding
            
            {
            	byte[] decompressedData = bos_zStream.toByteArray();
            	
            	bos_zStream.reset();

            	zStream.next_in = decompressedData;
            	zStream.next_in_index  = 0;
            	zStream.avail_in       = decompressedData.length;
            	
            	
            	while(true)
            	{
            		zStream.next_out       = buf;
            		zStream.next_out_index = 0;
            		zStream.avail_out      = buf.length;


            		// Sync flush ends each rectangle's output on a byte boundary while the
            		// deflate stream continues across rectangles.
            		rc = zStream.deflate(JZlib.Z_SYNC_FLUSH);


            		if(zStream.avail_in == 0 && zStream.avail_out == buf.length)
            			rc = JZlib.Z_STREAM_END;

            		if(rc == JZlib.Z_OK || rc == JZlib.Z_STREAM_END)
            		{
            			bos_zStream.write(buf, 0, buf.length - zStream.avail_out);
            		}
            		else
            		{
            			throw new ZStreamException("deflate error: "+zStream.msg);
            		}

            		if(zStream.avail_in > 0 || zStream.avail_out == 0)
            			continue;

            		break;
            	}
            }
            
            
            
            System.err.println("bos_zStream.size() = " + bos_zStream.size());
            
            
            
            
            // The recompressed size replaces the source length, so the rectangle may change size;
            // the caller patches the packet length.
            bos.write(BytesConverter.int_2_bytes(bos_zStream.size()));
            
            bos_zStream.writeTo(bos);
            
            //size of the original body
            return fill;
        }


        /**
         * Walks the rectangle in 16 by 16 tiles, smaller at the right and bottom edges, summing
         * each tile's bytes; w 40 gives tile widths 16, 16 and 8.
         */
        int measureEncodingHextile(int x, int y, int w, int h) throws Exception
        {
            SRfbProto rfb = getRfb();
            int fill = 0;
            
        	for (int ty = y; ty < y + h; ty += 16) {
        		int th = 16;
        		if (y + h - ty < 16) {
        			th = y + h - ty;
        		}
        		for (int tx = x; tx < x + w; tx += 16) {
        			int tw = 16;
        			if (x + w - tx < 16) {
        				tw = x + w - tx;
        			}
        			// Each tile starts with a subencoding byte whose bits select the following
        			// fields.
        			int subencoding = rfb.getIs().readUnsignedByte();
        			fill++;

        			//raw tile
        			if ((subencoding & 1) != 0) {
        				// A raw tile carries only its pixels, so the remaining bits are not
        				// examined.
        				int tmplen = tw * th * getBytesPixel();
        				rfb.getIs().skipBytes(tmplen);
        				fill += tmplen;
        				continue;
        			}
        			//background
        			if ((subencoding & 2) != 0) {
        				rfb.getIs().skip(getBytesPixel());
        				fill += getBytesPixel();
        			}
        			//foreground
        			if ((subencoding & 4) != 0) {
        				rfb.getIs().skip(getBytesPixel());
        				fill += getBytesPixel();
        			}
        			//subrects
        			if ((subencoding & 8) != 0) {
        				// A count byte, then 2 bytes per subrectangle, plus a pixel each when the
        				// coloured bit 16 is set.
        				int subrects = rfb.getIs().readUnsignedByte();
        				fill++;
        				int len = subrects * 2;
        				if ((subencoding & 16) != 0) {
        					len += subrects * getBytesPixel();
        				}
        				rfb.getIs().skip(len);
        				fill += len;
        			}
        		}
        	}
        	return fill;
        }


        /**
         * A compact length and the 1 to 3 bytes that the length itself takes.
         */
        int readCompactLenAndSize() throws IOException
        {
            // Compact lengths use 7 bits per byte: 200 is 128 or more but under 16,384, so it
            // takes 2 bytes and the method returns 202.
            int len = getRfb().readCompactLen();
            return len + (len < 0x80 ? 1 : len < 0x4000 ? 2 : 3);
        }


        /**
         * Returns the byte size of one Tight rectangle body from its control byte, filter and
         * length fields, reading only those headers.
         */
        int measureEncodingTight(int x, int y, int w, int h) throws Exception
        {
            int fill = 0;

            SRfbProto rfb = getRfb();

            int comp_ctrl = 0, filter_id = 0;

            int ppixel_size = getBytesPixel();                                                                                                   //pixel byte size
            // Four-byte pixels are counted as 3 bytes here, other sizes as they are.
            int send_pixel_size = (ppixel_size == 4) ? 3 : ppixel_size;        //byte size of a sent pixel

            int tSubencoding = 0, tnColors = 0;            //subencoding, number of colors
            int rawLen = w * h * send_pixel_size;
            comp_ctrl = rfb.getIs().readUnsignedByte();
            fill++;

            tSubencoding = comp_ctrl >> 4;

            if (tSubencoding > 9){
                throw new Exception("Incorrect tight subencoding: " + tSubencoding);
            }
            // Subencoding 8 is a single fill pixel; 9 is a compact length plus that many bytes.
            if (tSubencoding == 8){
                fill += send_pixel_size;
                return fill;
            }
            if (tSubencoding == 9){
                fill += readCompactLenAndSize();
                return fill;
            }


            boolean is_filter = false;
            int bytesPerRow = w;


            // Bit 6 of the control byte, 4 after the shift, flags an explicit filter id.
            if ((tSubencoding & 4) != 0)
            {
                filter_id = rfb.getIs().readUnsignedByte();
                fill++;

                // Filter 1 is a palette: count byte plus its colours; with two colours rows pack
                // one bit per pixel, so w 20 gives 3 bytes per row.
                if (filter_id == 1)
                {
                    tnColors = rfb.getIs().readUnsignedByte() + 1;

                    fill += (1 + send_pixel_size * tnColors);
                    rfb.getIs().skipBytes(send_pixel_size * tnColors);

                    if (tnColors == 2)
                    {
                        bytesPerRow = (w + 7) / 8;
                    }
                }
                else if (filter_id == 2)
                {
                    is_filter = true;
                }
                else if (filter_id != 0)
                {
                    throw new Exception("Incorrect tight filter id: " + filter_id);
                }
            }


            // Without a palette each pixel keeps its full sent size; with more than two colours a
            // row stays one byte per pixel.
            if (tnColors == 0)
            {
                bytesPerRow *= send_pixel_size;
            }

            // Data under 12 bytes is sent without a compact length: w 3, h 1 at 3 bytes gives 9
            // raw bytes; otherwise a compact length precedes the data.
            if ((bytesPerRow * h) < 12)
            {
                if (tnColors != 0)
                    fill += bytesPerRow * h;
                else if (is_filter)
                    fill += w * h * send_pixel_size;
                else
                    fill += rawLen;
                return fill;
            }
            else
            {
                fill += readCompactLenAndSize();
                return fill;
            }
        }
    }
    
    
    class ClipSeeker extends SRfbSeeker
    {
        public ClipSeeker(FileInputStream idxIn, RandomAccessFile ctxFile)
        {
            super(idxIn, ctxFile);
        }
        
        /**
         * Returns the inherited list itself rather than a copy, or null when the index check fails
         * or throws.
         */
        public ArrayList<IndexEntry> getIndexEntries()
        {
            try
            {
                if(!super.checkIndexEntries(null))
                    return null;
            } catch(Exception e)
            {
                e.printStackTrace();
                return null;
            }
            
            return indexEntries;
        }
        
        /**
         * clipx reads this right after readContext's seek, treating it as the entry the rebuilt
         * context started from.
         */
        public IndexEntry getCurrentEntry()
        {
            return currentEntry;
        }
    }
}
