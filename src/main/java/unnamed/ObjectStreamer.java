/*
 * Encodes objects into a compact tagged binary form on a DataOutputStream and decodes them back
 * from a DataInputStream. Each value starts with one byte: values 0 to 127 begin a packed integer
 * of one, two or four bytes, and 128 and above are tags for null, byte arrays, vectors, error
 * entries, strings, longs and int arrays. One instance holds either an input or an output at a
 * time. Each setter closes whatever was open before. With no output given, writes go to an
 * in-memory buffer whose bytes toByteArray returns.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 *
 * Reads and writes tagged objects (numbers, strings, byte arrays,
 * int arrays, vectors and exceptions) on data streams.
 *
 */


public final class ObjectStreamer {

    /**
     * Target of every write; null until setOutput is called and again after close.
     */
    private DataOutputStream   stream = null;
    private DataInputStream    input  = null;
    /**
     * Created only by setOutput(null) and kept afterwards, so toByteArray returns null unless that
     * call was made.
     */
    private ByteArrayOutputStream byteOut = null;
    
    /**
     * Closing first means any open input is also dropped, so the streamer is never reading and
     * writing at once.
     */
    public final void setOutput(DataOutputStream output) {
        close();
        if (output == null) {
            byteOut = new ByteArrayOutputStream();
            stream = new DataOutputStream(byteOut);
        } else {
            stream = output;
        }
    }

    public final void setInput(DataInputStream input) {
        close();
        this.input = input;
    }
    
    public final void setInputBytes(byte[] bytes) {
        setInput(new DataInputStream(new ByteArrayInputStream(bytes)));
    }

    public final void close() {
        if (input != null) {
            try { input.close(); } catch (Exception e) { };
            input = null;
        }
        if (stream != null) {
            try { stream.close(); } catch (Exception e) { };
            stream = null;
        }
    }
    
    public final byte[] toByteArray() {
        byte[] result = null;
        if (byteOut != null) {
            result = byteOut.toByteArray();
        }
        return result;
    }

    public final Object readObject() throws IOException, ProtocolException {
        
        Object obj = null;

        // A clear top bit marks a packed number that readSmallInt decodes from this byte;
        // otherwise the byte is a type tag.
        int tag = input.readUnsignedByte();
        
        if ((tag & 0x80) == 0) {
            obj = readSmallInt(tag);
        } else {
            obj = readTagged(tag);
        }

        return obj;
        
    }

    private Object readTagged(int tag) throws IOException, ProtocolException {

        Object obj = null;

	switch (tag) {

	case 128:       // null
            obj = null;
            break;

	// The length is an unsigned short, which is why writeObject refuses byte arrays longer than
	// 65535.
	case 129: {     // byte[]
            int len = input.readUnsignedShort();
            byte[] buffer = new byte[len];
            input.readFully(buffer);
            obj = buffer;
	} break;

	// The count is one unsigned byte, matching the 255-element limit in writeObject; each element
	// is read by recursing into readObject.
	case 130: {     // Vector
            int len = input.readUnsignedByte();
            Vector vector = new Vector(len);
            for (int i = 0; i < len; i++) {
                vector.addElement(readObject());
            }
            obj = vector;
	} break;

	// Reading an error entry throws instead of returning, so a vector holding one cannot be read
	// past that element.
	case 131: {     // ProtocolException
            int code = readInt();
            Object detail = readObject();
            throw new ProtocolException(code, detail);
	}

	case 132:
            obj = input.readUTF();
            break;

	case 133:
            obj = new Long(input.readLong());
            break;
	    
	case 135:
	    obj = readIntArrayBody();
	    break;

	// Tag 134 and every tag above 135 land here.
	default:
            throw new IOException("Streamer unsupported object type: " + tag);

	};

        return obj;
        
    }

    /**
     * The top bits of the first byte choose the width: 0 to 63 is the value plus 0x20 (0x25 gives
     * 5), 64 to 95 adds one more byte with offset 0x1000, and 96 to 127 adds three more bytes with
     * offset 0x10000000.
     */
    private Integer readSmallInt(int first) throws IOException {

        Integer value;
        int small;
        
        if ((first & 0x40) == 0) {
            small = (first - 0x20);
        } else if ((first & 0x60) == 0x40) {
            // For 100, writeNumber sends 80 and 0x64, and this gives (16 << 8) + 0x64 - 0x1000 =
            // 100.
            small = ((first &0x1f) << 8) + (input.readUnsignedByte() - 0x1000);
        } else {
            small = ((first & 0x1f) << 24) + (input.readUnsignedByte() << 16);
            small += input.readUnsignedByte() << 8;
            small += input.readUnsignedByte() - 0x10000000;
        }
        
        value = new Integer(small);
        
        return value;
        
    }
    
    public final String readString() throws IOException {
        expectTag(132);     // UTFString
	return input.readUTF();
    }

    public final int[] readIntArray() throws IOException {
	expectTag(135); // intArray
	return readIntArrayBody();
    }

    private int[] readIntArrayBody() throws IOException {
	int len = readInt();
	int[] buf = new int[len];
	for (int i = 0; i < len; i++) {
	    buf[i] = readInt();
	}
	return buf;
    }
    
