/*
 * Holds a fixed-point number as an int mantissa and a count of decimal places, with factor kept at
 * ten raised to that count. add, multiply and divide change this object in place. add and multiply
 * first bring both operands to the larger scale, while divide works in long and normalizes its
 * result. roundTo and copy return new objects.
 */
package unnamed;

/**
  * A class providing limited decimal digit representation for values.  Supported
  * operations include: addition, multiplication, and division
  */

public final class Decimal {
   
   public int mantissa;
   /**
    * Always 10 raised to decimals; setScale and align update the two together.
    */
   private int factor;
   public int decimals;

   public Decimal(int mantissaIn) {
      setScale(0);
      this.mantissa = mantissaIn;
   }

   public Decimal(int mantissaIn, int decimals) {
      setScale(decimals);
      this.mantissa = mantissaIn;
   }

   /**
     * Interprets the given String, such as "12.5", as a decimal value.  An
     * empty String is zero
     */
   public Decimal(String num) throws NumberFormatException {
      // whole is chosen before the search for '.', so an empty string reads as 0. Text must have
      // digits before any '.', since an empty whole part makes parseInt throw.
      String whole = num.length() == 0 ? "0" : num;
      String remainder = "";
      int scale = 0;
      int loc = num.indexOf('.');
      if (loc != -1) {
         remainder = num.substring(loc + 1);
         whole = num.substring(0, loc);
         scale = remainder.length();
      }
      int value = Integer.parseInt(whole);
      // Shift the value for each digit after the decimal point and add it
      int i = 0;
      // Example: "12.5" gives whole 12 and remainder "5", so value becomes 125 with scale 1.
      while (i < scale) {
         value *= 10;
         if (i < remainder.length()) {
            int digit = remainder.charAt(i) - '0';
            if (digit > 9) throw new NumberFormatException(num);
            value += whole.startsWith("-") ? -digit : digit;
         }
         i++;
      }
      this.mantissa = value;
      setScale(scale);
   }

   private void setScale(int decimals) {
      this.decimals = decimals;
      factor = 1;
      while(decimals-- > 0) {
         factor *= 10;
      }
   }
   
   public final Decimal copy() {
      return new Decimal(this.mantissa, this.decimals);
   }

   public final void add(Decimal value) {
      value = align(value);
      mantissa += value.mantissa;
   }

   public final boolean isZero() {
      if (mantissa == 0) return true;
      return false;
   }

   /**
    * Raises whichever operand has fewer decimals, multiplying its mantissa by ten for each step.
    * This object is changed in place, but a lower-scale argument is copied first so the caller's
    * value stays as it was. Example: 2.5 aligned with 0.125 becomes 2.500.
    */
   private Decimal align(Decimal d) {
      // Align the digits of both values
      while (decimals < d.decimals) {
         mantissa *= 10;
         factor *= 10;
         decimals++;
      }
      if (d.decimals < decimals) {
         d = d.copy();
         while (d.decimals < decimals) {
            d.mantissa *= 10;
            d.factor *= 10;
            d.decimals++;
         }
      }
      return d; // If the decimals are equal just proceed
   }

   /**
     * Multiply by decimal objects
     */
   public final void multiply(Decimal value) {
      value = align(value);
      // After alignment, both mantissas carry the same factor, so their product carries it twice
      // and one division by factor restores this object's scale. Example: 2.5 times 4 becomes 25
      // times 40 at scale 1, and 1000/10 = 100 gives 10.0.
      mantissa = (int)((long)mantissa * value.mantissa / value.factor);
   }

   public final void divide(Decimal value) {
      // The mantissa is widened to long and shifted up by powers of ten while no overflow occurs,
      // with scale counting each shift. It is then divided by the divisor's mantissa and shifted
      // back down until it fits an int. Example: 125 divided by 10 ends as 1250000000 at scale 8,
      // normalized to 12.5. A divisor with a zero mantissa throws ArithmeticException.
      long longMantissa = (long) mantissa * value.factor;
      // Shift the value into the largest positive range for precision
      // before division
      int scale = decimals;
      long loadedMantissa = longMantissa;
      if (longMantissa != 0) {
         long multiple = longMantissa * 10;
         // Multiplying by ten overflowed if dividing the result by ten does not give back the
         // previous value.
         while ((multiple / 10) == loadedMantissa) {
            loadedMantissa = multiple;
            scale++;
            multiple = loadedMantissa * 10;
         }
      }
      loadedMantissa /= value.mantissa;
      while (Math.abs(loadedMantissa) > Integer.MAX_VALUE) {
         loadedMantissa /= 10;
         scale--;
      }
      mantissa = (int) loadedMantissa;
      setScale(scale);
      normalize();
   }

   /**
    * Strips trailing zero digits while decimals remain: (12500, 3) becomes (125, 1), and zero at
    * any scale becomes (0, 0).
    */
   public final void normalize() {
      int n, i = decimals;
      for (; (i > 0) && (n = (mantissa / 10)) * 10 == mantissa; i--) mantissa = n;
      setScale(i);
   }

   /**
     * Round the value to the specified fixed point
     */
   public final Decimal roundTo(int decimals) {
      // Adds 5 before the last digit is dropped, so 12.5 rounded to 0 places gives (125+5)/10 = 13
      // and 1.45 gives (14+5)/10 = 1. A larger target scale only appends zeros.
      int mantissa = this.mantissa, diff = this.decimals - decimals;
      while (diff > 0) {
         if (diff == 1) mantissa += 5;
         mantissa /= 10;
         diff--;
      }
      while (diff < 0) {
         mantissa *= 10;
         diff++;
      }
      return new Decimal(mantissa, decimals);
   }

   /** 
     * Return the integral part of the value
     */
   public final int intValue() {
      // Integer division, so the fraction is cut off toward zero.
      return mantissa / factor;
   }

   /**
     * Display the value with its decimal places
     */
   public final String toString() {
      // Pads the fraction with leading zeros to the full scale: (105, 2) prints "1.05".
      if (decimals == 0) return "" + mantissa;
      // Otherwise get the integral component
      int factor = this.factor;
      int component = Math.abs(mantissa / factor);
      String afterDec = Integer.toString(Math.abs(mantissa % factor));
      while (afterDec.length() < decimals) {
         afterDec = "0" + afterDec;
      }
      return (mantissa < 0 ? "-" : "") + component + "." + afterDec;
   }

   public final String toScaledString(int decimals) {
      Decimal d = this.roundTo(decimals);
      return d.toString();
   }

}
