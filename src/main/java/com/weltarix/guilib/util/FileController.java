package com.weltarix.guilib.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Opens a recording and the .con and .idx files that SRfbIndexer wrote beside it.
 */
public class FileController {

    private final String path;
    private final String mode;

    public FileController(String path, boolean writable) {
        this.path = path;
        this.mode = writable ? "rw" : "r";
    }

    public RandomAccessFile getRFBFile() throws IOException {
        return new RandomAccessFile(path, mode);
    }

    public RandomAccessFile getCTXFile() throws IOException {
        return new RandomAccessFile(path + ".con", mode);
    }

    /**
     * SRfbSeeker reads the index again from the start through reset(), so mark and reset go back
     * to the marked position, the start when none was set.
     */
    public FileInputStream getIDXFileStream() throws IOException {
        return new FileInputStream(path + ".idx") {
            long marked = 0;

            @Override
            public boolean markSupported() {
                return true;
            }

            @Override
            public synchronized void mark(int readlimit) {
                try {
                    marked = getChannel().position();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public synchronized void reset() throws IOException {
                getChannel().position(marked);
            }
        };
    }
}
