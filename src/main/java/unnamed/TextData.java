/*
 * Wraps text decoded from bytes with the platform default charset, and encodes it back the same
 * way.
 */
package unnamed;

public final class TextData
{

	public final String getText()
	{
		return text;
	}

	public TextData(final byte bytes[])
	{
		text = new String(bytes);
	}

	public final byte[] toByteArray()
	{
		return text.getBytes();
	}

	public String text;
}
