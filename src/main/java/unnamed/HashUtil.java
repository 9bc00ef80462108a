package unnamed;

/**
* A <tt>HashUtil</tt> applies a few static methods to transform strings and numbers.
*/
public class HashUtil {
  public static char[] ALPHABET;

  static {
    final String letters= "adgjmptwbehknqux";
    final int len= letters.length();
    ALPHABET= new char[len];
    for (int i=0; i<len; i++) {
      ALPHABET[i]= letters.charAt(i);
    }
  }

  public static char[] encodeSix(String data) throws Exception {
    if (data.length()!=6) throw new Exception("incorrect length");

    char[] code = data.toCharArray();
    for (int i=0; i<6; i++) {
      int digit = code[i];
      digit+= i*7;
      digit%=16;
      code[i] = encodeDigit(digit);
    }
    return code;
  }

  public static char[] checksum(String data) {
    int sum= -1;
    for (int i=0; i<data.length(); i++) sum-= data.charAt(i);
    if (sum<0) sum = -sum;
    if (sum==0) sum=123;

    while (sum<=15) sum*= 15;
    sum = sum%256; // use two hex digits.

    int first= sum & 15;
    int second= (sum & (255-15))>>>4;
    char[] chksum= new char[]{encodeDigit(first), encodeDigit(second)};
    return chksum;
  }

  public static int sumChars(String data) {
    int sum= 0;
    for (int i=0; i<data.length(); i++) sum+= data.charAt(i);
    return sum;
  }

  public static char encodeDigit(int digit) {
    return ALPHABET[digit];
  }

  /** Brings the number to the given number of digits by dividing by ten while too large,
  * then multiplying by nine while too small.
  **/
  public static int reduceNumber(int a, int digits) {
    if (a<0) a = -a;
    int max= 1; for (int i=0; i<digits; i++) max*=10;
    int min= max/10;

    while (a>=max) a/=10;
    if (a==0) a=987654;
    while (a<min) a*=9;
    return a;
  }

  public static int hashString(String item) {
    int code = 0;
    for (int i=0; i<item.length(); i++) code = (code += item.charAt(i))<<1;
    return code;
  }

  /** Hash the given serial with the item text.
  * @return the hash reduced to eight digits.
  **/
  public static int hashCode(int serial,String item) {
    int hfields = hashString(item);
    int code;
    try {
      StringBuffer sb = new StringBuffer();
      int a=1+hfields%10000;
      String p = Integer.toString(serial/a);

      String q = Integer.toString(reduceNumber(hfields+serial%a,6));  
      sb.append(q); sb.reverse();
      sb.insert(1,p.charAt(0));sb.insert(6,p.charAt(1));
      code = Integer.parseInt(sb.toString());
    } catch (Exception e) {
      System.out.println("Warning - hash failed  for "+serial+" "+hfields+", "+e);
      code = serial+hfields;
    }
    code=reduceNumber(code,8); 
    return code;
  }

 /**
 * Writes the nibbles of the value, least significant first, as alphabet digits.
 **/
  public static String toHex(long value) {
    StringBuffer hex= new StringBuffer();
    for (; value!=0; value >>>= 4) {
      hex.append(HashUtil.encodeDigit((int)(value&0xf)));
    }

    return hex.toString();
  }


  /**
  * Removes all spaces.
  * @param s - string to be transformed.
  * @return <tt>s</tt> with all the spaces removed
  **/
  public static String stripSpaces(String s) {
    StringBuffer b = new StringBuffer();
    for (int i=0; i<s.length(); i++) {
      char c= s.charAt(i);
      if (c!=32) b.append((char)c);
    }
    return b.toString();
  }

  public static int scoreWith(int code, String text) throws Exception {
    return HashCalc.hash(code,text);
  }


  /**
  * @param value an optionally white-space trimmed String for which only the digits are returned.
  * @return the digits found in value 
  **/
  public static String digitsOnly(String value) {
    String s = null;
    if (value!=null && value.length()>0) {
      value=value.trim();
      StringBuffer b = new StringBuffer(15);
      for (int i=0; i<value.length(); i++) {
        char c= value.charAt(i);
        if (c>='0' && c<='9') b.append(c);
      }
      s = b.toString(); 
      if (s.length()>15) s= s.substring(0,15);
    }
    return s;
  }

}
