/*
 * Opens the files of one recording by path: the recording and its .con context file, read-only or
 * read-write as chosen at construction, and its .idx file as a plain input stream. Each call opens
 * a new handle that the caller closes.
 */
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

    public FileInputStream getIDXFileStream() throws IOException {
        return new FileInputStream(path + ".idx");
    }
}
