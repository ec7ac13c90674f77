/*
 * Replays a recording's RFB traffic into an in-memory framebuffer. processNormalProtocol takes
 * each packet: client packets go to the input's process_client_message, and server packets go
 * through readFramebufferUpdate to one decoder per rectangle encoding, and each decoder writes
 * into fb with putRect or fillRect. Pixels are stored in the session's format. Tight's 3-byte
 * pixels and ZRLE's compact pixels are widened as they are read. Zlib, Tight and ZRLE keep their
 * inflaters across rectangles, so rectangles must be decoded in recorded order. saveContext and
 * loadContext write and restore the cursor, the pixel format, the ZRLE window and the deflated
 * image, so playback can start from a saved point.
 */
package com.weltarix.guilib;

import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZStream;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;

/**
 * The offline framebuffer of a recording. It decodes the server's updates into pixels kept in the
 * session's own pixel format, getBytesPixel() bytes each, follows the client's messages, and saves
 * and loads its state as the context body of a type 5 packet. Nothing is drawn on screen.
 */
public class SRfbCanvas {

	/** A fresh raw inflater resumes the ZRLE stream from at most this much of its last output. */
	static final int ZWindowSize = 32 * 1024;

	/**
	 * Shared with the reader. The decoders read straight from its stream and take the pixel format
	 * from its fields, so a format change there changes how later pixels are laid out.
	 */
	private final SRfbProto rfb;
	private int workMode;
	/**
	 * bitsPerPixel rounded up to whole bytes: 16 bits gives 2, 24 gives 3, 32 gives 4.
	 */
	private int bytesPixel;

	int fbWidth, fbHeight;
	/**
	 * Row by row, pixel (x, y) starts at byte (y*fbWidth + x)*bytesPixel. It is reallocated, and
	 * so zeroed, on every resize.
	 */
	byte[] fb;
	/**
	 * Last pointer position, taken from a client pointer event or a PointerPos rectangle, and
	 * written into saved contexts.
	 */
	int cursorX, cursorY;

	/**
	 * One ZRLE inflater for the whole session. zrleBuf is reused between rectangles and only
	 * grows.
	 */
	protected ZStream zStream;
	protected byte[] zrleBuf;
	protected int zrleBufLen;
	/**
	 * Up to the last ZWindowSize bytes the ZRLE inflater produced; starts empty.
	 */
	private byte[] zWindow = new byte[0];

	private ZStream zlibStream;
	/**
	 * Tight's four zlib streams, picked by the low two bits of the compression control. A null
	 * slot gets a new inflater on first use.
	 */
	private ZStream[] tightStreams = new ZStream[4];

	/**
	 * ServerInit must already be read, since the pixel size and screen size come from the reader's
	 * fields.
	 */
	public SRfbCanvas(SRfbProto rfb) {
		this.rfb = rfb;
		setBytesPixel((rfb.bitsPerPixel + 7) / 8);
		resize(rfb.framebufferWidth, rfb.framebufferHeight);
	}

	public SRfbProto getRfb() {
		return rfb;
	}

	public void setWorkMode(int workMode) {
		this.workMode = workMode;
	}

	public void setBytesPixel(int bytesPixel) {
		this.bytesPixel = bytesPixel;
	}

	public int getBytesPixel() {
		return bytesPixel;
	}

	public boolean isIgnoreCursorUpdates() {
		return false;
	}

	/**
	 * Hooks for subclasses, called after the matching message has been read into rfb; here they do
	 * nothing.
	 */
	protected void onReadPointerEvent(SRfbProto rfb) {
	}

	protected void onReadKeyEvent(SRfbProto rfb) {
	}

	protected void onReadServerCutText(SRfbProto rfb, String text) {
	}

	protected void onReadClientCutText(SRfbProto rfb, String text) {
	}

