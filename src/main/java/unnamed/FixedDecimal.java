/*
 * Signed fixed-point decimal: a non-negative long mantissa, a sign of 1 or -1, and a scale of 0 to
 * 9 decimal places, with pow10 kept at 10 to the scale. Operations change the receiver in place.
 * The mantissa may grow past int range in alignScale, multiply or divide, so normalize rounds it
 * back whenever a getter, copy or formatter needs it. setScale throws ArithmeticException for any
 * scale outside 0 to 9.
 */
package unnamed;

public final class FixedDecimal
{

	public FixedDecimal(int value)
	{
		this(value, 0);
	}

	private void setValue(final int value)
	{
		if(value < 0)
		{
			sign = -1;
			mantissa = -value;
		} else
		{
			sign = 1;
			mantissa = value;
		}
	}

	// rounds away digits until the mantissa fits into an int
	private void normalize()
	{
		int i = scale;
		while(mantissa > Integer.MAX_VALUE) 
		{
			// Drops one digit, rounding half up: 2147483650 becomes 214748365 and the scale falls
			// by one.
			mantissa = (mantissa + 5L) / 10L;
			i--;
		}
		if(i != scale)
			setScale(i);
	}

	public final int getValue()
	{
		normalize();
		return sign * (int)mantissa;
	}

	public final int getScale()
	{
		normalize();
		return scale;
	}

	public FixedDecimal(int value, int scale)
	{
		setScale(scale);
		setValue(value);
	}

	public FixedDecimal(String s)
		throws NumberFormatException
	{
		int fractionDigits = 0;
		String fraction = "";
		final String trimmed = s.trim();
		// Blank input reads as zero.
		s = trimmed.length() == 0 ? "0" : trimmed;
		int signum = 1;
		if(s.charAt(0) == '-')
		{
			signum = -1;
			s = s.substring(1);
		}
		int i;
		if((i = s.indexOf('.')) != -1)
		{
			fraction = s.substring(i + 1);
			fractionDigits = fraction.length();
			s = s.substring(0, i);
		}
		// "12.05" gives 12, then 120 + 0, then 1200 + 5 = 1205 at scale 2; more than nine fraction
		// digits make setScale throw.
		int j = Integer.parseInt(s);
		for(int k = 0; k < fractionDigits; k++)
		{
			j *= 10;
			if(k < fraction.length())
			{
				final int digit = fraction.charAt(k) - '0';
				if(digit < 0 || digit > 9)
					throw new NumberFormatException(trimmed);
				j += digit;
			}
		}

		setValue(signum * j);
		setScale(fractionDigits);
	}

	private void setScale(int i)
	{
		if(i < 0 || i > 9)
		{
			throw new ArithmeticException();
		} else
		{
			scale = i;
			pow10 = 1;
			while(i-- > 0)
				pow10 *= 10;
			return;
		}
	}

	public final FixedDecimal copy()
	{
		normalize();
		return new FixedDecimal(sign * (int)mantissa, scale);
	}

	public final void add(final FixedDecimal other)
	{
		final FixedDecimal aligned = alignScale(other);
		// Adds signed mantissas, then splits the sign back out: 1.5 + (-2.25) is 150 - 225 = -75
		// at scale 2, so -0.75.
		mantissa = sign * mantissa + aligned.sign * aligned.mantissa;
		sign = mantissa < 0 ? -1 : 1;
		mantissa *= sign;
	}

	public final boolean isZero()
	{
		return mantissa == 0L;
	}

	public final boolean isNegative()
	{
		return sign == -1;
	}

	// raises the scale of this or of a copy of the other so both match
	private FixedDecimal alignScale(final FixedDecimal other)
	{
		normalize();
		other.normalize();
		while(scale < other.scale) 
		{
			mantissa = mantissa * 10L;
			pow10 *= 10;
			scale++;
		}
		// other itself is only normalized; a copy is widened instead.
		if(other.scale < scale)
		{
			FixedDecimal aligned;
			for(aligned = other.copy(); aligned.scale < scale;)
			{
				aligned.mantissa = aligned.mantissa * 10L;
				aligned.pow10 *= 10;
				aligned.scale++;
			}

			return aligned;
		} else
		{
			return other;
		}
	}

	public final void multiply(final FixedDecimal other)
	{
		// Dividing by the other's pow10 keeps this scale and truncates: 1.5 × 2.5 is 15 × 25 / 10
		// = 37, so 3.7.
		mantissa = mantissa * other.mantissa / other.pow10;
		sign *= other.sign;
	}

	public final void divide(final FixedDecimal other)
	{
		normalize();
		other.normalize();
		// Multiplying by the other's pow10 cancels its scale, so the quotient stays at this scale
		// before the shift.
		long quotient = mantissa * other.pow10;
		int newScale = scale;
		if(quotient != 0L)
		{
			// shift left as far as a long allows to keep precision
			while((quotient * 10L) / 10L == quotient) 
			{
				quotient *= 10L;
				newScale++;
			}
		}
		// Rounds off digits until the quotient fits an int and the scale is at most 9; a zero
		// divisor makes the long division throw ArithmeticException.
		for(quotient /= other.mantissa; quotient > Integer.MAX_VALUE || newScale > 9; newScale--)
			quotient = (quotient + 5L) / 10L;

		mantissa = quotient;
		setScale(newScale);
		stripTrailingZeros();
		sign *= other.sign;
	}

	public final void stripTrailingZeros()
	{
		int i = scale;
		long l;
		while(i > 0 && (l = mantissa / 10L) * 10L == mantissa) 
		{
			mantissa = l;
			i--;
		}
		setScale(i);
	}

	public final FixedDecimal withScale(final int newScale)
	{
		long l = mantissa;
		int j;
		// Only the last dropped digit rounds: 1.249 to scale 1 gives 1249/10 = 124, then (124 +
		// 5)/10 = 12, so 1.2.
		for(j = scale - newScale; j > 0; j--)
		{
			l = (l + (j == 1 ? 5L : 0L)) / 10L;
		}

		for(; j < 0; j++)
			l *= 10L;

		return new FixedDecimal(sign * (int)l, newScale);
	}

	public final int toInt()
	{
		normalize();
		// Integer division truncates toward zero: -3.7 gives -37/10 = -3.
		return sign * (int)mantissa / pow10;
	}

	public final String toString()
	{
		normalize();
		int i = (int)mantissa;
		String s = sign == 1 ? "" : "-";
		if(scale == 0)
			return s + i;
		String fraction = Integer.toString(i % pow10);
		i /= pow10;
		while(fraction.length() < scale)
			fraction = "0" + fraction;
		return s + i + "." + fraction;
	}

	public final String toFixedString(final int decimals)
	{
		normalize();
		return withScale(decimals).toString();
	}

	private long mantissa;
	private int scale;
	private int pow10;
	private int sign;
}
