/*
 * Holds a hamper of foods, each an encoded byte[] of name text and nutrient weights, and searches
 * it on a background thread. The stream constructor reads a format number, header, entry count,
 * weight stride, an optional recovery code, the name offsets and the weight table. It then either
 * splits string blobs into ready encoded entries, or keeps a label naming a stream whose entries
 * are read on demand. search starts run on a new thread, and run matches the uppercased query,
 * appends hits to a Form, rebuilds the name index and publishes sorted results.
 */
package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Form;

/**
* A list of foods with weight encoded entries for their nutritional content.
* Entries are held as encoded byte[], or are read on demand from a labelled
* hamper stream.
**/
public final class HamperDatabase extends StreamableVector implements Runnable {
  /**
   * Start position of each entry's name text within the concatenated names; each entry runs to the
   * next offset, and the last one runs to the end.
   */
  private int[] offsets;
  private short[][] weights; //data from the hamper object file read at startup.
  private StreamEnumeration reader;
  private LicensedMIDlet owner;
  
  private Thread worker;
  private String searchText;
  private boolean partWords;
  private Object resultForm;

  public Vector results;
  private Hashtable index= new Hashtable();

  private Throwable error;

  public HamperDatabase(String header, int hamperCode) {
    super(header,hamperCode);
  }

  public HamperDatabase(LicensedMIDlet host, int hamperCode, ObjectStreamer s) throws Exception {
    owner= host;
    int recordFormat= s.readInt();
    // Formats below 6 are rejected, and format 7 and later also carry a recovery code that must
    // equal hamperCode.
    if (recordFormat<6) throw new Exception("Cannot read old recordFormat: "+recordFormat);
    String hdr = s.readString();
    int count= s.readInt();
    int stride= s.readInt();
    if (recordFormat>=7) {
      // check recoveryIndex
      int recoveryIndex= s.readInt();
      if (recoveryIndex!=hamperCode) {
        throw new Exception(hamperName(hamperCode)+" is corrupt");
      }
    }
    setHeader(hdr,hamperCode);
    ensureCapacity(count);
    offsets = s.readIntArray();
    weights = new short[count][stride];
    for (int i=0; i<count; i++) {
      for (int j=0; j<stride; j++) {
        short a = (short) s.readInt();
        weights[i][j]=a;
      }
    }

    Object names = s.readObject();
    if (!(names instanceof String)) {
      Vector vec = (Vector)names;
      // split the string blobs into the entries at their offsets.
      int len=0, excess=0;
      int index=0; 
      String blob="";

      // For example, with blobs "APPLEBREAD" and "CAKE" and offsets 0, 5 and 10: entry 0 opens the
      // first blob and takes 0 to 5 (APPLE), and entry 1 takes 5 to 10 (BREAD). Entry 2's offset
      // reaches excess plus len, so it moves to the second blob with excess 10 and takes its whole
      // length (CAKE). Each entry must lie inside one blob, since its end is measured from the
      // current blob's start.
      for (int i=0; i<count; i++) {
        int left= offsets[i];
        if (left>=excess+len) {
          excess+=len;
          blob= (String)vec.elementAt(index++);
          len= blob.length();
        }

        int diff;
        if (i+1==count) diff= len;
        else diff= offsets[i+1]-excess;

        String s2 = blob.substring(left-excess,diff);
        
        try {
          // Running out of memory stops loading; entries already added are kept and the rest are
          // dropped.
          addEncodedShorts(s2,weights[i]);
        } catch (OutOfMemoryError ex) {break;}
      }
      // The weights now live inside the encoded entries, so the table is released; the stream path
      // keeps it for building entries on demand.
      weights=null;
    } else {
      // entries are read from the named hamper stream when needed
      label = (String)names;
    }
    dirty=false;
  }

  private void closeReader() {
    if (reader != null) {
      reader.closeInput();
      reader=null;
    }
  }

  /**
   * Starts a fresh worker each time, and the check in run's loops makes an older worker stop at
   * its next check. results stays null until the run finishes, so a non-null value means the
   * search is complete.
   */
  public final void search(String text, boolean partWords, Object searchHost) {
    worker = new Thread(this);
    searchText= text;
    this.partWords= partWords;
    resultForm= searchHost;
    results=null;
    error=null;
    worker.start();
  }
    
