package unnamed;

import javax.microedition.midlet.MIDlet;

public class BaseApp implements CommandHandler {
    public String title;
    public MenuController host;

    public BaseApp(MIDlet owner, String title) {
        this.title = title;
        host = MenuController.getInstance(owner);
    }

    /**
     * Releases any resources held by this entry.  Does nothing by
     * default; subclasses may override it.
     */


    public void destroy() { }


    /**
     * Handles the given action.  Does nothing by default.
     *
     * @param action the action to handle
     *
     */


    public void handleCommand(Action action)  throws Exception {
    }


    /**
     * Returns the label for the given action.
     *
     * @param action the action to look at
     *
     * @return always null by default
     *
     */


    public String getNextLabel(Action action)  throws Exception {
        return null;
    }
    
}
