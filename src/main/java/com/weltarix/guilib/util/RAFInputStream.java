/*
 * Presents a RandomAccessFile as an InputStream that stops at an end position fixed at
 * construction. It keeps no position of its own: reads, skip and available all work from the
 * file's pointer, so moving that pointer elsewhere moves the stream too. Close does nothing,
 * leaving the file open for its owner.
 */
package com.weltarix.guilib.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * RandomAccessFile-based input stream
 *
 */
public class RAFInputStream extends InputStream {

    RandomAccessFile raf;
    long endpos;

    public RAFInputStream(RandomAccessFile raf) throws IOException {
        this(raf,-1);
    }

    public RAFInputStream(RandomAccessFile raf, int length) throws IOException {
        super();
        this.raf = raf;
        if(length<0) {
            endpos = raf.length();
        } else {
            // Pointer at 100 and length 20 give endpos 120, so bytes 100 to 119 are readable.
            endpos = raf.getFilePointer() + length;
        }
    }

    @Override
    public void close() throws IOException {
    }

    @Override
    public int available() throws IOException {
        long remain = endpos - raf.getFilePointer();
        // A pointer already past endpos reports zero, not a negative count.
        if(remain<0) {
            remain = 0;
        }
        return (int)remain; 
    }

    
    @Override
    public long skip(long n) throws IOException {
        long pos = raf.getFilePointer();
        if(n<0) {
            n = 0;
        }
        if(pos+n>endpos) {
            n = endpos - pos;
        }
        raf.seek(pos + n);
        return n; 
    }

    
    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public void mark(int readlimit) {
        // empty
    }

    @Override
    public void reset() {
        // empty
    }

    
    @Override
    public int read() throws IOException {
        if(raf.getFilePointer()>=endpos) {
            return -1; 
        }
        else {
            return raf.read();
        }
        
    }

    
    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }
    
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        long pos = raf.getFilePointer();
        if(pos>=endpos) {
            return -1;
        }
        else {
            // Shortens the request so it never crosses endpos; the file may still return fewer
            // bytes than asked.
            if(pos+len>endpos) {
                len = (int)(endpos - pos);
            }
            return raf.read(b, off, len); 
        }
    }

}