	/**
	 * Handles the packet whose header was just read: a client packet goes to
	 * processClientProtocol, any other is read as server messages until its payload is used up.
	 */
	public void processNormalProtocol() throws Exception {
		// A client packet is handled by one call, and returning skips the server-message loop.
		if (rfb.getPacketType() == SRfbProto.RfbClientPacket) {
			rfb.getIn().process_client_message();
			return;
		}
		// Messages are read while getPacketLength reports bytes left. An unknown type stops
		// playback with an exception, because there is no way to skip a message of unknown size.
		while (rfb.getPacketLength() > 0) {
			int type = rfb.readServerMessageType();
			switch (type) {
			case 0:
				readFramebufferUpdate();
				break;
			case 1:
				rfb.readSetColourMapEntries();
				break;
			case 2: // Bell
				break;
			case 3:
				// ServerCutText has the layout of ClientCutText.
				onReadServerCutText(rfb, rfb.readClientCutText(rfb.getIs()));
				break;
			default:
				throw new Exception("Unknown RFB message type " + type);
			}
		}
	}

	public void processClientProtocol(DataInputStream in) throws Exception {
		// Reads until in has no bytes available, so in should hold only the client messages to
		// process.
		while (in.available() > 0) {
			int type = rfb.readClientMessageType(in);
			switch (type) {
			case 0:
				// The server sends later pixels in the new format.
				rfb.readSetPixelFormat(in);
				// Only the pixel size follows the new format. resize then gives a zeroed fb of the
				// same dimensions, blank until the next update.
				setBytesPixel((rfb.bitsPerPixel + 7) / 8);
				resize(fbWidth, fbHeight);
				break;
			case 2: // SetEncodings
				// One padding byte, then a count of 4-byte encoding ids; a count of 3 skips 12
				// bytes.
				in.readUnsignedByte();
				in.skipBytes(in.readUnsignedShort() * 4);
				break;
			case 3: // FramebufferUpdateRequest
				// Incremental flag plus x, y, w and h as shorts: 1 + 4*2 = 9 bytes.
				in.skipBytes(9);
				break;
			case 4:
				rfb.readKeyEvent(in);
				onReadKeyEvent(rfb);
				break;
			case 5:
				rfb.readPointerEvent(in);
				// Copied before the hook runs so that a later saveContext holds the position.
				cursorX = rfb.getX_position();
				cursorY = rfb.getY_position();
				onReadPointerEvent(rfb);
				break;
			case 6:
				onReadClientCutText(rfb, rfb.readClientCutText(in));
				break;
			default:
				throw new Exception("Unknown RFB client message type " + type);
			}
		}
	}

	/**
	 * Each decoder must consume exactly its rectangle's bytes, because the next rectangle header
	 * follows straight after.
	 */
	void readFramebufferUpdate() throws Exception {
		rfb.readFramebufferUpdate();
		for (int i = 0; i < rfb.updateNRects; i++) {
			rfb.readFramebufferUpdateRectHdr();
			int x = rfb.updateRectX, y = rfb.updateRectY, w = rfb.updateRectW, h = rfb.updateRectH;
			switch (rfb.updateRectEncoding) {
			case 0:
				// Raw: w*h pixels back to back; a 10x4 rectangle at 4 bytes a pixel is 160 bytes.
				putRect(x, y, w, h, readPixels(w * h));
				break;
			case 1:
				copyRect(x, y, w, h);
				break;
			case 2:
			case 4:
				readRRE(x, y, w, h, rfb.updateRectEncoding == 4);
				break;
			case 5:
				readHextile(x, y, w, h);
				break;
			case 6:
				if (zlibStream == null)
					zlibStream = newInflater();
				// One int length, then data inflated with the stream kept from earlier rectangles.
				// The output is raw pixels.
				putRect(x, y, w, h, inflate(zlibStream, readBytes(rfb.getIs().readInt())));
				break;
			case 7:
				readTight(x, y, w, h);
				break;
			case 16:
				readZRLE(x, y, w, h);
				break;
			case -240: // XCursor: two colours, then bitmap and mask
				// The cursor shape is not kept, only skipped: 6 colour bytes, then bitmap and mask
				// of ((w+7)/8)*h bytes each. For w=10 and h=2 that is 6 + 2*2*2 = 14. An empty
				// cursor sends nothing.
				if (w * h != 0)
					readBytes(6 + (w + 7) / 8 * h * 2);
				break;
			case -239: // RichCursor: pixels, then mask
				// Skipped: w*h pixels plus a ((w+7)/8)*h byte mask.
				if (w * h != 0)
					readBytes(w * h * bytesPixel + (w + 7) / 8 * h);
				break;
			case -232: // PointerPos
				cursorX = x;
				cursorY = y;
				break;
			case -224: // LastRect
				// LastRect ends the update even if updateNRects announced more rectangles.
				return;
			case -223: // DesktopSize
				// Reallocates fb, so the old picture is lost until new updates arrive.
				resize(w, h);
				break;
			default:
				throw new Exception("Unknown RFB rectangle encoding " + rfb.updateRectEncoding);
			}
		}
	}

