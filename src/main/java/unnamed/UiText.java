/*
 * Fixed user-facing text: the nutrient labels shown beside each total and the help texts for the
 * commands. LABELS also fixes how many rows TotalsCanvas draws, and its positions serve as
 * nutrient indexes when values are formatted.
 */
package unnamed;

public final class UiText {

  // The values are the Kcals/Fat/Carb/Protein/Fibre.
  public static final String[] LABELS= { "Calories (Kcal)","Fat ","Carb ","Protein ","Fibre "};

  /**
   * A flat array of pairs: each even position holds a command or title name, and the next position
   * holds its help text. The first pair is the application name and its description. The array
   * ends with an empty pair, so a lookup by name steps by two and must keep index plus one within
   * the length.
   */
  public static Object[] HELP_TEXTS= new Object[] {
    "KCal", 
    "Find out how many calories are in your favourite foods, " +
    "whilst discovering your daily calorific needs. " +
    "Add foods to your favourite list, and keep a daily tally of the food you eat.\n\n" +
    "Simply search the database and immediately find out the calorie, " +
    "fat, protein" + ", carbohydrate and fibre content for specific weights of the food.\n\n" + 
    "The Calorie Counter is designed to assist a healthy lifestyle.",

    "Setup",  "Setup or change configuration.",
    "Reset to defaults", "Reset all configuration to the initially installed settings.", 
    "Upgrade", "Please visit http://calorieapp.example/shop/kcalupg.html for upgrade information",

    "Add to total", "Add the values of this food item to the total counts.",
    "Add new to total", "Add the values of this food item to the total counts.",
    "Add new food", "Create your own food item by inserting the name and nutritional " + 
                    "information for the food into a template.",
    "Archive",  "Save a backup copy of your favourites, or restore from an earlier backup",
    "Clear totals", "Clear all totals and consumed items.",
    "Consumed", "Items consumed since totals last cleared.",
    "Change Portion", "Adjusts the portion size and all values accordingly",
    "Change Values", "Change name or one or more of the values of a food item",
    "Favourites", "All favourite items.",
    "Food Store Hamper", "Choose a specific hamper",
    "Save in favourites", "Save this food item for quick use later.",
    "Save new food", "Save in favourites for quick use later.",
    "Search hamper", "Allows you to search the selected hamper for desired food," + 
                                    "\tusing either the whole or partial name",
    "Use File Hampers", "Allows application to search the file system for food hampers. " + 
    "Find Hampers is used to locate the hamper(s) in the file system.",
    "","", 
  };

}
