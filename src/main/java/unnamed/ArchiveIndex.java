package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

/**
 * An index of an archive set, holding a name and a size for each
 * entry, stored as a '|' separated record.
 *
 */


public final class ArchiveIndex {

    public  String  name;  // name of this index
    private Vector  names; // source name for each archive entry
    private Vector  sizes; // size for each entry


    /**
     * Parses an index record of the form name|entry|size|entry|size|...
     *
     */
    
    
    public ArchiveIndex(String record) throws RecordStoreException {

        try {
            
            int pos = record.indexOf('|');
            
            if (pos == -1) {
                pos =  record.length();
            }
            
            name = record.substring(0, pos);

            names = new Vector();
            sizes = new Vector();

            try {
                while (true) {  // parse entry name and size pairs until none are left
                    int p1     = record.indexOf("|", pos+1);
                    int p2     = record.indexOf("|", p1+1);
                    
                    String name = record.substring(pos+1, p1);
                    String size = record.substring(p1+1, p2);
                    
                    names.addElement(name);
                    sizes.addElement(new Long(Long.parseLong(size)));
                    pos = p2;
                }
            } catch (Exception e) { }
            
        } catch (Exception e) {
            throw new RecordStoreException("Bad archive index format");
        }
        
    }


    /**
     *
     * @return the index in its '|' separated record form
     *
     */


    public final String toString() {
        
        StringBuffer buffer = new StringBuffer(name + '|');
        
        for (int i = 0; i < names.size(); i++) {
            buffer.append(names.elementAt(i).toString() + '|');
            buffer.append(sizes.elementAt(i).toString() + '|');
        }
        
        return buffer.toString();
        
    }
    
}
