package com.weltarix.guilib;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;

/**
 * Test helpers around the small real recordings in the test resources.
 */
class Recordings {

    static File copy(String resource, File dir) throws IOException {
        File f = new File(dir, resource);
        try (InputStream in = Recordings.class.getResourceAsStream("/" + resource)) {
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return f;
    }

    /** Reads the SRFB header, session info and handshake, and gives a canvas on the server's init. */
    static SRfbCanvas open(InputStream in) throws Exception {
        SRfbProto rfb = new SRfbProto(new SRfbInputStream(in));
        rfb.readSRfbHeader();
        rfb.readSessionInfo(new SessionInfo());
        rfb.readVersionMsg();
        rfb.readServerInit();
        SRfbCanvas canvas = new SRfbCanvas(rfb);
        rfb.setCanvas(canvas);
        return canvas;
    }

    /**
     * Plays packets as the indexer's thread does, to the end of the recording or up to the first
     * packet stamped after lastStamp.
     */
    static void play(SRfbCanvas canvas, int lastStamp) throws Exception {
        SRfbProto rfb = canvas.getRfb();
        try {
            while (true) {
                rfb.readPacket();
                if (rfb.getPacketStamp() > lastStamp) {
                    return;
                }
                if (rfb.getPacketType() == SRfbProto.RfbContextPacket) {
                    canvas.loadContext(rfb.getIn());
                } else {
                    canvas.processNormalProtocol();
                }
            }
        } catch (EOFException e) {
            // the end of the recording
        }
    }

    /** The framebuffer's pixel as 0xRRGGBB, each component scaled to 8 bits. */
    static int rgb(SRfbCanvas c, int x, int y) {
        SRfbProto p = c.getRfb();
        int bp = c.getBytesPixel(), off = (y * c.fbWidth + x) * bp, v = 0;
        for (int i = 0; i < bp; i++) {
            v |= (c.fb[off + i] & 0xff) << (p.bigEndian ? 8 * (bp - 1 - i) : 8 * i);
        }
        return (v >> p.redShift & p.redMax) * 255 / p.redMax << 16
                | (v >> p.greenShift & p.greenMax) * 255 / p.greenMax << 8
                | (v >> p.blueShift & p.blueMax) * 255 / p.blueMax;
    }

    /** Counts the pixels where some channel differs from the PNG by more than tolerance. */
    static int pixelsOff(SRfbCanvas c, String png, int tolerance) throws IOException {
        BufferedImage img = ImageIO.read(Recordings.class.getResourceAsStream("/" + png));
        assertEquals(img.getWidth(), c.fbWidth);
        assertEquals(img.getHeight(), c.fbHeight);
        int off = 0;
        for (int y = 0; y < c.fbHeight; y++) {
            for (int x = 0; x < c.fbWidth; x++) {
                int a = rgb(c, x, y), b = img.getRGB(x, y);
                for (int s = 0; s < 24; s += 8) {
                    if (Math.abs((a >> s & 0xff) - (b >> s & 0xff)) > tolerance) {
                        off++;
                        break;
                    }
                }
            }
        }
        return off;
    }

    /** The offsets of the packets from first to end, each with its type. */
    static Map<Long, Integer> packets(RandomAccessFile f, long first, long end) throws IOException {
        Map<Long, Integer> m = new LinkedHashMap<Long, Integer>();
        for (long p = first; p < end; ) {
            f.seek(p);
            int type = f.readUnsignedByte();
            int len = f.readUnsignedByte() << 16 | f.readUnsignedShort();
            m.put(p, type);
            p += 8 + len;
        }
        return m;
    }

    static DataInputStream data(File f) throws IOException {
        return new DataInputStream(new java.io.ByteArrayInputStream(Files.readAllBytes(f.toPath())));
    }

    static byte[] read(DataInputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }
}
