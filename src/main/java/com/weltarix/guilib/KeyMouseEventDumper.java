package com.weltarix.guilib;

import com.weltarix.guilib.util.KeyConverter;

import java.awt.event.KeyEvent;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes the user's key, pointer and cut-text events into the .evt file in the order pushed.
 * Binary form: per event a kind byte ('K', 'P' or 'C'), the int stamp, then the event's values.
 * Human-readable form: one line per event, its wall-clock time, the kind and its values.
 */
public class KeyMouseEventDumper {

    private final DataOutputStream out;
    private final long sessionStartTime;
    private final boolean humanReadable;
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    public KeyMouseEventDumper(String filename, long sessionStartTime, boolean humanReadable)
            throws IOException {
        this.out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(filename)));
        this.sessionStartTime = sessionStartTime;
        this.humanReadable = humanReadable;
    }

    /**
     * Starts a binary record, or writes the line of a human-readable one.
     */
    private void begin(char kind, int stamp, String line) throws IOException {
        if (humanReadable) {
            out.write((timeFormat.format(new Date(sessionStartTime + stamp)) + " " + line + "\n").getBytes("UTF-8"));
        } else {
            out.writeByte(kind);
            out.writeInt(stamp);
        }
    }

    /**
     * Binary values: button mask byte, x and y as shorts.
     */
    public void pushPointer(int stamp, int buttonMask, int x, int y) {
        try {
            begin('P', stamp, String.format("pointer buttons %d x %d y %d", buttonMask, x, y));
            if (!humanReadable) {
                out.writeByte(buttonMask);
                out.writeShort(x);
                out.writeShort(y);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binary values: down flag byte, keysym int. The line adds the Java key name where the keysym
     * has one.
     */
    public void pushKey(int stamp, int downFlag, int keysym) {
        try {
            int code = KeyConverter.getKeyCodeFromKeysym(keysym);
            begin('K', stamp, String.format("key %s 0x%x%s", downFlag != 0 ? "down" : "up", keysym,
                    code != 0 ? " " + KeyEvent.getKeyText(code) : ""));
            if (!humanReadable) {
                out.writeByte(downFlag);
                out.writeInt(keysym);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * direction 1 is from the server, 0 from the client. Binary values: direction byte, int length
     * and the text in UTF-8.
     */
    public void pushCutText(int stamp, int direction, String text) {
        try {
            begin('C', stamp, String.format("cut-text %s \"%s\"", direction == 1 ? "server" : "client", text));
            if (!humanReadable) {
                byte[] b = text.getBytes("UTF-8");
                out.writeByte(direction);
                out.writeInt(b.length);
                out.write(b);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void close() throws IOException {
        out.close();
    }
}
