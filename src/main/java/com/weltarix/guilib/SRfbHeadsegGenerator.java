/*
 * Writes a small SRFB file holding the file header and one session-info segment, built from the
 * current time, loopback addresses for the device and user, the local user name, the device's host
 * name and a fixed protocol and application title. main opens the named file, truncating it, sets
 * both static address fields and then calls writeSrfbHeader before writeSessionInfo, which is the
 * order the bytes must appear in. The session segment is staged in memory first so that its byte
 * length can be written ahead of its body.
 */
package com.weltarix.guilib;

import com.weltarix.guilib.util.BytesConverter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SRfbHeadsegGenerator {
    static byte[] userAddress;
    static byte[] deviceAddress = new byte[4];

    /**
     * Takes the output path from argv[0]; with no arguments it prints a message and returns before
     * any file is opened.
     */
    public static void main(String[] argv) throws Exception {
        if (argv.length < 1) {
            System.err.println("give me a file name!");
            return;
        }

        SRfbHeadsegGenerator g = new SRfbHeadsegGenerator();
        FileOutputStream writer = new FileOutputStream(argv[0], false);
        if (writer != null) {
            userAddress = new byte[]{127, 0, 0, 1};
            deviceAddress = new byte[]{127, 0, 0, 1};

            System.err.println("write srfb-header");
            g.writeSrfbHeader(writer);
            System.err.println("write session-inf");
            g.writeSessionInfo(argv, writer);

            writer.flush();
        }
        writer.close();
        System.err.println("write done!");
    }

    // SRFB header: magic, major, minor
    void writeSrfbHeader(OutputStream os) throws IOException {
        DataOutputStream writer = new DataOutputStream(os);
        writer.write(SRfbProto.RfbFileMagic.getBytes());
        writer.writeByte(1);//major
        writer.writeByte(0);//minor
    }

    /**
     * argv is not read here. Attributes go into mem first because the segment header, which
     * carries the body length, must precede the body on os.
     */
    void writeSessionInfo(String[] argv, OutputStream os) throws IOException {
        ByteArrayOutputStream mem = new ByteArrayOutputStream();
        DataOutputStream writer = new DataOutputStream(mem);

        byte[] timeStamp = new SimpleDateFormat("yyyyMMddHHmmssZ").format(new Date()).getBytes();
        // Each attribute is a tag byte, a one-byte length and the value. writeByte keeps only the
        // low 8 bits, so a value must stay under 256 bytes. The start time, as SessionInfo parses
        // it (yyyyMMddHHmmss and a zone such as +0800), gives length 19.
        writer.writeByte('T');
        writer.writeByte(timeStamp.length);
        writer.write(timeStamp);

        writer.writeByte('T');
        writer.writeByte(4);
        writer.write(deviceAddress);

        byte[] proto = "rdp".getBytes();
        writer.writeByte('P');
        writer.writeByte(proto.length);
        writer.write(proto);

        writer.writeByte('F');
        writer.writeByte(4);
        writer.write(userAddress);

        byte[] username = System.getProperty("user.name").getBytes();
        writer.writeByte('U');
        writer.writeByte(username.length);
        writer.write(username);

        // getHostName does a reverse lookup of deviceAddress and falls back to the textual address
        // when that fails, so this value depends on the local resolver.
        byte[] devicename = InetAddress.getByAddress(deviceAddress).getHostName().getBytes();
        writer.writeByte('D');
        writer.writeByte(devicename.length);
        writer.write(devicename);

        byte[] apptitle = "debug".getBytes();
        writer.writeByte('A');
        writer.writeByte(apptitle.length);
        writer.write(apptitle);

        // The body size is 45 fixed bytes plus the user and device names: 21 for the timestamp
        // (2+19), 6 per address, 5 for "rdp" and 7 for "debug", plus 2+length for each name. A
        // user "bob" on host "host1" gives 45+5+7 = 57.
        DataOutputStream dos = new DataOutputStream(os);
        // attr: USER, DEVICE, FROM, APP
        dos.write(SRfbProto.RfbSessionInfo);//category session segment
        dos.write(BytesConverter.int24_2_bytes(mem.size()));//length
        dos.writeInt(0);//end-pointer
        mem.writeTo(dos);
    }
}
