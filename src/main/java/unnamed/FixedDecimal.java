package unnamed;

public final class FixedDecimal
{

	public FixedDecimal(int i)
	{
		this(i, 0);
	}

	private void setValue(final int i)
	{
		if(i < 0)
		{
			sign = -1;
			mantissa = -i;
		} else
		{
			sign = 1;
			mantissa = i;
		}
	}

	// rounds away digits until the mantissa fits into an int
	private void normalize()
	{
		int i = scale;
		while(mantissa > 0x7fffffffL) 
		{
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

	public FixedDecimal(int i, int j)
	{
		setScale(j);
		setValue(i);
	}

	public FixedDecimal(String s)
		throws NumberFormatException
	{
		int fractionDigits = 0;
		String fraction = "";
		final String trimmed = s.trim();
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
		int j = Integer.parseInt(s);
		for(int k = 0; k < fractionDigits; k++)
		{
			j *= 10;
			if(k < fraction.length())
			{
				final int digit;
				if((digit = fraction.charAt(k) - 48) < 0 || digit > 9)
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
		final long l;
		mantissa = (l = mantissa * other.mantissa) / (long)other.pow10;
		sign *= other.sign;
	}

	public final void divide(final FixedDecimal other)
	{
		normalize();
		other.normalize();
		final long l = mantissa * (long)other.pow10;
		int i = scale;
		long l1 = l;
		if(l1 != 0L)
		{
			// shift left as far as a long allows to keep precision
			while((l1 * 10L) / 10L == l1) 
			{
				l1 *= 10L;
				i++;
			}
		}
		for(l1 /= other.mantissa; l1 > 0x7fffffffL || i > 9; i--)
			l1 = (l1 + 5L) / 10L;

		mantissa = l1;
		setScale(i);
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

	public final FixedDecimal withScale(final int i)
	{
		long l = mantissa;
		int j;
		for(j = scale - i; j > 0; j--)
		{
			final long l1;
			l = (l1 = l + (j == 1 ? 5L : 0L)) / 10L;
		}

		for(; j < 0; j++)
			l *= 10L;

		return new FixedDecimal(sign * (int)l, i);
	}

	public final int toInt()
	{
		normalize();
		return sign * (int)mantissa / pow10;
	}

	public final String toString()
	{
		normalize();
		int i = (int)mantissa;
		String s = sign == 1 ? "" : "-";
		if(scale == 0)
			return String.valueOf(new StringBuffer().append(s).append(i));
		int j = pow10;
		String fraction = Integer.toString(i % j);
		i /= j;
		for(; fraction.length() < scale; fraction = String.valueOf(new StringBuffer().append("0").append(fraction)));
		return String.valueOf(new StringBuffer().append(s).append(i).append(".").append(fraction));
	}

	public final String toFixedString(final int i)
	{
		normalize();
		return withScale(i).toString();
	}

	private long mantissa;
	private int scale;
	private int pow10;
	private int sign;
}
