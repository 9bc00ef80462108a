/*
 * Checks an entered code against an id before handing its payload to a subclass. The code,
 * stripped of spaces, splits into six key characters, two check characters and the remaining
 * payload. The key must equal the six-character encoding of the id, and the check must equal the
 * checksum of payload followed by key. Any mismatch throws; otherwise the subclass's formatCode
 * builds the result.
 */
package unnamed;

public abstract class CodeVerifier extends HashUtil
{

	public final String verifyCode(String input, String id, String code)
		throws Exception
	{
		code = HashUtil.stripSpaces(code);
		char chars[];
		chars = code.replace(' ', 'h').toCharArray();
		int i = 0;
		char key[] = new char[6];
		char check[] = new char[2];
		// Payload is everything after the first eight characters; a code shorter than eight gives
		// a negative size, and the array creation throws.
		char payload[] = new char[code.length() - key.length - check.length];
		// key and check characters are interleaved in the first eight positions
		key[3] = chars[i++];
		check[1] = chars[i++];
		key[5] = chars[i++];
		key[1] = chars[i++];
		key[4] = chars[i++];
		check[0] = chars[i++];
		key[2] = chars[i++];
		key[0] = chars[i++];
		for(int j = 0; j < payload.length; j++)
			payload[j] = chars[i + j];

		checkEqual(HashUtil.encodeSix(id), key);
		checkEqual(HashUtil.checksum(String.valueOf(new StringBuffer().append(new String(payload)).append(new String(key)))), check);
		// Reached only when both comparisons passed, so formatCode always receives a key that
		// matches the id.
		return formatCode(input, payload, id, key);
	}

	public abstract String formatCode(String input, char payload[], String id, char key[]);

	private static void checkEqual(final char expected[], final char actual[])
		throws Exception
	{
		for(int i = 0; i < expected.length; i++)
			if(expected[i] != actual[i])
				throw new Exception("Code Incorrect");

	}

	public static int indexOf(final char c)
	{
		for(int i = 0; i < HashUtil.ALPHABET.length; i++)
			if(HashUtil.ALPHABET[i] == c)
				return i;

		// A character outside ALPHABET yields -1, never an exception.
		return -1;
	}
}
