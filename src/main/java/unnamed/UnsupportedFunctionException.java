package unnamed;

/**
 * Simple exception thrown when a function is not available on
 * this version of Java MIDP.
 */


public final class UnsupportedFunctionException extends RuntimeException {

    /**
     * Creates the exception with a message describing the unsupported
     * function.
     * 
     */
    
    public UnsupportedFunctionException() {
        super("Function not supported on this version of Java MIDP");
    }
}
