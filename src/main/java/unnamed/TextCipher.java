/*
 * Turns an array of hex digit characters into text, one char per pair. Each byte is reduced by a
 * running offset that sums all earlier raw bytes, and by a key entry that cycles through six
 * positions.
 */
package unnamed;

/**
 * Decodes text stored as pairs of hex digits, using a running checksum and a
 * repeating six character key
 */

public final class TextCipher extends HexDigits {

   public final String decode(String version, char[] vars, String code, char[] key) {
      StringBuffer sb = new StringBuffer(vars.length / 2);
      int seqp = 0, value = 0;
      int offset = TextChecksum.of(code) + 475;
      if (version != null) offset += TextChecksum.of(version); 
      for (int i = 0; i < vars.length; i += 2) {
         // The first character of a pair is the low digit and the second the high digit, so vars
         // must hold an even number of characters.
         int raw = digit(vars[i]) + (digit(vars[i + 1]) << 4);
         value = raw - offset;
         value -= key[seqp];
         while (value < 0) value += 256;
         // The running offset grows by the raw byte, not the decoded one, so each output char
         // depends on every earlier input pair.
         offset += raw; // checksum
         sb.append((char) value);
         seqp++;
         if (seqp >= 6) seqp = 0;
      }
      return sb.toString();
   }
}