	/**
	 * The new buffer is all zeros; old pixels are not copied over.
	 */
	private void resize(int w, int h) {
		fbWidth = w;
		fbHeight = h;
		fb = new byte[w * h * bytesPixel];
	}

	private byte[] readBytes(int n) throws IOException {
		byte[] b = new byte[n];
		rfb.readFully(b);
		return b;
	}

	private byte[] readPixels(int n) throws IOException {
		return readBytes(n * bytesPixel);
	}

	/**
	 * src holds h unpadded rows of w pixels. Coordinates are not checked, so the rectangle must
	 * lie inside the framebuffer.
	 */
	private void putRect(int x, int y, int w, int h, byte[] src) {
		int row = w * bytesPixel;
		for (int j = 0; j < h; j++)
			System.arraycopy(src, j * row, fb, ((y + j) * fbWidth + x) * bytesPixel, row);
	}

	/**
	 * Only the first bytesPixel bytes of pixel are used, so a palette array fills with its first
	 * entry.
	 */
	private void fillRect(int x, int y, int w, int h, byte[] pixel) {
		for (int j = 0; j < h; j++)
			for (int i = 0; i < w; i++)
				System.arraycopy(pixel, 0, fb, ((y + j) * fbWidth + x + i) * bytesPixel, bytesPixel);
	}

	/**
	 * The source is first copied into a temporary, so an overlapping destination still receives
	 * the old pixels, not ones already overwritten.
	 */
	private void copyRect(int x, int y, int w, int h) throws IOException {
		int sx = rfb.getIs().readUnsignedShort();
		int sy = rfb.getIs().readUnsignedShort();
		int row = w * bytesPixel;
		byte[] src = new byte[row * h];
		for (int j = 0; j < h; j++)
			System.arraycopy(fb, ((sy + j) * fbWidth + sx) * bytesPixel, src, j * row, row);
		putRect(x, y, w, h, src);
	}

	/**
	 * CoRRE is RRE with 8-bit subrectangle coordinates.
	 */
	private void readRRE(int x, int y, int w, int h, boolean compact) throws IOException {
		DataInputStream is = rfb.getIs();
		int nSubs = is.readInt();
		// The background covers the whole rectangle, then the subrectangles paint over it in
		// order.
		fillRect(x, y, w, h, readPixels(1));
		for (int i = 0; i < nSubs; i++) {
			byte[] pixel = readPixels(1);
			// Subrectangle x, y, w and h are relative to the rectangle: bytes for CoRRE, shorts
			// for RRE. Java evaluates the arguments left to right, matching that order.
			if (compact)
				fillRect(x + is.readUnsignedByte(), y + is.readUnsignedByte(), is.readUnsignedByte(), is.readUnsignedByte(), pixel);
			else
				fillRect(x + is.readUnsignedShort(), y + is.readUnsignedShort(), is.readUnsignedShort(), is.readUnsignedShort(), pixel);
		}
	}

