/*
 * Stores a block of text behind a header of ENTRY_COUNT big-endian shorts, one per label in
 * UiText.LABELS. Each short packs a non-negative decimal into 14 bits of digits and 2 bits of
 * scale. Weights become shorts through encodeWeightArray and come back through toShorts and
 * toWeights, and toText reads the text after DATA_OFFSET bytes. Static helpers format and parse
 * weights for display, converting grams to ounces when asked.
 */
package unnamed;

public final class WeightCodec
{

	public WeightCodec(final byte bytes[])
	{
		data = bytes;
	}

	public WeightCodec(final byte bytes[], final FixedDecimal weights[])
	{
		this(bytes, encodeWeightArray(weights));
	}

	public WeightCodec(final byte bytes[], final short values[])
	{
		final int length = bytes.length;
		// The text goes after the header space, and writeShorts then fills the header.
		data = new byte[DATA_OFFSET + length];
		int j = DATA_OFFSET;
		for(int k = 0; k < length; k++)
			data[j++] = bytes[k];

		writeShorts(data, values);
	}

	private short readShort(final int i)
	{
		int j = i * 2;
		// Entry i occupies bytes 2i and 2i+1, high byte first.
		return (short)(((data[j++] & 255) << 8) + (data[j] & 255));
	}

	public static String toText(final byte bytes[])
	{
		// Decodes with the platform default charset.
		return new String(bytes, DATA_OFFSET, bytes.length - DATA_OFFSET);
	}

	private static short[] newShortArray()
	{
		return new short[ENTRY_COUNT];
	}

	public final short[] toShorts()
	{
		final short values[] = newShortArray();
		for(int i = 0; i < ENTRY_COUNT; i++)
			values[i] = readShort(i);

		return values;
	}

	public static FixedDecimal[] zeroWeights()
	{
		final FixedDecimal weights[] = new FixedDecimal[ENTRY_COUNT];
		for(int i = 0; i < ENTRY_COUNT; i++)
			weights[i] = new FixedDecimal(0);

		return weights;
	}

	public final FixedDecimal[] toWeights()
	{
		final FixedDecimal weights[] = zeroWeights();
		final short values[] = toShorts();
		for(int i = 0; i < ENTRY_COUNT; i++)
		{
			final int packed = values[i];
			int scale = packed & 3;
			// The mask undoes sign extension, so digits up to 16383 survive. 12.5 packs as 125 <<
			// 2 | 1 and decodes to 12500 at scale 3.
			int amount = (packed & 65532) >> 2;
			// every entry is brought to three decimal places
			for(; scale < 3; scale++)
				amount *= 10;

			weights[i] = new FixedDecimal(amount, scale);
		}

		return weights;
	}

	public static void encodeWeights(final byte bytes[], final FixedDecimal weights[])
	{
		writeShorts(bytes, encodeWeightArray(weights));
	}

	private static void writeShorts(final byte bytes[], final short values[])
	{
		// Writes only the header, one short per entry, so values needs at least ENTRY_COUNT
		// elements.
		for(int k = 0; k < DATA_OFFSET; k += 2)
		{
			final short value = values[k / 2];
			bytes[k] = (byte)(value >> 8);
			bytes[k + 1] = (byte)(value & 255);
		}

	}

	public static short[] encodeWeightArray(final FixedDecimal weights[])
	{
		final short values[] = new short[ENTRY_COUNT];
		for(int i = 0; i < ENTRY_COUNT; i++)
		{
			values[i] = encodeWeight(weights[i]);
		}

		return values;
	}

	// packs the digits into the upper 14 bits and the scale into the lower 2
	private static short encodeWeight(final FixedDecimal weight)
	{
		int scale = 0, digits = 0;
		if(!weight.isZero() && !weight.isNegative())
		{
			// This strips the caller's own object; zero and negative weights encode as 0.
			weight.stripTrailingZeros();
			scale = weight.getScale();
			digits = weight.getValue();
			// 12345.6 has digits 123456 at scale 1, which round to 12346 at scale 0 and fit.
			while(digits > 16383 || scale > 3)
			{
				digits = (digits + 5) / 10;
				scale--;
			}
		}
		return (short)(digits << 2 | scale);
	}

	public static String formatWeight(final int index, FixedDecimal weight, final boolean inOunces)
	{
		if(weight.isNegative())
			weight = new FixedDecimal(0);
		final String s;
		// Entry 0 is a whole number with no unit conversion; others show one decimal in grams or
		// two in ounces.
		if(index == 0)
			s = weight.toFixedString(0);
		else
		if(inOunces)
		{
				final FixedDecimal ounces = weight.copy();
			ounces.multiply(new FixedDecimal(1000));
			// Dividing by 28.35 converts to ounces: 100 g gives 3.527, shown as "3.53".
			ounces.divide(new FixedDecimal(28350));
			s = ounces.toFixedString(2);
		} else
		{
			s = weight.toFixedString(1);
		}
		return s;
	}

	public static String unitName(final int index, final boolean inOunces)
	{
		String s = UiText.LABELS[index];
		if(index > 0)
			s = s + (inOunces ? " (oz)" : " (g)");
		return s;
	}

	public static FixedDecimal parseWeight(final String s)
		throws Exception
	{
		final FixedDecimal weight = new FixedDecimal(s);
		// 16383 is the largest digit value a 14-bit entry holds.
		if(weight.withScale(0).toInt() > 16383)
			throw new Exception(s + " is too high");
		else
			return weight;
	}

	public final String toString()
	{
		return super.toString();
	}

	/**
	 * One header entry per label, two bytes each.
	 */
	public static final int ENTRY_COUNT = UiText.LABELS.length;
	public static final int DATA_OFFSET = UiText.LABELS.length * 2;
	public byte data[];
}
