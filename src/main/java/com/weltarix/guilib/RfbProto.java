package com.weltarix.guilib;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Reads the RFB protocol, server side messages and the handshake, from the current input. A
 * recording is only read, so nothing is ever written to the server.
 */
public abstract class RfbProto {

	private DataInputStream is;

	private int serverMajor, serverMinor;
	int clientMajor, clientMinor;
	boolean protocolTightVNC;

	int framebufferWidth, framebufferHeight;
	int bitsPerPixel, depth;
	boolean bigEndian, trueColour;
	int redMax, greenMax, blueMax, redShift, greenShift, blueShift;
	String desktopName;

	// RFB gives cut text in Latin-1.
	String clipEncode = "ISO-8859-1";

	int updateNRects;
	int updateRectX, updateRectY, updateRectW, updateRectH, updateRectEncoding;

	/**
	 * The output stream is not kept: every caller reads a recording and passes null.
	 */
	public void Initialize(DataInputStream is, OutputStream os) {
		this.is = is;
	}

	public DataInputStream getIs() {
		return is;
	}

	public void setIs(DataInputStream is) {
		this.is = is;
	}

	public void readFully(byte[] b) throws IOException {
		is.readFully(b);
	}

	public void readFully(byte[] b, int off, int len) throws IOException {
		is.readFully(b, off, len);
	}

	/**
	 * The 12-byte version message, "RFB xxx.yyy\n"; anything else is refused.
	 */
	public void readVersionMsg() throws Exception {
		byte[] b = new byte[12];
		readFully(b);
		String s = new String(b, "ISO-8859-1");
		if (!s.matches("RFB \\d{3}\\.\\d{3}\n")) {
			throw new Exception("Host is not an RFB server: " + s.trim());
		}
		serverMajor = Integer.parseInt(s.substring(4, 7));
		serverMinor = Integer.parseInt(s.substring(8, 11));
	}

	public int getServerMajor() {
		return serverMajor;
	}

	public int getServerMinor() {
		return serverMinor;
	}

	public void setClientMajor(int clientMajor) {
		this.clientMajor = clientMajor;
	}

	public void setClientMinor(int clientMinor) {
		this.clientMinor = clientMinor;
	}

	/**
	 * Protocol 3.3 gives the security type as a 32-bit value; 3.7 and later send a list.
	 */
	public int negotiateSecurity() throws Exception {
		if (clientMajor == 3 && clientMinor < 7) {
			return is.readInt();
		}
		return selectSecurityType();
	}

	abstract int selectSecurityType() throws Exception;

	public void readServerInit() throws IOException {
		framebufferWidth = is.readUnsignedShort();
		framebufferHeight = is.readUnsignedShort();
		readPixelFormat(is);
		readFully(new byte[3]);
		byte[] name = new byte[is.readInt()];
		readFully(name);
		desktopName = new String(name, "UTF-8");
	}

	/**
	 * The 13 bytes of a pixel format, its padding left to the caller.
	 */
	void readPixelFormat(DataInputStream in) throws IOException {
		bitsPerPixel = in.readUnsignedByte();
		depth = in.readUnsignedByte();
		bigEndian = in.readUnsignedByte() != 0;
		trueColour = in.readUnsignedByte() != 0;
		redMax = in.readUnsignedShort();
		greenMax = in.readUnsignedShort();
		blueMax = in.readUnsignedShort();
		redShift = in.readUnsignedByte();
		greenShift = in.readUnsignedByte();
		blueShift = in.readUnsignedByte();
	}

	public void setClipEncode(String clipEncode) {
		this.clipEncode = clipEncode;
	}

	int readServerMessageType() throws IOException {
		return is.readUnsignedByte();
	}

	void readFramebufferUpdate() throws IOException {
		is.readUnsignedByte();
		updateNRects = is.readUnsignedShort();
	}

	void readFramebufferUpdateRectHdr() throws IOException {
		updateRectX = is.readUnsignedShort();
		updateRectY = is.readUnsignedShort();
		updateRectW = is.readUnsignedShort();
		updateRectH = is.readUnsignedShort();
		updateRectEncoding = is.readInt();
	}

	/**
	 * Tight's length: 7 bits in each of the first two bytes while the top bit is set, 8 in the
	 * third.
	 */
	int readCompactLen() throws IOException {
		int b = is.readUnsignedByte();
		int len = b & 0x7f;
		if ((b & 0x80) != 0) {
			b = is.readUnsignedByte();
			len |= (b & 0x7f) << 7;
			if ((b & 0x80) != 0) {
				len |= is.readUnsignedByte() << 14;
			}
		}
		return len;
	}
}
