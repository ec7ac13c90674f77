/*
 * Runs SRfbHeadsegGenerator's main on a temporary file and reads it back with SRfbProto. The SRFB
 * header must give file version 1.0, and the session info must hold a start time taken during the
 * run, the local user name, the host name resolved for the loopback address, and fixed protocol
 * and account strings.
 */
package com.weltarix.guilib;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SRfbHeadsegGeneratorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void headSegmentReadsBack() throws Exception {
        File head = new File(tmp.getRoot(), "head.srfb");
        // Taken before main runs; a start time cut to whole seconds can fall up to 999 ms earlier,
        // hence the before - 1000 bound.
        long before = System.currentTimeMillis();
        SRfbHeadsegGenerator.main(new String[]{head.getPath()});

        SRfbProto rfb = new SRfbProto(new SRfbInputStream(new FileInputStream(head)));
        // The header has to be read first, because the session info follows it.
        rfb.readSRfbHeader();
        assertEquals(1, rfb.rfbFileVerMajor);
        assertEquals(0, rfb.rfbFileVerMinor);
        SessionInfo info = new SessionInfo();
        rfb.readSessionInfo(info);
        // the time is written to the second
        assertTrue(info.getStartTime() > before - 1000);
        assertTrue(info.getStartTime() <= System.currentTimeMillis());
        assertEquals("127.0.0.1", info.getDeviceAddress());
        assertEquals("rdp", info.getProto());
        assertEquals("127.0.0.1", info.getUserAddress());
        assertEquals(System.getProperty("user.name"), info.getUserName());
        // Compared with what the JDK itself resolves for the loopback address, so the check holds
        // whatever name the host gives it.
        assertEquals(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}).getHostName(), info.getDeviceName());
        assertEquals("debug", info.getAccountName());
    }
}
