package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;

/**
 * Selectable item.  Used to represent a setting's item on a selectable
 * screen, holding where the setting is stored and the value last selected.
 *
 */


public final class SelectableItem {


    public int offset, length, defaultValue; // place, size and default of the stored setting
    public int selectedIndex;       // last selection value set
    private Item item;              // the item holding the selection
    

    /**
     * Construct a selection map entry for an item on a screen.
     *
     * @param offset, length Place and number of bytes of the setting in the stored data
     * 
     * @param defaultValue Value the setting is reset to
     *
     * @param item Pointer to an Item
     *
     */


    public SelectableItem(int offset, int length, int defaultValue, Item item) {
        this.offset = offset;
        this.length = length;
        this.defaultValue = defaultValue;
        this.item = item;
    }


    /** Set the selection value for the entry and apply it to the
     * ChoiceGroup or Gauge.
     *
     * @param selection the position to set the item to
     *
     * @return the Item
     *
     */


    public final Item setSelection(int selection) {

        selectedIndex = selection;
        
        if (item instanceof ChoiceGroup) {
            ChoiceGroup group = (ChoiceGroup) item;
            group.setSelectedIndex(selection, true);
        } else if (item instanceof Gauge) {
            Gauge gauge = (Gauge) item;
            gauge.setValue(selection);
        }

        return item;
        
    }


    /**
     * Return the current position selected.  For a ChoiceGroup this will be the
     * selectedIndex.  For a gauge, this returns the gauge value.
     * 
     * @return the current selection, or Integer.MIN_VALUE if it has not
     * changed
     *
     */


    public final int getSelection() {
        
        int selection = selectedIndex;
        
        if (item instanceof ChoiceGroup) {
            ChoiceGroup group = (ChoiceGroup) item;
            selection = group.getSelectedIndex();
        } else if (item instanceof Gauge) {
            Gauge gauge = (Gauge) item;
            selection = gauge.getValue();
        }

        if (selection == selectedIndex) {
            selection = Integer.MIN_VALUE; // no change
        }

        return selection;
        
    }


}
