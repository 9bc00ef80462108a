/*
 * Turns Actions from a CommandHandler into LCDUI screens and blocks the calling thread until the
 * user picks a command. A worker thread calls runMenu, askChoice, showForm or runWithHandler,
 * which show a screen and wait on this object's monitor; commandAction, called on the UI thread,
 * stores the command in lastCommand and notifies. Screens shown with the push bit go on history
 * with their help keys, so refreshDisplay acts as Back. Mode bits: 2 push, 4 wait, 8 replace the
 * top, 0x10 reset the stack, 0x80 empty the form afterwards, 0x100 refresh the value each pass.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

/** 
 * Runs menus and forms synchronously: each screen is shown and the calling
 * thread waits for a command, which is passed to the current CommandHandler.
 * Keeps a stack of shown screens with their help keys, and help texts
 * registered per label.
 */
public final class MenuController implements CommandListener, ItemCommandListener {
    /** global OK */
    public static final Command okCommand = new Command("OK",
                                                                  Command.OK,
                                                                  1);
    /** global Back */
    public static final Command backCommand = new Command("Back",
                                                                    Command.BACK,
                                                                    2);
    /** global cancel */
    public static final Command cancelCommand = new Command("Cancel",
                                                                      Command.BACK,
                                                                      2);
    /** global help */
    private static final Command helpCommand = new Command("Help",
                                                                     Command.HELP,
                                                                     7);
    /** signals timeout */
    private final static Command timeoutCommand = new Command("Timeout",
                                                              Command.OK,
                                                              9);
    /** controllers per MIDlet */
    private static Hashtable controllers = new Hashtable();

    /**
     * returns the controller of the given MIDlet, creating it if needed. 
     * @param midlet to sync to
     * @return singleton sync'd object to MIDlet
     */
    public static MenuController getInstance(MIDlet midlet) {
        // One controller per MIDlet, created on first request and reused, so all screens of that
        // MIDlet share one history, help table and command slot.
        MenuController controller = (MenuController) controllers.get(midlet);
        if (controller == null) controllers.put(midlet, controller = new MenuController(midlet));
        return controller;
    }
    
    // ================ private state ================
    /** usually "main" midlet */
    private MIDlet midlet;

    /** callback that fills in menus and handles their commands */
    public CommandHandler handler;
    
    /** commands applied to each displayable, keyed by its hash code */
    private Hashtable commandsByDisplayable = new Hashtable();
    /** help texts by key */
    private HelpTable helpTexts;
    /** keys with help on the current screen */
    private Vector helpItems;
    /** displayable of the latest command */
    private Displayable currentDisplayable;
    /** item of the latest command */
    private Item currentItem;
    /** last command - always discarded when passed to current forms */
    private Command lastCommand;

    /** stack of shown screens with their help keys */
    private Stack history = new Stack();
    
    /**
      * @param midlet to sync to
      */
    private MenuController(MIDlet midlet) {
        this.midlet = midlet;
        // The help table exists from construction, so putHelp can be called before any screen is
        // shown.
        helpTexts = new HelpTable();
    }

    /**
     * wrap contents with a Displayable
     * @param action to describe requirements
     * @return ready Displayable for loadState if successful
     */
    public final Displayable createDisplayable(Action action) {
        String name = action.name;
        Object value = action.value;
        Displayable displayable = null;
        Item[] content = null;
        // Help keys are gathered afresh for each screen: the action label, item labels and command
        // labels that have registered help; a new Vector is made on the first hit, so each pushed
        // screen keeps its own set.
        this.helpItems = null; // no help yet

        addHelpItem(action.label);
        // A ready Displayable is used as is, and its items are not scanned for help.
        if (value instanceof Displayable) {
            displayable = (Displayable) value;
        }
        else {
            content = null;
            // Anything else becomes Form content: an Item[] directly, each element of an Object[]
            // through toItem, or a single value as one item; the form's title is the action name.
            if (value instanceof Item[])
                content = (Item[]) value;
            else if (value instanceof Object[]) {
                Object[] vector = (Object[]) value;
                content = new Item[vector.length];
                for (int i = 0; i < vector.length; i++) {
                    content[i] = toItem(vector[i]);
                }
            }
            else {
                // single value
                content = new Item[] {toItem(value)};
            }
            
            // wrap up and return this new screen
            displayable = new Form(name, content);
            
            // scan in Item help
            if (content != null)
                for (int i = 0; i < content.length; i++) {
                    addHelpItem(content[i].getLabel());
                }
        }

        // apply requested commands
        applyCommands(displayable, action.data);
        // Storing the screen back in the action makes a later createDisplayable for the same
        // action reuse this screen and only replace its commands.
        action.value = displayable;
        return displayable;
    }

