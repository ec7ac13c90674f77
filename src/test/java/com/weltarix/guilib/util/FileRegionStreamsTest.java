/*
 * Tests check that RAFOutputStream writes through to a RandomAccessFile, that RAFInputStream reads
 * a capped number of bytes from the file's current position, and that RandomAccessFileSegment
 * shows an inclusive byte range as its own zero-based file. Both read tests start from the
 * twenty-byte file built by file(), where the byte at each offset equals the offset, so every
 * expected value is also its position.
 */
package com.weltarix.guilib.util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class FileRegionStreamsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A file holding the bytes 0 to 19. */
    private File file() throws IOException {
        File f = tmp.newFile();
        RandomAccessFile raf = new RandomAccessFile(f, "rw");
        RAFOutputStream out = new RAFOutputStream(raf);
        out.write(new byte[]{0, 1, 2, 3, 4});
        // Offset 1 and length 3 write only 5, 6 and 7 and skip both 9s, so the bytes run on
        // without a gap from 0 to 7.
        out.write(new byte[]{9, 5, 6, 7, 9}, 1, 3);
        for (int i = 8; i < 20; i++) {
            out.write(i);
        }
        out.close(); // leaves the file open
        assertEquals(20, raf.getFilePointer());
        raf.close();
        return f;
    }

    @Test
    public void rafInputStreamStopsAtItsLength() throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file(), "r");
        raf.seek(5);
        // The stream starts at position 5 and is capped at 10 bytes, so it covers file bytes 5 to
        // 14.
        RAFInputStream in = new RAFInputStream(raf, 10);
        assertEquals(10, in.available());
        assertEquals(5, in.read());
        assertEquals(3, in.skip(3));
        byte[] b = new byte[8];
        // After reading 5 and skipping 6, 7 and 8, only 9 to 14 are left, so six of the eight
        // slots fill.
        assertEquals(6, in.read(b));
        assertArrayEquals(new byte[]{9, 10, 11, 12, 13, 14, 0, 0}, b);
        assertEquals(-1, in.read());
        assertEquals(0, in.skip(4));
        // The new stream built next reports 5 because it starts at offset 15, the first byte after
        // the ten already consumed.
        assertEquals(0, in.available());
        // a negative length runs to the end of the file
        assertEquals(5, new RAFInputStream(raf, -1).available());
    }

    @Test
    public void segmentIsAnInclusiveWindowOfTheFile() throws IOException {
        // Both ends are included, so 10 to 14 gives length 5, and segment position 0 is file byte
        // 10.
        RandomAccessFileSegment seg = new RandomAccessFileSegment(file().getPath(), 10, 14);
        assertEquals(5, seg.length());
        assertEquals(10, seg.read());
        seg.seek(3);
        assertEquals(3, seg.getFilePointer());
        byte[] b = new byte[4];
        // Position 3 is file byte 13, so only 13 and 14 are left before the window ends.
        assertEquals(2, seg.read(b));
        assertArrayEquals(new byte[]{13, 14, 0, 0}, b);
        assertEquals(-1, seg.read());
        try {
            seg.seek(6);
            fail();
        } catch (IOException e) {
            // past the end
        }
        seg.close();
    }
}
