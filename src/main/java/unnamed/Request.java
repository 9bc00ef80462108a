/*
 * Carries one event between the controller and a Screen. The name selects the handler, and the
 * Screen writes its results back into the same object: FileChooser sets name, data, extra and mode
 * when it shows its list and reads label to tell commands apart.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/**
  * Objects of this class are passed to Screen objects during event handling to
  * indicate the requested action.  The meaning of the fields varies by event
  */
public final class Request {
   
   /**
    * Name/Identifier for the action
    */
   public String name;

   /**
    * Data for the message to the active Screen
    */
   public Object data;

   /**
    * Optional extra data object
    */
   public Object extra;

   /**
    *  Display mode for the requested screen
    */ 
   public int mode;

   /**
    * Alternative numeric identifier
    */
   public int code;

   /**
    * Alternative means of identifying the command
    */
   public Command command;

   /**
    * Optional label for this request, such as the label of the command
    */
   public String label;

   /**
    * Optional string reserved for any extra comments or instructions
    */
   public String help;

   /**
    * Fields a constructor does not set keep Java defaults: null for references and zero for mode
    * and code.
    */
   public Request(String newName) {
      name = newName;
   }

   public Request(String newName, Object newData) {
      name = newName;
      data = newData;
   }
   
   public Request(String newName, Object newData, Object newExtra) {
      name = newName;
      data = newData;
      extra = newExtra;
   }
}
