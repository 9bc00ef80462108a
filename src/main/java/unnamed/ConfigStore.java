/*
 * Keeps the application's configuration as one byte array in record 1 of the store named
 * recordStoreName, loaded on start and written back on close. startApp opens the store, and if
 * reading fails it deletes and recreates the store. Whenever nothing usable was loaded, it calls
 * onReset. The setup menu shows one selectable item per setting, seeded from the byte at that
 * item's offset, and stores the chosen indexes back into those bytes after the menu returns.
 */
package unnamed;

import javax.microedition.lcdui.Item;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class ConfigStore extends BrandedMidlet {
  public byte[] data;

  public static int minDataLength() {
    return 100;
  }

  public void startApp() throws MIDletStateChangeException {
    startDepth++;
    super.startApp();
    boolean loaded = false;
    try {
      openRecordStore(recordStoreName, true);
      try {
        onLoad();
        loaded = true;
      } catch (RecordStoreException ex) {
        // unreadable store: discard it and start again with an empty one
        closeStore(recordStoreName);
        try {
          RecordStore.deleteRecordStore(recordStoreName);
        } catch (Exception ex1) {
        }
        openRecordStore(recordStoreName, true);
      }
    } catch (Exception ex) {
    }
    // Resets when loading failed or the data is missing or shorter than minDataLength; for
    // example, a 60-byte record against the minimum of 100 is reset.
    if (!loaded || data==null || data.length<minDataLength()) {
      onReset();
    }
    startDepth--;
  }

  public void onLoad()  throws Exception {
    super.onLoad();
    data = readRecord(recordStoreName, 1);
  }

  public void onClose() throws Exception {
    super.onClose();
    writeRecord(recordStoreName, 1, data);
  }

  public final void setByte(int index, int b) {
    data[index] = (byte)b;
  }

  public final int getByte(int index) {
    // Returns the signed byte, so stored values above 127 come back negative.
    return data[index];
  }

  public final void writeLong(int index, int size, long value) {
    LicensedMIDlet.writeLong(value, data, index, size);
  }

  /**
  * @sideeffect Start of execution path for selecting and changing user options. 
  **/
  public final void showSetupMenu(SelectableItem[] setupElements) {
    Item[] items = new Item[setupElements.length];
    for (int i=0; i<setupElements.length; i++) {
      SelectableItem item = setupElements[i];
      int index = getByte(item.offset);
      items[i] = item.setSelection(index);
    }
    Action okAction = new Action("Setup", items, okCommand);
    okAction.mode = 134;
    display.runMenu(okAction);
    applySettings(setupElements);
    display.refreshDisplay();
  }

  public void applySettings(SelectableItem[] setupElements) {
    for (int i=0; i<setupElements.length; i++) { 
      SelectableItem ch = setupElements[i];
      int selection = ch.getSelection();
      // Integer.MIN_VALUE marks an item with no selection, and its byte is left unchanged.
      if (selection!=Integer.MIN_VALUE) {
        setByte(ch.offset, selection);
      }
    }
  }

}
