package unnamed;

/**
 * Holds the main configuration values for the application.
 *
 */


public final class AppConfig {
    
    public static String appName = "";
    public static int buildDate  = Integer.parseInt("20070725");
    public static int buildTime  = Integer.parseInt("1500");
    
    public static RecordStoreHelper storeHelper = new RecordStoreHelper();

}
