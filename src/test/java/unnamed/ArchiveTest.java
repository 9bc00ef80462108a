/*
 * Drives ArchiveSetsMidlet and KCal through Phone as a user would, checking the Sets list, its
 * details and its clear command, and KCal's Archive menu that backs up favourites into set A1 and
 * restores them. Each start through Phone.start ends the MIDlet running before it and, when fresh
 * is true, drops the record stores of earlier runs. The backup test depends on that order:
 * ArchiveSetsMidlet runs fresh to make the sets, KCal then starts without dropping them, and
 * ArchiveSetsMidlet starts once more without dropping them to read what KCal wrote.
 */
package unnamed;

import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** The archive sets of ArchiveSetsMidlet, and KCal's backup and restore of its favourites. */
public class ArchiveTest {
    /**
     * Folder of the suite's record stores below the emulator home; a fresh start drops every
     * suite- folder, and withNoSetsThereIsNoSelection deletes the A1 to A5 record store files in
     * it to leave no sets.
     */
    static final File SUITE = new File(HOME, ".microemulator/suite-null");

    /**
     * Dismisses the opening screen with OK and waits for the Licence Key screen, so that a
     * following send reaches the main screen's listener.
     */
    static void startArchiveSets(boolean fresh) throws Exception {
        start("unnamed.ArchiveSetsMidlet", fresh);
        answer("Archive Sets Midlet", "OK");
        waitFor("Licence Key");
    }

    /** shows the Sets list, and returns it */
    static List sets() throws Exception {
        // Sets goes to the current screen's listener as a menu command; the wait returns only a
        // shown screen that holds the text, has a listener and stays.
        send("Sets");
        return (List) waitFor("Sets");
    }

    @Test
    public void setsListsTheArchiveSetsWithTheirDatesAndShowsTheirDetails() throws Exception {
        startArchiveSets(true);
        List sets = sets();
        // The fresh run holds five sets, and the pattern asks, for each of A1 to A5, for a
        // two-digit, two-digit and four-digit date followed by an hh:mm:ss time.
        assertEquals(5, sets.size());
        String all = text(sets);
        for (int i = 1; i <= 5; i++) {
            assertTrue(all, all.matches("(?s).*\nA" + i + ": \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d(\n.*|$)"));
        }
        // The first two characters of an entry are the set's name, such as A1, which the details
        // screen must show after Name.
        String name = sets.getString(0).substring(0, 2);
        press(sets, "Archive Set Details");
        Displayable details = waitFor("Last modified");
        assertTrue(text(details), text(details).startsWith("Archive Set Details\nName " + name + "\nArchive Set \nLast modified "));
        assertTrue(text(details).endsWith("b"));
    }

    @Test
    public void withNoSetsThereIsNoSelection() throws Exception {
        startArchiveSets(true);
        // Deleting the five record store files makes the Sets list built next come out empty.
        for (int i = 1; i <= 5; i++) new File(SUITE, "A" + i + ".rs").delete();
        List sets = sets();
        assertEquals(0, sets.size());
        press(sets, "Archive Set Details");
        // With no entry, both commands show a No selection alert, and after OK the very same Sets
        // list is shown again, as assertSame checks.
        answer("No selection", "OK");
        press(waitFor("Sets"), "Clear Archive Set");
        answer("No selection", "OK");
        assertSame(sets, waitFor("Sets"));
    }

    @Test
    public void clearArchiveSetAsksThenEmptiesTheSet() throws Exception {
        startArchiveSets(true);
        List sets = sets();
        String set = sets.getString(0).substring(0, 2);
        press(sets, "Clear Archive Set");
        // No returns to the Sets list without clearing; only OK goes on to the cleared
        // confirmation.
        answer("Do you want to clear " + set + "?", "No");
        press(waitFor("Sets"), "Clear Archive Set");
        answer("Do you want to clear " + set + "?", "OK");
        answer(set + " cleared", "OK");
    }

    @Test
    public void kcalArchiveWithoutArchiveSetsAdvisesToRunThem() throws Exception {
        StartTest.startKCal();
        send("Favourites");
        // Without ArchiveSetsMidlet run first, Archive leads to this screen, whose only command is
        // Back.
        press(waitFor("0 items found"), "Archive");
        Displayable none = waitFor("No Archive Sets found");
        assertEquals("Archive\nnull No Archive Sets found\nPlease run RSArchive available from calorieapp.example, and try again",
            text(none));
        assertEquals("Back|", commands(none));
    }

    @Test
    public void backupWritesTheFavouritesToASetAndRestoreBringsThemBack() throws Exception {
        startArchiveSets(true);
        // False keeps the sets made just before, so KCal's Archive list holds A1.
        StartTest.startKCal(false);
        send("Favourites");
        press(waitFor("0 items found"), "Archive");
        List archive = (List) waitFor("Archive Set\nA1: ");
        // A restore before any backup fails with InvalidRecordIDException, and Main leaves the
        // failure screen.
        press(archive, "Restore");
        answer("Restore failed javax.microedition.rms.InvalidRecordIDException", "Main");
        FavouritesTest.save("apple", "APPLE");
        send("Favourites");
        press(waitFor("APPLE [100g]"), "Archive");
        press(waitFor("Archive Set\nA1: "), "Backup");
        answer("Backup Completed ok", "Main");
        // The backup holds only APPLE; BANANA is saved after it, so the restore from A1 must bring
        // the favourites back to APPLE alone.
        FavouritesTest.save("banana", "BANANA");
        send("Favourites");
        press(waitFor("BANANA [100g]"), "Archive");
        press(waitFor("Archive Set\nA1: "), "Restore");
        answer("Restore favourites from A1, ", "OK");
        answer("Restore Completed ok", "Main");
        assertEquals("APPLE [100g]", FavouritesTest.list("Favourites"));
        // Started again without dropping the stores, ArchiveSetsMidlet shows in A1's details the
        // set that KCal wrote.
        startArchiveSets(false);
        List sets = sets();
        for (int i = 0; i < sets.size(); i++) {
            // A1 is found by its text rather than its index, so the details shown are those of the
            // set written by the backup.
            if (sets.getString(i).startsWith("A1: ")) sets.setSelectedIndex(i, true);
        }
        press(sets, "Archive Set Details");
        waitFor("Name A1\nArchive Set KCal Favourites\n");
    }
}
