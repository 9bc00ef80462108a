package unnamed;

/**
 * Sets the default configuration values held in AppConfig.
 *
 */


public final class ConfigDefaults {

    public static void resetDefaults() {

	AppConfig.licenseKey = "";
	AppConfig.buildDate  = Integer.parseInt("20070725");
	AppConfig.timeoutMs  = Integer.parseInt("1501");

    }


}
