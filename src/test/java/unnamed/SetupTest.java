/*
 * Tests KCal's Setup form, its Reset to defaults and the file hampers it can search. Before each
 * test the emulated file system is dropped, the folder c/hampers is made again and KCal is
 * restarted; write puts a small hamper file there, built with the app's own StreamableVector.
 * findHampers and intoFolder drive the File Chooser from the roots into that folder, where Set
 * Directory stores it in Session.hamperDirectory, which is read back through the MIDlet's class
 * loader.
 */
package unnamed;

import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;

/** Setup, Reset to defaults and the file hampers, begun on the Licence screen of an unlicensed KCal. */
public class SetupTest {
    /**
     * It lies under the emulator's file system root, so the app lists it as c/ then hampers/ and
     * stores it as /c/hampers/.
     */
    static final File FOLDER = new File(HOME, ".microemulator/filesystem/c/hampers");
    MIDlet kcal;

    @Before
    public void startBehindTheLicence() throws Exception {
        // Dropping the whole file system leaves no hamper file behind from an earlier test.
        delete(new File(HOME, ".microemulator/filesystem"));
        FOLDER.mkdirs();
        kcal = StartTest.startKCal();
    }

    /** the setting group of that index on the Setup screen */
    static ChoiceGroup setting(int index) throws Exception {
        // By index the groups are Portion Measure, Food Store Hamper, Search Type and Use File
        // Hampers; the wait also ensures the Setup form is shown.
        return (ChoiceGroup) ((Form) waitFor("Use File Hampers")).get(index);
    }

    /** chooses Find Hampers in Setup, and returns the file chooser */
    static List findHampers() throws Exception {
        send("Setup");
        // Find Hampers is the third entry of Use File Hampers; OK then opens the File Chooser.
        setting(3).setSelectedIndex(2, true);
        answer("Use File Hampers", "OK");
        return (List) waitFor("File Chooser");
    }

    /** walks from the roots into the folder c/hampers, and returns its list */
    static List intoFolder(List roots) throws Exception {
        select(roots, entry(roots, "c/"));
        // The fragment hampers/ matches both the c listing and the folder's own listing, so the
        // previous list passed in is what makes each wait take the next screen.
        List c = (List) waitFor(roots, "hampers/");
        select(c, entry(c, "hampers/"));
        return (List) waitFor(c, "hampers/");
    }

    /**
     * Returns the index of the entry equal to name, failing with the list's text when there is
     * none.
     */
    static int entry(List list, String name) {
        for (int i = 0; i < list.size(); i++) if (list.getString(i).equals(name)) return i;
        throw new AssertionError(name + " not in " + text(list));
    }

    static Object hamperDirectory(MIDlet kcal) throws Exception {
        // Session is loaded through the MIDlet's loader, because the test's own Session class
        // would be a different class with its own static field.
        return kcal.getClass().getClassLoader().loadClass("unnamed.Session").getField("hamperDirectory").get(null);
    }

    static void write(String file, String food) throws Exception {
        // The second argument is 0 for hamper1.dat and 1 for any other file.
        StreamableVector hamper = new StreamableVector("Test Foods", file.equals("hamper1.dat") ? 0 : 1);
        hamper.addEncodedWords(food, WeightCodec.zeroWeights());
        FileOutputStream out = new FileOutputStream(new File(FOLDER, file));
        out.write(hamper.toByteArray());
        out.close();
    }

    @Test
    public void setupShowsTheStoredChoicesAndKeepsTheChangedOnesAcrossARestart() throws Exception {
        send("Setup");
        Displayable setup = waitFor("Portion Measure |Grams |Oz\nFood Store Hamper |Everyday Foods |hamper2 not installed");
        // The fresh store shows Everyday Foods as the first hamper, the other three as not
        // installed, and each group at its first choice.
        assertEquals("Portion Measure |Grams |Oz\nFood Store Hamper |Everyday Foods |hamper2 not installed"
            + " |hamper3 not installed |hamper4 not installed\nSearch Type |Part Words |Whole words\n"
            + "Use File Hampers |No |Yes |Find Hampers", text(setup).substring(text(setup).indexOf('\n') + 1));
        for (int i = 0; i < 4; i++) assertEquals(0, setting(i).getSelectedIndex());
        setting(0).setSelectedIndex(1, true);
        setting(2).setSelectedIndex(1, true);
        // OK keeps the changed Portion Measure and Search Type, and the restart with false shows
        // them kept while Use File Hampers stays at No.
        press(setup, "OK");
        waitFor("Licence Key");
        StartTest.startKCal(false);
        send("Setup");
        assertEquals(1, setting(0).getSelectedIndex());
        assertEquals(1, setting(2).getSelectedIndex());
        assertEquals(0, setting(3).getSelectedIndex());
    }

