package com.weltarix.guilib;

import com.weltarix.guilib.util.RAFInputStream;
import com.weltarix.guilib.util.RandomAccessFileSegment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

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
