/*
 * Lets playback jump to a stamp in a recording using an index file and a context file. The
 * constructor checks both file headers and turns seeking off if either file is missing or a header
 * fails. On the first seek the index is loaded into entries of stamp, recording offset and context
 * offset; findEntry picks the entry for a stamp, the context packet stored at that entry's offset
 * is copied to the output stream, and the recording file is moved to the entry's recording offset.
 * When seeking is off or the index is empty, an empty context packet is written in its place.
 */
package com.weltarix.guilib;

import com.weltarix.guilib.util.BytesConverter;
import com.weltarix.guilib.util.RAFInputStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class SRfbSeeker {

	/**
	 * Once false it stays false, and every seek checks it before touching the files.
	 */
	private boolean seekable;
	private RandomAccessFile context_file;
	private DataInputStream index_stream;
	private FileInputStream index_file;
	
	protected ArrayList<IndexEntry> indexEntries;
	protected IndexEntry currentEntry;
	
	/**
	 * Default to 1.0 and are replaced from the file headers; loadContext picks its cursor layout
	 * from the context version.
	 */
	protected int conFileVerMajor = 1;
	protected int conFileVerMinor = 0;
	protected int idxFileVerMajor = 1;
	protected int idxFileVerMinor = 0;
	
	/**
	 * The context header is read through an RAFInputStream over the same RandomAccessFile, and the
	 * index header is checked only if the context header passed; either failure closes both files.
	 */
	public SRfbSeeker(FileInputStream index_file, RandomAccessFile context_file) {
		if((index_file != null) && (context_file != null)) {
			seekable = true;
			this.context_file = context_file;
			this.index_file = index_file;
			index_stream = new DataInputStream(index_file);
			try {
				byte[] m = SRfbProto.readConFileHeader(new RAFInputStream(this.context_file));
				conFileVerMajor = m[SRfbProto.ConFileMagic.length() + 0];
				conFileVerMinor = m[SRfbProto.ConFileMagic.length() + 1];
			} catch (Exception e) {
				disable();
				e.printStackTrace();
			}
			if(!disabled()) {
				try {
					byte[] m = SRfbProto.readIdxFileHeader(index_stream);
					idxFileVerMajor = m[SRfbProto.IdxFileMagic.length() + 0];
					idxFileVerMinor = m[SRfbProto.IdxFileMagic.length() + 1];
				} catch (Exception e) {
					disable();
					e.printStackTrace();
				}
			}
		} else {
			seekable = false;
		}
	}
	
	public boolean disabled() {
		return !seekable;
	}
	
	/**
	 * Closing index_stream also closes index_file beneath it; errors on close are ignored.
	 */
	public void disable() {
		if(index_stream != null) {
			try {
				index_stream.close();
			} catch (IOException e) {}
		}
		if(context_file != null) {
			try {
				context_file.close();
			} catch (IOException e) {}
		}
		seekable = false;
	}
	
	public int getConFileVerMajor() {
		return conFileVerMajor;
	}
	public int getConFileVerMinor() {
		return conFileVerMinor;
	}
	public int getIdxFileVerMajor() {
		return idxFileVerMajor;
	}	
	public int getIdxFileVerMinor() {
		return idxFileVerMinor;
	}
	
	/**
	 * Loads the index on first use, and an empty index is turned into an IOException so it is
	 * handled like a read failure: seeking is turned off and the failure packet is written. Only
	 * IOException is caught; the plain Exception that a bad index header raises passes to the
	 * caller.
	 */
	protected boolean checkIndexEntries(DataOutputStream ostream) throws Exception{
		if(!seekable) {
			write_fail_info(ostream);
			return false;
		} else if(indexEntries == null) {
			try {
				loadIndexEntries();
				if(indexEntries.size() == 0)
					throw new IOException("Load index-entries: there's no any index-entry.\nSeeker Disabled!");
			} catch (IOException e) {
				disable();
				write_fail_info(ostream);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * indexOf maps the found entry back to its position so seek2 can run the shared path.
	 */
	public void seek(int stamp, RandomAccessFile rfb_file, DataOutputStream ostream) throws Exception {
		if(checkIndexEntries(ostream)) {
			currentEntry = findEntry(stamp);
			seek2(indexEntries.indexOf(currentEntry), rfb_file, ostream);
		}
	}
	
	/**
	 * The context file is moved to the entry's context offset, and only when the copied header
	 * declares a nonzero length are the context body copied and the recording file moved. An index
	 * outside the list throws from ArrayList.get.
	 */
	public void seek2(int currentIndex, RandomAccessFile rfb_file, DataOutputStream ostream) throws Exception {
		if(checkIndexEntries(ostream)) {	
			currentEntry = indexEntries.get(currentIndex);
			context_file.seek(currentEntry.fp_con);
			if(loadContextHeader(context_file, ostream) > 0) {
				loadContext(context_file, ostream);
			    rfb_file.seek(currentEntry.fp_rfb);	
			}
		}
	}	
	
	/**
	 * Rewinds through the channel because the constructor's header read moved the stream,
	 * re-checks the header and skips one int, then reads 20-byte records (int stamp, long
	 * recording offset, long context offset) until available() reports nothing left.
	 */
	protected void loadIndexEntries() throws Exception {
		index_file.getChannel().position(0);
		SRfbProto.readIdxFileHeader(index_stream);
		index_stream.readInt();
		indexEntries = new ArrayList<IndexEntry>();
		while(index_stream.available() > 0) {
			int stamp = index_stream.readInt();
			long fp_rfb = index_stream.readLong();
			long fp_con = index_stream.readLong();
			indexEntries.add(new IndexEntry(stamp, fp_rfb, fp_con));
		}
	}
	
	/**
	 * Binary search for the last entry whose stamp is not above the given one, with stamps taken
	 * as ascending. With stamps 0, 100, 200: 150 gives the 100 entry, 250 gives the 200 entry, and
	 * -5 leaves the loop and falls back to the first entry.
	 */
	public IndexEntry findEntry(int stamp) {
		int low = 0, high = indexEntries.size() - 1, middle;
		IndexEntry entry;
		while(low <= high) {
			middle = (low + high) / 2;
			entry = indexEntries.get(middle);
			if(entry.stamp == stamp)
				return entry;
			else if((middle + 1) >= indexEntries.size())
				return entry;
			else if(entry.stamp < stamp) {
				if(indexEntries.get(middle + 1).stamp > stamp)
					return entry;
				else
					low = middle + 1;
			} else 
				high = middle - 1;
		}
		return indexEntries.get(0);
	}
	
	/**
	 * Copies the 8-byte packet header unchanged and returns the length that bytes_2_int24 decodes
	 * from offset 1; a null file or stream gives 0, which stops seek2.
	 */
	protected int loadContextHeader(RandomAccessFile rfile, DataOutputStream ostream) throws IOException {
		if((rfile == null) || (ostream == null))
			return 0;
		byte[] m = new byte[8];
		rfile.readFully(m);
		ostream.write(m);
		ostream.flush();
		return BytesConverter.bytes_2_int24(m, 1);
	}
	
	/**
	 * One index record.
	 */
	class IndexEntry {
		int stamp;
		long fp_rfb;
		long fp_con;
		IndexEntry(int stamp, long fp_rfb, long fp_con) { 
		    this.stamp = stamp;
		    this.fp_rfb = fp_rfb;
		    this.fp_con = fp_con;
		}
	}
	
	/**
	 * Copies in this order: cursor x and y, the 13 bytes of pixel format, the cursor data, then the
	 * length-prefixed buffer. Context version 1.0 stores the cursor as a length-prefixed block and
	 * later versions as one byte.
	 */
	protected void loadContext(RandomAccessFile rfile, DataOutputStream ostream) throws IOException {
		if((rfile == null) || (ostream == null))
			return;
		ostream.writeShort(rfile.readUnsignedShort());
		ostream.writeShort(rfile.readUnsignedShort());
		ostream.writeByte(rfile.readUnsignedByte());
		ostream.writeByte(rfile.readUnsignedByte());
		ostream.writeByte(rfile.readUnsignedByte());
		ostream.writeByte(rfile.readUnsignedByte());
		ostream.writeShort(rfile.readUnsignedShort());
		ostream.writeShort(rfile.readUnsignedShort());
		ostream.writeShort(rfile.readUnsignedShort());
		ostream.writeByte(rfile.readUnsignedByte());
		ostream.writeByte(rfile.readUnsignedByte());
		ostream.writeByte(rfile.readUnsignedByte());
		// cursor_skip starts at 0 so the first subtraction leaves the size whole, and each later
		// pass subtracts the bytes just copied: 5000 bytes go as 4096 then 904.
		int cursor_skip = 0;
		byte[] buffer = new byte[4096];
		if(conFileVerMajor == 1 && conFileVerMinor == 0) {
		    int cursor_size = rfile.readInt();
		    ostream.writeInt(cursor_size);
		    while ((cursor_size -= cursor_skip) > 0) {
			    cursor_skip = rfile.read(buffer, 0, Math.min(cursor_size, buffer.length));
			    if (cursor_skip == -1)
				   throw new EOFException();		
			    ostream.write(buffer, 0, cursor_skip);
		    }
		} else {
			// Later context versions store the cursor as a single byte.
			ostream.write(rfile.readByte());
		}
	    int buf_size = rfile.readInt();
	    ostream.writeInt(buf_size);
	    int buf_skip = 0;
	    while ((buf_size -= buf_skip) > 0) {
	    	buf_skip = rfile.read(buffer, 0, Math.min(buf_size, buffer.length));
	    	if (buf_skip == -1)
	    		throw new EOFException();		
		    ostream.write(buffer, 0, buf_skip);
	    }
	    ostream.flush();
	}
	
	/**
	 * Writes an 8-byte packet of type RfbContextPacket with a zero 3-byte length and a zero int,
	 * the same size as the header loadContextHeader copies, so the reader sees an empty context.
	 */
	protected void write_fail_info(DataOutputStream ostream) throws IOException {
		if(ostream == null)
			return;
		
		ostream.writeByte(SRfbProto.RfbContextPacket);
		ostream.write(BytesConverter.int24_2_bytes(0));
		ostream.writeInt(0);
		ostream.flush();
	}
}
