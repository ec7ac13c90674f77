package com.weltarix.guilib;

import com.weltarix.guilib.util.RAFInputStream;
import com.weltarix.guilib.util.RandomAccessFileSegment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * tiny-zrle.srfb starts at 2026-12-18 12:47:29 UTC; its ZRLE stream runs through the clips below.
 */
public class SRfbClipperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TimeZone zone;
    private File rec, clip;

    @Before
    public void setUp() throws Exception {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        rec = Recordings.copy("tiny-zrle.srfb", tmp.getRoot());
        clip = new File(tmp.getRoot(), "clip.mrfb");
        SRfbIndexer.main(new String[]{rec.getPath()});
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * The SRFB part plays from its key frame to its end as the source plays to the clip end; the
     * .idx block points at its packets and at contexts in the .con block. Gives the .con block's
     * first context and the key frame.
     */
    private byte[][] checkClip(int clipEnd) throws Exception {
        RandomAccessFile f = new RandomAccessFile(clip, "r");
        byte[] magic = new byte[6];
        f.readFully(magic);
        assertArrayEquals(new byte[]{'M', 'R', 'F', 'B', 1, 0}, magic);
        long con = f.readLong(), idx = f.readLong();

        SRfbCanvas played = Recordings.open(new RAFInputStream(new RandomAccessFileSegment(clip.getPath(), 22, con - 1)));
        Recordings.play(played, Integer.MAX_VALUE);
        SRfbCanvas source = Recordings.open(new FileInputStream(rec));
        Recordings.play(source, clipEnd);
        assertArrayEquals(source.fb, played.fb);

        Map<Long, Integer> packets = Recordings.packets(f, 22 + 6, con);
        long keyFrame = 0;
        for (Map.Entry<Long, Integer> e : packets.entrySet()) {
            if (e.getValue() == SRfbProto.RfbContextPacket) {
                keyFrame = e.getKey();
                break;
            }
        }
        Map<Long, Integer> contexts = Recordings.packets(f, con + 10, idx);
        f.seek(idx + 14);
        while (f.getFilePointer() < f.length()) {
            f.readInt();
            assertTrue(packets.containsKey(22 + f.readLong()));
            assertEquals(Integer.valueOf(SRfbProto.RfbContextPacket), contexts.get(con + f.readLong()));
        }
        byte[][] firstAndKey = {read(f, con + 10), read(f, keyFrame)};
        f.close();
        return firstAndKey;
    }

    private static byte[] read(RandomAccessFile f, long packet) throws Exception {
        f.seek(packet + 1);
        byte[] b = new byte[8 + (f.readUnsignedByte() << 16 | f.readUnsignedShort())];
        f.seek(packet);
        f.readFully(b);
        return b;
    }

    @Test
    public void clipxWritesAClipThatStartsOnItsKeyFrame() throws Exception {
        // a second seek point, past the clip's end, that its .idx block must leave out
        RandomAccessFile idx = new RandomAccessFile(rec.getPath() + ".idx", "rw");
        idx.seek(idx.length());
        idx.writeInt(4541);
        idx.writeLong(24172);
        idx.writeLong(10);
        idx.close();
        SRfbClipper.main(new String[]{rec.getPath(), clip.getPath(), "2026-12-18 12:47:31", "2026-12-18 12:47:32"});
        byte[][] firstAndKey = checkClip(3000);
        assertArrayEquals(firstAndKey[1], firstAndKey[0]);
    }

    @Test
    @SuppressWarnings("deprecation")
    public void deprecatedClipReindexesThroughClipIndexer() throws Exception {
        SRfbClipper clipper = new SRfbClipper(rec.getPath());
        clipper.clip(clip.getPath(), "2026-12-18 12:47:31", "2026-12-18 12:47:32");
        clipper.close();
        checkClip(3000);
        // the clip's own .con and .idx are merged into it and removed
        assertFalse(new File(clip.getPath() + ".con").exists());
        assertFalse(new File(clip.getPath() + ".idx").exists());
    }

    /** A type 2 packet of whole framebuffer updates, each given as its rectangles. */
    private static byte[] packet(int[]... updates) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int[] update : updates) {
            for (int b : update) {
                body.write(b);
            }
        }
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(p);
        d.writeInt(SRfbProto.RfbServerPacket << 24 | body.size());
        d.writeInt(0);
        body.writeTo(d);
        return p.toByteArray();
    }

    @Test
    public void rebuildPacketMeasuresEveryRectangleAndMessage() throws Exception {
        SRfbClipper clipper = new SRfbClipper(rec.getPath());
        SRfbClipper.ClipCanvas canvas = clipper.new ClipCanvas(Recordings.open(new FileInputStream(rec)).getRfb());
        int[] jpeg = new int[4 + 12 + 3 + 200];
        System.arraycopy(new int[]{0, 0, 0, 1, 0, 0, 0, 0, 0, 16, 0, 8, 0, 0, 0, 7, 0x90, 0xc8, 0x01}, 0, jpeg, 0, 19);
        // 32 bpp: a two-colour palette, then a compact length; a Tight fill sends 3 bytes; a
        // 2-byte compact length; a CopyRect in a third update of the same packet
        byte[] p32 = packet(
                new int[]{0, 0, 0, 2,
                        0, 0, 0, 8, 0, 16, 0, 8, 0, 0, 0, 7, 0x40, 1, 1, 1, 2, 3, 4, 5, 6, 5, 1, 2, 3, 4, 5,
                        0, 0, 0, 0, 0, 16, 0, 8, 0, 0, 0, 7, 0x80, 1, 2, 3},
                jpeg,
                new int[]{0, 0, 0, 1, 0, 0, 0, 0, 0, 4, 0, 4, 0, 0, 0, 1, 0, 8, 0, 8});
        assertArrayEquals(p32, canvas.rebuildPacket(p32));
        // 16 bpp: a 4x2 rectangle without palette is 16 bytes, so a compact length comes first
        canvas.setBytesPixel(2);
        byte[] p16 = packet(new int[]{0, 0, 0, 1, 0, 0, 0, 0, 0, 4, 0, 2, 0, 0, 0, 7, 0x00, 3, 1, 2, 3});
        assertArrayEquals(p16, canvas.rebuildPacket(p16));
        clipper.close();
    }

    @Test
    public void anEndBeforeTheBeginIsRefused() throws Exception {
        SRfbClipper clipper = new SRfbClipper(rec.getPath());
        try {
            clipper.clipx(clip.getPath(), "2026-12-18 12:47:32", "2026-12-18 12:47:31");
            fail();
        } catch (Exception e) {
            assertEquals("the end time must be bigger than the begin time.", e.getMessage());
        } finally {
            clipper.close();
        }
    }
}
