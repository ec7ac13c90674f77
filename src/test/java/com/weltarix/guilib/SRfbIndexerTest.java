/*
 * Runs SRfbIndexer's command line on a copy of a sample recording and checks its outputs. Each
 * .idx entry must point at a packet start in the recording and at a context packet in the .con
 * file. The .evt file must hold the recorded key, pointer and cut-text events, in binary or as
 * readable lines. The file form writes its outputs next to the recording; the stdin form reads the
 * recording from System.in and names its outputs after a given base. The default time zone is set
 * to UTC around each test so that readable timestamps compare as text, and it and System.in are
 * restored afterwards.
 */
package com.weltarix.guilib;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SRfbIndexerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TimeZone zone;
    private InputStream stdin;

    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
        stdin = System.in;
        // Readable event times are compared as text, so the zone has to be fixed.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        // Restores the stream swapped in by the stdin test, so later tests read the real one.
        System.setIn(stdin);
    }

    /** Each .idx entry points at a packet header in the recording and at a context packet in the .con. */
    static void checkIndex(File rec, String base) throws Exception {
        DataInputStream idx = Recordings.data(new File(base + ".idx"));
        SRfbProto.readIdxFileHeader(idx);
        // Skips one int that follows the header; each entry is then an int and two longs, 20
        // bytes.
        idx.readInt();
        RandomAccessFile r = new RandomAccessFile(rec, "r");
        RandomAccessFile c = new RandomAccessFile(base + ".con", "r");
        SRfbProto.readConFileHeader(new com.weltarix.guilib.util.RAFInputStream(c));
        // Packet starts are gathered from offset 6 in the recording and from offset 10 in the .con
        // file.
        Map<Long, Integer> packets = Recordings.packets(r, 6, r.length());
        Map<Long, Integer> contexts = Recordings.packets(c, 10, c.length());
        // At least 20 bytes means there is at least one whole entry.
        assertTrue(idx.available() >= 20);
        while (idx.available() > 0) {
            idx.readInt();
            // The first long must land exactly on a recording packet start, and the second on a
            // context packet.
            assertTrue(packets.containsKey(idx.readLong()));
            assertEquals(Integer.valueOf(SRfbProto.RfbContextPacket), contexts.get(idx.readLong()));
        }
        r.close();
        c.close();
    }

    @Test
    public void fileFormWritesIndexContextsAndBinaryEvents() throws Exception {
        File rec = Recordings.copy("tiny-zrle.srfb", tmp.getRoot());
        SRfbIndexer.main(new String[]{rec.getPath()});
        checkIndex(rec, rec.getPath());

        DataInputStream evt = Recordings.data(new File(rec.getPath() + ".evt"));
        StringBuilder typed = new StringBuilder();
        List<String> other = new ArrayList<String>();
        while (evt.available() > 0) {
            // Binary event: a kind byte and an int, then a body that depends on the kind.
            int kind = evt.readByte();
            evt.readInt();
            if (kind == 'K') {
                int down = evt.readByte(), keysym = evt.readInt();
                if (down == 1) {
                    // Only key-down events are collected; keysym 0xff0d, Return, becomes a
                    // newline.
                    typed.append(keysym == 0xff0d ? '\n' : (char) keysym);
                }
            } else if (kind == 'P') {
                other.add("pointer " + evt.readByte() + " " + evt.readShort() + " " + evt.readShort());
            } else {
                assertEquals('C', kind);
                // Cut-text body: a byte, then a 4-byte length and that many UTF-8 bytes.
                other.add("cut " + evt.readByte() + " " + new String(Recordings.read(evt, evt.readInt()), "UTF-8"));
            }
        }
        assertTrue(typed.toString().startsWith("echo hello\n"));
        assertTrue(other.contains("pointer 1 60 50"));
        assertTrue(other.contains("cut 0 clip text"));
    }

    @Test
    public void fileFormWritesHumanReadableEvents() throws Exception {
        File rec = Recordings.copy("tiny-zrle.srfb", tmp.getRoot());
        SRfbIndexer.main(new String[]{rec.getPath(), "human"});
        String evt = new String(Files.readAllBytes(new File(rec.getPath() + ".evt").toPath()), "UTF-8");
        // Readable lines hold time to the millisecond, direction, keysym in hex and a key name.
        assertTrue(evt, evt.startsWith("2026-12-18 12:47:30.041 key down 0x65 E\n"));
        assertTrue(evt, evt.contains(" key down 0xff0d Enter\n"));
    }

    @Test
    public void stdinFormNamesItsOutputs() throws Exception {
        File rec = Recordings.copy("tiny-zrle.srfb", tmp.getRoot());
        String base = new File(tmp.getRoot(), "session").getPath();
        System.setIn(new FileInputStream(rec));
        // "stdin" takes the recording from System.in, the base names the .idx, .con and .evt
        // files, and "human" asks for readable events.
        SRfbIndexer.main(new String[]{"stdin", base, "human"});
        // The recording file is still a valid source of offsets, because stdin held exactly its
        // bytes.
        checkIndex(rec, base);
        List<String> lines = Files.readAllLines(new File(base + ".evt").toPath());
        for (String line : lines) {
            assertTrue(line, line.startsWith("2026-12-18 12:47:"));
        }
        assertTrue(lines.contains("2026-12-18 12:47:30.801 pointer buttons 1 x 60 y 50"));
        assertTrue(lines.contains("2026-12-18 12:47:31.219 cut-text client \"clip text\""));
    }
}
