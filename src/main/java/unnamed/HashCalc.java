package unnamed;

/**
 * Generates a hash value for a string.
 *
 */


public final class HashCalc {
    
    public static int hash(int base, String str) {

        // For long strings only the first and last 5 characters are used.

        if (str.length() > 10) {
            str = str.substring(0, 5) + str.substring(str.length() - 5);
        }
        
	int value = 0;
	for (int i = 0; i < str.length(); i++) {
	    if (value == 0) {            // avoid getting stuck at zero
		value = -1;
	    }
	    value = (value * base) / str.charAt(i);
	}
        
	return value;
        
    }
    
}
