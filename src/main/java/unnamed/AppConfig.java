package unnamed;

/**
 * Holds the main configuration values for the application.
 *
 */


public final class AppConfig {
    
    public static String licenseKey = "";
    public static int buildDate  = Integer.parseInt("20070725");
    public static int timeoutMs  = Integer.parseInt("1500");
    
    public static RecordStoreHelper state = new RecordStoreHelper();

}
