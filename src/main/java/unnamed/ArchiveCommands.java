/*
 * Lets the user back up or restore favourites to one of several archive record stores. Choosing
 * the command whose name starts with this screen's title lists the readable and corrupt archive
 * sets and offers Backup, Restore and back. Choosing Backup or Restore then passes the selected
 * set to the owning CalorieScreen, which does the work while a wait screen shows. Results and
 * failures go back to the caller as text written into the same Action.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.List;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ArchiveCommands extends BaseApp {
  private CalorieScreen owner;
  private List archiveList;
  private String selectedSet;

  public ArchiveCommands(LicensedMIDlet host, String name) {
    super(host, name);
    this.owner= (CalorieScreen)host;
  }

  public final void handleCommand(Action action) throws Exception {
    String name = action.name;
    if (name.startsWith(title)) {
      // The list is kept in archiveList only when it is non-empty, so a later Backup or Restore
      // reads its selection from the last non-empty listing.
      List list = listArchiveSets();
      if (list.size()!=0) {
        archiveList = list;
        action.value = archiveList;
        Object[] options= new Object[3];
        options[0]="Backup";
        options[1]="Restore";
        options[2]=MenuController.backCommand;
        action.data= options;
        action.mode=256;
      } else {
        action.value = "No Archive Sets found\nPlease run "+owner.getArchiveName()+
        " available from calorieapp.example,"+" and try again";
        action.data = MenuController.backCommand;
      }
    } else if ((archiveList != null)&&((name=="Backup")||(name=="Restore"))) {
      int index = archiveList.getSelectedIndex();
      // getSelectedIndex returns -1 when nothing is chosen in the exclusive list.
      if (index!=-1) {
        selectedSet= archiveList.getString(index);
        selectedSet= LicensedMIDlet.labelPart(selectedSet);
        boolean doBackup= name=="Backup";
        Action waitAction = new Action(name, "Please wait");
        super.host.runMenu(waitAction);
        try {
          owner.backupOrRestore(selectedSet,doBackup);
          action.value = name + " Completed ok";
        } catch (RecordStoreException ex) {
          // Only a RecordStoreException becomes a failure message; other exceptions propagate to
          // the caller.
          action.value = name + " failed " + ex;
        }
        action.data = new Object[]{"Main"};
      } else {
        action.value = "No Archive Set selected";
        action.data = MenuController.backCommand;
      }
    } else super.handleCommand(action);
  }

  private List listArchiveSets() {
    List list = new List("Archive Set", List.EXCLUSIVE);
    Vector[] both = new Vector[]{new Vector(), new Vector()};
    for (int i=0; i<5; i++) {
      String recordStoreName = ArchiveSetsMidlet.archiveName(i);
      RecordStore rs = null;
      try {
        rs = owner.openArchiveStore(recordStoreName);
        byte[] hdr = null;
        TextData data = null; 
        boolean corrupt = false;
        try {
          hdr = rs.getRecord(1);
          if (hdr != null) data = owner.parseArchiveHeader(hdr);
        } catch (InvalidRecordIDException ex) {corrupt = true;}
        // A store whose record 1 is missing counts as corrupt, and one whose header parses counts
        // as readable. A header that parses to null leaves the store out.
        if (corrupt || data != null) {
          String label = LicensedMIDlet.joinLabel(recordStoreName,ArchiveSetsMidlet.describeStore(rs));
          if (corrupt) {
            // make sure corrupt ones appear at the end
            both[1].addElement(label);
          } else {
            both[0].addElement(label);
          }
        }
      } catch (Exception ex) {
      } finally {
        if (rs != null) owner.closeArchive(recordStoreName);
      }
    }

    // list the readable archives first, then the corrupt ones.
    for (int part=0; part<both.length; part++) {
      Enumeration labels = both[part].elements();
      // Readable labels are appended before corrupt ones, and appending stops at the owner's
      // maximum. For example, with a maximum of 3 and two readable plus two corrupt sets, only one
      // corrupt set is shown.
      while (labels.hasMoreElements() && list.size()<owner.getMaxArchiveSets()) {
        list.append((String)labels.nextElement(), null);
      }
    }
    return list;
  }

}
