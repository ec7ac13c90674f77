/*
 * Checks how SRfbProto and SRfbInputStream read recorded RFB data. Both sample recordings must
 * decode to the same version and ServerInit pixel format. A version message that is not of the RFB
 * form is refused. A packet whose payload stops short must end in EOFException, whether the
 * payload is read directly or skipped with clear after readHeader.
 */
package com.weltarix.guilib;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.EOFException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class RfbProtoTest {

    @Test
    public void readsTheHandshakeOfRecordings() throws Exception {
        // Both sample recordings hold the same handshake, so one set of expectations covers each
        // of them.
        for (String name : new String[]{"/tiny-zrle.srfb", "/tiny-tight.srfb"}) {
            SRfbProto rfb = Recordings.open(getClass().getResourceAsStream(name)).getRfb();
            assertEquals(3, rfb.getServerMajor());
            assertEquals(8, rfb.getServerMinor());
            assertEquals(3, rfb.clientMajor);
            assertEquals(8, rfb.clientMinor);
            assertEquals(160, rfb.framebufferWidth);
            assertEquals(120, rfb.framebufferHeight);
            assertEquals(32, rfb.bitsPerPixel);
            assertEquals(24, rfb.depth);
            assertFalse(rfb.bigEndian);
            assertTrue(rfb.trueColour);
            assertEquals(255, rfb.redMax);
            assertEquals(255, rfb.greenMax);
            assertEquals(255, rfb.blueMax);
            assertEquals(16, rfb.redShift);
            assertEquals(8, rfb.greenShift);
            assertEquals(0, rfb.blueShift);
        }
    }

    @Test
    public void refusesAVersionMessageThatIsNotRfb() throws Exception {
        // An 8-byte header (type byte, a 3-byte length of 12 whose low byte is packet[3], then
        // four zero bytes) followed by 12 bytes of a version line that is not RFB.
        byte[] packet = new byte[20];
        packet[0] = SRfbProto.RfbAuthPacket;
        packet[3] = 12;
        System.arraycopy("SSH-2.0-x\r\n\n".getBytes("ISO-8859-1"), 0, packet, 8, 12);
        try {
            new SRfbProto(new SRfbInputStream(new ByteArrayInputStream(packet))).readVersionMsg();
            fail();
        } catch (Exception e) {
            // Only the start of the message is fixed, so any detail after it may change.
            assertTrue(e.getMessage().startsWith("Host is not an RFB server"));
        }
    }
    /**
     * The timeout turns a read that keeps waiting for the missing bytes into a failure instead of
     * a hang.
     */
    @Test(timeout = 10000)
    public void aPacketCutShortEndsInEOFException() throws Exception {
        // a 10-byte payload of which 3 bytes came
        byte[] cut = {SRfbProto.RfbServerPacket, 0, 0, 10, 0, 0, 0, 0, 1, 2, 3};
        try {
            // With no readHeader call first, read must fail on the cut packet rather than return
            // the 3 payload bytes that did arrive.
            new SRfbInputStream(new ByteArrayInputStream(cut)).read(new byte[10], 0, 10);
            fail();
        } catch (EOFException e) {
        }
        // A fresh stream over the same bytes: once the header is read, clear must also hit the end
        // of input on the 7 missing bytes.
        SRfbInputStream in = new SRfbInputStream(new ByteArrayInputStream(cut));
        in.readHeader();
        try {
            in.clear();
            fail();
        } catch (EOFException e) {
        }
    }
}
