package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Subclass of InputStream which adds a mark-and-reset capability that
 * InputStream by default does not support (though it does allow
 * subclasses to support mark-and-reset).  Data read from the source
 * is kept in a buffer, which grows as needed to honour the read limit
 * given to mark().
 */


public final class ResettableInputStream extends InputStream {
    
    private InputStream source;     // our source stream
    private byte[] buffer;          // our buffer
    private int bufferEnd;          // end of the valid data in the buffer
    private int bufferPos;          // current position in the buffer
    
    private int markPos = -1;       // mark position in buffer
    private int markLimit = 0;      // maximum buffer size for this mark
    private boolean eof  = false;   // true if at end of available input

    
    /**
     * Creates a resettable input stream which will layer itself on top of
     * an existing input stream.  A buffer is created to hold the
     * look back data needed to support the mark() / reset() capability as
     * well as the newly buffered data.
     *
     * @param source The stream we are to layer our capababilities over
     *
     * @param size The size of the initial buffer we create -- this
     * is extended by mark() as needed.
     *
     */


    public ResettableInputStream(InputStream source, int size) {
        this.source = source;
        this.buffer = new byte[size];
        this.bufferPos = bufferEnd = 0;
    }

    
    /**
     * Returns the next byte of data from the underlying input stream.
     *
     * @return the next byte of data, or -1 if the end of the
     * stream is reached.
     */


    public final int read() throws IOException {
        // Loop until we either have a byte buffered or reach EOF
        
        while (bufferPos >= bufferEnd) {

            int avail = buffer.length - bufferEnd;

            if (avail == 0) {

                // The buffer is full -- start again from its beginning

                bufferPos = bufferEnd = 0;
                avail = buffer.length;

            }

            // Attempt to top off our buffer with at least one byte.
            
            int nread = source.read(buffer, bufferPos, avail);

            if (nread == -1) {
                eof = true;
                return -1;  // EOF
            }

            bufferEnd += nread;

        }

        // Invalidate the mark once its read limit has been passed
        
        if (markPos >= 0 && bufferPos >= markPos + markLimit) {
            markPos = -1;
        }
        
        return buffer[bufferPos++] & 0xff;

    }


    /**
     * Reads some number of bytes from the input stream and stores them
     * into the buffer array buf.  The number of bytes actually read is
     * returned as an integer. This method blocks until input data is available,
     * end of file is detected, or an exception is thrown.
     *
     * @param   buf   The buffer into which the data is read.
     *
     * @return  The total number of bytes read into the buffer, or -1 if
     * there is no more data because the end of the stream has been reached.
     *
     */


    public final int read(byte[] buf) throws IOException {
        return read(buf, 0, buf.length);
    }


    /**
     * Reads up to len bytes of data from the input stream into an array of
     * bytes.
     *
     * @param   buf   the buffer into which the data is read.
     * @param   off   The start offset of the data.
     * @param   len   The maximum number of bytes to read.
     *
     * @return  the total number of bytes read into the buffer, or -1 if there
     * is not more data because the end of the stream has been reached.
     */


    public final int read(byte[] buf, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }

        if (eof) {
            return -1;
        }

        // Limit the amount we read to what is currently available,
        // but always try to read at least one byte.

        int avail = available();
        if (len > avail) {
            len = avail;
        }
        if (len == 0) {
            len = 1;
        }

        int i;
        for (i = 0; i < len; i++) {
            int value = read();
            if (value != -1) {
                buf[off + i] = (byte) value;
                continue;
            }
            if (i == 0) {
                return -1;  // first read and no data at all ...
            }
            break;
        }
        
        return i;

    }


    /**
     * Returns the number of bytes in the buffer plus the number of
     * bytes that can be read from the underlying source stream without
     * blocking.
     *
     * @return  an estimate of the number of bytes that can be read (or
     * skipped over) from this input stream without blocking.
     *
     */


    public final int available() throws IOException {
        return bufferEnd - bufferPos + source.available();
    }


    /**
     * Closes the input stream and releases any system resources
     * associated with the stream.
     */


    public final void close() throws IOException {
        if (source != null) {
            source.close();
        }
    }


    /**
     * Marks the current position in this input stream.  A subsequent
     * call to the reset method repositions this stream at the
     * last marked position so that subsequent reads re-read the
     * recently read bytes.
     *
     * @param readlimit   The maximum limit of bytes that can be
     * read before the mark position becomes invalid.
     */


    public final void mark(int readlimit) {
        
        // Make room for readlimit bytes after the mark, moving the
        // unread data to the start of the buffer and growing it if needed.

        int avail = buffer.length - bufferPos;
        
        if (avail < readlimit) {       // if not enough space at end
            int i = bufferPos > 0 ? 0 : bufferEnd;  // unread data at the start stays there
            if (bufferPos > 0) {
                while (bufferPos < bufferEnd) {
                    buffer[i++] = buffer[bufferPos++];
                }
            }
            bufferPos = 0;
            bufferEnd = i;
            if (buffer.length < readlimit) {
                byte[] bigger = new byte[readlimit];
                System.arraycopy(buffer, 0, bigger, 0, bufferEnd);
                buffer = bigger;
            }
        }

        markPos = bufferPos;
        markLimit = readlimit;

    }


    /**
     * Test if this InputStream supports mark / reset -- always true since
     * this is the purpose pf the class.
     *
     * @return a boolean indicating if mark / reset is supported, always
     * <code>true</code> for this class
     *
     */


    public final boolean markSupported() {
        return true;
    }


    /**
     * Repositions this stream to the position at the time the
     * <code>mark</code> method was last called on this input stream.
     */


    public final void reset() throws IOException {
        if (markPos == -1) {
            throw new IOException("Reset not possible");
        }
        bufferPos = markPos;
        eof = false;
    }


    /**
     * Skips over and discards n bytes of data from the input
     * stream, first from the buffer and then from the source stream.
     * The actual number of bytes skipped is returned.
     *
     * @param n The maximum number of bytes to be skipped.
     *
     * @return The actual number of bytes skipped.
     */


    public final long skip(long n) throws IOException {
        int avail = bufferEnd - bufferPos;
        long skipped = 0;
        
        if (n <= avail) {               // skipping within buffer
            bufferPos += n;
            skipped = n;
        } else {                        // have to read beyond buffer
            bufferPos = bufferEnd;      // skipping the rest of the buffer
            skipped = avail;
            skipped += source.skip(n - avail);
        }

        return skipped;
    }

}
