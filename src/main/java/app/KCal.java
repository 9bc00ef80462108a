/*
 * Entry class that resets configuration defaults when the class loads, then runs as a
 * CalorieScreen.
 */
package app;

import unnamed.CalorieScreen;
import unnamed.ConfigDefaults;

public class KCal extends CalorieScreen {
  static {
    ConfigDefaults.resetDefaults();
  }
}
