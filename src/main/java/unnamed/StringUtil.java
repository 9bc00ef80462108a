/*
 * Holds static string helpers; splitCamelCase turns a class-style name into separate words for
 * display.
 */
package unnamed;

import java.util.Vector;

/**
 * static helpers
 *
 */
public final class StringUtil {
    
    public StringUtil() {
    }
    
    /** created at class load, not otherwise used */
    private static Vector classes = new Vector();
    private static Vector names = new Vector();

    /**
     * @param className to interpret
     * @return name extracted from it's parts separated by space
     */
    public static String splitCamelCase(String className) {
        StringBuffer buf = new StringBuffer();
        boolean space = false;
        for (int i = 0; i < className.length(); i++) {
            char c = className.charAt(i);
            // A space goes before an uppercase letter only when a non-uppercase character came
            // since the last break, so "NullPointerException" becomes "Null Pointer Exception"
            // while a run like "IOError" stays joined.
            if (Character.isUpperCase(c)) {
                if (space) {
                    space = false;
                    buf.append(' ');
                }
            }
            else
                space = true;
            
            buf.append(c);
        }
        return buf.toString();
    }
    
}
