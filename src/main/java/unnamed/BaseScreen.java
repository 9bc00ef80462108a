/*
 * Gives Screen implementations a shared base that holds a title and an application context. It
 * supplies a destroy and a handleCommand that do nothing and a nextScreen that returns null, so
 * subclasses override only the steps they use.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

/**
  * Provides default implementations of the Screen interface methods
  */
public class BaseScreen implements Screen {
   
   /**
    * Title of this Screen.  Requests whose name matches it are handled by
    * this Screen
    */
   public String title;

   /**
    * Application context created for the MIDlet passed to the constructor
    */
   public AppContext appManager;

   /**
    * Convenience constructor for BaseScreen instances.  When passed in 
    * automatically creates an AppContext object for the instance
    */
   public BaseScreen(MIDlet parent, String newTitle) 
   {
      title = newTitle;
      // Every instance gets its own context from AppContext.create, which subclasses reach through
      // appManager, as FileChooser does for showError.
      appManager = AppContext.create(parent);
   }
   
   /**
    * Do nothing method for pre-destruction actions
    */
   public void destroy() {}
   
   /**
    * Doesn't modify the message argument
    */
   public void handleCommand(Request r) throws Exception {}
   
   /**
    * Do nothing in case there are no following screens
    */
   public String nextScreen(Request r) throws Exception { return null; }  
}
