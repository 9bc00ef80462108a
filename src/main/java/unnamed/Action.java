package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Holds the values passed to and from the command interface.
 *
 */


public final class Action {

    public String name;   // descriptive name
    public Object value;   // data value
    public Object data;
    public int    timeout; // ms to wait for a command, zero for no limit
    public String label;
    public String hint;
    public Command command;
    public int mode;
    
    public Action(String name) {
        this.name = name;
    }
    
    public Action(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public Action(String name, Object value, Object data) {
        this.name = name;
        this.value = value;
        this.data = data;
    }

}