    @Test
    public void aHamperNotInstalledOrNotLicensedIsRefusedAndTheChoiceGoesBackToHamper1() throws Exception {
        send("Setup");
        // hamper3 is not installed, so choosing it is refused with an alert and the choice goes
        // back to index 0.
        setting(1).setSelectedIndex(2, true);
        answer("Use File Hampers", "OK");
        answer("hamper3 not installed", "OK");
        waitFor("Licence Key");
        send("Setup");
        assertEquals(0, setting(1).getSelectedIndex());
        answer("Use File Hampers", "OK");
        // Set as the directory, hamper2.dat is found after the restart: its name Test Foods
        // replaces hamper2 not installed, marked not licensed, and choosing it is refused as well.
        write("hamper2.dat", "PIZZA");
        press(intoFolder(findHampers()), "Set Directory");
        waitFor("Licence Key");
        kcal = StartTest.startKCal(false);
        send("Setup");
        assertEquals("Test Foods not licensed", setting(1).getString(1));
        setting(1).setSelectedIndex(1, true);
        answer("Use File Hampers", "OK");
        answer("Test Foods not licensed", "OK");
        send("Setup");
        assertEquals(0, setting(1).getSelectedIndex());
    }

    @Test
    public void findHampersWalksTheFileSystemAndSetDirectoryMakesItsHamperTheOneSearchedUntilAReset() throws Exception {
        write("hamper1.dat", "PIZZA");
        // Before a directory is set, the hamper file written there is not searched.
        assertEquals("Search null 0 items found", text(SearchTest.search("pizza", true)).replace('\n', ' '));
        StartTest.backToLicence();
        List roots = findHampers();
        assertEquals("Cancel|", commands(roots));
        List folder = intoFolder(roots);
        // The title line differs by folder, so it is replaced before the comparison; the folder
        // lists only hamper1.dat.
        assertEquals("File Chooser\nhamper1.dat", text(folder).replaceFirst("^[^\n]*", "File Chooser"));
        assertEquals("Cancel|c|Set Directory|", commands(folder));
        // c goes back to the c listing, and Up from there goes to the roots, from which the walk
        // starts again.
        press(folder, "c");
        List c = (List) waitFor(folder, "hampers/");
        press(c, "Up");
        waitFor(c, "c/");
        press(intoFolder((List) current()), "Set Directory");
        waitFor("Licence Key");
        // Set Directory stores the path as /c/hampers/, and Setup then shows Use File Hampers at
        // its second choice.
        assertEquals("/c/hampers/", hamperDirectory(kcal));
        send("Setup");
        assertEquals(1, setting(3).getSelectedIndex());
        answer("Use File Hampers", "OK");
        // PIZZA from hamper1.dat is now found; Reset to defaults drops the directory, and then it
        // is not found.
        assertEquals("Search\nPIZZA", text(SearchTest.search("pizza", true)));
        StartTest.backToLicence();
        send("Reset to defaults");
        answer("Do you want to reset all settings?", "OK");
        waitFor("Licence Key");
        assertEquals("Search null 0 items found", text(SearchTest.search("pizza", true)).replace('\n', ' '));
    }

    @Test
    public void cancelInTheFileChooserKeepsNoFolder() throws Exception {
        press(findHampers(), "Cancel");
        waitFor("Licence Key");
        // Cancel leaves hamperDirectory null.
        assertNull(hamperDirectory(kcal));
    }

    @Test
    public void resetToDefaultsAsksThenRestoresTheSettingsAndAsksBeforeClearing() throws Exception {
        FavouritesTest.save("apple", "APPLE");
        FavouritesTest.addToTotal("apple", "APPLE");
        press(intoFolder(findHampers()), "Set Directory");
        waitFor("Licence Key");
        send("Setup");
        setting(0).setSelectedIndex(1, true);
        answer("Use File Hampers", "OK");
        send("Reset to defaults");
        answer("Do you want to reset all settings?", "No");
        send("Setup");
        // Portion Measure at its second choice is kept when the reset is answered No.
        assertEquals(1, setting(0).getSelectedIndex());
        answer("Use File Hampers", "OK");
        kcal = StartTest.startKCal(false);
        send("Reset to defaults");
        // OK to the reset asks two more questions, and OK to each also clears the favourites and
        // the totals.
        answer("Do you want to reset all settings?", "OK");
        answer("Do you wish to delete all favourites?", "OK");
        answer("Do you wish to clear totals?", "OK");
        send("Setup");
        for (int i = 0; i < 4; i++) assertEquals(0, setting(i).getSelectedIndex());
        answer("Use File Hampers", "OK");
        assertEquals("null 0 items found", FavouritesTest.list("Favourites"));
        assertEquals("null 0 items found", FavouritesTest.list("Consumed"));
        kcal = StartTest.startKCal(false);
        // After a further restart, the directory and the favourites stay cleared.
        assertNull(hamperDirectory(kcal));
        assertEquals("null 0 items found", FavouritesTest.list("Favourites"));
    }
}
