package javax.microedition.lcdui;

import java.io.File;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts a MIDlet of the suite in MicroEmulator without a display and acts as its
 * user, reading the current screen and choosing its commands. It lies in the lcdui package to
 * reach a screen's commands and listener. As on a phone, each start loads the suite's classes
 * afresh (MicroEmulator's MIDlet class loader), so the tests reach the MIDlet's own members
 * through call and field.
 */
public final class Phone {
    /** the emulator's home: record stores and the file system root lie below it */
    public static final File HOME = new File(System.getProperty("user.home"));

    /** starts the named MIDlet of the suite; fresh drops the record stores of earlier runs */
    public static MIDlet start(String midletClass, boolean fresh) throws Exception {
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        // the MIDlet that runs is ended first: it writes its records as it ends
        if (old != null) MIDletBridge.getMIDletAccess(old).destroyApp(true);
        File[] suites = new File(HOME, ".microemulator").listFiles();
        for (int i = 0; fresh && suites != null && i < suites.length; i++) {
            if (suites[i].getName().startsWith("suite-")) delete(suites[i]);
        }
        Headless.main(new String[] {"--rms", "file", "--appclasspath", "target/classes",
            "--impl", "org.microemu.cldc.file.FileSystem",
            "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", midletClass});
        for (int i = 0; i < 200; i++) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet != old && midlet.getClass().getName().equals(midletClass)) return midlet;
            Thread.sleep(50);
        }
        throw new AssertionError(midletClass + " did not start");
    }

    /** calls the public method of that name, without arguments, of the object */
    public static Object call(Object target, String method) throws Exception {
        return target.getClass().getMethod(method).invoke(target);
    }

    /** reads the field of that name of the object, declared in its class or a superclass */
    public static Object field(Object target, String name) throws Exception {
        for (Class c = target.getClass(); ; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException notHere) {
                if (c.getSuperclass() == null) throw notHere;
            }
        }
    }

    public static void delete(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) delete(files[i]);
        file.delete();
    }

    public static Displayable current() {
        // the MIDlet makes its Display first: one made here at the same time would replace it
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (MIDletBridge.getMIDletAccess(midlet).getDisplayAccess() == null) return null;
        return Display.getDisplay(midlet).getCurrent();
    }

    /** the title and the text of every item or entry of the screen */
    public static String text(Displayable d) {
        StringBuffer text = new StringBuffer(String.valueOf(d.getTitle()));
        if (d instanceof Form) {
            Form form = (Form) d;
            for (int i = 0; i < form.size(); i++) {
                Item item = form.get(i);
                text.append('\n').append(item.getLabel());
                if (item instanceof StringItem) text.append(' ').append(((StringItem) item).getText());
                if (item instanceof TextField) text.append(' ').append(((TextField) item).getString());
                if (item instanceof Gauge) text.append(' ').append(((Gauge) item).getValue());
                if (item instanceof ChoiceGroup) {
                    ChoiceGroup group = (ChoiceGroup) item;
                    for (int j = 0; j < group.size(); j++) text.append(" |").append(group.getString(j));
                }
            }
        } else if (d instanceof List) {
            List list = (List) d;
            for (int i = 0; i < list.size(); i++) text.append('\n').append(list.getString(i));
        }
        return text.toString();
    }

    /** waits until a screen holding the text and listening for commands is shown and stays */
    public static Displayable waitFor(String fragment) throws InterruptedException {
        return waitFor(null, fragment);
    }

    /** waits as waitFor does for a screen other than the previous one */
    public static Displayable waitFor(Displayable previous, String fragment) throws InterruptedException {
        Displayable d = null;
        for (int i = 0; i < 300; i++) {
            d = current();
            if (d != null && d != previous && d.getCommandListener() != null && text(d).indexOf(fragment) >= 0) {
                // a screen that the MIDlet shows only on its way to another is passed over
                Thread.sleep(150);
                if (current() == d) return d;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no screen with \"" + fragment + "\", shown: " + (d == null ? null : text(d)));
    }

    /** the labels of the screen's commands */
    public static String commands(Displayable d) {
        Vector commands = d.getCommands();
        StringBuffer labels = new StringBuffer();
        for (int i = 0; i < commands.size(); i++) labels.append(((Command) commands.elementAt(i)).getLabel()).append('|');
        return labels.toString();
    }

    /** chooses the command of that label on the screen, as the user does */
    public static void press(Displayable d, String label) {
        Vector commands = d.getCommands();
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            if (command.getLabel().equals(label)) {
                choose(command, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + text(d) + " (" + commands(d) + ")");
    }

    /**
     * passes the command to the screen's listener once the MIDlet waits for one: the listener
     * notifies outside its lock, and a notify held up while the MIDlet works would end the next
     * wait of the MIDlet, on a screen that this command was not meant for
     */
    static void choose(Command command, Displayable d) {
        CommandListener listener = d.getCommandListener();
        synchronized (listener) {
            listener.commandAction(command, d);
        }
    }

    /** passes a command of that label to the current screen's listener, as a menu of the MIDlet names it */
    public static void send(String label) {
        Displayable d = current();
        choose(new Command(label, Command.SCREEN, 3), d);
    }

    /** waits for the screen with the text, then chooses the command and waits until it is left */
    public static Displayable answer(String fragment, String label) throws InterruptedException {
        Displayable d = waitFor(fragment);
        press(d, label);
        // the MIDlet takes the answer before the next command
        for (int i = 0; i < 100 && current() == d; i++) Thread.sleep(50);
        return d;
    }

    /** selects an entry of the shown list, as the select key does */
    public static void select(List list, int index) throws Exception {
        list.setSelectedIndex(index, true);
        java.lang.reflect.Field field = List.class.getDeclaredField("selCommand");
        field.setAccessible(true);
        choose((Command) field.get(list), list);
    }
}
