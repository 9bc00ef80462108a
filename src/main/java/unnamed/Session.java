package unnamed;

/**
 * Holds the hamper directory chosen in Setup, or null.
 *
 */


public final class Session {

    public static String hamperDirectory = null;
    
}