    /**
     * replace the commands previously applied to the displayable
     * @param displayable to apply
     * @param data a command or label, or an array or vector of them
     */
    private void applyCommands(Displayable displayable, Object data) {
        // Command sets are remembered by the displayable's hash code, so a second call for the
        // same screen swaps its commands instead of adding duplicates.
        Integer key = new Integer(displayable.hashCode());
        // toArray returns an Object[] argument itself, so strings in the caller's array are
        // replaced in place by the Commands made below; those stored Commands are what the next
        // call removes.
        Object[] commands = toArray(data);

        // remove any old set previously applied
        Object[] oldCommands = (Object[]) commandsByDisplayable.get(key);
        if (oldCommands != null) {
            // remove old set
            for (int i = 0; i < oldCommands.length; i++) {
                Command cmd;
                if ((cmd = (Command) oldCommands[i]) != null)
                    displayable.removeCommand(cmd);
            }
            // always remove help command from commands set
            displayable.removeCommand(helpCommand);
        }
        
        // apply new ones
        for (int i = 0; i < commands.length; i++) {
            if (commands[i] != null) {
                // Strings become SCREEN commands; each command label with registered help adds a
                // help key.
                Command cmd = toCommand(commands[i]);
                commands[i] = cmd;
                displayable.addCommand(cmd);
                addHelpItem(cmd.getLabel());
            }
        }
        // Help is offered only when at least one key on this screen has help text.
        if (helpItems != null) 
            displayable.addCommand(helpCommand);
        commandsByDisplayable.put(key, commands);
    }

    /**
     * show the action's value; a vector of values is shown one after another
     * @param action to describe console behaviour
     * @return command chosen, or null
     */
    public final Command runMenu(Action action) {
        final int mode = action.mode;
        final Object value = action.value;
        Command result = null;

        // case multiple values presented one after another
        if (value instanceof Vector) {
            // stop at the first one not closed with OK
            Vector vector = (Vector) value;
            // Each element is shown in turn with the same mode, stopping at the first answer that
            // is neither null nor OK; the action's value ends up pointing at the last screen
            // shown.
            for (int i = 0; i < vector.size(); i++) {
                action.value = ((Vector)value).elementAt(i);
                result = runMenu(action);                           // block
                if (result != null && result != okCommand)          // break off
                    break;
            }
            return result;
        }
        Displayable displayable;
        if ((displayable = createDisplayable(action)) == null)
            return null;
        
        // wait inside pollCommand releases this monitor, so commandAction can notify while the
        // screen is up.
        synchronized (this) {
            switchTo(mode, displayable);
            // Without bit 4 the screen is shown and null is returned at once.
            if ((mode & 4) > 0) {
                // wait for a command
                result = pollCommand(displayable);
            }
        }
        
        // Runs after the monitor is released and empties the form only when bit 0x80 is set.
        clearForm(mode, displayable);
        return result;
    }

    /**
     * empty a form if the mode asks for it
     * @param mode
     * @param displayable
     */
    private static void clearForm(int mode,  Displayable displayable) {
        if ((mode & 0x80) > 0 && 
        			displayable instanceof Form) {
            Form form = (Form) displayable;
            int n;
            // Items are deleted from the end so the remaining indices stay valid; an emptied Form
            // no longer holds its items, which LCDUI allows in only one Form at a time.
            while((n = form.size()) > 0)
                form.delete(n - 1);
        }
    }

