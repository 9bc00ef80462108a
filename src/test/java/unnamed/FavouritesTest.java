/*
 * Tests KCal's favourites, its consumed items and the totals by driving the unlicensed app from
 * its Licence Key screen. The helpers chain: SearchTest.openFood finds a food and opens its item
 * screen, save and addToTotal choose a command there and come back to a Licence screen, and list
 * opens a menu, reads its entries and goes back. KCal is restarted before each test, and the
 * restart test starts it once more with false to read the kept records; the totals are read from
 * the MIDlet's main form through reflection.
 */
package unnamed;

import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;
import static unnamed.SearchTest.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;

/** Favourites, consumed items and totals, begun on the Licence screen of an unlicensed KCal. */
public class FavouritesTest {
    /**
     * The MIDlet of the current start; it is reassigned after a restart because totals reads the
     * instance that the latest start loaded.
     */
    MIDlet kcal;

    @Before
    public void startBehindTheLicence() throws Exception {
        kcal = StartTest.startKCal();
    }

    /**
     * Ends on the Licence screen, so the next send reaches it; ArchiveTest and SetupTest use it
     * too.
     */
    static void save(String text, String name) throws Exception {
        press(openFood(text, name), "Save in favourites");
        answer("Save in favourites OK", "OK");
        StartTest.backToLicence();
    }

    /** adds the food to the total; the menus end at Main, and a new Licence screen follows */
    static void addToTotal(String text, String name) throws Exception {
        // This Licence screen is taken before adding, so that the final wait finds the new Licence
        // screen rather than this one.
        Displayable licence = waitFor("Licence Key");
        press(openFood(text, name), "Add to total");
        answer("Add to total OK", "OK");
        waitFor(licence, "Licence Key");
    }

    /** the entries of the list that the menu of that name shows */
    static String list(String menu) throws Exception {
        send(menu);
        Displayable shown = waitFor(menu);
        // The title is the menu name, so cutting its length and trimming leaves the entries
        // separated by newlines, such as APPLE [100g]\nBANANA [100g]; an empty list gives null 0
        // items found, its item's missing label followed by its text.
        String entries = text(shown).substring(menu.length()).trim();
        StartTest.backToLicence();
        return entries;
    }

    /** fills in the Add new food form and chooses the command */
    static void newFood(String name, String portion, String kcal, String command) throws Exception {
        // The fields at indexes 0, 2 and 3 take the name, the portion and the calories; index 1 is
        // not set.
        Form form = (Form) waitFor("Portion Measure");
        ((TextField) form.get(0)).setString(name);
        ((TextField) form.get(2)).setString(portion);
        ((TextField) form.get(3)).setString(kcal);
        press(form, command);
    }

    @Test
    public void favouritesAreListedSortedAndChoosingOneShowsIt() throws Exception {
        save("banana", "BANANA");
        save("apple", "APPLE");
        send("Favourites");
        // The entries come out sorted, although BANANA was saved before APPLE.
        List favourites = (List) waitFor("Favourites\nAPPLE [100g]\nBANANA [100g]");
        assertEquals("Back|Search favourites|Add new food|Delete|Delete All|Archive|Help|", commands(favourites));
        select(favourites, 1);
        // Index 1 of the sorted list opens BANANA at 100 g.
        waitFor("BANANA [100g] null");
        waitFor("    89\n");
    }

    @Test
    public void searchFavouritesSearchesTheFavouritesOnly() throws Exception {
        save("apple", "APPLE");
        send("Favourites");
        press(waitFor("APPLE [100g]"), "Search favourites");
        Form form = (Form) waitFor("|Part Words |Whole words");
        ((TextField) form.get(0)).setString("bread");
        press(form, "Search");
        waitFor("0 items found");
        press(current(), "Back");
        Form again = (Form) waitFor("|Part Words");
        ((TextField) again.get(0)).setString("apple");
        press(again, "Search");
        assertEquals("Search\nAPPLE [100g]", text(waitFor("Search\nAPPLE")));
    }

