/*
 * Packs a food entry into one byte array and unpacks it again. The array holds count big-endian
 * 16-bit weights, one per UiText.LABELS entry, followed by the name bytes. encode stores each weight
 * as mantissa<<2 | decimals, and toWeights turns it back into a Decimal. Static helpers format a
 * weight and its unit name for metric or imperial display and parse typed input.
 */
package unnamed;

/**
  * A food entry packed into a byte array: a header of weights followed by the
  * bytes of the food name.
  *
  * Each weight is stored as a 16 bit value holding the mantissa shifted left by
  * two bits, with the number of decimal places in the lowest two bits
  */
public final class PackedWeights {
   
   /**
     * The number of weight elements in the array.
     */
   public static final int count = UiText.LABELS.length;
   public static final int headerLength = count * 2;
   /**
    * The one-array constructor keeps the given array as it is, without checking its length.
    */
   public byte[] data;
   
   public PackedWeights(byte[] data) {
      this.data = data;
   }

   public PackedWeights(byte[] data, Decimal[] weights) {
      this(data, toShorts(weights));
   }

   public PackedWeights(byte[] data, short[] weights) {
      // Copies the name after the header and then fills the header, so weights must hold at least
      // count shorts.
      int len = data.length;
      this.data = new byte[headerLength + len];
      int j = headerLength;
      for (int i = 0; i < len; i++) this.data[j++] = data[i];
      writeShorts(this.data, weights);
   }

   /**
     * Return the short read from the specified weight entry
     */
   private short readShort(int i) {
      // Invert the translation on writing the short array to a byte array
      short s;
      int n = i * 2;
      // High byte first; masking with 0xff stops Java's signed bytes from sign-extending. Bytes
      // 0x01 and 0xF5 give 501.
      s = (short)(((data[n++] & 0xff) << 8) + (data[n] & 0xff));
      return s;
   }

   /**
     * Return the food name stored after the header
     */
   public static String textOf(byte[] data) {
      // Decodes the bytes after the header with the platform default charset.
      return new String(data, headerLength, data.length - headerLength);
   }

   private static short[] newShortArray() {
      return new short[count];
   }

   /**
     * Return an array of shorts with the packed weight data
     */
   public final short[] toShortArray() {
      short[] weights = newShortArray();
      for (int i = 0; i < count; i++) {
         weights[i] = readShort(i);
      }
      return weights;
   }

   public static Decimal[] newWeightArray() {
      Decimal[] d = new Decimal[count];
      for (int i = 0; i < count; i++) d[i] = new Decimal(0);
      return d;
   }

   /**
     * Return an array of the weights from this structure rendered as
     * Decimal objects
     */
   public final Decimal[] toWeights() {
      // Each short is split into a scale (the low two bits) and a mantissa (the next 14 bits), and
      // the mantissa is then raised to exactly three decimals. Example: 501 is mantissa 125 at
      // scale 1, which is 12.5, and is returned as (12500, 3).
      Decimal[] weights = newWeightArray();
      short[] shorts = this.toShortArray();
      for (int i = 0; i < count; i++) {
         short element = shorts[i];
         int scale = element & 0x3;
         int m = (element & 0xfffc) >> 2;
         while (scale < 3) {
            m *= 10;
            scale++;
         }
         weights[i] = new Decimal(m, scale);
      }
      return weights;
   }

   /**
     * Writes the given weights into the header of the byte array, whose
     * length must be at least headerLength
     */
   public static void store(byte[] data, Decimal[] weights) {
      writeShorts(data, toShorts(weights));
   }
   
   /**
    * Writes only the header: i steps through the bytes two at a time, and packed[i/2] supplies
    * each pair, high byte first.
    */
   private static void writeShorts(byte[] data, short[] packed) {
      // Convert the packed shorts to their byte counterparts.
      int j = headerLength, i = 0;
      while (i < j) {
         short value = packed[i / 2];
         data[i++] = (byte)(value >> 8);
         data[i++] = (byte)(value & 0xff);
      }
   }

   /**
     * Encode the given weights in the two byte format
     */
   public static short[] toShorts(Decimal[] weights) {
      short[] packed = new short[count];
      for (int i = 0; i < count; i++) {
         packed[i] = encode(weights[i]);
      }
      return packed;
   }
 
   /**
    * Zero always encodes as 0. Any other weight is normalized in place, so the caller's Decimal
    * changes. Decimals must fit in two bits and the mantissa in 14, so a longer value loses its
    * last digits, rounded: 12.50 normalizes to (125, 1) and encodes as 501, 300.25 as 300.3.
    */
   private static short encode(Decimal weight) {
      int decimals = 0;
      int mantissa = 0;
      if (!weight.isZero()) {
         weight.normalize();
         decimals = weight.decimals;
         mantissa = weight.mantissa;
         while (mantissa > 16383 || decimals > 3) {
            mantissa = (mantissa + 5) / 10;
            decimals--;
         }
      }
      return (short)(mantissa << 2 | decimals);
   }

   /**
     * Render the particular weight in accordance with the current unit
     * measurement system
     */
   public static String formatWeight(int foodIndex, Decimal foodWeight,
         boolean imperial) {
      String value;
      // Index 0 is rounded to a whole number without conversion. Other entries are grams shown
      // with one decimal, or ounces with two decimals found as grams times 1000 divided by 28350:
      // 56.7 g gives "2.00". The copy leaves the caller's value unchanged.
      if (foodIndex == 0) {
         value = foodWeight.toScaledString(0);
      }
      else if (imperial) {
         foodWeight = foodWeight.copy();
         foodWeight.multiply(new Decimal(1000));
         foodWeight.divide(new Decimal(28350));
         value = foodWeight.toScaledString(2);
      }
      else {
         value = foodWeight.toScaledString(1);
      }
      return value;
   }

   /**
     * Gets the name, including units, for the specified food index
     */
   public static String unitName(int foodIndex, boolean imperial) {
      String unitName = UiText.LABELS[foodIndex];
      // Index 0 gets no unit suffix, matching formatWeight, which prints it without conversion.
      if (foodIndex > 0) {
         if (imperial) unitName = unitName + " (oz)";
         else unitName = unitName + " (g)";
      }
      return unitName;
   }

   /**
     * Returns a decimal value for the specified String provided its rounded
     * value is not greater than 16383
     */
   public static Decimal parseWeight(String s) throws Exception {
      Decimal weight = new Decimal(s);
      // Short.MAX_VALUE/2 is 16383, and the rounded whole part is what gets compared, so 16383.4
      // passes and 16383.5 fails.
      if (weight.roundTo(0).intValue() > Short.MAX_VALUE/2) {
         throw new Exception(s + " is too high");
      }
      return weight;
   }

   public final String toString() {
      return super.toString();
   }

}
