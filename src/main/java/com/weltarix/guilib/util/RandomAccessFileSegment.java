package com.weltarix.guilib.util;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class allows access to a region of a RandomAccessFile. Multiple simultaneous accesses
 * to the same raw file are possible.
 *
 * This class behaves as a RandomAccessFile, but you can specify the region of the file that
 * can be accessed.
 *
 */
public class RandomAccessFileSegment extends RandomAccessFile {
    /**
     * When false there is no upper bound and reads run to the physical end of the file.
     */
    private boolean needCheckEndOffset = false;
    private long startOffset;
    /**
     * endOffset is an absolute, inclusive file position.
     */
    private long endOffset;
    /**
     * Access the file from startOffset to endOffset (inclusive).
     * @param name
     * @param startOffset
     * @param endOffset
     * @throws IOException
     */
    public RandomAccessFileSegment(String name, long startOffset, long endOffset)
        throws IOException {
        super(name,"r");
        this.startOffset = startOffset;
        // The end offset and flag must be set before seek(0), because seek checks against
        // length(), which uses them.
        this.needCheckEndOffset = true;
        this.endOffset = endOffset;
        this.seek(0);
    }
     /**
     * Access the file from startOffset until the end of the file.
     * @param name
     * @param startOffset
     * @throws IOException
     */
    public RandomAccessFileSegment(String name, long startOffset)
        throws IOException {
        super(name,"r");
        this.startOffset = startOffset;
        this.needCheckEndOffset = false;
        this.seek(0);
    }

    /**
     * Access the file from offset 0 to the end of the file.
     * @param name
     * @throws IOException
     */
    public RandomAccessFileSegment(String name)
        throws IOException {
        this(name,0);
    }
    /**
     * returns the actual length of the segment, not the filesize.
     */
    @Override
    public long length() throws IOException {
        if(needCheckEndOffset) {
            // The end is inclusive: start 10 and end 19 give a length of 10.
            return endOffset - startOffset + 1L;
        }
        else {
            return super.length() - startOffset;
        }
    }

    @Override
    public void seek(long pos) throws IOException {
        // Positions are relative to startOffset; pos may equal length(), the position just after
        // the last byte, and anything beyond throws.
        if(pos>length()) {
            throw new IOException();
        }
        super.seek(startOffset + pos);
    }

    /**
     * setLength makes no sense in this context, so it is disabled.
     * @param newLength the forecasted length
     */
    @Override
    public void setLength(long newLength) throws IOException {
        // does nothing
    }
    /**
     * getFilePointer is relative to the position 0 of the segment, not 
     * of the file.
     */
    @Override
    public long getFilePointer() throws IOException {
        // Relative to startOffset, so it matches the positions seek accepts.
        return super.getFilePointer() - startOffset;
    }

    /**
     * set the start offset, which is the offset in the file where seek(0)
     * goes.
     * @param offst the offset of the start
     */
    public void setStartOffset(long offst) {
        // Does not move the file pointer; it affects only later seek, getFilePointer and length
        // calls.
        this.startOffset = offst;
    }
    /**
     * set the end offset, which is the offset in the file where the reading must
     * stop.
     * @param offst the offset of the end
     */
    public void setEndOffset(long offst) {
        this.needCheckEndOffset = true;
        this.endOffset = offst;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read() throws IOException {
        if(needCheckEndOffset ){
            // if offset is greater than end, then we do not read.
            if(super.getFilePointer()> this.endOffset) {
                return -1; // end of file
            }
        }
        return super.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if(needCheckEndOffset){
            long currentOffset = super.getFilePointer();
            if(currentOffset>this.endOffset) {
                return -1;
            }
            else {
                // +1 because endOffset itself is readable, e.g. pointer 18 and end 19 leave 2
                // bytes.
                long toend = this.endOffset - currentOffset + 1;
                if(len>toend) {
                    return super.read(b,off, (int)toend);
                }
            }
        }
        return super.read(b, off, len);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read(byte[] b) throws IOException {
        if(needCheckEndOffset){
            return this.read(b, 0, b.length);
        }
        
        return super.read(b);
    }
}
