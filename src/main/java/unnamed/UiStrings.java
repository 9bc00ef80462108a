/*
 * Interface strings kept as one flat array, in which each name (the application, then each
 * command) is followed by its help or description text.
 */
package unnamed;

/**
 * Externalised user Interface strings.
 */


public interface UiStrings {

    public static final Object[] strings = {

	"LMArchive",
	"Holds archive sets containing backup copies of data from other applications. When first run, it automatically creates the archive sets which other applications can then use to backup data to or restore data from. All backup and restore action is controlled from the other applications",
	"Clear Archive Set",
	"Empties an archive set to release space",
	"Exit",
	"Allow the Archive sets to be used by other applications",
	
    };


}
