/*
 * Checks SRfbSeeker against an indexed sample recording and against hand-made index entries. seek
 * must write the context packet stored in the .con file for its entry and leave the recording at
 * that entry's packet. A canvas that loads the context and plays on from there must end on the
 * reference screen. findEntry must pick the last entry whose stamp is at or before the one asked
 * for.
 */
package com.weltarix.guilib;

import com.weltarix.guilib.util.BytesConverter;
import com.weltarix.guilib.util.FileController;
import com.weltarix.guilib.util.RAFInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class SRfbSeekerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void seekWritesTheContextAndPlaysOnFromTheEntry() throws Exception {
        File rec = Recordings.copy("tiny-zrle.srfb", tmp.getRoot());
        SRfbIndexer.main(new String[]{rec.getPath()});
        FileController files = new FileController(rec.getPath(), false);
        RandomAccessFile recording = files.getRFBFile();
        // a player reads the handshake, seeks, loads the context and plays on from the recording
        SRfbCanvas canvas = Recordings.open(new RAFInputStream(recording));
        SRfbSeeker seeker = new SRfbSeeker(files.getIDXFileStream(), files.getCTXFile());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        seeker.seek(2000, recording, new DataOutputStream(out));

        byte[] ctx = out.toByteArray();
        RandomAccessFile con = new RandomAccessFile(rec.getPath() + ".con", "r");
        byte[] saved = new byte[ctx.length];
        con.seek(seeker.currentEntry.fp_con);
        con.readFully(saved);
        con.close();
        assertEquals(SRfbProto.RfbContextPacket, ctx[0]);
        // The 3-byte length at offset 1 counts the payload, which is the whole packet less its
        // 8-byte header.
        assertEquals(ctx.length - 8, BytesConverter.bytes_2_int24(ctx, 1));
        assertArrayEquals(saved, ctx);
        // seek leaves the recording at the entry's packet, so play continues from there.
        assertEquals(seeker.currentEntry.fp_rfb, recording.getFilePointer());

        SRfbInputStream in = new SRfbInputStream(new ByteArrayInputStream(ctx));
        // The header has to be consumed first, because loadContext reads only the payload.
        in.readHeader();
        canvas.loadContext(in);
        Recordings.play(canvas, Integer.MAX_VALUE);
        assertEquals(0, Recordings.pixelsOff(canvas, "tiny-zrle.png", 0));
    }

    @Test
    public void findEntryTakesTheLastEntryAtOrBeforeTheStamp() {
        SRfbSeeker seeker = new SRfbSeeker(null, null);
        seeker.indexEntries = new ArrayList<SRfbSeeker.IndexEntry>(Arrays.asList(
                seeker.new IndexEntry(0, 0, 0), seeker.new IndexEntry(100, 0, 0), seeker.new IndexEntry(200, 0, 0)));
        // 150 falls between 100 and 200, so it takes the entry at 100; an exact 100 takes that
        // same entry.
        assertSame(seeker.indexEntries.get(1), seeker.findEntry(150));
        assertSame(seeker.indexEntries.get(1), seeker.findEntry(100));
        assertSame(seeker.indexEntries.get(2), seeker.findEntry(250));
        // A stamp before every entry still gives the first entry rather than none.
        assertSame(seeker.indexEntries.get(0), seeker.findEntry(-5));
    }
}
