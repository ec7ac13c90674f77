/*
 * Drives SRfbCanvas through hand-built and sample recordings and checks the pixels it ends with.
 * Msg writes big-endian protocol fields, and packet wraps them in the 8-byte recording header.
 * replay prepends a version packet and a ServerInit built from a pixel-format array, reads that
 * handshake with SRfbProto, attaches a canvas that collects server cut texts, and plays the rest.
 * Tests cover raw, CopyRect, RRE, CoRRE, Hextile, Zlib, Tight, ZRLE, pseudo-encodings, client
 * messages, 16-bit pixels, saving and resuming a context, and refusal of unknown types.
 */
package com.weltarix.guilib;

import com.weltarix.guilib.util.BytesConverter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Deflater;

import static com.weltarix.guilib.Recordings.rgb;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SRfbCanvasTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Colours are in the 0xRRGGBB form that rgb(c, x, y) returns; RGB32 follows the order in which
     * replay writes the pixel format.
     */
    static final int R = 0xff0000, G = 0x00ff00, B = 0x0000ff, W = 0xffffff;
    /** bpp, depth, big-endian, maxima and shifts of red, green, blue */
    static final int[] RGB32 = {32, 24, 0, 255, 255, 255, 16, 8, 0};

    /**
     * Filled by the canvas that replay builds, so a test reads it after replay returns.
     */
    final List<String> serverCutTexts = new ArrayList<String>();

    /** One packet's messages. */
    static class Msg extends DataOutputStream {
        Msg() {
            super(new ByteArrayOutputStream());
        }

        Msg update(int nRects) throws IOException {
            // The short 0 is the message type byte 0 followed by its padding byte.
            writeShort(0);
            writeShort(nRects);
            return this;
        }

        Msg rect(int x, int y, int w, int h, int encoding) throws IOException {
            writeShort(x);
            writeShort(y);
            writeShort(w);
            writeShort(h);
            writeInt(encoding);
            return this;
        }

        /** A 32-bit little-endian pixel of RGB32. */
        Msg pixel(int rgb) throws IOException {
            // Reversing the bytes before DataOutputStream's big-endian write puts the pixel on the
            // wire low byte first; R, 0xff0000, goes out as 00 00 ff 00.
            writeInt(Integer.reverseBytes(rgb));
            return this;
        }

        /** Tight's and ZRLE's 3-byte pixel, red, green, blue. */
        Msg rgb3(int rgb) throws IOException {
            // writeByte keeps only the low 8 bits, here red, and writeShort writes green and then
            // blue.
            writeByte(rgb >> 16);
            writeShort(rgb);
            return this;
        }

        Msg zlib(Deflater d, Msg data) throws IOException {
            d.setInput(data.bytes());
            byte[] buf = new byte[4096];
            // SYNC_FLUSH emits everything given so far without ending the stream, so the decoder
            // can use this chunk now and the same Deflater goes on with its dictionary in the next
            // call.
            write(buf, 0, d.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH));
            return this;
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }

    /**
     * Header: type byte, the payload length in three bytes, then four zero bytes, making 8 bytes
     * before the payload.
     */
    static byte[] packet(int type, Msg m) throws IOException {
        Msg p = new Msg();
        p.writeByte(type);
        p.write(BytesConverter.int24_2_bytes(m.size()));
        p.writeInt(0);
        p.write(m.bytes());
        return p.bytes();
    }

    /** Plays a recording of the handshake with this ServerInit and the given packets. */
    SRfbCanvas replay(int w, int h, int[] pf, byte[]... packets) throws Exception {
        Msg init = new Msg();
        init.writeShort(w);
        init.writeShort(h);
        // The fourth byte is the true-colour flag, always 1 here.
        init.write(new byte[]{(byte) pf[0], (byte) pf[1], (byte) pf[2], 1});
        init.writeShort(pf[3]);
        init.writeShort(pf[4]);
        init.writeShort(pf[5]);
        // The three shifts, three padding bytes, then a name length of 0, so the desktop name is
        // empty.
        init.write(new byte[]{(byte) pf[6], (byte) pf[7], (byte) pf[8], 0, 0, 0, 0, 0, 0, 0});
        Msg version = new Msg();
        version.writeBytes("RFB 003.008\n");
        ByteArrayOutputStream rec = new ByteArrayOutputStream();
        // Version and ServerInit go first as type-4 packets, in the order that readVersionMsg and
        // readServerInit consume them.
        rec.write(packet(4, version));
        rec.write(packet(4, init));
        for (byte[] p : packets) {
            rec.write(p);
        }
        SRfbProto rfb = new SRfbProto(new SRfbInputStream(new ByteArrayInputStream(rec.toByteArray())));
        rfb.readVersionMsg();
        rfb.readServerInit();
        // Overriding the hook routes each decoded cut text into serverCutTexts.
        SRfbCanvas c = new SRfbCanvas(rfb) {
            protected void onReadServerCutText(SRfbProto rfb, String text) {
                serverCutTexts.add(text);
            }
        };
        // The protocol object must know its canvas before play hands it packets.
        rfb.setCanvas(c);
        Recordings.play(c, Integer.MAX_VALUE);
        return c;
    }

    @Test
    public void indexerReplayEndsOnTheRecordedScreen() throws Exception {
        File rec = Recordings.copy("tiny-zrle.srfb", tmp.getRoot());
        SRfbIndexer indexer = new SRfbIndexer(rec.getPath());
        int x;
        // Copies each byte the indexer offers on its RFB stream to its output stream until read
        // returns -1.
        while ((x = indexer.rfb_stream().read()) != -1) {
            indexer.out_stream().write(x);
        }
        indexer.close();
        // After close, the canvas the indexer kept must match the reference image with no pixel
        // off.
        assertEquals(0, Recordings.pixelsOff(indexer.th.canvas, "tiny-zrle.png", 0));
    }

    @Test
    public void tightRecordingEndsOnTheRecordedScreen() throws Exception {
        SRfbCanvas c = Recordings.open(getClass().getResourceAsStream("/tiny-tight.srfb"));
        // 160 * 120 / 100 is 192 of the 19200 pixels; 32 is how far a pixel may stray before
        // pixelsOff counts it.
        Recordings.play(c, Integer.MAX_VALUE);
        // JPEG rectangles are lossy: at most 1% of the pixels stray further than that.
        assertTrue(Recordings.pixelsOff(c, "tiny-tight.png", 32) < 160 * 120 / 100);
    }

    @Test
    public void contextSavedPartWayResumesTheZrleStream() throws Exception {
        File rec = Recordings.copy("tiny-zrle.srfb", tmp.getRoot());
        SRfbCanvas whole = Recordings.open(new FileInputStream(rec));
        // The reference: one canvas that plays straight through to the same limit the resumed one
        // reaches.
        Recordings.play(whole, 3190);

        SRfbCanvas first = Recordings.open(new FileInputStream(rec));
        Recordings.play(first, 1500);
        ByteArrayOutputStream ctx = new ByteArrayOutputStream();
        // saveContext returns the number of bytes it wrote, which must equal what the stream
        // received.
        int len = first.saveContext(new DataOutputStream(ctx));
        assertEquals(ctx.size(), len);
        // A positive zrleBufLen shows ZRLE state was in use at the cut, so the resume has to carry
        // it over.
        assertTrue(first.zrleBufLen > 0);

        // The new canvas shares the first canvas's protocol object, and with it the stream
        // position where play stopped.
        SRfbCanvas resumed = new SRfbCanvas(first.getRfb());
        resumed.loadContext(new ByteArrayInputStream(ctx.toByteArray()));
        first.getRfb().setCanvas(resumed);
        resumed.processNormalProtocol(); // the packet whose header play read last
        Recordings.play(resumed, 3190);
        // Rules out both framebuffers being equal merely because both are still all zero.
        assertFalse(Arrays.equals(new byte[whole.fb.length], whole.fb));
        assertArrayEquals(whole.fb, resumed.fb);
    }

    @Test
    public void rawCopyRectRreCorreAndHextile() throws Exception {
        Msg m = new Msg().update(5);
        // Raw 1x2: R at (0,0) and G at (0,1).
        m.rect(0, 0, 1, 2, 0).pixel(R).pixel(G);
        // overlaps its source: rows 0 and 1 move down one row
        m.rect(0, 1, 1, 2, 1).writeInt(0);
        // RRE with one subrectangle: background B, then W at relative (2,1), size 3x2, so W covers
        // x 2..4 and y 5..6.
        m.rect(0, 4, 8, 4, 2).writeInt(1);
        m.pixel(B).pixel(W);
        m.writeShort(2);
        m.writeShort(1);
        m.writeShort(3);
        m.writeShort(2);
        // CoRRE with the same rectangle, but position and size are one byte each in 0x02010302, so
        // W covers x 10..12 and y 5..6.
        m.rect(8, 4, 8, 4, 4).writeInt(1);
        m.pixel(B).pixel(W).writeInt(0x02010302);
        m.rect(0, 8, 56, 12, 5); // tiles 16, 16, 16 and 8 wide
        m.writeByte(2 | 4 | 8); // background, foreground, one 2x2 subrect at (1,1)
        // 0x11 packs x 1 and y 1, then width minus one and height minus one, so W fills (1,9) to
        // (2,10).
        m.pixel(B).pixel(W).write(new byte[]{1, 0x11, 0x11});
        m.write(new byte[]{8, 1, 0x00, 0x00}); // colours carried over, 1x1 at (0,0)
        m.write(new byte[]{8 | 16, 1}); // a coloured 1x1 at (2,3)
        m.pixel(G).write(new byte[]{0x23, 0x00});
        m.writeByte(1); // raw
        // The last tile is 8 by 12, so 96 raw pixels.
        for (int i = 0; i < 8 * 12; i++) {
            m.pixel(R);
        }
        SRfbCanvas c = replay(64, 24, RGB32, packet(2, m));

        assertEquals(R, rgb(c, 0, 0));
        assertEquals(R, rgb(c, 0, 1));
        assertEquals(G, rgb(c, 0, 2));
        assertEquals(B, rgb(c, 0, 4));
        assertEquals(W, rgb(c, 2, 5));
        assertEquals(W, rgb(c, 4, 6));
        assertEquals(B, rgb(c, 5, 5));
        assertEquals(B, rgb(c, 2, 7));
        assertEquals(W, rgb(c, 10, 5));
        assertEquals(B, rgb(c, 13, 5));
        assertEquals(B, rgb(c, 0, 8));
        assertEquals(W, rgb(c, 2, 10));
        assertEquals(B, rgb(c, 3, 9));
        assertEquals(W, rgb(c, 16, 8));
        assertEquals(B, rgb(c, 17, 8));
        assertEquals(G, rgb(c, 34, 11));
        assertEquals(B, rgb(c, 32, 8));
        assertEquals(R, rgb(c, 55, 19));
        // (56,19) lies just right of the Hextile rectangle, so nothing has written it and it reads
        // 0.
        assertEquals(0, rgb(c, 56, 19));
    }

    @Test
    public void zlibAndTightFillCopyPaletteAndGradient() throws Exception {
        Deflater zlib = new Deflater(), tight0 = new Deflater(), tight2 = new Deflater();
        Msg m = new Msg().update(7);
        // Zlib rectangle: a 4-byte length, then compressed raw pixels R and G.
        Msg z = new Msg().zlib(zlib, new Msg().pixel(R).pixel(G));
        m.rect(0, 0, 2, 1, 6).writeInt(z.size());
        m.write(z.bytes());
        // the same stream goes on in the next rectangle
        z = new Msg().zlib(zlib, new Msg().pixel(B));
        m.rect(2, 0, 1, 1, 6).writeInt(z.size());
        m.write(z.bytes());
        // Control byte 0x80 is a Tight fill: one 3-byte pixel paints the whole 4x2 rectangle
        // white.
        m.rect(0, 1, 4, 2, 7).writeByte(0x80);
        m.rgb3(W);
        m.rect(0, 3, 2, 1, 7).writeByte(0x00); // under 12 bytes: sent as they are
        m.rgb3(R).rgb3(G);
        // Four 3-byte pixels make 12 bytes, which is not under 12, so they are compressed with
        // stream 0; a size under 128 fits a one-byte compact length.
        Msg t = new Msg().zlib(tight0, new Msg().rgb3(B).rgb3(G).rgb3(R).rgb3(W));
        m.rect(0, 4, 2, 2, 7).write(new byte[]{0x00, (byte) t.size()});
        m.write(t.bytes());
        // two colours from stream 1: one bit a pixel, rows padded to a byte
        m.rect(0, 6, 9, 2, 7).write(new byte[]{0x50, 1, 1});
        // The data is 4 bytes, under 12, so it is sent uncompressed: 0x80 0x80 sets pixels 0 and 8
        // of row 0 to B, and row 1 is all R.
        m.rgb3(R).rgb3(B).write(new byte[]{(byte) 0x80, (byte) 0x80, 0, 0});
        // gradient from stream 2; the last estimate, 200 + 250 - 100, is clamped to 255
        t = new Msg().zlib(tight2, new Msg().rgb3(100 << 16).rgb3(150 << 16).rgb3(100 << 16).rgb3(11 << 16));
        // 0x60 is the explicit-filter bit plus stream 2, and filter 2 is gradient.
        m.rect(10, 0, 2, 2, 7).write(new byte[]{0x60, 2, (byte) t.size()});
        m.write(t.bytes());
        SRfbCanvas c = replay(16, 8, RGB32, packet(2, m));

        assertEquals(R, rgb(c, 0, 0));
        assertEquals(G, rgb(c, 1, 0));
        assertEquals(B, rgb(c, 2, 0));
        assertEquals(W, rgb(c, 3, 2));
        assertEquals(R, rgb(c, 0, 3));
        assertEquals(G, rgb(c, 1, 3));
        assertEquals(B, rgb(c, 0, 4));
        assertEquals(W, rgb(c, 1, 5));
        assertEquals(B, rgb(c, 0, 6));
        assertEquals(R, rgb(c, 1, 6));
        assertEquals(B, rgb(c, 8, 6));
        assertEquals(R, rgb(c, 8, 7));
        assertEquals(100 << 16, rgb(c, 10, 0));
        assertEquals(250 << 16, rgb(c, 11, 0));
        assertEquals(200 << 16, rgb(c, 10, 1));
        // The clamped estimate 255 plus 11 is 266, which wraps in the 8-bit component to 10.
        assertEquals(10 << 16, rgb(c, 11, 1));
    }

    @Test
    public void pseudoEncodingsCutTextAndLastRect() throws Exception {
        // A count of 0xffff means the update ends only at the LastRect pseudo-rectangle.
        Msg m = new Msg().update(0xffff);
        // Pseudo-encoding -232 sets the pointer position from x and y.
        m.rect(7, 9, 0, 0, -232);
        // XCursor (-240): two 3-byte colours, then a bitmap and a mask, each one byte a row for a
        // 2-pixel-wide cursor, 6 + 2 * 2 bytes.
        m.rect(0, 0, 2, 2, -240).write(new byte[6 + 2 * 2]);
        // Cursor (-239): two 4-byte pixels, then a mask row padded to one byte.
        m.rect(0, 0, 2, 1, -239).write(new byte[2 * 4 + 1]);
        // DesktopSize (-223) resizes the framebuffer to 30x20.
        m.rect(0, 0, 30, 20, -223);
        // (29,19) lies outside the first 8x8 framebuffer, so this pixel lands only if the resize
        // took effect.
        m.rect(29, 19, 1, 1, 0).pixel(G);
        m.rect(0, 0, 0, 0, -224);
        m.writeByte(2); // Bell
        // ServerCutText: type 3, three padding bytes, then a 4-byte length of 6.
        m.write(new byte[]{3, 0, 0, 0, 0, 0, 0, 6});
        // In ISO-8859-1 the accented letter is one byte, so six characters make six bytes.
        m.write("s\u00e9rver".getBytes("ISO-8859-1"));
        // The second packet paints R at (0,0), which shows that reading went on after the Bell and
        // cut text.
        SRfbCanvas c = replay(8, 8, RGB32, packet(2, m), packet(2, new Msg().update(1).rect(0, 0, 1, 1, 0).pixel(R)));

        assertEquals(7, c.cursorX);
        assertEquals(9, c.cursorY);
        assertEquals(30, c.fbWidth);
        assertEquals(20, c.fbHeight);
        assertEquals(G, rgb(c, 29, 19));
        assertEquals(R, rgb(c, 0, 0));
        assertEquals(Arrays.asList("s\u00e9rver"), serverCutTexts);
    }

    @Test
    public void clientMessagesAndSixteenBitPixels() throws Exception {
        Msg cm = new Msg();
        cm.write(new byte[]{2, 0, 0, 2, 0, 0, 0, 16, 0, 0, 0, 7}); // SetEncodings
        // 16 bits a pixel, depth 16, little-endian, true colour, maxima 31, 63 and 31, shifts 11,
        // 5 and 0, which gives 5-6-5 pixels.
        cm.write(new byte[]{0, 0, 0, 0, 16, 16, 0, 1, 0, 31, 0, 63, 0, 31, 11, 5, 0, 0, 0, 0}); // SetPixelFormat
        cm.write(new byte[]{3, 1, 0, 0, 0, 0, 0, 8, 0, 8}); // FramebufferUpdateRequest
        // Key 0x61 down, then a pointer event with button mask 1 at (3,4), which is where cursorX
        // and cursorY come from.
        cm.write(new byte[]{4, 1, 0, 0, 0, 0, 0, 0x61, 5, 1, 0, 3, 0, 4}); // KeyEvent, PointerEvent
        cm.write(new byte[]{6, 0, 0, 0, 0, 0, 0, 2, 'h', 'i'}); // ClientCutText
        Msg m = new Msg().update(3);
        // writeShort puts out 00 f8, read little-endian as 0xf800: red 31, scaled to R.
        m.rect(0, 0, 1, 1, 0).writeShort(0x00f8);
        m.rect(1, 0, 3, 1, 7).writeByte(0x00); // three 2-byte pixels, under 12 bytes
        // In this format Tight sends 2-byte pixels: 0x07e0 is full green, 0x001f full blue and
        // 0xffff white.
        m.write(new byte[]{(byte) 0xe0, 0x07, 0x1f, 0x00, (byte) 0xff, (byte) 0xff});
        // gradient on 5-6-5 components: (1,2,1), then (1,1,1) over the left estimate
        m.rect(4, 0, 2, 1, 7).write(new byte[]{0x40, 2, 0x41, 0x08, 0x21, 0x08});
        SRfbCanvas c = replay(8, 8, RGB32, packet(3, cm), packet(2, m));

        // SetPixelFormat from the client messages switched the canvas to 2 bytes a pixel.
        assertEquals(2, c.getBytesPixel());
        assertEquals(3, c.cursorX);
        assertEquals(4, c.cursorY);
        assertEquals(R, rgb(c, 0, 0));
        assertEquals(G, rgb(c, 1, 0));
        assertEquals(B, rgb(c, 2, 0));
        assertEquals(W, rgb(c, 3, 0));
        // Pixel (5,0) starts at byte 5 * 2 = 10; the left estimate (1,2,1) plus (1,1,1) gives
        // (2,3,2), stored low byte first.
        assertEquals(2 << 11 | 3 << 5 | 2, c.fb[10] & 0xff | (c.fb[11] & 0xff) << 8);
    }

    @Test
    public void zrleRawAndPackedTilesInBigEndianPixels() throws Exception {
        // Both rectangles share one Deflater, so the second continues the zlib stream the first
        // began.
        Deflater d = new Deflater();
        Msg m = new Msg().update(2);
        // a raw tile of the 3 least significant bytes of big-endian pixels
        Msg tile = new Msg();
        // Subencoding 0, a raw tile of 3-byte pixels.
        tile.writeByte(0);
        Msg z = new Msg().zlib(d, tile.rgb3(R).rgb3(G).rgb3(B));
        m.rect(0, 0, 3, 1, 16).writeInt(z.size());
        m.write(z.bytes());
        // a palette of two: one bit a pixel, rows padded to a byte
        tile = new Msg();
        // Subencoding 2, a packed palette of two colours.
        tile.writeByte(2);
        // Bit 1 takes palette entry W and bit 0 takes B: 0x80 0x80 marks pixels 0 and 8 of row 0,
        // and row 1 stays all B.
        tile.rgb3(B).rgb3(W).write(new byte[]{(byte) 0x80, (byte) 0x80, 0, 0});
        z = new Msg().zlib(d, tile);
        m.rect(0, 1, 9, 2, 16).writeInt(z.size());
        m.write(z.bytes());
        // The third entry, 1, makes the pixels big-endian.
        SRfbCanvas c = replay(16, 4, new int[]{32, 24, 1, 255, 255, 255, 16, 8, 0}, packet(2, m));

        assertEquals(R, rgb(c, 0, 0));
        assertEquals(G, rgb(c, 1, 0));
        assertEquals(B, rgb(c, 2, 0));
        assertEquals(W, rgb(c, 0, 1));
        assertEquals(B, rgb(c, 1, 1));
        assertEquals(W, rgb(c, 8, 1));
        assertEquals(B, rgb(c, 8, 2));
    }

    @Test
    public void unknownMessagesAndEncodingsAreRefused() throws Exception {
        try {
            // Encoding 99 must be refused with its number in the message.
            replay(4, 4, RGB32, packet(2, new Msg().update(1).rect(0, 0, 1, 1, 99)));
            fail();
        } catch (Exception e) {
            assertEquals("Unknown RFB rectangle encoding 99", e.getMessage());
        }
        Msg m = new Msg();
        // A message type of 9 where a server message type is expected.
        m.writeByte(9);
        try {
            replay(4, 4, RGB32, packet(2, m));
            fail();
        } catch (Exception e) {
            assertEquals("Unknown RFB message type 9", e.getMessage());
        }
    }
}
