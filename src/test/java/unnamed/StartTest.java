/*
 * Drives the KCal and ArchiveSetsMidlet MIDlets through their first screens and checks what
 * appears, using the statically imported Phone helpers to start a MIDlet, wait for screens, press
 * commands and answer alerts. Each test starts a MIDlet, answers its startup alerts in the order
 * they appear, and reaches the Licence screen before doing anything else. Private state such as
 * openStores, licenceData and isExpired is read through field and call. startKCal, backToLicence
 * and setCode are package-visible so other tests can reuse them.
 */
package unnamed;

import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start, the Licence screen, About, Exit and Help of both MIDlets. */
public class StartTest {
    /**
     * Always a fresh start, so no record store from an earlier run affects the test.
     */
    static MIDlet startKCal() throws Exception {
        return startKCal(true);
    }

    /** starts KCal, with the record stores of the run before unless fresh, and answers its alerts */
    static MIDlet startKCal(boolean fresh) throws Exception {
        MIDlet kcal = start("app.KCal", fresh);
        // The licence alert is answered before the welcome alert, which is the order they appear
        // in.
        answer("Licences can be obtained from", "OK");
        answer("Welcome to KCal", "OK");
        waitFor("Licence Key");
        return kcal;
    }

    /** goes back screen by screen to the Licence screen */
    static void backToLicence() throws Exception {
        // Any screen counts at first; the loop ends once the current screen's text contains
        // "Licence Key".
        for (Displayable d = waitFor(""); text(d).indexOf("Licence Key") < 0; d = current()) {
            // Command lists end each label with "|", so "OK|" matches only an OK command; screens
            // without one are left by Back.
            press(d, commands(d).indexOf("OK|") >= 0 ? "OK" : "Back");
            waitFor(d, "");
        }
    }

    @Test
    public void kcalStartsWithItsAlertsAndEndsOnTheLicenceScreen() throws Exception {
        MIDlet kcal = start("app.KCal", true);
        Displayable alert = answer("Licences can be obtained from", "OK");
        // The phone code must appear after "Phone Code:1" and not at the very start of the alert
        // text.
        assertTrue(text(alert), text(alert).indexOf("Phone Code:1" + call(kcal, "getPhoneCode")) > 0);
        assertTrue(((java.util.Hashtable) field(kcal, "openStores")).containsKey("KCal RS"));
        answer("Welcome to KCal", "OK");
        Displayable licence = waitFor("Licence Key");
        assertEquals("Set code|About|Exit|Help|", commands(licence));
        // The main form is built directly, because this run ends on the Licence screen.
        assertEquals("Favourites|Search hamper|Consumed|Clear totals|Licence|Exit|Setup|Reset to defaults|Help|About|",
            commands((Displayable) call(kcal, "createMainForm")));
        assertEquals(Boolean.TRUE, call(kcal, "isExpired"));
    }

    /** enters the code, and returns how long the answer is shown before the screen that follows */
    static long setCode(String code, String answer, String then) throws Exception {
        Form licence = (Form) waitFor("Code");
        ((TextField) licence.get(0)).setString(code);
        press(licence, "Set code");
        Displayable shown = waitFor(licence, answer);
        // Timing starts only once the answer is shown, so the result is how long that screen stays
        // up.
        long start = System.currentTimeMillis();
        waitFor(shown, then);
        return System.currentTimeMillis() - start;
    }

    @Test
    public void anInvalidKeyIsRefusedWithAGrowingDelayAndAnEmptyOneChangesNothing() throws Exception {
        MIDlet kcal = startKCal();
        // The array is cloned so the later comparison is against a snapshot, not against the same
        // array.
        byte[] licence = (byte[]) ((byte[]) field(kcal, "licenceData")).clone();
        Form empty = (Form) waitFor("Licence Key");
        // An empty code brings back the Licence screen and must leave licenceData unchanged.
        press(empty, "Set code");
        waitFor(empty, "Licence Key");
        assertArrayEquals(licence, (byte[]) field(kcal, "licenceData"));
        long first = setCode("1234567890", "Invalid Licence Key!", "Licence Key");
        long second = setCode("1234567890", "Invalid Licence Key!", "Licence Key");
        // For example, 1500 then 2000 passes, but 1500 then 1900 fails.
        assertTrue(first + " then " + second, first >= 1500 && second >= first + 500);
        assertEquals(Boolean.TRUE, call(kcal, "isExpired"));
    }

    @Test
    public void aboutShowsTheSuiteAndTheFourthWithinAMinuteOffersEngineerMode() throws Exception {
        startKCal();
        // Three plain visits check the About text and its two commands before the fourth visit.
        for (int i = 0; i < 3; i++) {
            press(waitFor("Licence Key"), "About");
            Displayable about = waitFor("2007-07-25 15:01");
            assertTrue(text(about), text(about).indexOf("KCal v1.0 (Unlicensed)") > 0);
            assertTrue(text(about).indexOf("Sample Vendor Corp. All rights reserved.") > 0);
            assertEquals("Back|Help|", commands(about));
            press(about, "Back");
        }
        press(waitFor("Licence Key"), "About");
        press(waitFor("2007-07-25 15:01"), "Engineer Mode");
        // Engineer Mode asks for a code on a Code form; a wrong code shows "Invalid Code!" and
        // then the About screen again.
        setCode("1234567890", "Invalid Code!", "2007-07-25 15:01");
    }

    @Test
    public void exitAsksFirst() throws Exception {
        MIDlet kcal = startKCal();
        press(current(), "Exit");
        // No cancels the exit and returns to the Licence screen.
        answer("Exit KCal?", "No");
        waitFor("Licence Key");
        press(current(), "Exit");
        answer("Exit KCal?", "OK");
        // Polls up to 100 times at 50 ms, about five seconds, for the emulator to move away from
        // KCal.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == kcal; i++) Thread.sleep(50);
        assertNotSame(kcal, MIDletBridge.getCurrentMIDlet());
        // Exiting must close every record store KCal had opened.
        assertTrue(((java.util.Hashtable) field(kcal, "openStores")).isEmpty());
    }

    @Test
    public void helpShowsTheTextsOfTheScreensLabels() throws Exception {
        startKCal();
        press(current(), "Help");
        answer("KCal: Find out how many calories", "Back");
        waitFor("Licence Key");
    }

    @Test
    public void archiveSetsMidletMakesItsSetsAndEndsOnTheLicenceScreen() throws Exception {
        MIDlet archive = start("unnamed.ArchiveSetsMidlet", true);
        answer("Archive Sets Midlet", "OK");
        Displayable licence = waitFor("Licence Key");
        assertTrue(text(licence).indexOf("Archive Sets Midlet") > 0);
        for (int i = 1; i <= 5; i++) {
            // The record store files are A1.rs through A5.rs, for example A3.rs under
            // .microemulator/suite-null in HOME.
            assertTrue(new java.io.File(HOME, ".microemulator/suite-null/A" + i + ".rs").exists());
        }
        assertEquals("Set code|About|Exit|Help|", commands(licence));
        // Reaching the Licence screen must not end the MIDlet.
        assertSame(archive, MIDletBridge.getCurrentMIDlet());
    }
}