	/**
	 * Background and foreground carry over from tile to tile until a tile specifies them.
	 */
	private void readHextile(int x, int y, int w, int h) throws IOException {
		DataInputStream is = rfb.getIs();
		// Kept outside the tile loops, so a tile that sends no bg or fg reuses the previous
		// tile's.
		byte[] bg = new byte[bytesPixel], fg = new byte[bytesPixel];
		// Tiles of 16x16, row by row. Edge tiles are smaller, so w=40 gives widths 16, 16 and 8.
		for (int ty = y; ty < y + h; ty += 16) {
			int th = Math.min(16, y + h - ty);
			for (int tx = x; tx < x + w; tx += 16) {
				int tw = Math.min(16, x + w - tx);
				int sub = is.readUnsignedByte();
				// Raw bit: tw*th plain pixels, and the tile's other bits are ignored.
				if ((sub & 1) != 0) {
					putRect(tx, ty, tw, th, readPixels(tw * th));
					continue;
				}
				if ((sub & 2) != 0)
					rfb.readFully(bg);
				// The background fills the tile even when it is carried over.
				fillRect(tx, ty, tw, th, bg);
				if ((sub & 4) != 0)
					rfb.readFully(fg);
				// Without bit 8 (any subrects) the tile is plain background.
				if ((sub & 8) == 0)
					continue;
				int nSubs = is.readUnsignedByte();
				for (int i = 0; i < nSubs; i++) {
					// With bit 16 each subrect brings its own colour. That colour overwrites fg
					// and carries on to later tiles.
					if ((sub & 16) != 0)
						rfb.readFully(fg);
					int xy = is.readUnsignedByte(), wh = is.readUnsignedByte();
					// Nibbles: xy holds x high and y low, and wh holds width-1 and height-1.
					// xy=0x31 with wh=0x20 fills a 3x1 block at (3, 1) within the tile.
					fillRect(tx + (xy >> 4), ty + (xy & 15), (wh >> 4) + 1, (wh & 15) + 1, fg);
				}
			}
		}
	}

	/**
	 * Expects the zlib header, which a stream's first rectangle carries.
	 */
	private static ZStream newInflater() {
		ZStream z = new ZStream();
		z.inflateInit();
		return z;
	}

	/**
	 * Inflates all of one rectangle's data; the stream goes on with the next rectangle.
	 */
	private static byte[] inflate(ZStream z, byte[] in) throws IOException {
		return inflate(z, in, in.length);
	}