    @Test
    public void addNewFoodSavesItPer100gOrAddsItToTheTotal() throws Exception {
        send("Favourites");
        press(waitFor("0 items found"), "Add new food");
        // A blank name is refused with an alert, after which the form is shown again for the
        // second try.
        newFood("", "50", "150", "Save new food");
        answer("Name can not be blank", "OK");
        newFood("toast", "50", "150", "Save new food");
        answer("Save in favourites OK", "OK");
        StartTest.backToLicence();
        send("Favourites");
        select((List) waitFor("TOAST [50g]"), 0);
        // The favourite keeps the entered portion, as its entry TOAST [50g] and its 150 calories
        // show.
        waitFor("    150\n");
        StartTest.backToLicence();
        assertEquals("TOAST [50g]", list("Favourites"));
        Displayable licence = waitFor("Licence Key");
        send("Search hamper");
        press(waitFor("|Part Words"), "Add new food");
        // Add new to total puts the food straight into Consumed, making 400 the first total while
        // the other four stay 0.
        newFood("crumpet", "200", "400", "Add new to total");
        answer("Add to total OK", "OK");
        waitFor(licence, "Licence Key");
        assertEquals("CRUMPET [200g]", list("Consumed"));
        assertEquals("[400, 0, 0, 0, 0]", totals(kcal));
    }

    /**
     * Deletes the entry at that index of the list as shown, then goes back to the Licence screen.
     */
    static void delete(String menu, int index) throws Exception {
        send(menu);
        List list = (List) waitFor(menu + "\n");
        list.setSelectedIndex(index, true);
        press(list, "Delete");
        answer("Delete OK", "OK");
        StartTest.backToLicence();
    }

    @Test
    public void deleteRemovesTheChosenItemAndDeleteAllAsksFirst() throws Exception {
        save("apple", "APPLE");
        save("banana", "BANANA");
        addToTotal("apple", "APPLE");
        addToTotal("egg", "BOILED EGG");
        delete("Favourites", 0);
        assertEquals("BANANA [100g]", list("Favourites"));
        delete("Consumed", 1);
        assertEquals("APPLE [100g]", list("Consumed"));
        send("Favourites");
        press(waitFor("BANANA [100g]"), "Delete All");
        // After No the test goes back through backToLicence, whereas OK leads to a new Licence
        // screen, awaited as distinct from the one taken before.
        answer("delete all favourites?", "No");
        StartTest.backToLicence();
        Displayable licence = waitFor("Licence Key");
        send("Favourites");
        press(waitFor("BANANA [100g]"), "Delete All");
        answer("delete all favourites?", "OK");
        waitFor(licence, "Licence Key");
        assertEquals("null 0 items found", list("Favourites"));
    }

    @Test
    public void aConsumedItemWithAChangedPortionIsSavedBackAndClearTotalsEmptiesThem() throws Exception {
        addToTotal("apple", "APPLE");
        addToTotal("banana", "BANANA");
        Displayable licence = waitFor("Licence Key");
        send("Consumed");
        select((List) waitFor("Consumed\nAPPLE [100g]\nBANANA [100g]"), 1);
        Form food = (Form) waitFor("BANANA [100g] null");
        // BANANA goes from 100 g to 200 g; with 52 kcal for APPLE and 89 for BANANA at 100 g, the
        // first total becomes 52 + 2 × 89 = 230.
        changePortion(food, "100", "200");
        press(waitFor("BANANA [200g] null"), "Save changes");
        answer("Save changes OK", "OK");
        waitFor(licence, "Licence Key");
        assertEquals("APPLE [100g]\nBANANA [200g]", list("Consumed"));
        assertEquals("[230, 0.8, 59.4, 2.5, 7.6]", totals(kcal));
        send("Clear totals");
        // No keeps the totals; only OK clears them and also empties the Consumed list.
        answer("Do you wish to clear totals?", "No");
        assertEquals("[230, 0.8, 59.4, 2.5, 7.6]", totals(kcal));
        send("Clear totals");
        answer("Do you wish to clear totals?", "OK");
        waitFor("Licence Key");
        assertEquals("[0, 0, 0, 0, 0]", totals(kcal));
        assertEquals("null 0 items found", list("Consumed"));
    }

    @Test
    public void favouritesAndConsumedItemsAreKeptAcrossARestart() throws Exception {
        save("apple", "APPLE");
        addToTotal("banana", "BANANA");
        // Started with false, KCal keeps its record stores, so the favourite, the consumed item
        // and BANANA's totals are read back.
        kcal = StartTest.startKCal(false);
        assertEquals("APPLE [100g]", list("Favourites"));
        assertEquals("BANANA [100g]", list("Consumed"));
        assertEquals("[89, 0.3, 22.8, 1.1, 2.6]", totals(kcal));
    }
}
