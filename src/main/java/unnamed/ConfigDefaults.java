package unnamed;

/**
 * Sets the default configuration values held in AppConfig.
 *
 */


public final class ConfigDefaults {

    public static void resetDefaults() {

	AppConfig.appName = "";
	AppConfig.buildDate  = Integer.parseInt("20070725");
	AppConfig.buildTime  = Integer.parseInt("1501");

    }


}
