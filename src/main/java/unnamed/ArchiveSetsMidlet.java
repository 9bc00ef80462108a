/*
 * Runs a MIDlet that owns a fixed group of record stores, the archive sets, and lets the user list
 * them, view their details and clear them. startApp makes sure stores A1 to A5 exist, posts a
 * splash and registers help texts with the menu controller. handleCommand builds the splash, the
 * "Sets" list and the details form, while getNextLabel turns a list selection into the details
 * command and performs the clear. archiveList is shared state: it is created when the Sets menu is
 * built and read by the details and clear commands, so those work only after the list has been
 * shown.
 */
package unnamed;

import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Provides a logical application to manage storage properties for archive rms.
 * 
 */

public final class ArchiveSetsMidlet extends BrandedMidlet implements UiStrings {
    /**
     * Its label matches the "Archive Set Details" menu name, so choosing it opens that menu
     * through the controller's label lookup.
     */
    static final Command setDetailsCommand = new Command("Archive Set Details",
                                                         Command.ITEM,
                                                         0);
    
    /** list of archive sets last shown */
    private List archiveList;
    
    public final void startApp() throws MIDletStateChangeException {      
    	// startDepth is raised here and lowered in finally, so it stays balanced even when startup
    	// fails.
    	startDepth++;
        try {
            super.startApp();

            // ensure default stores are in
            for (int i=0; i < 5; i++) {
                // Indices 0 to 4 give names A1 to A5; stores that already exist are left as they
                // are.
                String name = archiveName(i);
                ensureStore(name);
            }
            
            // The splash logo path is built from the class label as /images/ plus the label plus
            // Logo.png.
            postAlert(getClassLabel(),
                new Object[] {"",
                    new ImageItem(null, loadImage("/images/" + getClassLabel() + "Logo.png"),
                            ImageItem.LAYOUT_CENTER, null),

                    "Holds archive sets containing backup copies of data from other applications. When first run, " +
                    "it automatically creates the archive sets which other applications can then use to backup data " +
                    "to or restore data from. All backup and restore action is controlled " +
                    "from the other applications"}
            );
            
            // register help texts
            for (int i = 0; i < strings.length; i += 2)
                display.putHelp(strings[i], strings[i + 1]);
            
        } catch (Exception e) {
            reportError("Open " + null, e);
        } finally {
        	startDepth--;
        }
    }
    
    /* (non-Javadoc)
     * @see unnamed.LicensedMIDlet#getUnlicencedMessage()
     */
    public final String getUnlicencedMessage() {
    	return null;
    }

    /**
     * ensure that record store of this name exists
     * @param currentName to ensure
     * @throws Exception
     */
    private void ensureStore(String currentName) throws Exception {
        try {
            // Opening without create throws RecordStoreNotFoundException for a missing store,
            // which switches to creating it.
            openRecordStore(currentName, false);
        } catch (RecordStoreNotFoundException nfe) {
            // create store
            openSharedStore(currentName, 
                    true, true, true);
            return;
        } finally {
            // The store is closed on both paths, including the early return after creating it.
            closeStore(currentName);
        }
    }

    /**
     * @return name of the archive set for the given index
     */
    public static String archiveName(int i) {
        // Zero-based index to one-based name: 0 gives "A1", 4 gives "A5".
        return "A" + (i + 1);
    }

    /**
     * add the archive sets menu
     */
    public final void addCommands(Vector menu) {
        // "Sets" goes into the vector before the superclass adds its entries; choosing it opens
        // the Sets menu built in handleCommand.
        menu.addElement("Sets");
        super.addCommands(menu);
    }
    
    /**
     * handle the archive set commands
     * @param action with the chosen command
     * @return next command label or null if handled
     * @throws Exception 
     */
    public final String getNextLabel(Action action) throws Exception {
    	String nextLabel = null;
    	String currentName = action.hint;
        // In the IMPLICIT list a selection arrives as List.SELECT_COMMAND; returning the details
        // label makes the controller open that menu next.
        if (action.command == List.SELECT_COMMAND) { 
        	nextLabel = "Archive Set Details";
        } 
        else if (currentName == "Clear Archive Set") {
	            // Without a selection this is null, after a notice has been shown, and nothing is
	            // cleared.
	            String archiveSetId = selectedSet(archiveList);
	            
	            if (archiveSetId != null && confirm(currentName, "Do you want to clear " + archiveSetId + "?")) {
	                // Clearing deletes the whole store and recreates it empty under the same name,
	                // then shows a notice for two seconds.
	                RecordStore.deleteRecordStore(recordName(archiveSetId));
	                ensureStore(recordName(archiveSetId));
	                display.showForm(archiveSetId + " " + "cleared", 2000);
	            }
	        // record list probably changed
	        needsRedraw = true;
        }
        else
        	nextLabel = super.getNextLabel(action);
    	// Null from the clear branch tells the controller the command is handled.
    	return nextLabel;
    }
    
