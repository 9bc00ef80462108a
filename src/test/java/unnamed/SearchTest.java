/*
 * Tests KCal's hamper search and its food item screen from the Licence Key screen of an unlicensed
 * app that is restarted before each test. search fills the Search hamper form, presses Search and
 * waits past the Searching... screen for the results; openFood picks a named result and returns
 * its item form, and changePortion and totals act on that form and on the main form.
 * FavouritesTest and SetupTest reuse these helpers, so each one ends on a screen that the next
 * step can wait for.
 */
package unnamed;

import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;

/** Search hamper and the food item, begun on the Licence screen of an unlicensed KCal. */
public class SearchTest {
    MIDlet kcal;

    @Before
    public void startBehindTheLicence() throws Exception {
        kcal = StartTest.startKCal();
    }

    /** searches the hamper, wholeWords choosing the second search type, and returns the results */
    static Displayable search(String text, boolean wholeWords) throws Exception {
        send("Search hamper");
        // The fragment finds the form by its search type group at index 1, whose entries are Part
        // Words and Whole words.
        Form form = (Form) waitFor("|Part Words |Whole words");
        ((TextField) form.get(0)).setString(text);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(wholeWords ? 1 : 0, true);
        press(form, "Search");
        // The inner wait returns the Searching... screen and the outer one any other screen, since
        // an empty fragment matches every text; the result is a List or, with no match, a Form.
        return waitFor(waitFor("Searching..."), "");
    }

    /** finds and shows the food item */
    static Form openFood(String text, String name) throws Exception {
        List results = (List) search(text, true);
        for (int i = 0; i < results.size(); i++) {
            // There is no break, so select is called for every entry equal to name; the wait below
            // takes the item screen at its 100 g portion.
            if (results.getString(i).equals(name)) select(results, i);
        }
        return (Form) waitFor(name + " [100g] null");
    }

    /** changes the portion of the shown food item from one size to another */
    static void changePortion(Form food, String from, String to) throws Exception {
        press(food, "Change Portion");
        // The portion form's text holds the current size, and its field at index 2 takes the new
        // one.
        Form portion = (Form) waitFor("Portion Size " + from);
        ((TextField) portion.get(2)).setString(to);
        press(portion, "Set");
    }

    /** the totals that the main screen shows */
    static String totals(MIDlet kcal) throws Exception {
        // createMainForm is called by reflection, as the MIDlet's classes come from its own
        // loader; its values field, an object array, prints as [a, b, ...].
        return java.util.Arrays.toString((Object[]) field(call(kcal, "createMainForm"), "values"));
    }

    @Test
    public void partAndWholeWordsFindSortedMatchesAndAnEmptyTextDoesNothing() throws Exception {
        // Part Words also matches bread inside BREADSTICKS, while Whole words matches only the
        // separate word; both lists are sorted.
        assertEquals("Search\nBREADSTICKS\nBROWN BREAD\nWHITE BREAD", text(search("bread", false)));
        StartTest.backToLicence();
        assertEquals("Search\nBROWN BREAD\nWHITE BREAD", text(search("bread", true)));
        StartTest.backToLicence();
        // With no match, the form's item has no label, so its text shows null before 0 items
        // found.
        assertEquals("Search null 0 items found", text(search("pizza", true)).replace('\n', ' '));
        StartTest.backToLicence();
        send("Search hamper");
        Form form = (Form) waitFor("|Part Words |Whole words");
        // Search with an empty text changes nothing: 700 ms later the same form is still shown.
        press(form, "Search");
        Thread.sleep(700);
        assertSame(form, current());
    }

    @Test
    public void moreThanTenResultsComeInPages() throws Exception {
        // The letter a matches eleven foods; pages hold ten, titled by range and count, with Next
        // only on the first page and Previous only on the last.
        List first = (List) search("a", false);
        assertEquals("1-10 / 11", first.getTitle());
        assertEquals(10, first.size());
        assertEquals("Back|Next|", commands(first));
        press(first, "Next");
        List second = (List) waitFor("11-11 / 11");
        assertEquals("WHITE BREAD", second.getString(0));
        assertEquals("Back|Previous|", commands(second));
        press(second, "Previous");
        waitFor("1-10 / 11");
    }

