/*
 * Tests the value types and stream helpers that the app's records rest on, directly and without
 * the emulator. Decimal and FixedDecimal must parse, add, divide, round and print signed values;
 * PackedWeights must round a weight on packing; ObjectStreamer, ResettableInputStream and
 * StreamEnumeration must write, rewind and read back objects, and a failed write must leave no
 * partial bytes.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.junit.Test;

/** The fixed-point values, packed weights and object streams that the hampers and records rest on. */
public class CodecTest {
    @Test
    public void decimalReadsDividesRoundsAndPrintsNegativeAndScaledValues() {
        // Negative values keep their sign and the leading zero when printed.
        assertEquals("-1.5", new Decimal("-1.5").toString());
        assertEquals("-0.05", new Decimal("-0.05").toString());
        Decimal one = new Decimal("1.0");
        one.divide(new Decimal("1.0"));
        // 1.0 divided by 1.0 prints as 1, without a fractional part.
        assertEquals("1", one.toString());
        Decimal quarter = new Decimal(-1);
        quarter.divide(new Decimal(4));
        // -1 divided by 4 gives -0.25, so the quotient keeps digits beyond the scale of either
        // operand.
        assertEquals("-0.25", quarter.toString());
        // Rounding 1.45 in two steps, to 1.5 and then to 2, would give 2; the expected 1 requires
        // a single rounding on the digit 4.
        assertEquals("1", new Decimal("1.45").roundTo(0).toString());
    }

    @Test
    public void fixedDecimalAddsAcrossTheSignDividesByAScaledValueAndRoundsOnce() {
        FixedDecimal sum = new FixedDecimal(-5);
        sum.add(new FixedDecimal(3));
        // -5 plus 3 crosses toward zero and must print -2, not a value of the wrong sign.
        assertEquals("-2", sum.toString());
        FixedDecimal two = new FixedDecimal("1.0");
        two.divide(new FixedDecimal("0.5"));
        // 1.0 divided by 0.5 must be 2, so the divisor's scale counts and not only its digits.
        assertEquals("2", two.toString());
        assertEquals("1", new FixedDecimal("1.45").withScale(0).toString());
    }

    @Test
    public void packedWeightsRoundAValueTooLongForFourteenBits() {
        Decimal[] weights = PackedWeights.newWeightArray();
        weights[0] = new Decimal("300.25");
        // Packed and unpacked again, a weight of 300.25 comes back as 300.300.
        assertEquals("300.300", new PackedWeights("X".getBytes(), weights).toWeights()[0].toString());
    }

    @Test
    public void aVectorTooLongToStreamLeavesNothingOnTheStream() throws Exception {
        ObjectStreamer streamer = new ObjectStreamer();
        // After a null output, toByteArray is what the written bytes are read back from.
        streamer.setOutput((DataOutputStream) null);
        Vector tooMany = new Vector();
        for (int i = 0; i < 256; i++) tooMany.addElement("x");
        try {
            // 256 elements cannot be streamed, so writeObject must throw IOException; the string
            // written afterwards being the first thing read back shows that no partial bytes of
            // the vector stayed on the stream.
            streamer.writeObject(tooMany);
            fail();
        } catch (IOException expected) {
        }
        streamer.writeString("after");
        streamer.setInputBytes(streamer.toByteArray());
        assertEquals("after", streamer.readString());
    }

    @Test
    public void aMarkAfterAResetToTheStartKeepsTheBufferedBytes() throws Exception {
        // With a buffer of 4 bytes, a larger mark set after a reset to the start must not drop the
        // byte already buffered, so the second read returns 'a' again.
        ResettableInputStream in = new ResettableInputStream(new ByteArrayInputStream("abcdef".getBytes()), 4);
        in.mark(1);
        assertEquals('a', in.read());
        in.reset();
        in.mark(10);
        assertEquals('a', in.read());
    }

    @Test
    public void streamEnumerationReadsTheCountedRecordsOfAStream() throws Exception {
        ObjectStreamer streamer = new ObjectStreamer();
        streamer.setOutput((DataOutputStream) null);
        streamer.writeObject(new byte[] {1});
        streamer.writeObject(new byte[] {2, 3});
        // The count 2 tells the enumeration how many records to read, and hasMoreElements turns
        // false after the second.
        StreamEnumeration records = new StreamEnumeration(new ByteArrayInputStream(streamer.toByteArray()), 2);
        assertTrue(records.hasMoreElements());
        assertArrayEquals(new byte[] {1}, (byte[]) records.nextElement());
        assertTrue(records.hasMoreElements());
        assertArrayEquals(new byte[] {2, 3}, (byte[]) records.nextElement());
        assertFalse(records.hasMoreElements());
    }
}