  /** 
  * Checks for the specified text in the vector of
  * hamper items.
  **/
  public final void run() {
    Vector vec= new Vector();
    // The query is uppercased, but entry text is compared unchanged, so only uppercase characters
    // in an entry can match.
    String searchUC= searchText.toUpperCase();
    int len=searchUC.length();

    InputStream in = null;
    try {

      if (label==null) {

        // scan byte[]'s directly.
        byte[] pattern= searchUC.getBytes();
        Enumeration en= elements();
        while (en.hasMoreElements() && worker==Thread.currentThread()) {
          System.out.print("s");
          byte[] weighted= (byte[])en.nextElement();
          int weightedLen=weighted.length;

          int patt=0; boolean found=false;
          int c=0, lastc;
          for (int i=WeightCodec.DATA_OFFSET; i<weightedLen; i++) {
            lastc=c;
            c= weighted[i];

            if (!found) {
              int d=pattern[patt];
              if (c==d) {
                // A first character counts only at a word start (the previous byte is not A to Z),
                // unless partWords is set; later characters extend a match already begun.
                if (partWords || patt>0 || lastc<'A' || lastc>'Z') ++patt;
                if (patt==len) found=true;
              } else {
                // After a partial match fails, i steps back so the loop resumes one position past
                // where that match began.
                i-=patt;
                patt=0;
              }
            } else {
              if (partWords) break; // no word break required
              else if (c<'A' || c>'Z') break; // enforce word break - success
              // A letter straight after the match means it ended inside a word, so the search
              // restarts. A match that reaches the end of the entry stays found. For example, PEA
              // is found in PEA SOUP, but not in PEAR unless partWords is set.
              found=false; i-=patt; patt=0; // must find further word break...
            }
          }

          if (found) {
            // add this Weighted item to vec for sorting
            String ucWeighted= WeightCodec.toText(weighted);
            vec.addElement(weighted);
            if (resultForm instanceof Form) ((Form)resultForm).append(ucWeighted);
          }
        }
      } else {
        in = openHamperStream(owner,label);
        if (in==null) throw new Exception(label+" missing");

        // state: -1 searching, 0 matched and awaiting a word break, 1 accepted
        int patt=0; int state=-1;
        int c=0, lastc=0;

        int offset=0;
        StringBuffer entry= new StringBuffer();
        for (int i=0; i<offsets.length; i++) {
          // cancel, or a newer search, changes worker and ends the scan between entries.
          if (worker!=Thread.currentThread()) break; // cancelled

          // now move to the next basket item, accumulate chars as we go
          int needed= offsets[i];
          // skip may move fewer bytes than asked, so offset advances only by the count actually
          // skipped.
          offset+= in.skip(needed-offset);

          entry.setLength(0);
          state=-1; patt=0; lastc=0;
          int end= (i+1<offsets.length) ? offsets[i+1] : Integer.MAX_VALUE;
          while (offset<end && (c= in.read())!=-1) {
            ++offset;
            entry.append((char)c);

            if (state<0) {
              int d=searchUC.charAt(patt);
              if (c==d) {
                if (partWords || patt>0 || lastc<'A' || lastc>'Z') {
                  if (patt==0) in.mark(len);
                  ++patt;
                }
                if (patt==len) state=0;
              } else {
                if (patt>0) {
                  // reset any partials included
                  entry.setLength(entry.length()-patt);
                  // Rewinds to just after the first matched character, and the entry text and
                  // offset are cut back by the same patt characters, so a match starting one
                  // position later is retried. For example, with entry XPEX and query PEA, the
                  // final X mismatch trims XPEX to XP, then E and X are read again.
                  in.reset();
                  offset-=patt;
                }

                patt=0;
              }
            } else if (state==0) {
              if (partWords) state=1; // no requirement for end word break
              else if (c>='A' && c<='Z') {
                state=-1; // must find further word break...
                if (patt>0) {
                  // reset any partials
                  entry.setLength(entry.length()-patt);
                  in.reset();
                  offset-=patt;
                }
                patt=0;
              } else state=1; // hit word break - success
            }

            lastc=c;
          }

          // A state of 0 at the entry's end also counts as a hit, with the end serving as the word
          // break.
          if (state>=0) {
            // add this Weighted entry to vec for sorting later
            String ucEntry= entry.toString();
            WeightCodec item = new WeightCodec(ucEntry.getBytes(),weights[i]);
            vec.addElement(item.data);
            if (resultForm instanceof Form) ((Form)resultForm).append(ucEntry);
          }
        }
      }
    } catch (Throwable ex) {
      this.error= ex;
    } finally {
      closeReader();
      if (in != null) {
        try {
          in.close();
        } catch (Exception ex) {}
      }
    }

    // The index is rebuilt from this run's hits only, even after an error, so find can answer
    // names just shown without scanning.
    index= new Hashtable();
    for (int i=0; i<vec.size(); i++) {
      byte[] entryBytes= (byte[])vec.elementAt(i);
      index.put(WeightCodec.toText(entryBytes),entryBytes);
    }

    results= StreamableVector.decodeSorted(vec);
  }

