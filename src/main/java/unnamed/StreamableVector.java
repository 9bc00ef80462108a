package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Vector of packed byte[] records which can be written to an
 * ObjectStreamer.
 *
 */


public class StreamableVector extends Vector {

    public String label;   // when set, written in place of the records

    // Class variables:
    
    public static final ObjectStreamer streamer = new ObjectStreamer();

    private String  header;
    private int     headerFlags;
    public  boolean dirty = false;

    public StreamableVector() { }

    /**
     * Create a new vector with a header.
     *
     * @param header An optional textual header which is written
     * when the vector is streamed.
     *
     */


    public StreamableVector(String header, int flags) {
        setHeader(header, flags);
    }



    /**
     * This must be set before the first write to the file.
     *
     * @param header The text header which is prepended to the packet
     * and which may be used to add headers and other markers.
     *
     */


    public final void setHeader(String header, int flags) {
        this.header = header;
        this.headerFlags = flags;
    }


    /**
     *
     * @param streamer input stream
     *
     * @return the next object read, as a byte array
     *
     */
    

    public static byte[] readBytes(ObjectStreamer streamer)
        throws Exception {
        
        return (byte[]) streamer.readObject();
        
    }


    /**
     * Set the vector size.  This overloads the parent class, primarily
     * so it can mark that this vector as having been changed.
     *
     * @param size size to set vector to
     *
     */


    public void setSize(int size) {
        super.setSize(size);
        dirty = true;
    }


    /**
     * Set the object at a position.  This overloads the parent class,
     * primarily so it can mark that this vector as having been changed.
     *
     * @param obj    object to be saved
     * @param pos    location to save the obj at
     *
     */


    public void setElementAt(Object obj, int pos) {
        super.setElementAt(obj, pos);
        dirty = true;
    }


    /**
     * Add an object to the end of the vector.  This overloads the parent
     * class, primarily so it can mark that this vector as having been
     * changed.
     *
     * @param obj    object to be saved
     *
     */


    public void addElement(Object obj) {
        super.addElement(obj);
        dirty = true;
    }


    /**
     *
     * @param streamer file to be written to
     *
     * @throws IOException 
     *
     */


    public final void writeTo(ObjectStreamer streamer) throws IOException {
        
	streamer.writeNumber(7);  // type marker
        streamer.writeString(header);

        int count = size();
        streamer.writeNumber(count);
	streamer.writeNumber(WeightCodec.ENTRY_COUNT);
        
        streamer.writeNumber(headerFlags);
        
        // Pack up all our data ready ...

        Vector  packedBlocks = new Vector();
        StringBuffer typed   = new StringBuffer();

        int typedSize = 0;
        int[]  index  = new int[count];
        short[] weights  = new short[count * WeightCodec.ENTRY_COUNT];


        try {
            
            int weightCount = 0;
            int n = 0;

            Enumeration enume = elements();
            while (enume.hasMoreElements()) {
                Object obj = enume.nextElement();

        	byte[] rec = (byte[]) obj;
        	WeightCodec decoder = new WeightCodec(rec);

        	index[n] = typedSize + typed.length();
        	typed.append(WeightCodec.toText(rec));

                short[] shorts = decoder.toShorts();

                for (int e = 0; e < WeightCodec.ENTRY_COUNT; e++) {
        	    weights[weightCount++] = shorts[e];
        	}

                // Start a new text block every 100 records
                if (n % 100 == 99) {
        	    typedSize += typed.length();
        	    packedBlocks.addElement(typed.toString());
        	    typed.setLength(0);
        	}

                n++;

            }

            if (typed.length() > 0) {
                packedBlocks.addElement(typed.toString());
            }

        } finally { }


        // Write the text offsets and the short values

        streamer.writeIntArray(index);
        for (int i = 0; i < weights.length; i++) {
            streamer.writeNumber(weights[i]);
        }

        if (label == null) {
            streamer.writeObject(packedBlocks);
        } else {
            streamer.writeObject(label);
        }
        
    }
    
    
    /**
     * Get the vector as a byte[].
     *
     * @return a byte array
     *
     * @throws IOException 
     *
     */


    public final byte[] toByteArray() throws IOException {
        
        byte[] results;

        // Sync on the shared streamer since it is not thread safe

        synchronized (streamer) {
            streamer.setOutput((DataOutputStream) null);
            writeTo(streamer);
            results = streamer.toByteArray();
        }

        return results;

    }


    /**
     * Returns an enumeration of the elements, warning if a label is set.
     *
     * @return an enumeration of the elements.
     *
     */


    public Enumeration elements() {
        
        if (label != null) {
            System.out.println("WARNING Cannot enumerate through this type of FoodItem " + label);
            return super.elements();
        }
        
	return super.elements();

    }


    /**
     * Return the entries decoded as text, in their original order.
     *
     * @param entries    A vector of byte[] records
     *
     * @return Vector of decoded entries.
     *
     */


    public static Vector decodeAll(Vector entries) {
        
	Enumeration enume = entries.elements();
	Vector decoded = new Vector();

        while (enume.hasMoreElements()) {
	    
            byte[] rec = (byte[]) enume.nextElement();
            String name = WeightCodec.toText(rec);
            decoded.addElement(name);
	    
	}

        return decoded;
        
    }


    /**
     * Return the entries decoded as text, sorted.  Each entry is
     * inserted in its sorted position as it is decoded.
     *
     * @param entries    A vector of byte[] records
     *
     * @return Sorted vector of decoded entries.
     *
     */


    public static Vector decodeSorted(Vector entries) {

	Enumeration enume = entries.elements();
	Vector decoded = new Vector();
            
        while (enume.hasMoreElements()) {

	    byte[] rec = (byte[]) enume.nextElement();
            String name = WeightCodec.toText(rec);
            
	    // Slot the entry into the table, searching from the end.

	    int topPos = 0;
	    for (int i = decoded.size()-1; i >= 0; i--) {
	        int cmp = name.compareTo((String)decoded.elementAt(i));
		if (cmp >= 0) {
	            topPos = i+1;
	            break;
	        }
	    }
            
	    decoded.insertElementAt(name, topPos);

        }

        return decoded;
        
    }


    /**
     * Add an entry with its weights.
     *
     * @param name name of the entry to add.
     */


    public final void addEncodedWords(String name, FixedDecimal[] weights) {
	addEncodedShorts(name, WeightCodec.encodeWeightArray(weights));
    }


    /**
     * Add an entry with its encoded short values.
     *
     */


    public final void addEncodedShorts(String name, short[] subValues) {

        WeightCodec newWeight = new WeightCodec(name.getBytes(), subValues);
            
	addElement(newWeight.data);
        dirty = true; // mark this changed
        
    }

    
}
