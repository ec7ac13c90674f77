/*
 * Presents a RandomAccessFile as an OutputStream: each write goes straight to the file at its
 * current pointer, overwriting or extending it. Flush and close do nothing, so the file stays open
 * and owned by the caller.
 */
package com.weltarix.guilib.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * RandomAccessFile-based OutputStream
 *
 */
public class RAFOutputStream extends OutputStream {

    RandomAccessFile raf;
    public RAFOutputStream(RandomAccessFile raf) {
        this.raf = raf;
    }

    @Override
    public void close() throws IOException {
    }

    @Override
    public void flush() throws IOException {
    }

    @Override
    public void write(int b) throws IOException {
        raf.write(b);
    }

    @Override
    public void write(byte[] b) throws IOException {
        raf.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        raf.write(b, off, len);
    }
}
