/*
 * Supplies the fixed vendor strings, logo path and code lookup that AboutContent and other callers
 * ask the app for.
 */
package unnamed;

import javax.microedition.lcdui.Display;

/**
 * Adds the vendor's web address, copyright line, logo and code lookup.
 */
public abstract class BrandedMidlet extends LicensedMIDlet {
    /** @return vendor host */
    public final String getVendorHost() {
        return "vendor.example";
    }
    
    /** @return copyright line */
    public final String getCopyright() {
        return "\nCopyright (c) 2007 Sample Vendor Corp. All rights reserved.\n";
    }
    
    public final String getLogoPath(Display display) {
        // Colour displays get the colour logo, others the black-and-white one.
        return display.isColor() ? "/images/islogob.png" : "/images/islogobBW.png";
    }
    
    /** decode with the device id and the given strings */
    public final String lookupCode(String imei, String passKeyCodePair)
        throws Exception {
        // Delegates to a new Decoder, adding this device's id.
        return new Decoder().verifyCode(getDeviceId(), imei, passKeyCodePair);
    }
}
