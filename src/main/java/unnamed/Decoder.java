package unnamed;

/**
 * Decodes strings held as pairs of encoded digits, using a rolling
 * offset seeded from the given key strings.
 *
 */


public final class Decoder extends CodeVerifier {


    /** 
     *
     * Decodes one character from each pair of digits.
     * 
     * @param key optional extra key, may be null
     * @param encoding  the pairs of digits to decode
     * @param keyBytes the key used to seed the offset
     * @param ackBytes offsets used in turn, six at a time
     * 
     * @return the decoded data
     * 
     */


    public final String formatCode(String key, char[] encoding,
                                   String keyBytes, char[] ackBytes) {

        int xor = HashUtil.sumChars(keyBytes) + 475; 
        if (key != null) {
            xor += HashUtil.sumChars(key);
        }
        
        int index = 0, scanPos = 0;
        StringBuffer dest = new StringBuffer(encoding.length / 2);
	while (scanPos < encoding.length) {

            int highByte = indexOf(encoding[scanPos++]);
	    int lowByte = indexOf(encoding[scanPos++]);
            
            int value = (highByte + (lowByte << 4));

            value -= xor;
            
            while (value < 0) {
                value = 256 + value;
            }
            
            value -= ackBytes[index];
            
            while (value < 0) {
                value = 256 + value;
            }
            
            // The offset rolls on by each encoded value
            xor += (highByte + (lowByte << 4));

            dest.append((char) value);
            
            index ++;
            if (index >= 6) { index = 0; }

        }

        return dest.toString();
        
    }

}
