/*
 * Runs a calorie-counting screen on top of ConfigStore, keeping three hamper databases: a
 * searchable food hamper, the favourites and the consumed foods. It also builds the forms, lists
 * and detail views the user moves between. onLoad reads favourites, totals, consumed items, the
 * hamper directory and the hamper file list from records 2 to 6 of the record store, and onClose
 * writes them back, so the fields hold the working copy between those calls. handleCommand fills
 * an Action with the content and commands of a named screen, while getNextLabel carries out a
 * chosen command and returns the label of the screen to show next. Food names carry their portion
 * as a " [...]" suffix, which stripPortion and parsePortion split off. Hamper data is looked for
 * in a .dat file in the chosen directory, then in the shared "Hampers" record store, then through
 * HamperDatabase.openHamperStream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class CalorieScreen extends ConfigStore {
	private static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Installed as the select command of every result list in buildItemList, which also copies it
	 * into listSelectCommand so that getNextLabel recognises a list selection.
	 */
	private static final Command chooseCommand = new Command("Select", Command.ITEM, 0);
	static {
		new Command("Change Values", Command.ITEM, 0);
	}
	/**
	 * These groups are static, so their selections are shared by all instances and by the setting
	 * items that wrap them.
	 */
	private static ChoiceGroup searchTypeGroup = new ChoiceGroup("Search Type", Choice.EXCLUSIVE, new String[] { "Part Words", "Whole words" }, null);
	private static ChoiceGroup hamperGroup = new ChoiceGroup("Food Store Hamper", Choice.EXCLUSIVE, new String[] { "None" }, null);
	private static ChoiceGroup useHampersGroup = new ChoiceGroup("Use File Hampers", Choice.EXCLUSIVE, new String[] { "No", "Yes", "Find Hampers" }, null);
	private static ChoiceGroup measureGroup = createMeasureGroup();
	/**
	 * Indexes into useHampersGroup; choosing findHampersIndex opens a directory chooser in
	 * applySettings, after which the choice is switched to yesHamperIndex.
	 */
	private static int
		noHamperIndex = 0,
		yesHamperIndex = 1,
		findHampersIndex = 2;
	/** The "Use File Hampers" setting, whose last choice searches for hampers */
	private SelectableItem useHampersItem;
	/**
	 * Set once opening a hamper file throws SecurityException; from then on openHamperFile tries
	 * no file until a new instance resets it.
	 */
	private boolean fileAccessDenied;
	/** hamper file names mapped to presentMarker when listed in the hamper
	 * directory, or to missingMarker once opening the file failed */
	private Hashtable hamperFiles;
	/**
	 * Compared by identity, so only these two objects count as markers; onClose saves only names
	 * mapped to presentMarker, which drops files that failed to open from record 6.
	 */
	private static final Object presentMarker = new Object(),
		missingMarker = new Object();
	private TotalsCanvas totalsCanvas;
	private static SelectableItem settingItems[];
	/**
	 * Bit i set means hamper i may be searched; it is derived from licenceLevel in refreshHampers,
	 * so level 7 sets bits 0 to 2 and allows hampers 0, 1 and 2.
	 */
	private int licenseMask;
	/**
	 * Holds the name read from each hamper's header, with null where no data was found; its length
	 * of four fixes how many hampers refreshHampers lists.
	 */
	private String hamperNames[] = new String[4];
	private boolean welcomeShown = false;
	/** Pre-opened hamper used for searches. */
	private HamperDatabase searchHamper;
	private HamperDatabase favouritesHamper;
	private HamperDatabase consumedHamper;
	/**
	 * Size of one page of a result list; also turns a list row into an absolute index, as in "Save
	 * changes".
	 */
	private static int itemsPerPage = 10;
	/**
	 * Persisted as record 3 by onClose and read back by onLoad.
	 */
	private int totals[] = new int[UiText.LABELS.length];

	private static ChoiceGroup createMeasureGroup() {
		return new ChoiceGroup("Portion Measure", Choice.EXCLUSIVE, new String[] { "Grams", "Oz" }, null);
	}


	/**
	 * HELP_TEXTS is read as key/text pairs, so it must hold an even number of entries.
	 */
	public CalorieScreen() {
		createSettingItems();
		for (int i = 0; i < UiText.HELP_TEXTS.length; i += 2) {
			display.putHelp(UiText.HELP_TEXTS[ i ], UiText.HELP_TEXTS[ i + 1 ]);
		}
		fileAccessDenied = false;
		hamperFiles = new Hashtable();
	}

	private void createSettingItems() {
		SelectableItem measureItem = new SelectableItem(0, 1, 0, measureGroup);
		SelectableItem vitaminMeasureItem = new SelectableItem(4, 1, 0, new ChoiceGroup("Property Measurement", Choice.EXCLUSIVE, new String[]{"Grams", "Oz"}, null ));
		SelectableItem hamperItem = new SelectableItem(2, 1, 0, hamperGroup);
		SelectableItem searchTypeItem = new SelectableItem(1, 1, 0, searchTypeGroup);
		useHampersItem = new SelectableItem(3, 1, noHamperIndex, useHampersGroup);
		// The order of this array is the order in which showSetupMenu shows the settings and
		// onReset writes their defaults.
		settingItems = new SelectableItem[]{measureItem, hamperItem, searchTypeItem, useHampersItem};
	}

	/**
	 * Rebuilds the settings bytes at minimum length and writes each item's default. Clearing
	 * favourites and totals asks first when they are not empty. The hamper directory and the
	 * cached search hamper are dropped, so the next search opens its hamper again.
	 */
	public final void onReset() {
		super.onReset();
		data = new byte[ConfigStore.minDataLength()];
		for (int i = 0; i < settingItems.length; i++) {
			SelectableItem item = settingItems[i];
			writeLong( item.offset, item.length, item.defaultValue);
		}
		confirmClearFavourites();
		confirmClearTotals();
		Session.hamperDirectory = null;
		searchHamper = null;
	}

	/**
	 * Adds up the nutrient values of every consumed item. Each stored value is scaled by the
	 * portion parsed from the item's name and divided by 100. For a factor of 50 and a stored 250
	 * that gives 50 × 250 / 100 = 125 added to that total.
	 */
	public final Displayable createMainForm() {
		if (totalsCanvas == null) {
			totalsCanvas = new TotalsCanvas(this);
			totalsCanvas.setTitle(getClassLabel());
		}
		FixedDecimal[] amounts = WeightCodec.zeroWeights();
		FixedDecimal base = new FixedDecimal(100);
		for (int i = 0; i < consumedHamper.size(); i++) {
			byte[] nextCode = (byte[]) consumedHamper.elementAt(i);
			String portion = WeightCodec.toText(nextCode);
			FixedDecimal[] values = new WeightCodec(nextCode).toWeights();
			Weight weight = parsePortion(portion);
			FixedDecimal factor = weight.toDecimal();
			for (int j = 0; j < values.length; j++) {
				// The result of multiply and divide is not assigned, so they change the object in
				// place; copying keeps factor unchanged for the next nutrient.
				FixedDecimal product = factor.copy();
				product.multiply(values[j]);
				product.divide(base);
				amounts[j].add(product);
			}
		}
		totalsCanvas.setValues(amounts);
		return totalsCanvas;
	}

	/**
	 * Each record is read separately, so a missing or unreadable record resets only its own part
	 * to an empty default. A failure on record 6 leaves hamperFiles as it was.
	 */
	public final void onLoad() throws Exception {
		super.onLoad();
		ObjectStreamer stream = new ObjectStreamer();
		try {
			byte[] data = readRecord(recordStoreName, 2);
			favouritesHamper = HamperDatabase.load(this, -2, data);
		} catch (Exception ex) {
			favouritesHamper = new HamperDatabase("Fav", -2);
		}
		try {
			byte[] data = readRecord(recordStoreName, 3);
			stream.setInputBytes(data );
			totals = stream.readIntArray();
		} catch (Exception noData) {
			confirmClearTotals();
		}
		try {
			byte[] data = readRecord(recordStoreName, 4);
			consumedHamper = HamperDatabase.load(this, -3, data);
		} catch (Exception ex) {
			consumedHamper = new HamperDatabase("Con", -3);
		}
		try {
			byte[] data = readRecord(recordStoreName, 5);
			Session.hamperDirectory = new String(data);
		} catch (Exception ex) {
			Session.hamperDirectory = null;
		}
		try {
			byte[] data = readRecord(recordStoreName, 6);
			setHamperFiles(new DelimitedList(new String(data), '|'));
		} catch (Exception ex) {
		}
	}

	/**
	 * The hampers are written only when dirty, while totals, the hamper directory (empty bytes
	 * when null) and the list of present hamper files are written every time.
	 */
	public final void onClose() throws Exception {
		super.onClose();
		ObjectStreamer stream;
		byte[] data;
		if (favouritesHamper != null && favouritesHamper.dirty) {
			data = favouritesHamper.toByteArray();
			writeRecord( recordStoreName, 2, data );
			favouritesHamper.dirty = false;
		}
		stream = new ObjectStreamer();
		stream.setOutput((DataOutputStream)null);
		stream.writeIntArray( totals );
		data = stream.toByteArray();
		writeRecord( recordStoreName, 3, data );
		if (consumedHamper != null && consumedHamper.dirty) {
			data = consumedHamper.toByteArray();
			writeRecord( recordStoreName, 4, data );
			consumedHamper.dirty = false;
		}
		data = new byte[0];
		if (Session.hamperDirectory != null) {
			data = Session.hamperDirectory.getBytes();
		}
		writeRecord( recordStoreName, 5, data );
		DelimitedList fileList = new DelimitedList("", '|');
		Enumeration enu = hamperFiles.keys();
		while (enu.hasMoreElements()) {
			String fileName = (String) enu.nextElement();
			if (hamperFiles.get(fileName) == presentMarker) {
				fileList.addElement( fileName );
			}
		}
		data = fileList.join('|').getBytes();
		writeRecord( recordStoreName, 6, data);
	}

	/**
	 * startDepth is raised for the whole call and lowered in finally, even when super.startApp
	 * throws. refreshHampers runs on every start, and the welcome alert appears only on the first
	 * start of this instance.
	 */
	public void startApp() throws MIDletStateChangeException {
		startDepth++;
		try {
			super.startApp();
			refreshHampers();
			if (!welcomeShown) {
				Object[] welcomeData = {
					"",
					new ImageItem(null, loadImage( "/images/kcalLogo.png" ), Item.LAYOUT_CENTER, null),
					"Find out how many calories are in your favourite foods, " +
					"whilst discovering your daily calorific needs. " +
					"Add foods to your favourite list, and keep a daily tally of the food you eat.\n\n" +
					"Simply search the database and immediately " +
					"find out the calorie, fat, protein, carbohydrate and fibre " +
					"content for specific weights of the food.\n\n" +
					"The Calorie Counter is designed to " +
					"assist a healthy lifestyle."
				};
				postAlert( "Welcome to " + getClassLabel(), welcomeData );
				welcomeShown = true;
			}
		} finally {
			startDepth--;
		}
	}

	public final int getInitialDays() {
		return this.fullVersion ? -3 : -3;
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		super.destroyApp(unconditional);
	}

	/**
	 * Returns false only when the user declines. A null hamper is created empty, and an empty one
	 * passes without a question.
	 */
	private boolean confirmClearFavourites() {
		if (favouritesHamper == null) {
			favouritesHamper = new HamperDatabase("Fav", -2);
		} else if (favouritesHamper.size() > 0) {
			if (!confirm("Delete All", "Do you wish to delete all favourites?" )) {
				return false;
			}
			favouritesHamper.setSize(0);
		}
		return true;
	}

	/**
	 * Creates the consumed hamper on first use; otherwise totals and consumed items are cleared
	 * only when there are items and the user confirms.
	 */
	private void confirmClearTotals() {
		if (consumedHamper == null) {
			consumedHamper = new HamperDatabase("Con", -3);
		} else {
			if (consumedHamper.size() > 0 && confirm("Clear totals", "Do you wish to clear totals?")) {
				totals = new int[WeightCodec.ENTRY_COUNT];
				consumedHamper.setSize(0);
			}
		}
	}

	/**
	 * These labels are later matched with == in handleCommand and getNextLabel, which works
	 * because equal string literals are the same interned object.
	 */
	public final void addCommands(Vector menu) {
		menu.addElement("Favourites");
		menu.addElement("Search hamper");
		menu.addElement("Consumed");
		menu.addElement("Clear totals");
		menu.addElement(setupCommand);
		menu.addElement(resetCommand);
		super.addCommands(menu);
	}

	public final String getDeviceId() {
		return "uk.co.infologic.midp.kcal.KCal";
	}

	public final void onSetup() {
		super.showSetupMenu(settingItems);
	}

	/**
	 * A selection of Integer.MIN_VALUE leaves applyChanges false. "Find Hampers" lets the user
	 * choose a directory, keeps its path and file list when one is chosen, and then sets the
	 * choice to "Yes" so the find choice itself is not stored. Any other choice counts as a
	 * change.
	 */
	public final void applySettings(SelectableItem selectableItems[]) {
		boolean applyChanges = false;
		int selection = useHampersItem.getSelection();
		if (selection != Integer.MIN_VALUE) {
			if (selection == findHampersIndex) {
				try {
					FileChooser fileChooser = new FileChooser(this, null, "*.dat");
					fileChooser.title = "Choose Hamper Directory";
					display.runWithHandler(fileChooser, fileChooser.title);
					if (fileChooser.currentPath != null) {
						Session.hamperDirectory = fileChooser.currentPath;
						setHamperFiles(fileChooser.entries);
						applyChanges = true;
					}
				} catch (Exception ex) {
					applyChanges = false;
				}
				useHampersGroup.setSelectedIndex(yesHamperIndex, true);
			} else {
				applyChanges = true;
			}
		}
		checkSelectedHamper();
		super.applySettings(selectableItems);
		searchHamper = null; // the next search opens the hamper that the settings now name
		if (applyChanges) {
			state = 2;
		}
	}

	/**
	 * Rejects the selected hamper when its name was never read ("not installed") or its licence
	 * bit is clear. With licenseMask 1, only index 0 passes. On rejection it shows the cause for
	 * two seconds, offers upgrade information and selects hamper 0.
	 */
	private boolean checkSelectedHamper() {
		int selectedIndex = hamperGroup.getSelectedIndex();
		String errorCause = null;
		if (hamperNames[selectedIndex] == null) {
			errorCause = "not installed";
		} else if ((licenseMask & (1 << selectedIndex)) == 0) {
			errorCause = "not licensed";
		}
		if (errorCause != null) {
			display.showForm(getHamperName( selectedIndex ) + " " + errorCause, 2000);
			showUpgradeInfo();
			hamperGroup.setSelectedIndex(0, true);
			return false;
		}
		return true;
	}

	/**
	 * Replaces the whole map and marks every listed name as present, so a file marked missing
	 * earlier gets another try.
	 */
	private void setHamperFiles(Vector fileNames) {
		hamperFiles.clear();
		if (fileNames != null) {
			Enumeration enu = fileNames.elements();
			while (enu.hasMoreElements()) {
				String fileName = (String) enu.nextElement();
				hamperFiles.put(fileName, presentMarker);
			}
		}
	}

	/**
	 * Returns the label of the next screen, or null to stay. Labels are compared with ==, so they
	 * must be the same literals the menus add. On OutOfMemoryError it runs the collector, shows
	 * the error and returns any label set before the failure.
	 */
	public final String getNextLabel( Action action ) throws Exception {
		String nextLabel = null;
		String commandLabel = action.hint;
		try {
			// Removes the entry by the name shown in the list, from both the hamper and the list.
			if (commandLabel == "Delete") {
				currentFood = getSelectedItemName();
				if (currentFood != null) {
					currentHamper.remove(currentFood);
					itemList.delete(itemList.getSelectedIndex());
					needsRedraw = true;
					display.showForm(commandLabel + " OK", 2000);
				}
			} else if (action.command == listSelectCommand) {
				if (action.value == itemList) {
					currentFood = getSelectedItemName();
					if (currentFood != null) {
						nextLabel = "Food Item";
					}
				}
			} else if (commandLabel == "Clear totals") {
				confirmClearTotals();
				needsRedraw = true;
			} else if (commandLabel == "Delete All") {
				if (confirmClearFavourites()) {
					nextLabel = "Main";
				} else {
					nextLabel = "Back";
				}
			} else if (commandLabel == "Stop search") {
				currentHamper.cancel();
			} else if (commandLabel == "Save changes") {
				// Re-encodes the name and values; with a row selected it overwrites the absolute
				// position, e.g. page 2 row 3 is 10 × 2 + 3 = 23, otherwise it appends.
				byte[] code = new WeightCodec(currentFood.getBytes(), currentValues).data;
				int index = -1;
				if (itemList != null) {
					index = itemList.getSelectedIndex();
				}
				if (index != -1) {
					consumedHamper.setElementAt(code, itemsPerPage * pageIndex + index);
				} else {
					consumedHamper.addElement(code);
				}
				consumedHamper.dirty = true;
				needsRedraw = true;
				display.showForm(commandLabel + " OK", 2000);
				nextLabel = "Main";
			} else if (commandLabel == "Add new to total") {
				if (saveFoodItem()) {
					nextLabel = "Add to total";
				}
			} else if (commandLabel == "Add to total") {
				if (currentFood.indexOf("GPJTEST") != -1) {
				// used to generate test data
					String testFood;
					String originalFood = currentFood;
					for (int i = 0; i < 100; i++) {
						testFood = "T" + i + " " + originalFood;
						consumedHamper.addEncodedWords( testFood, currentValues );
					}
				} else {
					consumedHamper.addEncodedWords( currentFood, currentValues );
				}
				needsRedraw = true;
				int size = consumedHamper.size();
				// For an unlicensed user the limit is checked after adding, when the count reaches
				// 10.
				if (!isLicenced() && size >= 10) {
					throw new Exception( "No more items allowed during trial" );
				}
				// Every hundredth consumed item shows a reminder for 30 seconds instead of the
				// short confirmation.
				if ((size % 100) == 0) {
					display.showForm("Remember to use [Clear totals] regularly, eg. every day", 30000);
				} else {
					display.showForm(commandLabel + " OK", 2000);
				}
				nextLabel = "Main";
			} else if (commandLabel == "Save new food") {
				if (saveFoodItem()) {
					nextLabel = "Save in favourites";
				}
			} else if (commandLabel == "Save in favourites") {
				// Unlike "Add to total", this trial limit is checked before anything is stored.
				if (!isLicenced() && favouritesHamper.size() >= 10) {
					throw new Exception( "No more items allowed during trial" );
				}
				if (currentFood.indexOf("GPJTEST") != -1) {
				// used to generate test data
					String testFood;
					String originalFood = currentFood;
					for (int i = 0; i < 125; i++) {
						testFood = "T" + i + " " + originalFood;
						favouritesHamper.update( testFood, currentValues );
					}
				} else {
					favouritesHamper.update( currentFood, currentValues );
				}
				// check that we haven't ingested an entire database
				if (favouritesHamper.size() > 500) {
					// Over 500 favourites, the entry just saved is removed again.
					favouritesHamper.remove(currentFood);
					display.showForm("Too many favourite items. Please delete some before adding any more", 30000);
				} else {
					display.showForm(commandLabel + " OK", 2000);
				}
				nextLabel = "Back";
			} else if (commandLabel == "Timeout") {
				// Timeouts arrive every 100 ms from the food detail screen, which polls the gauge.
				// Work is done only when the gauge moved or a "Set" changed the portion.
				String nextName = action.name;
				if (nextName.equals("Food Item")) {
					int currentWeight = portionGauge.getValue();
					if (lastPortion != currentWeight || portionChanged) {
						// Raising the maximum to the value plus 10 lets the gauge always be
						// dragged further up.
						portionGauge.setMaxValue(currentWeight + 10);
						currentFood = stripPortion(currentFood);
						currentPortion.setValue(currentWeight);
						String weightName = Weight.describe(currentPortion);
						currentFood = currentFood + weightName;
						portionGauge.setLabel("Portion Size" + weightName);
						foodLabel.setLabel(currentFood);
						for (int i = 0; i < UiText.LABELS.length; i++) {
							FixedDecimal weightValue = currentPortion.multiplyBy(currentValues[i]);
							StringItem nextText = (StringItem) detailItems[i + 1];
							// Each nutrient is scaled to the current portion and left-padded to
							// eight characters, so "12.5" becomes "    12.5".
							StringBuffer text = new StringBuffer(WeightCodec.formatWeight(i, weightValue, false));
							while (text.length() < 8) {
								text.insert(0, ' ');
							}
							nextText.setText(text.toString() + "\n");
						}
						lastPortion = currentWeight;
						portionChanged = false;
					}
				} else if (nextName == "Search") {
					// Handing the results over makes the next "Search" in handleCommand show them
					// instead of starting another search.
					searchResults = currentHamper.results;
					nextLabel = "Search";
				}
			} else if (commandLabel == "Set") {
				// A true result also makes the next Timeout redraw, even if the gauge value equals
				// lastPortion.
				portionChanged = saveFoodItem();
				if (portionChanged) {
					nextLabel = "Back";
				}
			} else if (commandLabel == "Archive") {
				BaseApp archiveCommands = new ArchiveCommands( this, "Archive" );
				display.runWithHandler(archiveCommands, archiveCommands.title);
				nextLabel = "Back";
			} else {
				nextLabel = super.getNextLabel(action);
			}
		} catch (OutOfMemoryError ex) {
			Runtime.getRuntime().gc();
			display.showError("Out of Memory", ex);
		}
		return nextLabel;
	}

	/**
	 * Fills the Action with the items to show (value), the commands to offer (data) and, for some
	 * screens, a mode and a timeout; unknown names go to the superclass.
	 */
	public final void handleCommand(Action action) throws Exception {
		String nextName = action.name;
		if (nextName == "Search hamper" || nextName == "Search favourites") {
			if (nextName == "Search hamper") {
				currentHamper = searchHamper;
			} else {
				currentHamper = favouritesHamper;
			}
			searchField = new TextField(null, "", 20, TextField.ANY);
			Item items[] = new Item[3];
			action.value = items;
			items[0] = searchField;
			items[1] = searchTypeGroup;
			// Only the hamper search offers a hamper choice; the favourites search gets an empty
			// StringItem, so the form always has three items.
			items[2] = nextName == "Search hamper" ?
					(Item) hamperGroup : new StringItem(null, null);
			action.data = new Object[]{"Search", "Add new food", backCommand};
			action.mode = 128;
		} else if (nextName == "Favourites") {
			if (currentHamper == favouritesHamper) {
				getSelectedItemIndex();
			} else {
				currentHamper = favouritesHamper;
			}
			display.setCurrent(null);
			// Favourites are listed sorted, while consumed items keep their stored order so that
			// list positions match consumedHamper indexes for "Save changes".
			showItems(action, StreamableVector.decodeSorted(favouritesHamper));
			action.mode = 256;
		} else if (nextName == "Consumed") {
			if (currentHamper == consumedHamper) {
				getSelectedItemIndex();
			} else {
				currentHamper = consumedHamper;
			}
			display.setCurrent(null);
			Vector foodItems = StreamableVector.decodeAll(currentHamper);
			showItems(action, foodItems);
			action.mode = 256;
		} else if (nextName == "Search") {
			// Works in two phases. The first call starts the search and returns a "Searching..."
			// form with a 500 ms timeout, and calls while searchForm is set do nothing. Once a
			// Timeout has set searchResults, the next call shows them, and finally clears both
			// fields so that even after an error the next search starts fresh.
			if (searchResults == null) {
				if (searchForm == null) {
					if (currentHamper != favouritesHamper) {
						if (!checkSelectedHamper()) {
							return;
						}
					}
					searchText = searchField.getString().toLowerCase();
					if (searchText.trim().length() == 0) {
						return;
					}
					if (currentHamper != favouritesHamper) {
						int searchBase = hamperGroup.getSelectedIndex();
						// If another hamper was selected since the cached one was opened, the
						// cache is dropped and the new index is stored in byte 2.
						if (searchHamper != null && searchBase != getByte(2)) {
							searchHamper = null;
							setByte(2, searchBase);
						}
						if (searchHamper == null) {
							display.setCurrent(null);
							searchHamper = openHamper(searchBase);
							currentHamper = searchHamper;
						}
					}
					int selection = searchTypeGroup.getSelectedIndex();
					setByte(1, selection);
					searchForm = new Form( "Searching..." );
					action.value = searchForm;
					action.mode = 256;
					action.data = new Object[]{"Stop search"};
					action.timeout = 500;
					// Index 0 is "Part Words", so true asks for part-word matching.
					currentHamper.search(searchText, selection == 0, searchForm);
				}
			} else {
				try {
					if (currentHamper.getError() != null) {
						throw currentHamper.getError();
					}
					showItems(action, searchResults);
				} finally {
					searchForm = null;
					searchResults = null;
				}
			}
		} else if (nextName == "Previous" || nextName == "Next") {
			// Paging rebuilds the list from resultItems, which showItems set earlier.
			pageIndex += nextName == "Previous" ? -1 : 1;
			Vector localCommands = new Vector();
			buildItemList(action, localCommands);
			action.mode = 8;
			action.data = localCommands;
		} else if (nextName == "Food Item") {
			showFoodDetail(action);
		} else if (nextName == "Change Values" || nextName == "Change Portion") {
			// "Change Portion" shows name, measure and portion; "Change Values" adds one field per
			// nutrient, filled from the detail texts with their padding trimmed.
			editingValues = true;
			int itemCount = 3;
			if (nextName == "Change Values") {
				editingValues = false;
				itemCount += UiText.LABELS.length;
			}
			formItems = new Item[ itemCount ];
			int i = 0;
			formItems[ i++ ] = new TextField(null, stripPortion(currentFood), 200, TextField.ANY);
			currentPortion = parsePortion(currentFood);
			String value = currentPortion.formatValue();
			measureChoice = createMeasureGroup();
			measureChoice.setSelectedIndex(currentPortion.metric ? 0 : 1, true);
			portionField = new TextField("Portion Size", value, 12, TextField.DECIMAL);
			formItems[i++] = measureChoice;
			formItems[i++] = portionField;
			if (!editingValues) {
				for (int j = 0; j < UiText.LABELS.length; j++) {
					StringItem next = (StringItem) detailItems[j + 1];
					String nextTitle = WeightCodec.unitName(j, false);
					String nextValue = next.getText();
					if (nextValue != null) {
						nextValue = nextValue.trim();
					}
					formItems[i++] = new TextField(nextTitle, nextValue, 6, TextField.DECIMAL);
				}
			}
			action.value = formItems;
			action.data = new Object[]{backCommand, "Set"};
		} else if (nextName == "Add new food") {
			// The default portion follows the stored measure in byte 0: 100 for grams, 4 for
			// ounces.
			currentValues = WeightCodec.zeroWeights();
			int itemCount = UiText.LABELS.length + 3;
			formItems = new Item[ itemCount ];
			int i = 0;
			formItems[i++] = new TextField(null, "", 200, TextField.ANY);
			int measureIndex = getByte(0);
			measureChoice = createMeasureGroup();
			measureChoice.setSelectedIndex(measureIndex, true);
			formItems[i++] = measureChoice;
			formItems[i++] = new TextField("Portion Size",
					 measureIndex == 0 ? "100" : "4", 12, TextField.DECIMAL);
			for (int j = 0; j < UiText.LABELS.length; j++) {
				String nextTitle = WeightCodec.unitName(j, false);
				formItems[i++] = new TextField(nextTitle, "", 6, TextField.DECIMAL);
			}
			action.value = formItems;
			action.data = new Object[]{backCommand, "Save new food", "Add new to total"};
		} else {
			super.handleCommand(action);
		}
	}

	/**
	 * Reads formItems in layout order: 0 is the name, 1 the measure, 2 the portion, and 3 onward
	 * the nutrient values. Returns true only if every item was read. The first error is shown with
	 * its text for 30 seconds and stops the loop, and an empty form returns false.
	 */
	private boolean saveFoodItem() {
		boolean resetPortion = false;
		for (int i = 0; i < formItems.length; i++) {
			resetPortion = true;
			Item formItem = formItems[i];
			String title = formItem.getLabel();
			String text = "";
			try {
				if (i == 0) {
					text = ((TextField) formItem).getString().trim();
					if (text.length() == 0) {
						throw new Exception( "Name can not be blank" );
					}
					text = text.toUpperCase();
					currentFood = text;
				} else if (i < 3) {
					if (formItem instanceof ChoiceGroup) {
						int selection = measureChoice.getSelectedIndex();
						setByte( 0, selection);
					} else {
						text = ((TextField) formItem).getString().trim();
						if (text.length() > 0) {
							int selection = measureChoice.getSelectedIndex();
							// The measure turns the number into a weight text, so "50" with Oz
							// selected becomes "50oz".
							text = text + (selection == 0 ? "g" : "oz");
							currentPortion = new Weight( text );
						}
						// A blank portion keeps the previous portion, and 100 g is used only when
						// there is none.
						if (currentPortion == null) {
							currentPortion = new Weight( 100, true );
						}
						int value = currentPortion.getValue();
						if (portionGauge != null) {
							portionGauge.setMaxValue(value + 10);
							portionGauge.setValue(value);
						}
						// Relies on item 0 having already set currentFood, to which the portion
						// suffix is appended.
						currentFood = currentFood + Weight.describe(currentPortion);
					}
				} else {
					text = ((TextField) formItem).getString().trim();
					int valueIndex = i - 3;
					FixedDecimal value = WeightCodec.parseWeight(text);
					value = currentPortion.applyFactor(value);
					currentValues[valueIndex] = value;
				}
			} catch (Exception ex) {
				String message = ex.getMessage();
				if (message == null) {
					message = "Invalid property value";
				}
				display.showForm(message + " " + text, 30000);
				resetPortion = false;
				break;
			}
		}
		return resetPortion;
	}

	private HamperDatabase currentHamper;
	private FixedDecimal[] currentValues;
	private String currentFood;
	private Item[] detailItems;
	private int lastPortion;
	private Weight currentPortion;
	private Gauge portionGauge;
	private StringItem foodLabel;
	private Object searchForm;
	private String searchText;
	private Vector searchResults;

	/**
	 * Returns -1 when no list exists or nothing is selected.
	 */
	private int getSelectedItemIndex() {
		int selected = -1;
		if (itemList != null) {
			selected = itemList.getSelectedIndex();
		}
		return selected;
	}

	private String getSelectedItemName() {
		int selected = getSelectedItemIndex();
		if (selected >= 0) {
			return itemList.getString(selected);
		} else {
			return null;
		}
	}

	/**
	 * Starts as the platform's list select command and becomes chooseCommand once buildItemList
	 * installs it.
	 */
	public Command listSelectCommand = List.SELECT_COMMAND;

	/**
	 * An empty result shows "0 items found", and for favourites still offers adding and archiving.
	 * Otherwise it keeps the content and starts at page 0.
	 */
	private void showItems(Action action, Vector content) throws Exception {
		int length = content.size();
		Vector commands = new Vector();
		if (length == 0) {
			action.value = "0 items found";
			commands.addElement(backCommand);
			if (currentHamper == favouritesHamper) {
				commands.addElement("Add new food");
				commands.addElement("Archive");
			}
		} else {
			resultItems = content;
			pageIndex = 0;
			buildItemList(action, commands);
		}
		action.mode = 8;
		action.data = commands;
	}

	private Vector resultItems;
	private int pageIndex;
	private List itemList;

	/**
	 * With 23 items on page 1, start is 10, and 23 - 10 = 13 > 10 adds "Next" and sets end to 20.
	 * Page 1 also gets "Previous" and the title "11-20 / 23". Page 2 ends at 23 with no "Next". A
	 * single page keeps the action's name.
	 */
	private void buildItemList(Action action, Vector commands ) {
		itemList = new List( action.name, List.IMPLICIT);
		int startIndex = itemsPerPage * pageIndex;
		int endIndex;
		if ((endIndex = resultItems.size()) - startIndex > itemsPerPage) {
			commands.addElement( "Next" );
			endIndex = startIndex + itemsPerPage;
		}
		if (pageIndex > 0) {
			commands.addElement( "Previous" );
		}
		if (pageIndex > 0 || endIndex < resultItems.size()) {
			action.name = (startIndex + 1) + "-" + endIndex + " / " + resultItems.size();
			itemList.setTitle(action.name);
		}
		while (startIndex < endIndex) {
		// create a list for the results page
			itemList.append((String) resultItems.elementAt(startIndex), null);
			startIndex++;
		}
		try {
			// A failure to install the select command is ignored, and listSelectCommand then keeps
			// its previous value.
			itemList.setSelectCommand(chooseCommand);
			listSelectCommand = chooseCommand;
		} catch (Exception ex) {
		}
		commands.addElement(backCommand);
		// While search results are shown, favourites leave out searching, "Delete All" and
		// "Archive".
		if (currentHamper == favouritesHamper) {
			if (searchResults == null) {
				commands.addElement("Search favourites");
			}
			commands.addElement("Add new food");
			commands.addElement("Delete");
			if (searchResults == null) {
				commands.addElement("Delete All");
				commands.addElement("Archive");
			}
		}
		if (currentHamper == consumedHamper) {
			commands.addElement("Delete");
		}
		action.value = itemList;
	}

	/**
	 * Favourites and consumed names carry a portion suffix, which becomes the starting portion;
	 * main-hamper foods start at 100 g. The nutrient texts are left empty here and filled by the
	 * first Timeout, because lastPortion is 0.
	 */
	private void showFoodDetail(Action item) throws Exception {
		lastPortion = 0;
		currentPortion = new Weight(100, true);
		byte[] foodDetail;
		if (currentHamper == favouritesHamper || currentHamper == consumedHamper) {
			foodDetail = currentHamper.find(currentFood);
			try {
				currentPortion = parsePortion(currentFood);
			} catch (Exception ex) {
			}
		} else {
			foodDetail = searchHamper.find(currentFood);
		}
		WeightCodec weightCodec = new WeightCodec(foodDetail);
		currentValues = weightCodec.toWeights();
		// Layout: the gauge at 0, one StringItem per nutrient, then the food label last; "Change
		// Values" reads the nutrient texts at j + 1.
		detailItems = new Item[1 + UiText.LABELS.length + 1];
		int i = 0;
		int currentWeight = currentPortion.getValue();
		String caption = "Portion Size";
		portionGauge = new Gauge(caption, true, currentWeight + 10, currentWeight);
		portionGauge.setLayout(Item.LAYOUT_CENTER);
		detailItems[i++] = portionGauge;
		for (int valueIndex = 0; valueIndex < UiText.LABELS.length; valueIndex++) {
			StringItem nextItem = new StringItem(
					WeightCodec.unitName(valueIndex, false) + " " + "", null);
			nextItem.setFont(smallFont);
			detailItems[i++] = nextItem;
		}
		foodLabel = new StringItem(currentFood, null);
		detailItems[i] = foodLabel;
		item.name = "Food Item";
		item.value = detailItems;
		String changeCommandName = "Change Values";
		if (currentHamper == consumedHamper) {
			item.data = new Object[]{"Save changes", backCommand, "Change Portion", changeCommandName};
		} else {
			item.data = new Object[]{"Add to total", "Save in favourites", "Change Portion", changeCommandName, "Main", backCommand};
		}
		item.timeout = 100;
	}

	private TextField searchField;
	private Item[] formItems;
	private boolean portionChanged;

	/**
	 * "APPLE [50g]" gives "APPLE"; a name without " [" is returned unchanged.
	 */
	private static String stripPortion(String currentFood) {
		String result = currentFood;
		int index;
		if ((index = currentFood.indexOf(" [")) >= 0) {
			result = currentFood.substring(0, index);
		}
		return result;
	}

	/**
	 * Parses the text between " [" and the next "]", so "APPLE [50g]" gives Weight("50g"). A
	 * missing marker or text that fails to parse gives 100 g.
	 */
	private static Weight parsePortion(String currentFood) {
		Weight weight = new Weight( 100, true );
		int index;
		int tokenLength = " [".length();
		try {
			if ((index = currentFood.indexOf(" [")) != -1) {
			String next = currentFood.substring(index + tokenLength);
				if ((index = next.indexOf("]")) != -1) {
					weight = new Weight(next.substring(0, index));
				}
			}
		} catch (Exception ex) {
		}
		return weight;
	}

	private boolean editingValues;
	private TextField portionField;
	private ChoiceGroup measureChoice;

	/**
	 * The stream is closed once the database is built, even if building fails; with no source it
	 * throws "<name> not found".
	 */
	private HamperDatabase openHamper(int hamperCode) throws Exception {
		ObjectStreamer stream = openHamperRecords(hamperCode, 10000);
		if (stream != null) {
			try {
				return new HamperDatabase(this, hamperCode, stream);
			} finally {
				stream.close();
			}
		} else {
			throw new Exception( getHamperName(hamperCode) + " not found" );
		}
	}

	/**
	 * Uses the name read from the hamper header, or HamperDatabase's name when none was read.
	 */
	public final String getHamperName(int hamperCode) {
		String name = hamperNames[hamperCode];
		if (name == null) {
			name = HamperDatabase.hamperName(hamperCode);
		}
		return name;
	}

	/**
	 * Tries a .dat file in the hamper directory, then the record numbered by hamperNumber in the
	 * shared "Hampers" store, then HamperDatabase.openHamperStream. Store errors are ignored so
	 * the next source is tried. minSize is 10000 for a full open and 256 when only the header is
	 * read.
	 */
	private ObjectStreamer openHamperRecords(int hamperCode, int minSize) {
		ObjectStreamer stream = null;
		String fileName = HamperDatabase.hamperName(hamperCode) + ".dat";
		InputStream fileStream = openHamperFile(fileName);
		if (fileStream == null) {
			try {
				openSharedStore("Hampers", true, true, true);
				byte[] hamperData = super.readRecord( "Hampers", HamperDatabase.hamperNumber(hamperCode) );
				if (hamperData != null) {
					stream = new ObjectStreamer();
					stream.setInputBytes( hamperData );
				}
			} catch (Exception ex) {
			}
		}
		if (fileStream != null) {
		} else if (stream == null) {
			fileStream = HamperDatabase.openHamperStream(this, fileName);
		}
		if (fileStream != null) {
			stream = new ObjectStreamer();
			ResettableInputStream inStream = new ResettableInputStream(fileStream, minSize);
			stream.setInput(new DataInputStream(inStream));
		}
		return stream;
	}

	/**
	 * Opens a file only when file connections exist, setting byte 3 is not "No", a directory is
	 * set, access was never denied and the name is marked present. A SecurityException stops all
	 * later tries, while any other failure marks only that file missing.
	 */
	public final InputStream openHamperFile(String fileName) {
		InputStream fileStream = null;
		if (hasFileConnection() && getByte(3) != 0) {
			if (Session.hamperDirectory != null) {
				if (!fileAccessDenied) {
					Object mayExist = hamperFiles.get(fileName);
					if (mayExist == presentMarker) {
						String fileUrl = "file://" + (Session.hamperDirectory == null ? "" : Session.hamperDirectory) + fileName;
						try {
							fileStream = Connector.openInputStream(fileUrl);
						} catch (SecurityException ex) {
							fileAccessDenied = true;
						} catch (Exception notFound) {
							hamperFiles.put(fileName, missingMarker);
						}
					}
				}
			}
		}
		return fileStream;
	}

	/**
	 * True for a licensed level below 15.
	 */
	public final boolean hasExpiry() {
		return isLicenced() && licenceLevel < maxLicenceLevel();
	}

	public final byte maxLicenceLevel() {
		return (byte) 15;
	}

	public final void showUpgradeInfo() {
		if (pendingEvents.size() == 0) {
			postAlert("Information", "Please visit http://vendor.example/shop/kcalupg.html for upgrade information" );
		}
	}

	/**
	 * A level of 0 is replaced according to fullVersion or the simple class name. The mask equals
	 * the level, and an unlicensed copy keeps only bit 0. Each hamper's header is then read to
	 * list its name with any "not installed" or "not licensed" note.
	 */
	public final void refreshHampers() {
		if (licenceLevel == 0) {
			if (this.fullVersion) {
				licenceLevel = 1;
			} else if (simpleClassName(getClass()).equals("KCalLite")) {
				licenceLevel = 0;
			} else if (simpleClassName(getClass()).equals("KCal")) {
				licenceLevel = 7;
			}
		}
		licenseMask = licenceLevel;
		if (!isLicenced()) {
			licenseMask = licenseMask & 1;
		}
		hamperGroup.deleteAll();
		for (int i = 0; i < hamperNames.length; i++) {
			String appendName = HamperDatabase.hamperName(i);
			Image hamperImage = loadImage("/images/kcalHamperIcon.png");
			boolean exists = false;
			ObjectStreamer stream;
			if ((stream = openHamperRecords(i, 256)) != null) {
				exists = true;
				try {
					// If the name cannot be read, the hamper still counts as installed under its
					// default name.
					String nextName = HamperDatabase.readName(stream);
					hamperNames[i] = nextName;
					appendName = nextName;
				} catch (Exception readFailure) {
				}
				stream.close();
			}
			if (exists) {
				if ((licenseMask & (1 << i)) == 0) {
					appendName += " " + "not licensed";
				}
			} else {
				appendName += " " + "not installed";
				hamperImage = null;
			}
			hamperGroup.append(appendName, hamperImage);
		} // the group changed, so reset a stored index beyond its size
		int selectedHamperIndex = getByte(2);
		if (selectedHamperIndex > hamperGroup.size()) {
			setByte(2, 0);
			selectedHamperIndex = 0;
		}
		hamperGroup.setSelectedIndex(selectedHamperIndex, true);
	}

	/**
	 * A licensed level of 7 gives "(U7)", and level 0 gives an empty label.
	 */
	public final String getLicenceLabel() {
		String licenceLabel;
		if (!isLicenced()) {
			licenceLabel = "(Unlicensed)";
		} else {
			licenceLabel = (licenceLevel == 0 ? "" : "(U" + licenceLevel + ")");
		}
		return licenceLabel;
	}

	public final String getArchiveName() {
		return "RSArchive";
	}

	public final int getMaxArchiveSets() {
		return 1;
	}

	public static String getArchiveHeader() {
		return "KCal Favourites";
	}

	/**
	 * The header text must match getArchiveHeader exactly, or an exception is thrown.
	 */
	public final TextData parseArchiveHeader( byte[] data ) throws Exception {
		TextData header = new TextData(data);
		if (!header.getText().equals(getArchiveHeader())) {
			throw new Exception( "Invalid Archive header" );
		}
		return header;
	}

	public final RecordStore openArchiveStore( String setName ) throws Exception {
		return openRecordStore( setName, "Example Vendor", getArchiveName() );
	}

	/**
	 * Backup writes the favourites to record 2 and then the header to record 1 without asking.
	 * Restore checks the header first, asks for confirmation, then loads record 2 and marks it
	 * dirty so that onClose stores it.
	 */
	public final void backupOrRestore(String setName, boolean backup) throws Exception {
		RecordStore store = null;
		try {
			store = openArchiveStore( setName );
			TextData header = null;
			if (backup) {
				header = new TextData(getArchiveHeader().getBytes());
			} else {
				header = parseArchiveHeader( store.getRecord( 1 ) );
			}
			String setDescription = setName + ", " + ArchiveSetsMidlet.describeStore( store );
			if (backup || confirm("Restore", "Restore favourites from " + setDescription + "?")) {
				if (backup) {
					writeRecordTo( store, 2, favouritesHamper.toByteArray());
					writeRecordTo( store, 1, header.toByteArray());
				} else {
					favouritesHamper = HamperDatabase.load(this, -2, store.getRecord(2));
					favouritesHamper.dirty = true;
				}
			}
		} finally {
		// always close the store, also on failure
			if (store != null) {
				closeArchive( setName );
			}
		}
	}

	/**
	 * Closes the archive store through closeStore.
	 */
	public final void closeArchive( String setName ) {
		closeStore( setName );
	}

}
