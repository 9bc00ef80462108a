package unnamed;

/**
 * An exception carrying an error code and a detail object, which
 * can be written to and read back from an object stream.
 *
 */


public final class ProtocolException extends Exception {
    
    public int    code;    // the error code
    public Object detail;  // extra information

    /**
     * Creates a new ProtocolException exception with both code and detail:
     *
     * @param theCode The error code
     * @param theDetail The detail for this error
     *
     */


    public ProtocolException(int theCode, Object theDetail) {
	code   = theCode;
	detail = theDetail;
    }


    /**
     *
     * @return the detail alone for a general internal error (3003),
     * otherwise the error prefix and code followed by the detail
     *
     */


    public final String toString() {

        // For a general internal error, just return the details.
        
        if (code == 3003) {
            return detail.toString();
        }
        
	StringBuffer buffer = new StringBuffer(errorPrefix()+code);

	if (detail != null) {
	    String message = ", " + detail;
            if (detail instanceof Throwable) {
                message ="(Cause: " + detail + ")";
            }
	    buffer.append(message);
	}

        return buffer.toString();

    }


    /**
     *
     * @return The error prefix for this application
     *
     */


    private static String errorPrefix() {
        return "ISL";
    }


    /**
     * Wrap an caught exception in a ProtocolException, unless it is
     * one already, in which case it is returned unchanged.
     *
     * @param code General error code to wrap the exception in
     * @param e    The exception to wrap
     *
     * @return ProtocolException wrapping this exception
     *
     */


    public static ProtocolException wrap(int code, Throwable e) {

        if (e instanceof ProtocolException) {
            return (ProtocolException) e;
        }

        e.printStackTrace();
	return new ProtocolException(code, e);

    }

}