	/**
	 * Feeds len bytes and drains output 8 KiB at a time. Looping goes on while inflate returns
	 * Z_OK and input remains or the buffer came back full. Z_BUF_ERROR or Z_STREAM_END ends it.
	 * The stream is not reset, so its state carries to the next call.
	 */
	private static byte[] inflate(ZStream z, byte[] in, int len) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		z.next_in = in;
		z.next_in_index = 0;
		z.avail_in = len;
		int rc;
		do {
			z.next_out = buf;
			z.next_out_index = 0;
			z.avail_out = buf.length;
			rc = z.inflate(JZlib.Z_NO_FLUSH);
			if (rc != JZlib.Z_OK && rc != JZlib.Z_STREAM_END && rc != JZlib.Z_BUF_ERROR)
				throw new IOException("inflate error: " + z.msg);
			// buf.length - avail_out is the output of this pass.
			out.write(buf, 0, buf.length - z.avail_out);
		} while (rc == JZlib.Z_OK && (z.avail_in > 0 || z.avail_out == 0));
		return out.toByteArray();
	}

	/**
	 * Low bytesPixel bytes of v in the session's byte order. v=0x00FF8040 with 4 bytes
	 * little-endian becomes 40 80 FF 00.
	 */
	private void putPixel(byte[] b, int off, int v) {
		for (int i = 0; i < bytesPixel; i++)
			b[off + i] = (byte) (v >> (rfb.bigEndian ? 8 * (bytesPixel - 1 - i) : 8 * i));
	}

	/**
	 * The reverse of putPixel.
	 */
	private int getPixel(byte[] b, int off) {
		int v = 0;
		for (int i = 0; i < bytesPixel; i++)
			v |= (b[off + i] & 0xff) << (rfb.bigEndian ? 8 * (bytesPixel - 1 - i) : 8 * i);
		return v;
	}

	/** Components already scaled to redMax, greenMax and blueMax. */
	private void putColour(byte[] b, int off, int r, int g, int bl) {
		putPixel(b, off, r << rfb.redShift | g << rfb.greenShift | bl << rfb.blueShift);
	}

	/**
	 * Tight sends 3-byte pixels, red, green and blue, in 24-bit true colour with all maxima 255.
	 */
	private boolean isTightPixel24() {
		return bytesPixel == 4 && rfb.trueColour && rfb.depth == 24
				&& rfb.redMax == 255 && rfb.greenMax == 255 && rfb.blueMax == 255;
	}

	/**
	 * Widens n 3-byte pixels to the stored format. In any other format Tight pixels already have
	 * the stored size, and raw is returned as it is.
	 */
	private byte[] fromTightPixels(byte[] raw, int n) {
		if (!isTightPixel24())
			return raw;
		byte[] b = new byte[n * bytesPixel];
		for (int i = 0; i < n; i++)
			putColour(b, i * bytesPixel, raw[3 * i] & 0xff, raw[3 * i + 1] & 0xff, raw[3 * i + 2] & 0xff);
		return b;
	}

	private void readTight(int x, int y, int w, int h) throws Exception {
		DataInputStream is = rfb.getIs();
		// The low four bits reset the matching streams to null, and the high four pick the
		// compression.
		int comp = is.readUnsignedByte();
		for (int i = 0; i < 4; i++)
			if ((comp >> i & 1) != 0)
				tightStreams[i] = null;
		comp >>= 4;
		// Size of one Tight pixel as sent: 3 in the 24-bit case, otherwise the stored size.
		int tpBytes = isTightPixel24() ? 3 : bytesPixel;
		if (comp == 8) {
			// Type 8: one pixel fills the whole rectangle.
			fillRect(x, y, w, h, fromTightPixels(readBytes(tpBytes), 1));
			return;
		}
		if (comp == 9) {
			// Type 9: an image of compact length decoded by ImageIO. Each 8-bit component is
			// scaled to the format's maximum, so red 200 with redMax 31 gives 200*31/255 = 24.
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(readBytes(rfb.readCompactLen())));
			byte[] b = new byte[w * h * bytesPixel];
			for (int i = 0; i < w * h; i++) {
				int rgb = img.getRGB(i % w, i / w);
				putColour(b, i * bytesPixel, (rgb >> 16 & 0xff) * rfb.redMax / 255,
						(rgb >> 8 & 0xff) * rfb.greenMax / 255, (rgb & 0xff) * rfb.blueMax / 255);
			}
			putRect(x, y, w, h, b);
			return;
		}
		if (comp > 9)
			throw new Exception("Incorrect tight subencoding: " + comp);
		// Bit 4 of the shifted value says a filter id byte follows; otherwise filter 0 (copy) is
		// used. Only 0, 1 (palette) and 2 (gradient) are accepted.
		int filter = (comp & 4) != 0 ? is.readUnsignedByte() : 0;
		int nColors = 0;
		byte[] palette = null;
		int rowSize = w * tpBytes;
		if (filter == 1) {
			nColors = is.readUnsignedByte() + 1;
			palette = fromTightPixels(readBytes(nColors * tpBytes), nColors);
			// Two colours pack 1 bit per pixel with rows padded to a byte, so w=10 takes 2 bytes a
			// row. Larger palettes use one byte per pixel.
			rowSize = nColors == 2 ? (w + 7) / 8 : w;
		} else if (filter != 0 && filter != 2) {
			throw new Exception("Incorrect tight filter id: " + filter);
		}
		// Under 12 bytes the data comes as it is, else zlib-compressed behind a compact length.
		byte[] data;
		if (rowSize * h < 12) {
			data = readBytes(rowSize * h);
		} else {
			// comp & 3 selects which of the four streams carries this rectangle.
			if (tightStreams[comp & 3] == null)
				tightStreams[comp & 3] = newInflater();
			data = inflate(tightStreams[comp & 3], readBytes(rfb.readCompactLen()));
		}
		if (filter == 1) {
			byte[] b = new byte[w * h * bytesPixel];
			for (int j = 0; j < h; j++)
				for (int i = 0; i < w; i++) {
					// For two colours, bit 7 - i%8 of the row's byte, most significant first.
					// Otherwise one index byte per pixel. Palette entries are already at the
					// stored size.
					int idx = nColors == 2 ? data[j * rowSize + i / 8] >> (7 - i % 8) & 1 : data[j * w + i] & 0xff;
					System.arraycopy(palette, idx * bytesPixel, b, (j * w + i) * bytesPixel, bytesPixel);
				}
			data = b;
		} else if (filter == 2) {
			data = gradient(data, w, h);
		} else {
			data = fromTightPixels(data, w * h);
		}
		putRect(x, y, w, h, data);
	}

	/**
	 * Each component is sent as the difference from left + above - above-left, clamped to the
	 * component's range.
	 */
	private byte[] gradient(byte[] data, int w, int h) {
		// In the 24-bit case data holds RGB triples; otherwise stored-size pixels, whose
		// components are taken by shift and mask.
		boolean p24 = isTightPixel24();
		int[] max = p24 ? new int[]{255, 255, 255} : new int[]{rfb.redMax, rfb.greenMax, rfb.blueMax};
		int[] shift = {rfb.redShift, rfb.greenShift, rfb.blueShift};
		// prev is the row above and cur the row being built. Both start at zero, so the first row
		// and column predict from zeros. They swap after each row.
		int[] prev = new int[w * 3], cur = new int[w * 3];
		byte[] b = new byte[w * h * bytesPixel];
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				int p = j * w + i;
				for (int c = 0; c < 3; c++) {
					int v = p24 ? data[p * 3 + c] & 0xff : getPixel(data, p * bytesPixel) >> shift[c];
					// Above + left - above-left: with 100, 120 and 90 the estimate is 130. In
					// column 0 it is the value above.
					int est = prev[i * 3 + c] + (i > 0 ? cur[(i - 1) * 3 + c] - prev[(i - 1) * 3 + c] : 0);
					est = Math.max(0, Math.min(max[c], est));
					// The & max[c] keeps the sum inside the component; with 255, 250 + 10 wraps to
					// 4.
					cur[i * 3 + c] = (v + est) & max[c];
				}
				putColour(b, p * bytesPixel, cur[i * 3], cur[i * 3 + 1], cur[i * 3 + 2]);
			}
			int[] t = prev;
			prev = cur;
			cur = t;
		}
		return b;
	}

	/**
	 * Inflates the whole rectangle with the session's stream, adds the output to zWindow, then
	 * decodes 64x64 tiles from it in order.
	 */
	private void readZRLE(int x, int y, int w, int h) throws Exception {
		int nBytes = rfb.getIs().readInt();
		// Grows with 4096 bytes of headroom, and only when needed. zrleBufLen is the buffer size,
		// not the data length.
		if (zrleBuf == null || zrleBufLen < nBytes) {
			zrleBufLen = nBytes + 4096;
			zrleBuf = new byte[zrleBufLen];
		}
		rfb.readFully(zrleBuf, 0, nBytes);
		if (zStream == null)
			zStream = newInflater();
		byte[] data = inflate(zStream, zrleBuf, nBytes);
		byte[] all = Arrays.copyOf(zWindow, zWindow.length + data.length);
		System.arraycopy(data, 0, all, zWindow.length, data.length);
		// Keeps only the last ZWindowSize bytes, so a 20 KiB window plus 20 KiB of output keeps
		// the final 32 KiB.
		zWindow = Arrays.copyOfRange(all, Math.max(0, all.length - ZWindowSize), all.length);

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		for (int ty = y; ty < y + h; ty += 64) {
			int th = Math.min(64, y + h - ty);
			for (int tx = x; tx < x + w; tx += 64) {
				int tw = Math.min(64, x + w - tx);
				// The low 7 bits give the palette size and the high bit means run-length. Mode 0
				// is raw, and mode 1 is a single colour.
				int mode = in.readUnsignedByte();
				int palSize = mode & 127;
				byte[] palette = readCPixels(in, palSize);
				byte[] tile;
				if (mode == 0) {
					tile = readCPixels(in, tw * th);
				} else if (mode == 1) {
					fillRect(tx, ty, tw, th, palette);
					continue;
				} else if (mode < 128) {
					// Packed palette indices, rows padded to a byte.
					int bits = palSize == 2 ? 1 : palSize <= 4 ? 2 : 4;
					tile = new byte[tw * th * bytesPixel];
					for (int j = 0; j < th; j++) {
						// b and left restart on each row, which drops the row's padding bits.
						int b = 0, left = 0;
						for (int i = 0; i < tw; i++) {
							if (left == 0) {
								b = in.readUnsignedByte();
								left = 8;
							}
							left -= bits;
							int idx = b >> left & ((1 << bits) - 1);
							System.arraycopy(palette, idx * bytesPixel, tile, (j * tw + i) * bytesPixel, bytesPixel);
						}
					}
				} else {
					// Runs of a pixel (plain RLE) or of a palette index (palette RLE).
					tile = new byte[tw * th * bytesPixel];
					for (int p = 0; p < tw * th; ) {
						byte[] pixel;
						int off = 0, run = 1;
						// Plain RLE sends a pixel, then a run length. Palette RLE sends an index
						// byte whose high bit says a run length follows; otherwise the run is 1.
						if (palSize == 0) {
							pixel = readCPixels(in, 1);
							run = readRunLength(in);
						} else {
							int idx = in.readUnsignedByte();
							pixel = palette;
							off = (idx & 127) * bytesPixel;
							if ((idx & 128) != 0)
								run = readRunLength(in);
						}
						for (int r = 0; r < run; r++, p++)
							System.arraycopy(pixel, off, tile, p * bytesPixel, bytesPixel);
					}
				}
				putRect(tx, ty, tw, th, tile);
			}
		}
	}

	/**
	 * One plus every byte read, going on while a byte is 255. 255, 255, 3 gives 1+255+255+3 = 514.
	 */
	private static int readRunLength(DataInputStream in) throws IOException {
		int run = 1, b;
		do {
			b = in.readUnsignedByte();
			run += b;
		} while (b == 255);
		return run;
	}

	/**
	 * ZRLE sends 32-bit true colour pixels of depth 24 or less as 3 bytes, the least or the most
	 * significant ones, whichever hold all the colour bits, in the pixel's byte order.
	 */
	private byte[] readCPixels(DataInputStream in, int n) throws IOException {
		byte[] b = new byte[n * bytesPixel];
		// The bits used by the three components. Maxima of 255 at shifts 16, 8 and 0 give
		// 0x00FFFFFF, so ls is true and ms false.
		int mask = rfb.redMax << rfb.redShift | rfb.greenMax << rfb.greenShift | rfb.blueMax << rfb.blueShift;
		boolean ls = (mask & 0xff000000) == 0, ms = (mask & 0xff) == 0;
		if (bytesPixel == 4 && rfb.trueColour && rfb.depth <= 24 && (ls || ms)) {
			// Offset 1 when the unused byte comes first in memory: big-endian with the low three
			// bytes used, or little-endian with the high three used. The spare byte stays zero.
			int off = rfb.bigEndian == ls ? 1 : 0;
			for (int i = 0; i < n; i++)
				in.readFully(b, i * bytesPixel + off, 3);
		} else {
			in.readFully(b);
		}
		return b;
	}

	/**
	 * Writes in the order loadContext reads and returns the bytes written.
	 */
	public int saveContext(DataOutputStream dos) throws IOException {
		return saveContext_PixelFormat(dos) + saveContext_ZStream(dos) + saveContext_Image(dos);
	}

	protected int saveContext_PixelFormat(DataOutputStream dos) throws IOException {
		dos.writeShort(cursorX);
		dos.writeShort(cursorY);
		dos.writeByte(rfb.bitsPerPixel);
		dos.writeByte(rfb.depth);
		dos.writeByte(rfb.bigEndian ? 1 : 0);
		dos.writeByte(rfb.trueColour ? 1 : 0);
		dos.writeShort(rfb.redMax);
		dos.writeShort(rfb.greenMax);
		dos.writeShort(rfb.blueMax);
		dos.writeByte(rfb.redShift);
		dos.writeByte(rfb.greenShift);
		dos.writeByte(rfb.blueShift);
		// 2+2 cursor bytes plus the 13 pixel-format bytes, with no padding.
		return 17;
	}

	private boolean isConFormat10() {
		return rfb.conFileVerMajor == 1 && rfb.conFileVerMinor == 0;
	}

	/**
	 * In .con 1.0 the ZRLE data inflated last, from which a fresh inflater resumes the stream; later
	 * versions keep no z-stream state and write one byte.
	 */
	protected int saveContext_ZStream(DataOutputStream dos) throws IOException {
		if (!isConFormat10()) {
			dos.writeByte(0);
			return 1;
		}
		dos.writeInt(zWindow.length);
		dos.write(zWindow);
		return 4 + zWindow.length;
	}

	/**
	 * The pixels are deflated so that a large screen stays inside the packet's 24-bit length.
	 */
	protected int saveContext_Image(DataOutputStream dos) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DeflaterOutputStream zos = new DeflaterOutputStream(bos);
		zos.write(fb);
		zos.close();
		// The length covers the 4 bytes of width and height plus the deflated pixels. loadContext
		// reads the size back from that block.
		dos.writeInt(4 + bos.size());
		dos.writeShort(fbWidth);
		dos.writeShort(fbHeight);
		bos.writeTo(dos);
		// 4 length bytes, 4 size bytes, then the deflated data.
		return 8 + bos.size();
	}

	/**
	 * Reads a context body, the packet header already read, back into the canvas.
	 */
	public void loadContext(InputStream in) throws IOException {
		DataInputStream dis = new DataInputStream(in);
		cursorX = dis.readUnsignedShort();
		cursorY = dis.readUnsignedShort();
		// Reads the saved format into the reader before bytesPixel is set and fb is sized.
		rfb.readPixelFormat(dis);
		setBytesPixel((rfb.bitsPerPixel + 7) / 8);
		loadContext_ZStream(dis);
		byte[] image = new byte[dis.readInt()];
		dis.readFully(image);
		// Width and height, big-endian, from the block's first 4 bytes. The inflated rest must
		// fill w*h*bytesPixel bytes exactly.
		resize((image[0] & 0xff) << 8 | image[1] & 0xff, (image[2] & 0xff) << 8 | image[3] & 0xff);
		new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(image, 4, image.length - 4))).readFully(fb);
	}

	/**
	 * A saved window opens zStream as a raw inflater, the zlib header being long past, with the
	 * window as its dictionary; none starts the stream afresh.
	 */
	protected void loadContext_ZStream(DataInputStream dis) throws IOException {
		// If no window is restored, zStream stays null, and the next ZRLE rectangle opens a new
		// header-expecting inflater.
		zStream = null;
		zWindow = new byte[0];
		if (!isConFormat10()) {
			dis.readUnsignedByte();
			return;
		}
		zWindow = new byte[dis.readInt()];
		dis.readFully(zWindow);
		if (zWindow.length > 0) {
			zStream = new ZStream();
			zStream.inflateInit(true);
			zStream.inflateSetDictionary(zWindow, zWindow.length);
		}
	}
}
