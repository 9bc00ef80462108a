/*
 * Forwards record store opening and screen title lookups to the MIDP APIs, turning a boolean
 * access flag into a RecordStore authorization mode.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Thin wrapper around RecordStore and Displayable calls.
 */
public final class RecordStoreHelper {
    /** authMode true lets other suites access the store */
    public final RecordStore openStore(String recordStoreName, 
    			boolean createIfNecessary, boolean authMode, boolean writable)
        throws RecordStoreException {
        // authMode true maps to AUTHMODE_ANY and false to AUTHMODE_PRIVATE; with createIfNecessary
        // false a missing store fails with RecordStoreNotFoundException.
        return RecordStore.openRecordStore(recordStoreName,
        		createIfNecessary, authMode ? RecordStore.AUTHMODE_ANY
    			: RecordStore.AUTHMODE_PRIVATE, writable);
    }

    /** @see RecordStore#openRecordStore */
    public final RecordStore openRecordStore(String recordStoreName,
            String vendorName, String suiteName) throws RecordStoreException,
            UnsupportedFunctionException {
        // Opens a store owned by another suite, named by vendor and suite.
        return RecordStore.openRecordStore(recordStoreName, vendorName,
                suiteName);
    }
    
    /** @return title of the displayable */
    public final String getTitle(Displayable displayable) {
    	return displayable.getTitle();
    }
}