    public final int readInt() throws IOException {
        return (int) readLong();
    }
    
    /**
     * Accepts a packed number or a 133-tagged long, so int arrays and error codes read back
     * whichever form writeNumber chose.
     */
    private long readLong() throws IOException {

        // Reads either a small encoded number or a full long value.

	int first = input.readUnsignedByte();
	if ((first & 0x80) == 0) {
	    return readSmallInt(first).intValue();
	}
	    
	if (first == 133) {
	    return input.readLong();
	} else {
	    throw new IOException("Stream corrupt");
	}

    }
    
    private void expectTag(int tag) throws IOException {
	if (input.readUnsignedByte() != tag) {
            throw new IOException("Stream corrupt");
        }
    }
    
    /**
     * A non-ProtocolException is wrapped with code 3003, so its detail is the exception itself and
     * is written as its toString text. A null detail becomes an empty string.
     */
    private void writeException(Throwable exception) throws IOException {

        writeByte(131);     // ProtocolException
        ProtocolException pe = ProtocolException.wrap(3003, exception);
        writeNumber(pe.code);
        Object detail = pe.detail;
        if (detail == null) {
            detail = "";
        }
        writeObject(detail);

    }


    public final void writeObject(Object obj) throws IOException {
        
        // Byte, Short, Integer and Long all go through writeNumber, so the type is not kept:
        // values within ±0x10000000 read back as Integer and larger ones as Long.
        if (obj == null) {
            writeByte(128);      // null

        } else if (obj instanceof Byte) {
            writeNumber(((Byte) obj).byteValue());

	} else if (obj instanceof Short) {
            writeNumber(((Short) obj).shortValue());

        } else if (obj instanceof Integer) {
            writeNumber(((Integer) obj).longValue());

        } else if (obj instanceof Long) {
            writeNumber(((Long) obj).longValue());

        } else if (obj instanceof StreamableVector) {
            ((StreamableVector) obj).writeTo(this);

        } else if (obj instanceof byte[]) {
            byte[] arr = (byte[]) obj;
            int    len  = arr.length;

            if (len > 65535) { throw new IOException("Object too large to stream"); }

            writeByte(129);     // length/byte array
            writeShort(len);
            writeBytes(arr);

        } else if (obj instanceof int[]) {
            writeIntArray((int[]) obj);

        } else if (obj instanceof Vector) {
            // StreamableVector extends Vector and is caught by the earlier branch, so only other
            // vectors reach here.
            Vector    vec = (Vector) obj;
            int len = vec.size();

            if (len > 255) { throw new IOException("Too many objects to stream"); }

            writeByte(130);     // Vector
            writeByte(len);
            for (int i = 0; i < len; i++) {
                try {
                    writeObject(vec.elementAt(i));
            
                } catch (Exception e) {
                    // An element that fails to write is stored as an error entry in its place; if
                    // even that fails, its exception text is written as a string.
                    try {
                        writeException(e);
                    } catch (Exception f) {
                        writeString(f.toString());
                    }
                }
            }

        } else {
            // Anything else is written as its String form, which
            // reads back as a String.

            writeString(obj.toString());

            if (!(obj instanceof String)) {
                System.out.println("ObjectStreamer using String for class "
                                   + obj.getClass().getName());
            }
            
        }

    }

    /**
     * Picks the shortest form, for example 100 needs two bytes: 100 + 0x1000 = 0x1064, written as
     * 64 + 0x10 = 80 and then 0x64.
     */
    public final void writeNumber(long value) throws IOException {
        if (value >= -0x20 && value < 0x20) {
            writeByte((int) value + 0x20);
	} else if (value >= -0x1000 && value < 0x1000) {
            value += 0x1000;

            writeByte((byte) (64L + (value >> 8)));
            writeByte((byte) (value & 0xff));
            
	} else if (value >= -0x10000000 && value < 0x10000000) {
            value += 0x10000000;

            writeByte((byte) (96L + (value >> 24)));

            writeByte((byte) ((value >> 16) & 0xff));
            writeByte((byte) ((value >> 8) & 0xff));
            writeByte((byte) (value & 0xff));
            
	} else {
            writeByte(133);     // long
            writeLongValue(value);
        }
    }

    public final void writeString(String utf) throws IOException {
        writeByte(132);     // UTFString
        writeUTFString(utf);
    }

    /**
     * The length and each element are packed numbers, which readIntArrayBody reads back through
     * readInt.
     */
    public final void writeIntArray(int[] arr) throws IOException {
        writeByte(135);     // intArray
        writeNumber(arr.length);
        for (int i = 0; i < arr.length; i++) {
            writeNumber(arr[i]);
        }
    }

    private void writeByte(int value) throws IOException {
        stream.writeByte(value);
    }

    private void writeShort(int value) throws IOException {
        stream.writeShort(value);
    }

    private void writeLongValue(long value) throws IOException {
        stream.writeLong(value);
    }

    private void writeUTFString(String str) throws IOException {
        stream.writeUTF(str);
    }

    private void writeBytes(byte[] bytes) throws IOException {
        stream.write(bytes);
    }
    
}
