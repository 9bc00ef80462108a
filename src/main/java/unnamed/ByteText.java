/*
 * Wraps bytes as a String decoded with the platform default charset and encodes it back the same
 * way.
 */
package unnamed;

/**
 * A class for representing text with raw bytes
 */
   
public final class ByteText {
   
   public String text;
   
   public ByteText(byte[] data) {
      text = new String(data);
   }
   
   public final String getText() {
      return text;
   }

   public final byte[] toByteArray() {
      return text.getBytes();
   }

}
