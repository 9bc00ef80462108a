/*
 * Gathers the About screen content: a logo chosen by the app for the current display, a name,
 * version and build item, an optional IMEI line and the vendor text. The content comes back as an
 * Object[] that MenuController.createDisplayable can wrap in a Form, since it turns plain strings
 * into StringItems. getBuildDate separately turns the packed AppConfig.buildDate number into a
 * Date and caches it in a static field shared by all instances.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

/**
 * Builds the content of the About screen.
 */
public final class AboutContent {
    /** app to describe */
    private LicensedMIDlet app;
    /** caches build date */
    private static Date buildDate;

    /** @param app an app to get display and info */
    public AboutContent(LicensedMIDlet app) {this.app = app;}
    /**
     * Compose content suitable for a primary screen.
     * @return value for a primary screen
     */
    public final Object[] getItems() {
        Display display = Display.getDisplay(app);
        Vector items = new Vector();
        String resource;
    
        // logo
        resource = app.getLogoPath(display);
        // A null image is skipped, so a missing logo resource leaves the screen without a picture
        // instead of failing.
        Image logo = LicensedMIDlet.loadImage(resource);
        if (logo != null)
            items.addElement(new ImageItem("", logo, 
            ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER, null));
    
        addInfoItems(items);
        
        String imei;
        // The IMEI line appears only when the app reports one.
        if ((imei = app.getImei()) != null)
            items.addElement(new StringItem(null, "IMEI " + imei + "\n"));
        
        // vendor details
        items.addElement(app.getCopyright() + "\n" + "http://" + 
                    app.getVendorHost() + "\n");
    
        // convert to array for the form
        Object[] content = new Object[items.size()];
        items.copyInto(content);
        return content;
    }
    
    /** 
     * add name, version and build items
     * @param items to add to
     */
    private void addInfoItems(Vector items) {
        String appName = ((MIDlet) app).getAppProperty("MIDlet-Name");
        String version = ((MIDlet) app).getAppProperty("MIDlet-Version");
        
        String classname = LicensedMIDlet.simpleClassName(app.getClass());
        // override with AppConfig if present
        if (AppConfig.appName.length() > 0)
            appName = AppConfig.appName;
        
        String moduleName = "";
        if (app instanceof CalorieScreen)
            moduleName = ((CalorieScreen)app).getLicenceLabel();
        
        String time = Integer.toString(AppConfig.buildTime);
        // Left-pads AppConfig.buildTime to at least four digits so the colon inserted below lands
        // after the first two.
        while (time.length() < 4)
                time = "0" + time;
        StringBuffer buildStr = new StringBuffer(AppConfig.buildDate + " " + 
        			time);
        // Insert positions count the dashes already added: with buildDate digits YYYYMMDD and
        // buildTime 930 the buffer goes from "YYYYMMDD 0930" to "YYYY-MMDD 0930", then "YYYY-MM-DD
        // 0930", then "YYYY-MM-DD 09:30".
        buildStr.insert(4, '-');	//yyyymmdd
        buildStr.insert(7, '-');
        buildStr.insert(13, ':');	// HH:MM
    
        // The class name is added in parentheses on its own line only when it differs from the app
        // name ignoring case; the module label is appended last.
        String appDetails = 
            ((appName != null ? appName : "") + " " +
            (version != null ? ('v'+version) : "") + 
            (classname.toUpperCase().equals(appName.toUpperCase()) ? "" : 
            ("\n("+classname+")")) + " " + moduleName);
        
        items.addElement(new StringItem(appDetails, "\n" + 
                    buildStr.toString() + "\n"));
    }
    
    /**
     * @return represents the build
     */
    public static Date getBuildDate() {
        if (buildDate == null) {
            // parse buildDate
            int date = AppConfig.buildDate;
            // Splits the decimal digits: 12345678 gives year 1234, month (12345678 - 12340000) /
            // 100 = 56 and day 78; the month is then lowered by one because Calendar months are
            // zero-based.
            int year = date / 10000;
            int month = (date - (year * 10000)) / 100;
            int day = date - (year * 10000) - (month * 100);
    
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month - 1);
            cal.set(Calendar.DAY_OF_MONTH, day);
            // Time fields are zeroed so the result is midnight of that day in the default time
            // zone; the value is computed once and reused on later calls.
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            buildDate = cal.getTime();
        }
        return buildDate;
    }
}
