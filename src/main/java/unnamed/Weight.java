/*
 * Holds a weight in grams or in quarter-ounces, parsed from strings like "250g" or "3.5oz" and
 * convertible to a FixedDecimal in grams. For metric values, factor (10 when the parsed gram value
 * is a multiple of ten, else 1) scales between the stored value and what getValue and setValue
 * expose. applyFactor turns an amount for this weight into one per 100 g, and multiplyBy does the
 * reverse.
 */
package unnamed;

public final class Weight {

	public Weight(final int amount, final boolean isMetric)
	{
		value  = amount;
		metric = isMetric;
	}

	public Weight(String s)
	{
		boolean isMetric = true;
		s = s.trim();
		int i = s.length();
		if(s.endsWith(METRIC_SUFFIX))
			s = s.substring(0, --i);
		else
		if(s.endsWith(IMPERIAL_SUFFIX))
		{
			// Removes both suffix characters.
			s = s.substring(0, --i - 1);
			isMetric = false;
		}
		s = s.trim();
		init(new FixedDecimal(s), isMetric);
	}

	private void init(final FixedDecimal decimal, final boolean isMetric)
	{
		if((metric = isMetric))
		{
			value = decimal.withScale(0).toInt();
			// "250g" stores 250 with factor 10, so getValue returns 25 and setValue(30) stores
			// 300.
			if((value % 10) == 0)
				factor = new FixedDecimal(10);
			else
				factor = new FixedDecimal(1);
		} else
		{
			// ounces are kept in quarters
			decimal.multiply(new FixedDecimal(4));
			value = decimal.withScale(0).toInt();
		}
	}

	public final String toString()
	{
		return formatValue() + (metric ? "g" : "oz");
	}

	public final String formatValue()
	{
		if(metric)
			return "" + value;
		else
		{
			int i = value / 4;
			int j = value % 4;
			// 14 quarters print as "3.50", 13 as "3.25".
			return "" + i + (j != 0 ? "." + j * 25 : "");
		}
	}

	public static String describe(Weight weight)
	{
		return " [" + weight.toString() + "]";
	}

	public final void setValue(final int i)
	{
		if(metric)
		{
			final FixedDecimal decimal = new FixedDecimal(i);
			decimal.multiply(factor);
			value = decimal.withScale(0).toInt();
		} else
		{
			value = i;
		}
	}

	public final int getValue()
	{
		if(metric)
		{
			final FixedDecimal decimal = new FixedDecimal(value);
			decimal.divide(factor);
			return decimal.withScale(0).toInt();
		} else
		{
			return value;
		}
	}

	private Weight()
	{
	}

	public final FixedDecimal toDecimal()
	{
		// 28.350 g per ounce at three decimals: 14 quarters give 28350 × 14 / 4 = 99225, so 99.225
		// g.
		return !metric ? new FixedDecimal((28350 * value) / 4, 3) : new FixedDecimal(value);
	}

	public final FixedDecimal applyFactor(final FixedDecimal amount)
	{
		final FixedDecimal result = amount.copy();
		result.multiply(Weight.factor100);
		result.divide(toDecimal());
		return result;
	}

	public final FixedDecimal multiplyBy(final FixedDecimal amount)
	{
		final FixedDecimal result = toDecimal();
		result.multiply(amount);
		result.divide(Weight.factor100);
		return result;
	}

	private static final String METRIC_SUFFIX = "g";
	private static final String IMPERIAL_SUFFIX = "oz";
	private int value;
	public boolean metric;
	private FixedDecimal factor = new FixedDecimal(10);
	private static final FixedDecimal factor100 = new FixedDecimal(100);
}
