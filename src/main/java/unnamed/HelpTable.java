package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;

/**
 *
 * Manages a hashtable of messages where the Hash key is either the Command
 * label which the message is about, or some other key and the the message.
 *
**/


public final class HelpTable extends Hashtable {


    /**
     * Creates new initialised database of help information packaged
     * as a Hashtable with lookup keys of labels of commands which the
     * help is about and a message describing the command.
     * 
     */

    
    public HelpTable() {

	put("Main Help",
	    "Main application menu.");

	put("Licence", 
	    "License the application.");
	
	put("Uninstall Licence",
	    "Remove the software licence from this phone, to re-use on another.");

    }


    /**
     *
     * @param key Either a Command object or a Command's label (as an Object)
     *
     * @return the key followed by its help message, or null if there
     * is no help for it
     *
     */


    public final String getHelp(Object key) {
        
        if (key instanceof Command) {
            key = ((Command) key).getLabel();
        }
        
	String help = (String) get(key);

	if (help != null) {
	    help = key + ": " + help;
	}
	
        return help;

    }

}
