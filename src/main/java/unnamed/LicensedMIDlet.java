/*
 * Wraps a MIDlet in a trial and licence scheme whose state lives in a 100-byte record (record 1 of
 * the engineer store), plus a worker thread that drives a small state machine and helpers for
 * record stores, images and byte encoding. startApp loads or creates the licence record, works out
 * the days remaining, queues alerts and starts the worker. run calls process in a loop; process
 * shows queued alerts, checks the uninstall key and expiry, and switches to the licence or
 * engineer screens. handleCommand builds those screens through MenuController and getNextLabel
 * reacts to their commands, including engineer codes that edit the record. close scrambles and
 * saves the record, then closes every registered store.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public abstract class LicensedMIDlet
extends MIDlet
implements Runnable, CommandHandler {
    
    /** helper for opening record stores */
    public final static RecordStoreHelper storeHelper = AppConfig.storeHelper;

    /** command type used for the "Set code" command */
    public static int deviceClass = 2;
    static {
        /* Sony Ericsson phones get a screen command instead */
        String platform=System.getProperty("microedition.platform");
        // The platform property is lowercased before the substring test, so any capitalisation of
        // the matched vendor string selects type 1 (Command.SCREEN); a missing property leaves 2
        // (Command.BACK).
        if (platform != null && platform.toLowerCase().indexOf("sonyericsson") > -1) {
            deviceClass = 1;
        }
    }
    
    // standard options
    private final static Command exitCommand = new Command("Exit", Command.BACK, 3);
    private final static Command aboutCommand = new Command("About", Command.HELP, 9);
    public final static Command okCommand = MenuController.okCommand;
    static {
        new Command("Yes", Command.OK, 1);
    }
    public final static Command noCommand = new Command("No", Command.CANCEL, 1);
    public final static Command backCommand = MenuController.backCommand;
    private final static Command licenceCommand = new Command("Licence", Command.SCREEN, 5);
    static {
        new Command("Uninstall Licence", Command.SCREEN, 5);
    }
    public final static Command resetCommand = new Command("Reset to defaults", Command.SCREEN, 6);
    /** display non-standard settings */
    public final static Command setupCommand = new Command("Setup", Command.SCREEN, 4);
    static {
        new Command("Lock", Command.SCREEN, 1);
    }
    public final static Command unlockCommand = new Command("Unlock", Command.SCREEN, 1);
    private Command upgradeCommand = new Command("Upgrade", Command.SCREEN, 6);
    /**
     * The command type comes from deviceClass, which the static block has already set before any
     * instance exists.
     */
    private Command setCodeCommand = new Command("Set code", deviceClass, 1);
    
    /** shared calendar for date formatting */
    private static Calendar calendar = Calendar.getInstance();
    
    // resource access and caching
    private static Hashtable imageCache = new Hashtable(); // (String name, Image)
    /** the about screen content */
    public AboutContent aboutContent;
    /**
     * Times of the last four About requests, oldest at index 0; handleCommand shifts them left on
     * each request.
     */
    private long[] startTimes = new long[4];
    
    // visual state data
    /** menu handler */
    public MenuController display;
    public boolean needsRedraw;
    /**
     * Every store opened through the open methods is registered here under its name so
     * closeAllStores can close it; reopening a name replaces its entry.
     */
    public Hashtable openStores = new Hashtable(); // (String name, RecordStore store)
    public String recordStoreName = getClassLabel() + " RS";
    public String engineerStoreSuffix = "ERS", engineerStoreName = getClassLabel() + engineerStoreSuffix;
    /**
     * Null until startApp; the byte layout is listed in initLicenceData, and close writes it back
     * after scrambling bytes 40 onward.
     */
    public byte[] licenceData;
    /** true if the app is locked. */
    private boolean locked = false;
    /** used by getPhoneCode() */
    private int phoneCodeCache;
    /**
     * Queued by postAlert and drained in order by process in state 1 on the worker thread;
     * startApp replaces it with a new empty Vector.
     */
    public Vector pendingEvents; // (Object[] {String title, Object data})
    /**
     * Expiry day number minus today's day number; set by startApp and setDays, and negative once
     * the expiry day has passed.
     */
    private int daysRemaining;
    /** if incorrect code entered, time to wait to dissuade. */
    private int codeRetryDelay = 2 * 1000;
    /**
     * run loops only while this refers to the running thread, so setting it to null or to a new
     * thread ends the old loop.
     */
    private Thread worker;
    /** current processing state */
    public int state = 1;
    /**
     * Above zero while startApp runs, which makes isRunning false so the worker waits.
     */
    public int startDepth = 0;
    public boolean paused;
    public boolean fullVersion = false;
    private String imeiCache;
    /** true when an upgrade is available */
    private boolean expiryWarning = false;
    /**
     * Copied from byte 15 of the licence record by startApp.
     */
    public byte licenceLevel = (byte) 0;
    /** input field for licence and engineer codes */
    private TextField codeField;
    
    public LicensedMIDlet() {
        this.display = MenuController.getInstance(this);
        this.aboutContent = new AboutContent(this);
    }
    
    public void destroyApp(boolean em) throws MIDletStateChangeException {
        // With an unconditional request (em true) the lock is ignored; otherwise a locked app
        // refuses by throwing, as MIDP allows.
        if (!em && this.locked)
            throw new MIDletStateChangeException();

        this.display.showWaitScreen("Closing");
        this.close();
        this.worker = null;
    }
    
    /** release resources temporarily or permanently. */
    public final void close() {
        try {
            // Each step has its own try so a failure in saving or in onClose still lets the stores
            // close; the record is saved before the stores close because writeRecord needs its
            // store open.
            scrambleAndSave();
        } catch (Exception oops) {
            oops.printStackTrace();
        }
        try {
            onClose();
        } catch (Exception oops) {
            oops.printStackTrace();
        }
        closeAllStores();

        // Detaches the menu handler; startApp attaches it again.
        this.display.handler = null;
    }
    
    /** overwrite the data from byte 40 onwards with random values and save it. */
    private void scrambleAndSave()
    throws Exception {
        if (this.licenceData == null) return; // not initialised
        
        Random random=new Random();
        // Starts at byte 40, past every documented field, so fields 0–35 survive. Odd r is stored
        // as its low byte, even r as 0. r is made non-negative before the step, so the step is
        // 0–7; e.g. r = -13 stores (byte) -13, then becomes 13 and steps 5.
        for (int i=40, r; i < this.licenceData.length; i += r % 8) {
            r = random.nextInt();
            this.licenceData[i] = (byte) (r % 2 == 0 ? 0 : r);
            if (r < 0) r = -r;
        }
        // Silently skipped if the engineer store is not open, because writeRecord only writes to
        // open stores.
        writeRecord(this.engineerStoreName, 1, this.licenceData);
    }

    /** hook for subclasses */
    public void onLoad()
    throws Exception {}
    
    /** called on close; exceptions are caught by close() */
    public void onClose()
    throws Exception {}
    
    public final RecordStore openRecordStore(String name, boolean create)
    throws RecordStoreException {
        RecordStore store=RecordStore.openRecordStore(name, create);
        // Registering the store lets closeAllStores find it; a second open of the same name
        // overwrites the earlier table entry.
        openStores.put(name, store);
        return store;
    }
    
    /** open a store that other suites may open too when authMode is true */
    public final RecordStore openSharedStore(String name, boolean create,
            boolean authMode, boolean writable)
    throws RecordStoreException, UnsupportedFunctionException {
        // Same registration as openRecordStore, so shared stores are closed by closeAllStores too.
        RecordStore store=storeHelper.openStore(name, create, authMode, writable);
        openStores.put(name, store);
        return store;
    }
    
    /** open a RecordStore in the given category. */
    public final RecordStore openRecordStore(String name, String vendor, String suite)
    throws RecordStoreException, UnsupportedFunctionException {
        RecordStore store = storeHelper.openRecordStore(name, vendor, suite);
        openStores.put(name, store);
        return store;
    }
    
    public final byte[] readRecord(String name, int id) 
    throws RecordStoreException {
        // Unlike writeRecord, reading from a store that is not open throws rather than doing
        // nothing.
        RecordStore store=getOpenStore(name);
        if (store == null) {
            throw new RecordStoreNotOpenException(name + " not yet open");
        }
        return store.getRecord(id);
    }
    
    public final void writeRecord(String name, int id, byte data[])
    throws RecordStoreException {
        // A store that is not open makes the write a silent no-op.
        RecordStore store=getOpenStore(name);
        if (store != null) {
            try {
                writeRecordTo(store, id, data);
            }
            catch (RecordStoreException failed) {
                throw failed;
            }
        }
    }

    /** write a record, adding empty records up to the id if needed; id -1 appends. */
    public static void writeRecordTo(RecordStore store, int id, byte data[])
    throws RecordStoreException {
        // Null data writes a zero-length record. Existing ids are overwritten; for a higher id,
        // empty records fill the gap. E.g. nextId 1 and id 3 adds empty records 1 and 2, then the
        // data as record 3; id -1 becomes nextId and appends.
        int length = data != null ? data.length : 0;
        int nextId = store.getNextRecordID();
        if (id == -1) {
            id = nextId;
        }
        if (nextId > id) {
            store.setRecord(id, data, 0, length);
            return;
        }
        for (; nextId < id; nextId++) {
            store.addRecord(null, 0, 0);
        }
        store.addRecord(data, 0, length);
    }

    /** used to re-initialise the application */
    public void onReset() {}
    
    /** get an already open store, or null */
    public final RecordStore getOpenStore(String name) {
        return (RecordStore) this.openStores.get(name);
    }
    
    /** close all record stores. */
    public final void closeAllStores() {
        Enumeration e = this.openStores.keys();
        while (e.hasMoreElements()) closeStore( (String) e.nextElement());
    }
    
    /** close a record store and remove it from the table */
    public final void closeStore(String name) {
        // Errors while closing are ignored and the entry is removed anyway, so a store that failed
        // to close is no longer tracked.
        RecordStore store=getOpenStore(name);
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception nope) {}
            this.openStores.remove(name);
        }
    }
    
    public void startApp()
    throws MIDletStateChangeException {
        // Incremented first and decremented in finally, so isRunning stays false for the whole
        // start even if it fails.
        this.startDepth++;
        this.display.handler = this;
        try {
            // Alerts queued before this start are discarded.
            this.pendingEvents = new Vector();

            byte[] data = null;
            // Any store failure, or a missing record 1 in a new store, leaves data null so
            // initLicenceData builds a fresh record.
            try {
                RecordStore licence = openRecordStore(this.engineerStoreName, true);
                try {
                    data = licence.getRecord(1);
                } catch (RecordStoreException ok) {}
            } catch (RecordStoreException oops) {}
            this.licenceData = initLicenceData(data);

            // Bytes 29–30 hold the expiry as a day number since the epoch; 0 means none has been
            // stored yet.
            int expiry = (int) readLong(this.licenceData, 29, 2);
            if (expiry == 0) {
                // first time - set the initial allowance
                expiry = setDays(getInitialDays(), this.licenceData);
            }
            
            // Day numbers are whole UTC days since the epoch. E.g. expiry 20000 and today 19995
            // give 5, which produces the "stop working in 5 days." message below.
            this.daysRemaining = expiry - (int) (System.currentTimeMillis() / (24 * 3600 * 1000));
            String message = null;
            // At 0 or below, the text depends on isExpired, which allows three extra days; 1–6
            // days gives a countdown; otherwise only an unlicensed app gets a message, so a
            // licensed app with 7 or more days shows nothing.
            if (this.daysRemaining <= 0) {
                if (!isExpired()) {
                    message = "You must enter a licence key to continue using this application.";
                } else {
                    message = "This application will not work until you have entered your licence key.";
                }
                
            } else if (this.daysRemaining < 7) {
                message  = "This application will stop working in ";
                message += this.daysRemaining;
                message += " day";
                message += (this.daysRemaining == 1) ? "." : "s.";
            } else if (!isLicenced()) {
                message = getUnlicencedMessage();
            }
            if (message != null) {
                message += buildInfoSuffix();
                // Only queued here; the worker shows it once it reaches state 1 in process.
                postAlert("Information", message);
            }
            
            // check upgrade message
            this.licenceLevel = this.licenceData[15];
            // hasExpiry returns false here, so the upgrade check runs only when a subclass
            // overrides it.
            if (hasExpiry() && this.licenceLevel < maxLicenceLevel()) {
                this.expiryWarning = true;
                
                // Uses the time of the last alert shown (bytes 20–27), falling back to the first
                // run time (bytes 3–10); upgrade info is posted if more than 30 days have passed.
                // Showing that alert rewrites bytes 20–27, which restarts the 30 days.
                long startTime = readLong(this.licenceData, 20, 8);
                if (startTime == 0) startTime = readLong(this.licenceData, 3, 8);
                boolean alert = (System.currentTimeMillis() - startTime) > 30l /* days */ * 24 * 3600 * 1000;
                if (alert) showUpgradeInfo();
            }

            // The worker is started last because run and process read licenceData, pendingEvents
            // and daysRemaining set above.
            this.paused = false;
            this.worker = new Thread(this);
            this.worker.start();
        } catch (Throwable oops) {
            // reportError always throws, so the failure still leaves startApp after the finally
            // block restores startDepth.
            reportError("startApp", oops);
        } finally {
            this.startDepth--;
        }
    }
    
    public boolean hasExpiry()
    {
        return false;
    }
    
    public byte maxLicenceLevel()
    {
        return (byte) 127;
    }
    
    public void showUpgradeInfo()
    {
        // The page name is the lowercased simple class name followed by a fixed suffix.
        postAlert("Information", "Please visit http://vendor.example/shop/"
                + simpleClassName(getClass()).toLowerCase() + "upg.html for upgrade information");
    }
    
    /** returns true if the interface should respond to user commands */
    public final boolean isRunning() {
        // False while startApp is running or once the worker has been cleared.
        return (this.worker!=null && this.startDepth == 0);
    }
    
    /** return true if we should not process. */
    public final boolean isExpired() {
        // without a licence, stop three 31-day months after the build date
        boolean full = this.licenceData[35] > 0;
        // Byte 35 is the full-licence flag. Without it the app expires 93 days (three 31-day
        // months) after the build date, whatever the day count; in every case it expires once
        // daysRemaining + 3 ≤ 0, e.g. -2 is still allowed and -3 is expired.
        if (full) {} else {
            if (System.currentTimeMillis() > AboutContent.getBuildDate().getTime()
                    + (long) 3 /* months */ * 31 * 24 * 3600 * 1000)
                return true;
        }
        return this.daysRemaining + 3 <= 0;
    }
    
    /** true if a licence is enabled and not expired. */
    public final boolean isLicenced() {
        boolean full = this.licenceData[35] > 0;
        // The non-short-circuit & always calls isExpired; the result is the same as with &&.
        return full & !isExpired();
    }
    
    public String getUnlicencedMessage() {
        return "This application is not yet licenced. "
        + "Functionality may be restricted.";
    }
    
    private String buildInfoSuffix() {
        // Full-version users get only the key source; others get the shop address and their phone
        // code, e.g. "…Phone Code:14321.".
        if (this.fullVersion) {
            return "\n\nFull version keys can be obtained from www.handango.com";
        } else {
            String info = "\n\nLicences can be obtained from " + getShopUrl() + ". ";
            info += "You can then request your licence key by submitting your Phone Code:";
            info += phoneCodeText() + ".";
            return info;
        }
    }
    
    public final String getShopUrl() {
        return this.fullVersion ? "handango.com" : "http://vendor.example/shop.html";
    }
    
    /** initialise tamper-evident data.
     * @param data Last version of licence data, which may be null.
     */
    public final byte[] initLicenceData(byte[] data)
    {
        /*
         * v2 - encode with device
         * 0,1 1st code
         * 1,2 format version
         * 3,8 first run time
         * 15,1    licence level
         * 16,4 device-specific key
         * 20,8 time of upgrade alert
         * 29,2 expiry date (days)
         * 31,4 uninstall key
         * 35,1 enable func
         */
        if (data == null) {
            // Unset bytes stay 0, including expiry, uninstall key and the licence flag, so
            // startApp then sees expiry 0 and applies the initial allowance.
            data = new byte[100];
            writeLong(118, data, 0, 1); // 1st code
            writeLong(2, data, 1, 2); // version 2

            long now = System.currentTimeMillis();
            writeLong(now, data, 3, 8); // 1st run time
            // Fills the device key in bytes 16–19, from which getPhoneCode derives the phone code.
            writeDeviceKey(data);
        } else {
            // An existing record keeps its fields; only the format version in bytes 1–2 is checked
            // and rewritten.
            int version = (int) readLong(data, 1, 2);
            if (version < 2) {
                initLicenceData((byte[]) null);
            } else {
                writeLong(2, data, 1, 2); // upgrade version
            }
        }
        this.licenceData = data;
        return data;
    }

    /** initial time allowance - override with lower value. */
    public int getInitialDays()
    {
        // Positive values are taken by setDays as an absolute day number; a subclass returning a
        // non-positive value gets a trial counted from first run, e.g. -30 gives 30 days.
        return Integer.MAX_VALUE; // ~ 5.8 million years
    }
    
    private int setDays(int expiry, byte[] data) {
        // a non-positive value counts days from today
        int today = (int) (System.currentTimeMillis() / (24 * 3600 * 1000l));
        // E.g. today 19000 and expiry -30 store 19030 and leave 30 days; expiry 0 stores today,
        // leaving 0 days, which uninstallLicence uses to expire the app at once.
        int finalValue = expiry > 0 ? expiry : (today + -expiry);
        writeLong(finalValue, data, 29, 2);
        this.daysRemaining = finalValue - today;
        return finalValue;
    }
    
    public Displayable createMainForm() {
        return new Form(getClassLabel());
    }
    
    public void pauseApp() {
        // Saves and releases everything; process sleeps while paused, and startApp clears the
        // flag.
        close();
        this.paused = true;
    }
    
    /** restart a running instance. */
    public final void restart()
    throws MIDletStateChangeException {
        // Ends the current run loop at its next check; startApp then starts a new worker. When
        // called from the worker via state 2, the old thread sees the changed worker in run and
        // returns.
        this.worker = null; // terminate current instance
        this.display.showWaitScreen("Restarting");
        pauseApp();
        startApp();
    }
    
    public final void runEvent() {
        // An Action named after the class label makes handleCommand fill in the main form and its
        // commands before runMenu shows them with mode 16.
        Action action = new Action(getClassLabel());
        try {
            handleCommand(action);
            action.mode = 16;
            this.display.runMenu(action);
        } catch (Exception err) {
            this.display.showError(action.name, err);
        }
    }
    
    public final Vector getCommands() {
        Vector ui = new Vector();
        // A locked app offers only Unlock.
        if (this.locked) {
            ui.addElement(unlockCommand);
        }
        else {
            addCommands(ui);
        }
        return ui;
    }
    
    /** build command list when unlocked. */
    public void addCommands(Vector ui) {
        // The Licence entry is added as a plain label and only while unlicensed or with fewer than
        // 7 days left.
        if (this.expiryWarning) ui.addElement(upgradeCommand);

        ui.addElement(aboutCommand);
        if (!isLicenced() || this.daysRemaining < 7)
            ui.addElement("Licence");

        ui.addElement(exitCommand);
        ui.addElement(resetCommand);
    }
    
    public String getNextLabel(Action event)
    throws Exception {
        String nextState = null;
        // handle core commands
        String name = event.hint;
        // hint is compared with ==, which matches only the same String instance, such as an
        // identical literal.
        if (name == "Exit") {
            if (confirm(null, "Exit " + getClassLabel() + "?")) exitApp();
            this.state = 1;
        } else if (name == "Uninstall Licence") {
            uninstallLicence();
        } else if (name == "Reset to defaults") {
            // Confirming sets state 2 so the worker restarts the app after onReset.
            if (confirm("Reset to defaults", "Do you want to reset all settings?")) {
                onReset();
                this.state = 2;
            } else {
                this.state = 1;
            }
        } else if (name == "Setup") {
            onSetup();
            this.needsRedraw = true;
            // update display as local changes may have been made
        } else if (name == "Set code") {
            String header = null;
            String label = ((Item) this.codeField).getLabel();
            String data = this.codeField.getString();
            try {
                if (data.length() > 0) {
                    // The phone code is passed as its decimal string; applyCode returns null for
                    // engineer commands, which then get the default "<label> OK" header.
                    header = applyCode("" + getPhoneCode(), data);
                    this.codeRetryDelay = 2 *1000;

                    // A key accepted from the Licence screen restarts the app so the new record
                    // takes effect.
                    if (event.name == "Licence") this.state = 2; // restart after code OK
                    if (header == null) header = label + " OK";
                }
            }
            catch (Exception err) {
                header = "Invalid " + label + "!\n";
                // The wait uses the delay before it grows: failures wait 2000, 3000, 4500, then
                // 6750 ms, so the warning first appears on the fourth wrong code; the delay stops
                // growing at 60 s.
                int delay = this.codeRetryDelay;
                if (delay > 5 * 1000) {
                    header += "WARNING Invalid entries may damage the application";
                }
                this.codeRetryDelay = this.codeRetryDelay * 3 / 2;
                if (this.codeRetryDelay > 60 * 1000) this.codeRetryDelay = 60 * 1000;
                Displayable wait = this.display.createDisplayable(
                    new Action("Set code", header));
                this.display.switchTo(8, wait);
                // Blocks the calling thread while the wait screen shows the error.
                Thread.currentThread().sleep(delay);
                // Clearing the header stops a second alert after the wait screen.
                header = null;
            }
            if (header!=null) {
                showAlert("Set code", header);
            }
            nextState = "Back";
        } else if (name == "Upgrade") {
            // The worker opens the engineer screen on its next pass through process.
            this.state = 3;
        } else if (name == "Timeout") {
            // no action
        } else {
            // default action
            this.state = 1;
        }
        return nextState;
    }
    
    public void run() {
        this.needsRedraw = true;
        // A new worker or a null field ends this loop, which is how restart and destroyApp stop
        // it.
        while (this.worker==Thread.currentThread()) {
            try {
                if (!isRunning()) {
                    // Polls every 50 ms while startApp is still running.
                    Thread.currentThread().sleep(50);
                }
                else {
                    process(1000);
                    // process may have restarted the app, starting another worker, so this thread
                    // stops before touching the display.
                    if (this.worker!=Thread.currentThread()) return;
                    if (this.needsRedraw) {
                        this.needsRedraw=false;
                        runEvent();
                    }
                }
            } catch (Throwable oops) {
                // Any failure is shown, the state returns to running and the main menu is redrawn,
                // so the loop survives errors.
                this.display.showError("process " + this.state, oops);
                this.state = 1; // reset to idle
                this.needsRedraw = true;
            }
        }
    }
    
    /** perform occasional background tasks */
    public final void process(long period)
    throws Throwable {
        // Guards against an old worker running on after a restart.
        if (this.worker!=Thread.currentThread()) return;
        if (this.paused) {
            Thread.currentThread().sleep(period);
            return;
        }
        
        switch (this.state) {
            case 1: // running
                // Alerts are shown one at a time, oldest first, and each one records its time in
                // bytes 20–27 for the upgrade check in startApp.
                if (this.pendingEvents.size() > 0) {
                    while (this.pendingEvents.size() > 0) {
                        Object[] event = (Object[]) this.pendingEvents.elementAt(0);
                        showAlert((String) event[0], event[1]);
                        this.pendingEvents.removeElementAt(0);
                        // record the time of the last alert
                        writeLong(System.currentTimeMillis(), this.licenceData, 20, 8);
                    }
                    this.state = 1;
                }
                if (isSimulator()) throw new Exception("trial version?");
                // expiry scheme
                
                int key = (int) readLong(this.licenceData, 31, 4);
                if (key != 0) this.state = 10;
                else if (isExpired()) this.state = 7;
                
                // Keeps the wait passed to processCommand at 1 or more.
                if (period<1) period=1;
                this.display.processCommand(null, (int) period);
                break;
            case 2:
                // restart of instance caused by settings change etc.
                this.state = 1;
                this.restart();
                break;
            case 3:
                this.display.runWithHandler(this, "Engineer Mode");
                this.needsRedraw = true;
                this.state = 1;
                break;
            case 7:
                // The state stays 7, so the licence screen is shown again on each pass until a
                // command changes the state, e.g. a key accepted there sets 2.
                this.display.runWithHandler(this, "Licence");
                break;
            default:
                // nothing to do in idle mode
                Thread.currentThread().sleep(period);
        }
    }
    
    /** called for the Setup command. */
    public void onSetup() {
        
    }
    
    public final void exitApp() {
        try {
            // Unconditional destroy, so a locked app still exits; a refusal is ignored.
            destroyApp(true);
            this.notifyDestroyed();
        } catch (MIDletStateChangeException ok) {}
    }
    
    private void uninstallLicence() {
        // A key of 0 means no uninstall has happened yet; only then, and only for a licensed app,
        // is the licence removed after confirmation.
        int key = (int) readLong(this.licenceData, 31, 4);
        if (key == 0 && isLicenced()) {
            boolean yes = confirm("Uninstall Licence", "WARNING - This will uninstall the licence and disable " + getClassLabel() + ", confirm?");
            if (!yes) {
                this.state = 1;
                return;
            } else {
                byte[] data = this.licenceData;
                // Clearing the cache and writing a new device key produces a new phone code, from
                // which the uninstall code is derived and stored in bytes 31–34.
                this.phoneCodeCache = 0;
                writeDeviceKey(data);
                key = decodeCode(getPhoneCode());
                writeLong(key, data, 31, 4);
                // Sets today as the expiry day (0 days left) and clears the licence flag, so the
                // app counts as expired.
                setDays(0, data);
                this.licenceData[35] = (byte) 00;
            }
        }
        
        // Shown both right after uninstalling and on later calls once a key is stored; Licence
        // opens the licence screen, Exit quits and Back does nothing more.
        if (key != 0) {
            Command dialog = this.display.askChoice("Licence Removed",
                new Item[] {
                new StringItem(getClassLabel(), null),
                new StringItem("Phone Code", phoneCodeText()),
                new StringItem("Uninstall Code", "" + key + "\n")
            } ,
                new Command[] {licenceCommand, exitCommand, backCommand}
                );
            if (dialog == licenceCommand) this.state = 7;
            else if (dialog == exitCommand) exitApp();
        }
    }
    
    /** return the unlock code to uninstall the licence. */
    private int decodeCode(int bytes) {
        // Combines the phone code with the class label through HashUtil.hashCode.
        return HashUtil.hashCode(bytes, getClassLabel());
    }

    /** check and process special user codes.
     * @param phoneCode the phone code
     * @param code User-entered code
     * @return Result to display or null if none.
     */
    private final String applyCode(String phoneCode, String code)
    throws Exception {
        String command=null;
        // Codes are lowercased first, so the prefix check and lookups are case-insensitive; a code
        // shorter than three characters throws here, which getNextLabel reports as invalid.
        code = code.toLowerCase();
        char chars[]=code.toCharArray();
        if (chars[1] == 'p' && chars[2] == 'j' && chars[0] == 'g') {
            // The number after the prefix is taken modulo 1000, e.g. "gpj1001" gives 1, which
            // returns the phone code and HashUtil.sumChars of the device id; other values fall
            // through to the normal lookup.
            int sub = Integer.parseInt(code.substring(3)) % 1000;
            switch (sub) {
                case 1:
                    String id = getDeviceId();
                    int code100 = HashUtil.sumChars(id);
                    return phoneCodeText() + " " + code100;
            }
        }
        
        // special codes
        try {
            // If the lookup fails, a decimal code is converted to hex and looked up again; if that
            // also fails, the first error is rethrown.
            command = lookupCode(phoneCode, code);
        } catch (Exception lookup) {
            try {
                long number = Long.parseLong(code);
                code = HashUtil.toHex(number);
                command = lookupCode(phoneCode, code);
            } catch (Exception notNum) {
            }
            if (command == null) throw lookup;
        }
        // The last character of the looked-up command is dropped before it is run.
        runEngineerCommand(command.substring(0, command.length() - 1));
        return null;
    }

    /** permit special functions such as resetting licence data. */
    private final void runEngineerCommand(String data)
    throws Exception {
        if (this.licenceData==null) throw new Exception("Missing Engineer RS");
            
        // Deletes the engineer store and rebuilds a fresh record in memory.
        if (data.equals("d")) {
            // close and delete licence record store
            closeStore(this.engineerStoreName);
            RecordStore.deleteRecordStore(this.engineerStoreName);
                    
            // force reinitialisation
            this.licenceData = initLicenceData((byte[]) null);
        } else if (data.equals("s")) {
            scrambleAndSave();
        } else if (data.startsWith("v")) {
            // print bytes 
            String hex = data.substring("v".length());
            // Format "v" + two hex digits for the start + one hex digit for the count (0–15). E.g.
            // "v1d2" shows bytes 29 and 30, the expiry day.
            int start = Integer.parseInt(hex.substring(0, 2), 16);
            int len = Integer.parseInt(hex.substring(2, 3), 16);
            StringBuffer bytes = new StringBuffer();
            for (int i = start; i < start + len; i++) {
                int b = (this.licenceData[i] & 0x00FF);
                bytes.append(b < 16 ? " 0" : " ").append(Integer.toHexString(b));
            }
            showAlert("Engineer View", new Item[] {
                new StringItem(Integer.toHexString(start), bytes.toString())
            } );
        } else if (data.startsWith("w")) {
            // gather pairs of hex digits into successive bytes
            String hex = data.substring("w".length());
            // The first two hex digits give the start index; each following pair is written to the
            // next byte. E.g. "w0f05" sets byte 15 to 5. Changes are only in memory until close
            // saves the record.
            int i = 0;
            i = Integer.parseInt(hex.substring(0, 2), 16);
            for (int j = 2; j < hex.length(); j += 2, i++) {
                String octet = hex.substring(j);
                if (octet.length() > 2) octet = octet.substring(0, 2);
                int byteValue = Integer.parseInt(octet, 16);
                this.licenceData[i] = (byte) byteValue;
            }
        } else if (data.startsWith("l")) {
            // enable the licence with the given expiry day
            // (absolute day number, or days from today if not positive)
            int day = 32767;
            if (data.equals("l")) {
            } else {
                String count = data.substring("l".length());
                day = Integer.parseInt(count);
            }
            writeLong(0, this.licenceData, 31, 4);
            writeLong(1, this.licenceData, 35, 1);
            setDays(day, this.licenceData);
        }else if (data.equals("ul")) {
            // uninstall
            uninstallLicence();
        } else if (data.startsWith("u")) {
            // set the licence level
            byte max = maxLicenceLevel();
            if (!data.equals("u")) {
                // E.g. "u3" sets byte 15 to 3; the licenceLevel field is only refreshed on the
                // next startApp.
                int count = Integer.parseInt(data.substring("u".length()));
                max = (byte) count;
            }
            this.licenceData[15] = max;
        } else if (isEngineerAllowed()) {
        } else throw new Exception("Invalid code");
    }

    /** true to accept further engineer codes */
    public static boolean isEngineerAllowed()
    throws Exception {
        return false;
    }
    
    /** fill the encoded per-device id. */
    private void writeDeviceKey(byte[] data) {
        String deviceId;

        // prefer the IMEI, falling back to the Bluetooth address
        String imei = getImei();
        // Uses the IMEI digits if the IMEI is available, otherwise the Bluetooth address.
        if (imei != null) {
            deviceId = HashUtil.digitsOnly(imei);
        } else {
            deviceId = getBluetoothAddress();
        }
        
        // Integer.MAX_VALUE marks that no device-based token was made.
        int hashToken = Integer.MAX_VALUE;
        if (deviceId != null) {
            try {
                // With the getDeviceId shown here returning null, this throws and is caught, so
                // the token falls back to the random value below.
                int hash = getDeviceId().hashCode() % 47547;
                hashToken=HashUtil.scoreWith(hash, deviceId);
            } catch (Exception nope) {
                // getDeviceId() may return null
            }
        }
        
        if (hashToken == Integer.MAX_VALUE) {
            // The fallback mixes this object's hash with a random number, so it differs for each
            // record created.
            hashToken = this.hashCode() + new Random().nextInt();
        }
        
        writeLong(hashToken, data, 16, 4);
    }
    
    /**
     * Derive the phone code from the stored device key.
     * @return number below 999999
     */
    public final int getPhoneCode() {
        // A cached 0 means not yet computed, so a code that comes out as 0 is recomputed on every
        // call; uninstallLicence clears the cache to force a new code.
        if (this.phoneCodeCache==0) {
            int value = (int) readLong(this.licenceData, 16, 4);
            this.phoneCodeCache = HashUtil.reduceNumber(value, 6) % 999999;
        }
        return this.phoneCodeCache;
    }
    
    /** The phone code, prefixed with "1" */
    private String phoneCodeText() {
        int code = getPhoneCode();
        // E.g. phone code 4321 is shown as "14321".
        return "1" + code;
    }

    public String lookupCode(String phoneCode, String code)
    throws Exception {
        // Subclasses supply the real code table; whatever is returned has its last character
        // removed by applyCode.
        return "Not Supported";
    }
    
    public abstract String getLogoPath(Display display);
    
    public abstract String getCopyright();
    
    public abstract String getVendorHost();
    
    /**
     * display non-modal alert mesage.
     */
    public final void showAlert(String name, Object text) {
        this.display.askChoice(name, text, okCommand);
    }
    
    /**
     * display a Yes/No question.
     * @return true for okCommand, false for noCommand
     */
    public final boolean confirm(String name, String question) {
        // True only if the command returned by the dialog is okCommand itself.
        return okCommand == this.display.askChoice
                (name, question, new Command[]{okCommand, noCommand});
    }
 
    public String getDeviceId() {
        return null;
    }
    
    /** get displayed version of Midlet name. */
    public final String getClassLabel() {
        // split into words for display purposes
        String words = StringUtil.splitCamelCase(simpleClassName(getClass()));
        return words;
    }

    public static String simpleClassName(Class clazz) {
        String className = clazz.getName();
        // lastIndexOf returns -1 for a class with no package, so substring(0) keeps the whole
        // name; "a.b.FooApp" gives "FooApp".
        int pointPos = className.lastIndexOf('.');
        String last = className.substring(pointPos + 1);
        return last;
    }
    
    // util methods
    
    /** load and cache an image; String keys are loaded as resources */
    public static Image loadImage(Object key) {
        // Cached images are returned first; String keys are then loaded as resources. A failed
        // load returns null and caches nothing, so it is tried again next time.
        Image image = (Image) imageCache.get(key);
        if (image==null && key instanceof String) {
            String name = (String) key;
            try {
                image = Image.createImage(name);
                cacheImage(name, image);
            } catch (Exception oops) {
            }
        }
        return image;
    }
    
    public static void cacheImage(Object key, Image image) {
        imageCache.put(key, image);
    }

    public static boolean isSimulator()
    {
        return false;
    }
    
    // byte-encoding io
    
    /** Write length bytes starting from the offset, least significant first. 
     * @param value Long value to encode
     * @param data Target
     * @param offset Array index from which to begin writing
     * @param limit Number of bytes to write
     */
    public static void writeLong(long value, byte[] data, int offset, int limit)
    {
        // Least significant byte first; e.g. 300 with limit 2 writes 0x2C, 0x01. Bytes beyond the
        // limit are dropped.
        for (int i = 0; i < limit; i++) {
            data[offset++] = (byte) (value & 0X00FFl);
            value = value >>> 8;
        }
    }
    
    /** Read contents, producing a positive value. */
    public static long readLong(byte[] data, int offset, int limit)
    {
        long value = 0;
        for (int i = 0; i < limit; i++) {
            // Bytes are signed in Java, so 256 is added to negatives to read 0–255; 0x2C, 0x01
            // reads back as 44 + 256 = 300.
            long byteValue = data[offset++];
            if (byteValue < 0)  byteValue += 256;
            
            value = value + (byteValue << (8 * i));
        }
        return value;
    }

    /** true if FileConnection supported. */
    public static boolean hasFileConnection()
    {
        if (System.getProperty("microedition.io.file.FileConnection.version")!=null) return true;
        return false;
    }
    
    /** Queue message for display by the worker thread. */
    public final void postAlert(String name, Object text) {
        // pendingEvents is created in startApp, so this is only usable after startApp has begun.
        this.pendingEvents.addElement(new Object[] {name, text});
    }

    // UI util
    
    /** create a name and value pair. */
    public static String joinLabel(String name, String value) {
        return name + ": " + value;
    }

    /** get the name part of a "joined" label */
    public static String labelPart(String label) {
        // "Phone: 123" gives "Phone"; a label without ": " throws because indexOf returns -1.
        return label.substring(0, label.indexOf(": "));
    }
    
    /** show the error and rethrow it. */
    public final void reportError(String action, Throwable error) {
        this.display.showError(getClassLabel() + " " + action, error);
        if (error instanceof Error) {
            // Errors and runtime exceptions are rethrown as they are; checked exceptions become an
            // Error carrying only their text.
            throw (Error) error;
        }
        if (error instanceof RuntimeException) {
            throw (RuntimeException) error;
        }
        throw new Error(error.toString());
    }
    
    public void handleCommand(Action event)
    throws Exception {
        String name = event.name;
        // The main menu is matched with equals, the other names with ==, so those must be the same
        // string literals.
        if (name.equals(getClassLabel())) {
            event.value = createMainForm();
            event.data = getCommands();
        }
        else if (name == "About") {
            long now = System.currentTimeMillis();
            // track recent event times
            for (int i = 0; i < 3; i++) {
                // Four About requests whose oldest is under a minute old add the Engineer Mode
                // option; e.g. requests at 0, 10, 20 and 30 s qualify. The array starts at zero,
                // so the first requests never do.
                this.startTimes[i] = this.startTimes[i + 1];
            }
            this.startTimes[3] = now;
            
            if (now - this.startTimes[0] < 60 * 1000) {
                event.data = new Object[] {"Engineer Mode", backCommand};
            } else {
                event.data = backCommand;
            }
            event.value = this.aboutContent.getItems();
        } else if (name == "Engineer Mode" || name == "Licence") {
            // allow input of unlock code
            String label = name == "Engineer Mode" ? "Code" : "Licence Key";
            Item info = new StringItem("Phone Code ", phoneCodeText() + "\n");
            // A new field is made each time; the Set code branch of getNextLabel reads whichever
            // field this screen built last, and input is limited to 64 characters.
            this.codeField = new TextField(label, "", 64, TextField.ANY);
            event.value = new Item[] {
                this.codeField,
                new StringItem(getClassLabel(), null),
                info
            };
            // The Licence screen offers Exit in place of Back.
            event.data = new Object[] {
                setCodeCommand,
                "About",
                name == "Licence" ? "Exit" : "Back"
            };
        }
    }

    /**
     * Prefix with zeroes to length of 2.
     * @param number
     * @return the two digit value.
     */
    public static String pad2(int number)
    {
        // Single digits gain a leading zero, e.g. 7 gives "07"; larger numbers are unchanged.
        return (number < 10 ? "0" : "") + Integer.toString(number);
    }

    public final String getImei() {
        String imei;
        if (this.imeiCache == null) {
            imei = null;
            String props[] = { "com.sonyericsson.", "com.nokia.mid.", "com.nokia.",
                "phone.", "com.siemens.", "" };
            String features[] = { "imei", "IMEI" };
            // Tries "imei" and then "IMEI" with each prefix in order, the empty prefix last, and
            // stops at the first property that exists.
            for (int i = 0; i < features.length; i++) {
                String feature = features[i];
                for (int j = 0; j < props.length; j++) {
                    String key = props[j] + feature;
                    
                    imei = System.getProperty(key);
                    if (imei != null)
                    {
                        break;
                        }
                    }
                if (imei!=null) break;
            }
            
            if (imei != null) {
                String head = "imei";
                // A leading "imei" in any case is removed and whitespace trimmed.
                if (imei.toLowerCase().startsWith(head)) {
                    imei = (imei.substring(head.length(), imei.length()));
                }
                imei = imei.trim();
            }
            
            // Only a found IMEI is effectively cached; a null leaves the cache empty, so the
            // properties are queried again on the next call.
            this.imeiCache = imei;
        }
        return this.imeiCache;
    }
    
    /**
     * @return the Bluetooth address, or null if unavailable.
     */
    public static String getBluetoothAddress() {
        String bluetooth=null;
        try {
            // Checking for the class first makes devices without the Bluetooth API fail here,
            // caught below, so the result is null.
            Class.forName("javax.bluetooth.LocalDevice");
            bluetooth = LocalDevice.getLocalDevice().getBluetoothAddress();
        } catch (Exception nope) {
        }
        // A blank address is treated as unavailable.
        if (bluetooth != null && bluetooth.trim().length() == 0) bluetooth =null;
        return bluetooth;
    }

    /**
     * format a date string.
     * @param date Object
     * @return the string.
     */

    public static String formatDate(Date date) {
        String time;
        // The shared calendar is locked because setTime and get are used together.
        synchronized(calendar) {
            calendar.setTime(date);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hours = calendar.get(Calendar.HOUR_OF_DAY);
            int minutes = calendar.get(Calendar.MINUTE);
            int seconds = calendar.get(Calendar.SECOND);
            
            // Gives DD/MM/YYYY HH:MM:SS; Calendar months start at 0, so 1 is added, e.g. the fifth
            // of March 2020 at 9:07:03 gives "05/03/2020 09:07:03".
            time = pad2(day) + "/" + pad2(calendar.get(Calendar.MONTH) +1) + "/" + calendar.get(Calendar.YEAR)
                    + " " + pad2(hours) + ":" + pad2(minutes) + ":" + pad2(seconds);
        }
        return time;
    }
}