    /**
     * show a running gauge
     * @param text literal for the throbber
     */
    public final void showWaitScreen(String text) {
        if (text == null)
            text = "Please wait";
        // An indefinite, continuously running gauge shows activity without progress values.
        Gauge gauge = new Gauge(text, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
        runMenu(new Action(null, gauge));
    }
    
    /**
     * show a screen and wait for one of the given commands, then go back to the previous screen
     * 
     * @param title
     * @param text
     * @param options a label or labels or a Command or an Object[]
     * @return commend object chosen
     */
    public final Command askChoice(String title, Object text, Object options) {
    	Action action;
    	// With no options given, OK is the only command.
    	if ((action = new Action(title, text, options)).data == null)
    		action.data = okCommand;
    	// Mode 6 is push (2) plus wait (4), so the dialog goes on the stack and refreshDisplay
    	// afterwards pops it, returning to the caller's screen.
    	action.mode = 6;
    	Command chosen = runMenu(action);
		refreshDisplay();              // adjust back where it was called from
		return chosen;
	}
    
    /**
     * show a form with OK and wait for a command or the timeout, then go back to the previous screen
     * @param value described like an action's value 
     * @param timeout in ms, zero to wait without limit
     */
    public final void showForm(Object value, int timeout) {
        Action action = new Action(null, value, okCommand);
        
        Displayable displayable = createDisplayable(action);
        synchronized(this) {
            // Mode 2 only pushes; the wait happens here with the given timeout, so OK or the
            // timeout (for example 2000 ms) ends it, and the command is ignored.
            switchTo(2, 
                    displayable);
            awaitCommand(displayable, timeout);
            refreshDisplay();
        }
    }
    
    /** run the named menu with the given handler, then restore the previous handler */
    public final void runWithHandler(CommandHandler handler, String name) throws Exception {
        // The previous handler is restored in finally, even when the menu throws, so nested calls
        // unwind correctly.
        CommandHandler oldHandler = this.handler;
        try {
            this.handler = handler;
            Action action;
            if ((action = loadState(name)) != null)
                runMenuLoop(action);
        }
        finally {
            this.handler = oldHandler;
        }
    }
    
    /**
     * extract menuState for the given named menu
     * @param name of the menu to get
     * @return menu or null if not exist
     * @throws Exception
     */
    private Action loadState(String name) throws Exception {
        Action action = new Action(name);
        // The handler signals an unknown name by leaving value null; the caller then treats the
        // label as a plain command instead of a menu.
        handler.handleCommand(action);
        if (action.value != null)
            return action;
        
        // the handler has no such menu
        return null;
    }

    /**
     * show the menu and handle its commands until it is backed out of
     * or the main menu is requested; errors are shown to the user
     * 
     * @param action to run
     * @return true if the main menu was requested
     * @throws Exception 
     */
    synchronized private boolean runMenuLoop(Action action) throws Exception {
        // breakOut becomes true when Main was chosen here or in any submenu, and is returned so
        // every enclosing loop exits too.
        boolean breakOut = false;
        try {
            // skip if nothing to do
            if (handler == null || action.name == null)
                    return false;
            
            // label of the last command
            String cmdLabel = null;
    
            Command cmd = null;
    
            boolean needScreen = true;
            Displayable displayable = null;
            try {
                // Each pass shows or re-shows the screen, waits for one command and then follows
                // the chain of commands it produces.
                while (handler != null && !breakOut) {
                    // refresh the value, and rebuild the screen if it changed
                    if ((action.mode & 0x100) > 0 && 
                                displayable != null) {
                        // With bit 0x100 the handler refreshes the value each pass; a new value
                        // object, compared by reference, sets bit 8, which stays set in
                        // action.mode so later passes rebuild as well.
                        Object oldValue = action.value;
                        handler.handleCommand(action);
                        if (action.value != oldValue)
                            action.mode |= 8;
                    }
                    
                    if ((action.mode & 8) > 0)
                        needScreen = true;
                    if (needScreen) {
                        displayable = createDisplayable(action);
                        // Bit 2 is forced, so the menu's screen is always pushed; bit 8 from the
                        // action first pops the level below, replacing the previous screen.
                        switchTo(2 | action.mode, displayable);
                        needScreen = false;
                    }
    
                    // action.timeout is the wait limit in milliseconds; zero waits without limit,
                    // and a timeout arrives as a command labelled Timeout that is handled like any
                    // other.
                    cmd = awaitCommand(displayable, action.timeout);
                    
                    // handle commands until backed out
                    while (cmd != null && 
                    		            !(cmdLabel = cmd.getLabel()).equals("Back")
                    								&& !cmdLabel.equals("Main")) {
                        boolean ok = false;
                        
                        // command and hint let the handler see which command led to the next call.
                        action.command = cmd;
                        action.hint = cmdLabel;
                        if (cmdLabel != null) {
                            Action nextAction;
                            // A command label that names a menu of the handler opens that menu.
                            if ((nextAction = loadState(cmdLabel)) != null) {
                                ok = true;
                                cmd = null;
                                // A menu with bit 8 replaces the current one in this loop: cmd is
                                // null, so the inner loop ends and the next pass builds the screen
                                // from the new action.
                                if ((nextAction.mode & 8) > 0)
                                    // continue with the new menu in this loop
                                    action = nextAction;
                                else {
                                    // run the submenu
                                    breakOut = runMenuLoop(nextAction);
                                }
                            }
                        }
                        // Otherwise the handler processes the command; a returned label becomes
                        // the next command in the same chain, such as a list selection answered
                        // with a details label, and null ends the chain and goes back to waiting
                        // on this screen.
                        if (!ok) {
                            // let the handler process the command
                            String nextLabel = handler.getNextLabel(action);
                            if (nextLabel != null) {
                                cmdLabel = (cmd = toCommand(nextLabel)).getLabel();
                            }
                            else {
                                cmd = null;
                            }
                        }
                    }

                    // Back, Main or a Main from a submenu leave this loop; any other label waits
                    // for the next command on the same screen.
                    if (cmdLabel.equals("Back") || cmdLabel.equals("Main") || breakOut) {
                        break;
                    }
                }
            }
            catch (Throwable t) {
                // Any failure, including one from the handler, is shown as an error dialog naming
                // the menu and the last command instead of being propagated.
                showError("menu: " + action.name + 
                    		(action.hint != null && action.hint != "OK" ? ("\ncommand: " + action.hint) : "") + 
                    		"\n", t);
            }
            finally {
                // Popping this menu's screen here makes the parent screen current again when the
                // loop returns.
                if (displayable != null) {
                    clearForm(action.mode, displayable);
                    refreshDisplay();
                }
            }
            // pass a request for the main menu to the caller
            if ("Main".equals(cmdLabel))
                breakOut = true;
            
        } 
        catch (Throwable th) {
            throw th;
        }
        return breakOut;
    }

    /**
     * go back to the previous screen on the stack, or show the wait screen if there is none
     */
    public final void refreshDisplay() {
        Displayable top;
        // popScreen drops the current top and returns the screen below; with nothing left a wait
        // screen is shown.
        if ((top = popScreen()) == null)
            showWaitScreen(null);
        else
            setCurrent(top);
    }

    /**
     * show a screen, updating the stack as the mode asks
     * 
     * @param mode to apply
     * @param screen to make or remember
     */
    public final void switchTo(int mode, Displayable screen) {
        // Bit 0x10 empties the stack, so the new screen becomes the only entry.
        if ((mode & 0x10) > 0)
            // clear the stack
            this.history.setSize(0);

        // remove one level, keeping the current help keys
        if ((mode & 8) > 0) {
            // popScreen resets helpItems to the lower screen's keys, so the new screen's keys,
            // already gathered by createDisplayable, are saved and put back around it.
            Object lastHelpItems = helpItems;
            popScreen();
            helpItems = (Vector)lastHelpItems; 
        }

        // 0x1a covers bits 2, 8 and 0x10, so replacing or resetting also pushes; a mode with none
        // of them shows the screen without recording it, and refreshDisplay will not return to it.
        // Mode 6 gives 6 & 0x1a = 2, so it pushes.
        if ((mode & 0x1a) > 0) {
            pushScreen(screen);
        }
           
        // Routing the screen's commands here is what wakes the waiting thread.
        screen.setCommandListener(this);

        setCurrent(screen);
    }
    
    /** 
     * make the displayable current
     * @param displayable
     */
    public final void setCurrent(Displayable displayable) {
        Display display = Display.getDisplay(midlet);
        display.setCurrent(displayable);
    }
    
    /**
     * pushes a screen with its help keys
     * @param displayable to push
     */
    synchronized private void pushScreen(Displayable displayable) {
        // Help keys are stored with the screen so they come back when it becomes current again.
        Object[] state = {displayable, helpItems};
        history.push(state);
    }

    /** 
     * drop the top screen and restore the help keys of the one below
     * @return displayable now on top of the stack, or null
     */
    synchronized private Displayable popScreen() {
        Displayable next = null;
        // Cleared first so an empty stack leaves no help keys.
        helpItems = null;
        if (!history.empty()) {
            Object[] s = (Object[]) history.pop();
            // The popped entry is the current screen; the one now on top is returned and its help
            // keys restored.
            if (!history.empty()) {
                s = (Object[]) history.peek();
                next = (Displayable) s[0];
                helpItems = (Vector) s[1];
            }
        }
        return next;
    }
    
    /**
     * show a dialog that a problem occurred, with the name and text
     *
     * @param context where the problem occurred
     * @param th is a throwable to wrap
     */
    public final void showError(String context, Throwable th) {
        Command details = new Command("Details", Command.HELP, 1);
        // The name comes from the exception's class, so IllegalStateException gives "Illegal State
        // Exception"; NullPointerException shows just "Exception", and names shorter than four
        // characters get an "Exception " prefix.
        String name = StringUtil.splitCamelCase(LicensedMIDlet.simpleClassName(th.getClass()));
        if (th instanceof NullPointerException)
            name = "Exception";
        else if (name.length() < 4)		// suppress short class names
            name = "Exception " + name;
        StringBuffer text = new StringBuffer(name);
        if (context != null && context.length() > 0) 
        	text.append(" during " + context);
        // have message?
        String message;
        Command[] options;
        // With a message, the first dialog shows it with Details and Back, and Details adds the
        // name and context; without one, the name and context are shown with Back only.
        if ((message = th.getMessage()) != null && message.length() > 0) 
        	options = new Command[] {details, backCommand};
        else {
            message = text.toString();
            options = new Command[] {backCommand};
        }
        
        // askChoice returns the Command object that was passed in, so comparing by identity with
        // details tells which one was chosen.
        Command chosen = askChoice("Exception", message, options);

        // show other details
        if (chosen == details)
            askChoice(details.getLabel(), 
                    message + "\n" + text.toString(), okCommand);
    }
    
    /**
     * block for a command for the given form without timeout
     *
     * @param displayable keyed form
     * @return command chosen
     */
    synchronized private Command pollCommand(Displayable displayable) {
        // Zero means wait(0), which blocks until commandAction notifies.
        return awaitCommand(displayable, 0);
    }

    /**
     * wait for a command or time out, then handle it
     * 
     * @param displayable to listen to
     * @param timeout to wait or zero not to timeout
     * @throws Exception 
     */
    public final synchronized void processCommand(Displayable displayable, int timeout)
    											throws Exception {
        Command cmd = awaitCommand(displayable, timeout);
        // A timeout does nothing; any other command is followed through its chain.
        if (cmd != timeoutCommand) {
            String label = cmd.getLabel();
            while (label != null) {
                Action action;
                // A label naming a menu runs that menu and ends processing.
                if ((action = loadState(label)) != null) {
                    runMenuLoop(action);
                    return;
                }
                String actionName;
                // The action is named after the current screen's title when a screen sent the
                // command, otherwise after the label.
                if (currentDisplayable != null)
                    actionName = AppConfig.storeHelper.getTitle(currentDisplayable);
                else
                    actionName = label;
                action = new Action(actionName);
                action.command = cmd;
                action.hint = label;
                // A null next label or a Back command ends the chain; any other label is tried
                // again as a menu name and then passed to the handler.
                if ((label = handler.getNextLabel(action)) != null) {
                    if ((cmd = toCommand(label)).getLabel().equals(
                            backCommand.getLabel()))
                        break;
                }
            }
        }
    }

    /**
     * wait for a command or timeout 
     * 
     * @param displayable to keyed form of command
     * @param timeout to wait
     * @return command, timeoutCommand on timeout, or null if interrupted
     */
    private Command awaitCommand(Displayable displayable, int timeout) {
        // forget commands of another displayable
        if (displayable != null && currentDisplayable != displayable) {
            // A command stored for another screen is dropped, so a stale press on a previous
            // screen cannot answer this wait.
            lastCommand = null;
            currentDisplayable = null;
            currentItem = null;
        }
        Command returned = null;
        try {
            // Loops so Help is answered here without returning: showHelp runs its own dialog,
            // whose nested wait consumes and clears lastCommand, and this loop then waits again
            // for the original screen.
            while (lastCommand == null) {
                synchronized(this) {
                    // wait releases the monitor so commandAction can notify; timeout zero waits
                    // without limit.
                    wait(timeout);
                }
                // must either be new command or timeout
                if (lastCommand == null)
                    return timeoutCommand;
                // help is handled here
                else if (helpTexts != null && lastCommand == helpCommand) {
                    showHelp();
                    // Leaving currentDisplayable null after help makes the next awaitCommand call
                    // for a screen drop any leftover command.
                    currentDisplayable = null;
                }
            }
            // always clear command used for next
            returned = lastCommand;
            // The slot is cleared so the same command is not returned twice.
            lastCommand = null;
        }
        catch (InterruptedException ie) {
            // fall through
        }
        // Null here means the wait was interrupted.
        return returned;
    }

    /**
     * store the command and wake the waiting thread
     */
    public final void commandAction(Command c, Displayable d) {
        // Runs on the UI thread; the command is stored before notify so the woken thread finds it,
        // and notify wakes a single waiter.
        lastCommand = c;
        currentDisplayable = d;
        // signal waiters
        synchronized(this) {
            notify();
        }
    }

    /** 
     * command action for an item
     * @param c
     * @param item
     */
    public final void commandAction(Command c, Item item) {
        // Item commands record the item but leave currentDisplayable unchanged.
        lastCommand = c;
        currentItem = item;
        synchronized(this) {
            notify();
        }
    }
    
    /** wrap non-items in a StringItem */
    private static Item toItem(Object o) {
        // Non-Item values become a label-less StringItem of their toString text.
        return o instanceof Item ? (Item) o : new StringItem(null, o.toString());
    }
    
    /** make a screen command from a label */
    private static Command toCommand(Object o) {
        if (o instanceof String) {
            // Plain labels become SCREEN commands with priority 3; anything else must already be a
            // Command.
            o = new Command((String) o, Command.SCREEN, 3);
        }
        return (Command) o;
    }

    /**
     * convert vector into an array
     * @param value to convert into an array
     * @return value as a array
     */
    private static Object[] toArray(Object value) {
        Object[] a;
        if (value instanceof Vector) {
            Vector v = (Vector) value;
            a = new Object[v.size()];
            v.copyInto(a);
        }
        else if (value instanceof Object[]) {
            // An Object[] is returned itself, not copied, so writes into the result change the
            // caller's array; any other value, null included, becomes a one-element array.
            a = (Object[]) value;
        }
        else {
            a = new Object[] {value};
        }
        return a;
    }
    
    // ================ Help ================
    /** register help for the given screen or item
     * 
     * @param itemKey to index
     * @param help text
     */
    public final void putHelp(Object itemKey, Object help) {
        // Keys are matched against screen, item and command labels when screens are built.
        helpTexts.put(itemKey, help);
    }
    
    /**
     * remember a key of the current screen if it has help
     * @param value key to add
     */
    private void addHelpItem(Object value) {
        // filter out non-help items
        if (value != null && helpTexts != null && helpTexts.containsKey(value)) {    
            // Only keys with registered help are kept, each once, so Help appears only where there
            // is text.
            if (helpItems == null)
                helpItems = new Vector();
            
            if (!helpItems.contains(value))
                helpItems.addElement(value);
        }
    }
    
    /**
     * show the help of the current screen, or the main help
     */
    private void showHelp() {
        StringBuffer buffer = new StringBuffer();

        Object element;
        // Texts of all keys on the current screen are joined with blank lines; with none, the text
        // under "Main Help" is shown.
        if (helpItems != null) {
            for (int i = 0; i < helpItems.size(); i++) {
                element = helpItems.elementAt(i);
                String helpStr;
                if ((helpStr = helpTexts.getHelp(element)) != null) {
                    buffer.append(helpStr + "\n\n");
                }
            }
        }
        if (buffer.length() == 0)
            buffer.append(helpTexts.getHelp("Main Help"));
            
        // Shown as a pushed dialog with Back; askChoice's refreshDisplay returns to the screen
        // that asked for help.
        askChoice("Help", buffer.toString(), backCommand);
    }
}