  public final void cancel() {
    worker=null; // stops the search loop
  }
 
  public final Exception getError() {
    // Errors such as OutOfMemoryError are wrapped into an Exception carrying their text, so
    // callers handle one type.
    if (error!=null && !(error instanceof Exception)) {
      error = new Exception(error.toString());
    }
    return (Exception) error;
  }

  /**
  * @return the specified element as byte[].
  */
  public final byte[] find(String name) {
    byte[] bytes= (byte[])index.get(name);
    if (bytes!=null) return bytes;

    if (label==null) {
      byte[] nameBytes= name.getBytes();
      try {
        for (Enumeration en= elements(); en.hasMoreElements();) {
          bytes = (byte[])en.nextElement();
          // The blob path compares name bytes exactly and case-sensitively with the text after
          // DATA_OFFSET, and lengths must be equal.
          if (matchesAt(bytes,nameBytes)) return bytes;
        }
      } finally {
        closeReader();
      }
    } else {
      InputStream in= null;
      try {
        final String nameUC=name.toUpperCase();
        in = openHamperStream(owner,label);
        int c=0;

        int offset=0;
        StringBuffer entry= new StringBuffer();
        for (int i=0; i<offsets.length; i++) {
          // now move to the next basket item, accumulate chars as we go
          int needed= offsets[i];
          offset+= in.skip(needed-offset);

          entry.setLength(0);
          int end= (i+1<offsets.length) ? offsets[i+1] : Integer.MAX_VALUE;
          while (offset<end && (c= in.read())!=-1) {
            ++offset;
            entry.append((char)c);
          }

          // Only a whole-entry match on the uppercased name counts, so PEA does not match PEA
          // SOUP.
          if (entry.toString().equals(nameUC)) { // the whole entry is the name
            return (new WeightCodec(entry.toString().getBytes(),weights[i])).data;
          }
        }

        return null;
      } catch (Throwable ex) {
        this.error= ex;
      } finally {
        if (in!=null) try {
          in.close();
        } catch (Exception ex) {};
      }
    }

    return null;
  }


  /**
  * Static loader of a Hamper using the specified bytes.
  **/
  public static HamperDatabase load(LicensedMIDlet host, int hamperCode, byte[] bytes) throws Exception {
    // The streamer is one shared instance, so loading holds its lock from setting the bytes until
    // the constructor has read them.
    synchronized(StreamableVector.streamer) {
      StreamableVector.streamer.setInputBytes(bytes);
      HamperDatabase hamper = new HamperDatabase(host,hamperCode,StreamableVector.streamer);
      return hamper;
    }
  }

  public static ResettableInputStream openHamperStream(LicensedMIDlet host, String label) {
    InputStream in = null;

    // use hamper data supplied by the host first
    if (host instanceof CalorieScreen) {
      in = ((CalorieScreen)host).openHamperFile(label);
    }

    // use included hamper data if there
    if (in==null) {
      String name= "/hampers/"+label;
      Class cls=host.getClass();
      in = cls.getResourceAsStream(name);
    }

    // Host-supplied files take priority over bundled resources, and null is returned when neither
    // exists.
    if (in != null) {
      in = new ResettableInputStream(in, 10000);
    }
    return (ResettableInputStream) in;

  }

  private static boolean matchesAt(byte[] a, byte[] b) {
    int len= a.length-WeightCodec.DATA_OFFSET;
    if (len!=b.length) return false;
    for (int i=0; i<b.length; i++) {
      if (a[WeightCodec.DATA_OFFSET+i]!=b[i]) return false;
    }
    return true;
  }

  public final void remove(String name) {
    byte[] bytes= find(name);
    if (bytes!=null) removeElement(bytes);
    if (results!=null) results.removeElement(name);
    if (index!=null) index.remove(name);
    dirty=true;
  }

  public final void update(String name, FixedDecimal[] values) {
    byte[] bytes= find(name);
    // Existing entries are re-encoded in place, and unknown names become new entries.
    if (bytes!=null) WeightCodec.encodeWeights(bytes,values);
    else addEncodedWords(name, values);
    dirty=true;
  }

  public static String readName(ObjectStreamer s) throws Exception {
    // Skips the format number and returns the header, in the same order the constructor reads
    // them.
    s.readInt();
    String name= s.readString();
    return name;
  }

  public static String hamperName(int hamperCode) {
    String name= "hamper"+hamperNumber(hamperCode);
    return name;
  }

  public static int hamperNumber(int hamperCode) {
    // Codes start at zero, so code 0 names hamper1.
    return hamperCode+1;
  }
}
