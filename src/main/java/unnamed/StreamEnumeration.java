package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;

/**
 *
 * Enumeration which reads byte[] objects back from an object stream.
 *
 */


public final class StreamEnumeration implements Enumeration {

    private InputStream    input;    // the underlying stream
    private ObjectStreamer streamer; // used to read inputStream
    private int remaining;           // Objects waiting to be read
    private Object current;

    /**
     * @param input stream holding count objects written by an ObjectStreamer
     * @param count number of objects to read
     */
    public StreamEnumeration(InputStream input, int count) {
        this.input = input;
        streamer = new ObjectStreamer();
        streamer.setInput(new DataInputStream(input));
        remaining = count;
    }

    /**
     * Closes and releases the input stream.
     * 
     */


    public final void closeInput() {
        if (input != null) {
            try { input.close(); } catch (Exception e) { }
        }
        input = null;
    }
    
    /**
     * Reads the next object ahead, closing the input when none remain.
     *
     * @return true if another object was read
     *
     */


    public final boolean hasMoreElements() {
        if (input != null) {
            if (remaining-- > 0) {
                System.out.print("f");
                try {
                    current = StreamableVector.readBytes(streamer);
                    return true;
                } catch (Exception e) {
                    closeInput();
                    throw new RuntimeException(e.getMessage());
                }
            }
            closeInput();
        }
        return false;
    }
    
    /**
     *
     * @return the object read by the last call to hasMoreElements()
     *
     */


    public final Object nextElement() {
        return current;
    }
}
