package unnamed;

import java.util.Vector;

/**
 * Vector of one or more delimited strings.
 *
 * <p> An empty string gives an empty list.  Otherwise each piece
 * between delimiters is added, and an empty string is included at
 * the end only if the last character in the string before expansion
 * is a delimiter.
 *
 * <p>This class does not parse segments of the delimited string,
 * it just separates the string at each delimiter push the separated
 * delimiter free pieces onto the vector as String objects. It can
 * also do this in reverse, taking the contents of the vector and
 * joining them together with a delimiter between each pair.
 *
 */


public final class DelimitedList extends java.util.Vector {

    /**
     * Expand and separate a string containing a set of delimited
     * substrings into a vector containing a String object for
     * each piece between delimiters.
     *
     * @param delimited    The string to be separated
     * @param delimiter    The delimiter to separate by
     *
     */

    
    public DelimitedList(String delimited, char delimiter) {
        int len = delimited.length(), start = 0, end = 0;
        if (len > 0) {
            while (start < len) {

                end = start;
                while (end < len &&
                       delimited.charAt(end) != delimiter) {
                    ++end;
                }
                
                addElement(delimited.substring(start, end));
                start = ++end;    // skip over delimiter

            }
            // Any string followed by a delimiter returns one more string
            // than we already have -- but if there is no ending delimiter,
            // we don't add one.

            if (delimited.charAt(len - 1) == delimiter) {
                addElement(""); // postfix an empty string
            }
        }

    }


    /**
     * Join the elements of this list together with the delimiter
     * between each pair.
     *
     * @param delimiter    The character separator between vector elements
     *
     * @return Delimited string joining each vector element together
     * (each element must be a String)
     *
     */


    public final String join(char delimiter) {
        return joinVector(this, delimiter);
    }


    /**
     * Join the contents of the vector using the given delimiter to
     * separate each pair of objects.
     * 
     * @param delimiter    The character separator between vector elements
     *
     * @return Delimited string joining each vector element together
     * (each element must be a String)
     *
     */


    private static String joinVector(Vector vector, char delimiter) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < vector.size(); i++) {
            buffer.append((i == 0 ? "" : ""+delimiter) +
                          (String) vector.elementAt(i));
        }
        return buffer.toString();
    }

}