    @Test
    public void stopSearchEndsTheSearch() throws Exception {
        send("Search hamper");
        Form form = (Form) waitFor("|Part Words |Whole words");
        ((TextField) form.get(0)).setString("e");
        press(form, "Search");
        // answer returns the Searching... screen once it has been left, and after Stop search the
        // next screen is still a results list.
        assertTrue(waitFor(answer("Searching...", "Stop search"), "") instanceof List);
    }

    @Test
    public void theFoodItemShowsEachValueForThePortionAndTheGaugeMovesIt() throws Exception {
        Form food = openFood("cheese", "CHEDDAR CHEESE");
        // The wait on 403 makes sure the values are shown before the form's text is read.
        waitFor("403");
        String[] shown = {"Portion Size [100g] 10", "    403\n", "Fat  (g)      33.0\n", "Carb  (g)       1.3\n",
            "Protein  (g)      25.0\n", "Fibre  (g)       0.0\n", "CHEDDAR CHEESE [100g]"};
        for (int i = 0; i < shown.length; i++) assertTrue(text(food), text(food).indexOf(shown[i]) > 0);
        ((Gauge) food.get(0)).setValue(5);
        waitFor("CHEDDAR CHEESE [50g]");
        assertTrue(text(food), text(food).indexOf("    202\n") > 0 && text(food).indexOf("16.5") > 0);
        changePortion(food, "50", "15");
        waitFor("CHEDDAR CHEESE [15g]");
        // 15 g at 403 kcal per 100 g is 60.45, shown as 60.
        assertTrue(text(food), text(food).indexOf("     60\n") > 0);
    }

    @Test
    public void addToTotalSumsTheItemsUpToTheTrialLimit() throws Exception {
        for (int i = 1; i <= 9; i++) FavouritesTest.addToTotal("apple", "APPLE");
        // Nine apples at 52 kcal give 468; the next item, a tenth, is refused during the trial.
        assertEquals("[468, 1.8, 124.2, 2.7, 21.6]", totals(kcal));
        press(openFood("egg", "BOILED EGG"), "Add to total");
        answer("No more items allowed during trial", "Back");
    }

    @Test
    public void saveInFavouritesKeepsTheItemUpToTheTrialLimit() throws Exception {
        String[] foods = {"APPLE", "BANANA", "BROWN BREAD", "WHITE BREAD", "BREADSTICKS", "BOILED EGG",
            "CHEDDAR CHEESE", "WHOLE MILK", "PORRIDGE OATS", "BOILED RICE", "ROAST CHICKEN"};
        for (int i = 0; i < 10; i++) {
            // Each food is searched by the last word of its name, such as BREAD for BROWN BREAD;
            // ten are saved, and the eleventh is refused.
            press(openFood(foods[i].substring(foods[i].lastIndexOf(' ') + 1), foods[i]), "Save in favourites");
            answer("Save in favourites OK", "OK");
            StartTest.backToLicence();
        }
        press(openFood("chicken", "ROAST CHICKEN"), "Save in favourites");
        answer("No more items allowed during trial", "Back");
    }

    @Test
    public void changePortionAndValuesThenSetChangeTheFoodItem() throws Exception {
        Form food = openFood("apple", "APPLE");
        waitFor("52");
        changePortion(food, "100", "150");
        waitFor("APPLE [150g]");
        // 150 g at 52 kcal per 100 g is 78.
        assertTrue(text(food), text(food).indexOf("     78\n") > 0);
        press(food, "Change Values");
        Form values = (Form) waitFor("Calories (Kcal) 78");
        ((TextField) values.get(3)).setString("-");
        press(values, "Set");
        // A lone - is no number: the alert shows a For input string message, and after OK the same
        // values form takes 90.
        answer("For input string", "OK");
        ((TextField) values.get(3)).setString("90");
        press(values, "Set");
        waitFor("     90\n");
        press(food, "Change Values");
        Form ounces = (Form) waitFor("Calories (Kcal) 90");
        ((ChoiceGroup) ounces.get(1)).setSelectedIndex(1, true);
        ((TextField) ounces.get(2)).setString("4");
        // Choosing the second measure with 4 renames the portion [4oz] and keeps the 90 kcal just
        // set.
        press(ounces, "Set");
        waitFor("APPLE [4oz]");
        assertTrue(text(food), text(food).indexOf("     90\n") > 0);
    }
}