    /**
     * fill in the splash, the list of archive sets and the details of the selected set
     * @param action to fill in
     * @throws Exception 
     */	        
    public final void handleCommand(Action action) throws Exception {
    	String currentName = action.name;
    	// The menu named after the class label is the start splash, offering the app's command
    	// list.
    	if (currentName.equals(getClassLabel())) {
    		// initial system splash menu 
    		action.value = "Archive Sets OK and available. \n\n" + 
	            "Exit now to allow use in backup or restore by other applications";
	        action.data = getCommands();
	    } 
	    else if (currentName.equals("Sets")) {
			// Each list entry joins a set name with its last-modified text; selectedSet later
			// passes the chosen entry through labelPart, and that result is used as the store
			// name.
			String[] set = listArchiveSets();
	        // present each with its last update date
	        for (int i = 0; i < set.length; i++) {
	            String setName = set[i];		
	            String[] description = readSetDetails(setName);				
	            set[i] = joinLabel(setName, description[0]);
	        }
	        // A new List replaces archiveList each time this menu is built, so a selection always
	        // refers to the latest list.
	        archiveList = new List(null, List.IMPLICIT, set, null);
			archiveList.setTitle(currentName);
			action.value = archiveList;
        	// These labels become screen commands; "Archive Set Details" and "Clear Archive Set"
        	// come back as menu names or through getNextLabel.
        	action.data = new Object[] {"Archive Set Details", "Clear Archive Set", backCommand};
	    } 
	    else if (currentName.equals("Archive Set Details")) {
	        // show
	        String archiveSetName = selectedSet(archiveList);

	        // With no selection value stays null, so the controller does not treat this as a menu
	        // and passes the command to getNextLabel instead.
	        if (archiveSetName != null) {
	            String[] desc = readSetDetails(archiveSetName);
	            // Fields index into readSetDetails' result: [2] the name from the index record,
	            // [0] the last change, [1] the size.
	            action.value = new Item[] {
	                    new StringItem("Name", archiveSetName),
	                    new StringItem("Archive Set", desc[2]),
	                    new StringItem("Last modified", desc[0]),
	                    new StringItem("Size", desc[1]),
	            };
		        action.data = new Object[] {backCommand};
	        }
	    }
	    else 
	    	super.handleCommand(action);
	}

	/**
     * @param archiveSetName of RS to read
     * @return [last change, size, name from record 1]
     * @throws Exception 
     */
    private String[] readSetDetails(String archiveSetName) throws Exception {
        String[] description = new String[3];
        
		RecordStore rs = null;
		String name = recordName(archiveSetName);
        try {
            // The store is opened without create, so a missing set fails here and the exception
            // reaches the caller.
            rs = openRecordStore(name, false);

            description[0] = formatDate(
                    new Date(rs.getLastModified()));
            // Size is RecordStore.getSize in bytes with a "b" suffix, so 2048 becomes "2048b".
            description[1] = Integer.toString(rs.getSize()) + 'b';

            String indexName = "";
            try {
	            byte[] items = null;
	            // Record ids start at 1, so this reads the first record; an empty store throws
	            // InvalidRecordIDException and the name stays empty.
	            if ((items = rs.getRecord(1)) != null) {
	                // The bytes are decoded with the platform default encoding before ArchiveIndex
	                // reads the name from them.
	                String s = new String(items);
	                ArchiveIndex index = new ArchiveIndex(s);
	                indexName = index.name;
	            }
            }
            catch (InvalidRecordIDException e) {
            	// fall through
            }
            
            description[2] = indexName;
        }
        finally {
        	// Errors while closing are ignored so they do not hide the result or an earlier
        	// exception.
        	if (rs != null)
        		try { closeStore(name);
        		} catch (Exception e) { }
        }
        return description;
    }
    
    // ================ helpers ================
    
    /**
     * @return names of the archive set stores
     */
    private String[] listArchiveSets() {
        // listRecordStores returns null when the suite has no stores, hence the check.
        String[] sets = RecordStore.listRecordStores();
        Vector vector = new Vector();
        if (sets != null  )
			for (int i = 0, length = sets.length; i < length; i++) {
				String s = sets[i];
	            // Stores ending in engineerStoreSuffix are skipped; of the rest only names
	            // starting with "A" are kept.
	            if (!s.endsWith(engineerStoreSuffix)
	                    && (s = filterArchiveName(s)) != null) {
	            	vector.addElement(s);
	        	}
	        }
        String[] setList = new String[vector.size()];
        for (int i=0; i < setList.length; i++) {
            setList[i] = (String) vector.elementAt(i);
        }
		return setList;
    }

    /**
     * @param name
     * @return name if belongs
     */
    private static String filterArchiveName(String name) {
        String archiveName = null;
        // Returns the name unchanged when it starts with "A", otherwise null.
        if (name.startsWith("A"))
        	archiveName = name;
        return archiveName;
    }
    
    /**
     * @param archiveSet name of the set
     * @return record store name of the set
     */
    private static String recordName(String archiveSet) {
        // A set's name is also its record store name.
        return archiveSet;
    }
    
    private String selectedSet(List archiveList) {
        // feedback current archive name
        String label = null;
        int selectedArchive = -1;
        // getSelectedIndex gives -1 for an empty list; a two-second notice is then shown and
        // null is returned.
        if ((selectedArchive = archiveList.getSelectedIndex()) != -1)
            label = archiveList.getString(selectedArchive);
        else
        	display.showForm("No selection", 2000);
        
        return label != null ? labelPart(label) : null;
    }
    
    /** utilty - format described record */
	public static String describeStore(RecordStore rs) {
	    String description = "";
        try {
        	Date date = new Date(rs.getLastModified());
        	// Builds the formatted date followed by the size in parentheses with a "b" suffix; on
        	// any failure the exception message is returned instead.
        	description = formatDate(date) + " (" + rs.getSize() + "b)";
        } catch (Exception e) {
        	description = e.getMessage();
        }
        return description;
    }
}
