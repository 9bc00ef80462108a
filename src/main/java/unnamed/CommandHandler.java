package unnamed;

/**
 * Menu controller requires callback for executing commands and describing history
 *
 */
public interface CommandHandler {
    /**
     * fill in the action's value and commands for the action's name
     * @param action to lookup state from it's name
     * @throws Exception 
     */
    public void handleCommand(Action action) throws Exception;
    
    /**
     * @param action with the chosen command and its label
     * @return a label for the next command, or null if handled
     * @throws Exception 
     */
    public String getNextLabel(Action action) throws Exception;
}
