/*
 * Keeps food entries as packed byte arrays in PackedWeights layout, with the weight header first
 * and the name bytes after it, and serializes the whole list through a DataWriter. write splits
 * every entry into its name text and its weight shorts. It stores all weights in one flat array,
 * and stores the names as concatenated chunks with one offset per entry. toByteArray runs write on
 * a static writer under a lock. Static helpers turn a vector of packed entries into plain or
 * sorted names, and the add methods pack new entries.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
  * A list of packed food entries (a name with its weights) that can be
  * serialized.
  *
  * Serialized format
  * long  Format version (7)
  * String  Title of the list
  * int  Number of entries in the list
  * int  Number of weights per entry
  * int  Version of the list
  * int[n] Offset of each entry's name within the concatenated names
  * short[n*count] The weights of each entry in the order given in UiText.LABELS
  * The names as a vector of concatenated strings, or the warning instead
  */
public class FoodList extends Vector {

   /**
    * Version number written with the list
    */
   private int version;
   /**
    * When set, write stores this string in place of the names, and elements prints it as a
    * warning; the entries are still enumerated and their weights written.
    */
   public String warning;
   private String title;
   /**
    * Shared by every FoodList, so toByteArray holds its lock for the whole serialization.
    */
   public static final DataWriter serializer = new DataWriter();
   
   public FoodList(String newTitle, int newVersion) {
      setInfo(newTitle, newVersion);
   }
   
   public FoodList() {}
  
   public final void setInfo(String newTitle, int newVersion) {
      title = newTitle;
      version = newVersion;
   }

   /**
    * Reads the next object from the DataWriter as the PackedWeights data for
    * an item
    */
   public static byte[] readBytes(DataWriter rmsIn) throws Exception {
      // A ClassCastException results if the next object is not a byte array.
      return (byte[]) rmsIn.readObject();
   }

   /**
    * Stores information from the object in the given DataWriter in the format
    * specified in the class documentation
    */
   public final void write(DataWriter rmsOut) throws IOException {
      // Format version
      rmsOut.writeLong(7L);
      rmsOut.writeUTF(title);
      int entries = this.size();
      rmsOut.writeInt(entries);
      rmsOut.writeInt(PackedWeights.count);
      rmsOut.writeInt(version);
      Vector words = new Vector();
      StringBuffer sb = new StringBuffer();
      int loc = 0;
      // One offset per entry, counted in characters across all chunks joined together, not within
      // a single chunk.
      int[] locs = new int[entries];
      // Flat array in which entry i's weights occupy positions i*count to i*count+count-1.
      short[] weights = new short[entries * PackedWeights.count];
      try {
         int i = 0;  // Position in the list
         int l = 0;  // Position in the weights array
         for(Enumeration e = this.elements(); e.hasMoreElements(); i++) {
            byte[] nextItem;
            PackedWeights pw = new PackedWeights(nextItem = (byte[]) e.nextElement());
            // loc counts the characters already moved into finished chunks, so adding the buffer
            // length gives a global offset. For example, after 100 five-character names have been
            // flushed, loc is 500 and the 101st name starts at 500.
            locs[i] = loc + sb.length();
            sb.append(PackedWeights.textOf(nextItem));
            // Do the weight for the food
            short[] s = pw.toShortArray();
            for (int k = 0; k < PackedWeights.count; k++) {
               weights[l] = s[k];
               l++;
            }
            // The buffer is flushed after entries 99, 199 and so on, so each chunk holds at most
            // 100 names.
            if (i % 100 == 99) {
               // Don't generate larger chunks than ought to be needed
               loc += sb.length();
               words.addElement(sb.toString());
               sb.setLength(0);
            }
         }
         // A trailing chunk is added only if it holds text, so an empty list writes an empty
         // vector.
         if (sb.length() > 0) words.addElement(sb.toString());
      }
      finally {
         sb = null;
      }
      // Offsets come first and then every weight entry by entry. A reader needs the entry and
      // weight counts written above to size both arrays.
      rmsOut.writeInts(locs);
      for (int i = 0; i < weights.length; i++) rmsOut.writeShort(weights[i]);
      if (this.warning == null) rmsOut.writeVector(words);
      else rmsOut.writeString(this.warning);
   }

   /**
    * Serializes this food list with the shared DataWriter and returns the
    * resulting bytes
    */
   public final byte[] toByteArray() throws IOException {
      // The lock keeps the reset, write and read of one list together, so two lists never mix
      // their output in the shared writer.
      synchronized (serializer) {
         serializer.reset((DataOutputStream) null);
         write(serializer);
         byte[] aa = serializer.toByteArray();
         return aa;
      }
   }

   /** 
     * Prints a warning when this food list holds a warning string instead of
     * its names
     */
   public Enumeration elements() {
      // write enumerates through this method, so serializing a list that has a warning also prints
      // the message.
      if (warning == null) return super.elements();
      System.out.println("WARNING Cannot enumerate through this type of FoodItem "
         + warning);
      return super.elements();
   }

   /**
     * Return a vector with the names of the given encoded entries
     */
   public static Vector decodeAll(Vector encoded) {
      Enumeration e = encoded.elements();
      Vector v2 = new Vector();
      while (e.hasMoreElements()) {
         v2.addElement(PackedWeights.textOf((byte[]) e.nextElement()));
      }
      return v2;
   }
   
   /**
     * Return the names of the given encoded entries in sorted order
     * @return new Vector with the names
     */
   public static Vector sortStrings(Vector encoded) {
      // Insertion sort that scans the sorted result from its end and places each name just after
      // the last one it is not less than. Equal names therefore keep their input order. Example:
      // b, a, b gives [b], then [a, b] because "a" precedes "b" and p stays 0, then [a, b, b]. The
      // order follows String.compareTo, which compares char codes.
      Enumeration e = encoded.elements();
      Vector v2 = new Vector();
      int n1 = 0;
      while (e.hasMoreElements()) {
         byte[] tmp;
         String word = PackedWeights.textOf(tmp = (byte[]) e.nextElement());
         int p = 0, size = v2.size();
         for (int n = size - 1; n >= 0; n--) {
            n1 = word.compareTo((String) v2.elementAt(n));
            if (n1 >= 0) {
               p = n + 1;
               break;
            }
         }
         v2.insertElementAt(word, p);
      }
      return v2;
   }

   /**
     * Add an entry with the given name and Decimal weights
     */
   public final void addWeights(String foodName, Decimal[] weights) {
      // weights must hold at least PackedWeights.count Decimals. encode normalizes each non-zero
      // one in place, so the caller's Decimals may change.
      short[] s = PackedWeights.toShorts(weights);
      addEntry(foodName, s);
   }

   public final void addEntry(String name, short[] weights) {
      // Name bytes use the platform default charset, which is also what PackedWeights.textOf uses
      // to decode them.
      PackedWeights packer = new PackedWeights(name.getBytes(), weights);
      addElement(packer.data);
   }

}
