/*
 * Reads recorded RFB sessions by running the handshake and message readers that RfbProto supplies
 * over an SRfbInputStream, which splits a recording into stamped, typed packets. Static helpers
 * check the magic string and two version bytes at the head of recording, context and index files,
 * and the instance variants also keep the versions they find. readSessionInfo decodes a tagged
 * session-info packet into a SessionInfo. The handshake overrides first read the next packet
 * header and mark it as an auth packet before delegating, so they must be called in the order the
 * session recorded them. The client-message readers decode pointer, key, pixel-format and cut-text
 * messages and keep the last pointer and key values in fields.
 */
package com.weltarix.guilib;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SRfbProto extends RfbProto {
	
	/**
	 * Caps both the initial buffer size and the chunk size used by readClientCutText.
	 */
	public static final int    BufferSize = 64 * 1024;
	public static final int    RfbEOB = -2;
	public static final int    RfbEOF = -1;
	
	/**
	 * readSessionInfo and readAuthPacket write RfbSessionInfo and RfbAuthPacket into the stream's
	 * packet_type, and SRfbSeeker writes RfbContextPacket as the type byte of its failure packet.
	 */
	public static final int    RfbSessionInfo = 0x01;
	public static final int    RfbServerPacket = 0x02;
	public static final int    RfbClientPacket = 0x03;
	public static final int    RfbAuthPacket = 0x04;
	public static final int    RfbContextPacket = 0x05;
	public static final int    RfbPacketMask = 0x0f;
	
	/**
	 * check_file_header compares these against the first bytes of a file, so a recording header is
	 * 4 + 2 = 6 bytes and a context or index header is 8 + 2 = 10 bytes.
	 */
	public static final String RfbFileMagic = "SRFB";
	public static final String MergeFileMagic = "MRFB";
	public static final String ConFileMagic = "SRFB.CON";
	public static final String IdxFileMagic = "SRFB.IDX";
	
	public static final int    RfbFileVerMajor = 1;
	public static final int    RfbFileVerMinor = 3;
	public static final int    ConFileVerMajor = 1;
	public static final int    ConFileVerMinor = 2;
	public static final int    IdxFileVerMajor = 1;
	public static final int    IdxFileVerMinor = 0;
	public static final int    MergeFileVerMajor = 1;
	public static final int    MergeFileVerMinor = 0;
	

	
	/**
	 * Replaced on each readSetColourMapEntries call, with three unsigned 16-bit values per colour.
	 */
	int[] rgbs;
	
	/**
	 * Hold the values of the last pointer and key events decoded, until the next one overwrites
	 * them.
	 */
	private int button_mask;
	private int x_position;
	private int y_position;
	private int key_code;
	private int key_down_flag;
	private SRfbInputStream in;
	
	/**
	 * Stay at 1.0 until the matching read*Header call replaces them with the bytes found in the
	 * file.
	 */
	public int rfbFileVerMajor;
	public int rfbFileVerMinor;
	public int conFileVerMajor;
	public int conFileVerMinor;
	public int idxFileVerMajor;
	public int idxFileVerMinor;
	
	/**
	 * The stream is stored before Initialize so getIn() works at once, and the superclass gets a
	 * DataInputStream over the same object, so both views consume one byte sequence; out may be
	 * null, as the one-argument constructor passes.
	 */
	public SRfbProto(SRfbInputStream is, OutputStream out) {
		setIn(is);
		super.Initialize(new DataInputStream(is), out);
		rfbFileVerMajor = 1;
		rfbFileVerMinor = 0;
		conFileVerMajor = 1;
		conFileVerMinor = 0;
		idxFileVerMajor = 1;
		idxFileVerMinor = 0;
	}
	public SRfbProto(SRfbInputStream is) {
		this(is, null);
	}	
	/**
	 * The canvas is stored on the input stream's vc field.
	 */
	public void setCanvas(SRfbCanvas c) {
		getIn().vc = c;
	}	
	
	/**
	 * The packet getters below report the values this header read leaves in the input stream.
	 */
	public void readPacket() throws IOException {
		getIn().readHeader();
	}
	
	public int getPacketStamp() {
		return getIn().packet_stamp;
	}
	
	public int getPacketLength() {
		return getIn().getPacket_len();
	}
	
	public int getPacketType() {
		return getIn().packet_type; 
	}
	
	public long getStreamPointer() {
		return getIn().stream_pointer;
	}
	
	/**
	 * An IOException from clear() is printed and swallowed, so callers get no signal of failure.
	 */
	public void clearStream() {
		try {
			getIn().clear();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * An existing SRfbInputStream is reused so the header state lands in it; any other stream is
	 * wrapped in a new one that is dropped after its packet length is returned.
	 */
	static int readPacketHeader(InputStream in) throws IOException {
		SRfbInputStream srfbIn = null;
		if (in instanceof SRfbInputStream) {
			srfbIn = (SRfbInputStream)in;
		} else {
			srfbIn = new SRfbInputStream(in);
		}
		srfbIn.readHeader();
		return srfbIn.getPacket_len();
	}
	
	/**
	 * Reads magic.length() + 2 bytes and returns them whole, so callers take the major and minor
	 * version from offsets mlen and mlen + 1.
	 */
	private static byte[] check_file_header(InputStream in, String magic, int vmaj, int vmin) throws Exception {
		DataInputStream dis = new DataInputStream(in);
		int mlen = magic.length();
		byte[] m = new byte[mlen+2];
		dis.readFully(m);
		
		if(!magic.equals(new String(m, 0, mlen)))
			throw new Exception("invalid file format.");
		
		// Major and minor are each compared on their own: with the recording limits 1.3, a file at
		// 1.4 is rejected and so is one at 0.5.
		if(m[mlen+0] > vmaj || m[mlen+1] > vmin)
			throw new Exception("unsupported file version.");
		return m;
	}
	public static byte[] readSRfbFileHeader(InputStream in) throws Exception {
		return check_file_header(in, RfbFileMagic, RfbFileVerMajor, RfbFileVerMinor);
	}
	public static byte[] readConFileHeader(InputStream in) throws Exception
	{
		return check_file_header(in, ConFileMagic, ConFileVerMajor, ConFileVerMinor);
	}
	public static byte[] readIdxFileHeader(InputStream in) throws Exception
	{
		return check_file_header(in, IdxFileMagic, IdxFileVerMajor, IdxFileVerMinor);
	}
	/**
	 * The header is read from the underlying stream, so stream_pointer is advanced by the 6 header
	 * bytes by hand to keep it matching the file position.
	 */
	public byte[] readSRfbHeader() throws Exception {
		byte[] m = readSRfbHeader(getIn().getUnderlying());
		getIn().stream_pointer += m.length;
		return m;
	}
	
	public byte[] readSRfbHeader(InputStream in) throws Exception {
		byte[] m = readSRfbFileHeader(in);
		rfbFileVerMajor = m[RfbFileMagic.length() + 0];
		rfbFileVerMinor = m[RfbFileMagic.length() + 1];
		System.err.printf("SRfb File Version: %d.%d\n", rfbFileVerMajor, rfbFileVerMinor);
		return m;
	}
	
	public byte[] readConHeader() throws Exception {
		return readConHeader(getIn().getUnderlying());
	}
	
	public byte[] readConHeader(InputStream in) throws Exception {
		byte[] m = readConFileHeader(in);
		conFileVerMajor = m[ConFileMagic.length() + 0];
		conFileVerMinor = m[ConFileMagic.length() + 1];
		System.err.printf("Context File Version: %d.%d\n", conFileVerMajor, conFileVerMinor);
		return m;
	}
	
	public byte[] readIdxHeader() throws Exception {
		return readIdxHeader(getIn().getUnderlying());
	}
	
	public byte[] readIdxHeader(InputStream in) throws Exception {
		byte[] m = readIdxFileHeader(in);
		idxFileVerMajor = m[IdxFileMagic.length() + 0];
		idxFileVerMinor = m[IdxFileMagic.length() + 1];
		System.err.printf("Index File Version: %d.%d\n", idxFileVerMajor, idxFileVerMinor);
		return m;
	}
	
	/**
	 * Masking with 0xff prints each byte unsigned, so byte -64 prints as 192; any length other
	 * than 4 yields null.
	 */
	static String Ip2String(int l, byte[] bytes) {
		if (l == 4)
			return String.format(
					"%d.%d.%d.%d", 
					0xff & bytes[0], 0xff & bytes[1],
					0xff & bytes[2], 0xff & bytes[3]
					);
		else
			return null;
	}
	
	/**
	 * The packet is a run of records, each a tag byte, a length byte and up to 255 payload bytes
	 * read into bytesExtra, and the loop ends when the stream's getPacket_len() reaches zero.
	 * Unknown tags have their payload read and ignored. The packet type is forced to
	 * RfbSessionInfo after the header is read.
	 */
	public static void readSessionInfo(SessionInfo sessionInfo, SRfbInputStream in)  throws Exception {
	  
	    byte[] bytesExtra = new byte[256];

	    int    nextTimeAddr = 0;
	    int    len;
	    int    i;
	    
	    in.readHeader();
	    in.packet_type = RfbSessionInfo;

	    while (in.getPacket_len() > 0) {
	    	i = in.read();
	    	len = in.read();
	    	in.read(bytesExtra, 0, len);
	    	switch(i) {
	    	// payload is the device name
	    	case 'D':
	    		sessionInfo.setDeviceName(new String(bytesExtra, 0, len));
	    		break;
	    	// first payload is the start time, later ones the device address
	    	case 'T':
	    		if (nextTimeAddr++ == 0) {
	    			sessionInfo.setStartTime(new String(bytesExtra, 0, len));
	    		} else {
	    			sessionInfo.setDeviceAddress(Ip2String(len, bytesExtra));			
	    		}
	    		break;
	    	// payload is the user name
	    	case 'U':
	    		sessionInfo.setUserName(new String(bytesExtra, 0, len));
	    		break;
	    	// payload is the account name
	    	case 'A':
	    		sessionInfo.setAccountName(new String(bytesExtra, 0, len));
	    		break;
	    	// payload is the protocol
	    	case 'P':
	    		sessionInfo.setProto(new String(bytesExtra, 0, len));
	    		break;
	    	// The user address is null unless the payload is 4 bytes.
	    	case 'F':
	    		sessionInfo.setUserAddress(Ip2String(len, bytesExtra));			    		
	    		break;
	    	}
	    }			 
	}
	public void readSessionInfo(SessionInfo sessionInfo) throws Exception {
		readSessionInfo(sessionInfo, getIn());
	}
	
	/**
	 * Shared by the three handshake steps so each superclass read is served from a freshly opened
	 * packet.
	 */
	private void readAuthPacket() throws IOException {
		readPacket();
		getIn().packet_type = RfbAuthPacket;
	}
	/**
	 * The client answers with major 3 and the highest minor it supports up to the server's: server
	 * 3.7 gets 3.7, server 4.0 or 3.8 gets 3.8, and anything lower gets 3.3. The TightVNC flag is
	 * cleared here and may be set again by selectSecurityType.
	 */
	public void readVersionMsg() throws Exception
	{
		readAuthPacket();		
		super.readVersionMsg();
		setClientMajor(3);
	    if (getServerMajor() > 3 || getServerMinor() >= 8) {
	    	setClientMinor(8);
	    } else if (getServerMinor() >= 7) {
	    	setClientMinor(7);
	    } else {
	    	setClientMinor(3);
	    }
	    protocolTightVNC = false;
	}

	public int negotiateSecurity() throws Exception {
		readAuthPacket();
		return super.negotiateSecurity();
	}
	/**
	 * Type 16 anywhere in the list wins and turns on the TightVNC flag; otherwise the first 1 or 2
	 * in list order is chosen, so [2, 1] yields 2. An empty list returns 0, and a list with none
	 * of these types throws.
	 */
	int selectSecurityType() throws Exception {
		// Read list of security types.
		int nTypes = getIs().readUnsignedByte();
		if (nTypes == 0)
			return 0;
		byte[] types = new byte[nTypes];
		readFully(types);

		// Find out if the server supports TightVNC protocol extensions (type 16)
		for (int i = 0; i < nTypes; i++) {
			if (types[i] == 16) {
				protocolTightVNC = true;
				return 16;
			}
		}
		
		int st = 0;
		// Find first supported security type (1 = none, 2 = VNC auth).
		for (int i = 0; i < nTypes; i++) {
			if (types[i] == 1 || types[i] == 2) {
				st = types[i];
				break;
			}
		}

		if (st == 0)
			throw new Exception("Server did not offer supported security type");
		return st; 
	}
	public void readServerInit() throws IOException {
		readAuthPacket();		
		super.readServerInit();
	}
	
	// ************ rfb packet protocol ****************
	
	int readSetColourMapEntries() throws Exception {
		// Skips the padding byte, then reads the first colour index and the colour count; for 2
		// colours rgbs holds 6 values.
		getIs().skip(1);
		int firstColour = getIs().readUnsignedShort();
		int nColours = getIs().readUnsignedShort();
		rgbs = new int[nColours*3];
		for (int i = 0; i < nColours*3; i++) {
			rgbs[i] = getIs().readUnsignedShort(); 
		}
		return firstColour;
	}
	
	int readClientMessageType(DataInputStream in) throws Exception {
		return in.readUnsignedByte();
	}
	
	/**
	 * Skips 3 bytes before the pixel format and 3 after what readPixelFormat consumes.
	 */
	void readSetPixelFormat(DataInputStream in) throws Exception {
		in.skip(3);		
		readPixelFormat(in);
		in.skip(3);
	}
	
	/**
	 * Reads a button mask byte, then x and y as unsigned shorts.
	 */
	void readPointerEvent(DataInputStream in) throws Exception {
		setButton_mask(in.readUnsignedByte());
		setX_position(in.readUnsignedShort());
		setY_position(in.readUnsignedShort());
	}
	
	/**
	 * Reads the down flag byte, two padding bytes and a 4-byte key code.
	 */
	void readKeyEvent(DataInputStream in) throws Exception {
		setKey_down_flag(in.readUnsignedByte());
		// skip padding
		in.skip(2);
		setKey_code(in.readInt());
	}
	
	/**
	 * After 3 padding bytes the signed length is checked, and the text is read in chunks of at
	 * most BufferSize, so the declared length never sets the first allocation: 100000 bytes are
	 * read as 65536 then 34464. Length 0 skips the loop and returns an empty string, and an early
	 * end of stream throws EOFException. The bytes are decoded with clipEncode.
	 */
	String readClientCutText(DataInputStream in) throws Exception {
		byte[] pad = new byte[3];
		in.readFully(pad);
		int len = in.readInt();
		if (len < 0)
			throw new IOException("invalid cut text length: " + len);
		ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(len, BufferSize));
		byte[] chunk = new byte[Math.min(len, BufferSize)];
		int remaining = len;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0)
				throw new EOFException();
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		return new String(buf.toByteArray(), clipEncode);
	}
	

	/**
	 * Every packet accessor reads through this field, but the DataInputStream given to the
	 * superclass in the constructor keeps wrapping the first stream.
	 */
	public void setIn(SRfbInputStream in) {
		this.in = in;
	}
	public SRfbInputStream getIn() {
		return in;
	}
	public void setX_position(int x_position) {
		this.x_position = x_position;
	}
	public int getX_position() {
		return x_position;
	}
	public void setY_position(int y_position) {
		this.y_position = y_position;
	}
	public int getY_position() {
		return y_position;
	}
	public void setButton_mask(int button_mask) {
		this.button_mask = button_mask;
	}
	public int getButton_mask() {
		return button_mask;
	}
	public void setKey_down_flag(int key_down_flag) {
		this.key_down_flag = key_down_flag;
	}
	public int getKey_down_flag() {
		return key_down_flag;
	}
	public void setKey_code(int key_code) {
		this.key_code = key_code;
	}
	public int getKey_code() {
		return key_code;
	}
}
