package unnamed;

/**
 * Holds a shared error message.
 *
 */


public final class Session {

    public static String lastError = null;
    
}
