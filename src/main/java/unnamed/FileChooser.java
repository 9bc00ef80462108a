/*
 * Lets the user browse file-system roots and directories in a List and pick a file or a directory.
 * The constructor parses a wildcard pattern and opens the directory part of the start path.
 * buildList fills the List from the roots when no connection is open, or from the current
 * directory otherwise. getNextLabel reacts to each command: it opens entries, climbs up, or
 * finishes with currentPath plus fileName naming the choice (null on Cancel). The single
 * connection is shared state: openPath replaces it, while closeConnection and destroy drop it.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.List;

public final class FileChooser extends BaseApp implements CommandHandler {

	private FileConnection connection;
	private String fileName;
	public String currentPath;
	public Vector entries;
	private String filter;
	private boolean prefixWildcard = false;
	private boolean suffixWildcard = false;
	// name of the directory above the current one, used as the "Up" label
	private String parentDir;
	private List list;

	public FileChooser(LicensedMIDlet midlet, String path, String pattern) {
		this(midlet, path, pattern, false);
	}

	private FileChooser(LicensedMIDlet midlet, String path, String pattern, boolean ignored) {
		super(midlet, "File Chooser");
		try {
			// a leading or trailing '*' lets the filter match anywhere on that side
			if (pattern.startsWith("*")) {
				prefixWildcard = true;
				pattern = pattern.substring(1);
			}
			if (pattern.endsWith("*")) {
				suffixWildcard = true;
				pattern = pattern.substring(0, pattern.length() - 1);
			}
			filter = pattern;
		} catch (Exception e) {
			filter = null;
		}
		try {
			// parentPath keeps everything up to the last slash, so "root1/docs/a.txt" opens
			// "root1/docs/"; a failure leaves connection null and the list starts at the roots.
			openPath(parentPath(path));
		} catch (Exception exception) {
		}
	}

	private void populateList(Enumeration enumeration) {
		entries = new Vector();
		while (enumeration.hasMoreElements()) {
			String entry = (String) enumeration.nextElement();
			// directories are always listed, files only when they match the filter
			if (filter != null && !entry.endsWith("/")) {
				// The filter must occur in the name, only at index 0 without a leading wildcard,
				// and at the very end without a trailing one. With "*.txt", "notes.txt" passes
				// (index 5, length 9 = 5 + 4) but "a.txt.bak" is skipped.
				int i = entry.indexOf(filter);
				if (!prefixWildcard && i > 0 || i == -1
						|| entry.length() > i + filter.length() && !suffixWildcard)
					continue;
			}
			list.append(entry, null);
			entries.addElement(entry);
			// Preselects the entry named by fileName, such as the file given in the start path.
			if (entry.equals(fileName))
				list.setSelectedIndex(list.size() - 1, true);
		}
	}

	private static String parentPath(String path) {
		int i;
		if (path != null && (i = path.lastIndexOf('/')) >= 0)
			path = path.substring(0, i + 1);
		return path;
	}

	private void openPath(String path) throws Exception {
		try {
			if (connection == null) {
				StringBuffer buffer = new StringBuffer();
				if (path.indexOf("://") == -1)
					buffer.append("file:///");
				buffer.append(path);
				connection = (FileConnection) Connector.open(buffer
						.toString(), Connector.READ);
			} else {
				// MicroEmulator's FileConnection leaves setFileConnection undone, so the entry,
				// or for ".." the parent, of the current directory is opened afresh
				String url = connection.getURL();
				closeConnection();
				if (path.equals(".."))
					url = url.substring(0, url.lastIndexOf('/', url.length() - 2) + 1);
				else
					url += path;
				connection = (FileConnection) Connector.open(url, Connector.READ);
			}
			// Everywhere below, currentPath + fileName is taken as the full path of the open
			// entry.
			currentPath = connection.getPath();
			fileName = connection.getName();
		} catch (Exception e) {
			throw e;
		}
	}

	private void closeConnection() {
		if (connection != null)
			try {
				connection.close();
			} catch (Exception e) {
			}
		connection = null;
	}

	public final void destroy() {
		closeConnection();
		super.destroy();
	}

	public final void handleCommand(Action action) throws Exception {
		// An action named like the title builds the list; every other action goes to the base
		// handler.
		if (action.name.equals(title)) {
			buildList(action);
			action.mode = 2;
		} else {
			super.handleCommand(action);
		}
	}

	public final String getNextLabel(Action action) throws Exception {
		String result = null;
		String label = action.hint;
		// Labels are compared by identity, so they match the literal strings and the parentDir
		// instance that buildList puts into action.data.
		if (label == "Cancel") {
			currentPath = null;
			destroy();
			result = "Back";
		} else if (list != null) {
			try {
				int i;
				// Select or Set Directory with an entry selected opens it: a file, or Set
				// Directory on anything, ends the chooser with that path, while Select on a
				// directory lists it.
				if ((i = list.getSelectedIndex()) > -1
						&& (label.equals(List.SELECT_COMMAND.getLabel()) || label == "Set Directory")) {
					openPath(list.getString(i));
					if (!connection.isDirectory()) {
						destroy();
						result = "Back";
					} else if (label == "Set Directory") {
						currentPath = (currentPath + fileName);
						destroy();
						result = "Back";
					} else {
						buildList(action);
					}
				} else if (label == "Set Directory" && i == -1) {
					currentPath = (currentPath + fileName);
					destroy();
					result = "Back";
				} else if ((label == parentDir || label == "Up")
						&& connection != null) {
					try {
						String before = (currentPath + fileName);
						openPath("..");
						String after;
						// An unchanged path after "..", or a failing open, counts as the top.
						if ((after = (currentPath + fileName)) == null
								|| after.equals(before)) {
							throw new Exception();
						}
					} catch (Exception e) {
						// nothing above this directory: show the file system roots
						closeConnection();
					}
					buildList(action);
				}
			} catch (Exception exception) {
				// Errors are shown through the host; result stays null, so the chooser stays open.
				super.host.showError("File Chooser", exception);
			}
		} else {
			result = super.getNextLabel(action);
		}
		return result;
	}

	private void buildList(Action action) throws Exception {
		// For "/root1/docs/", name becomes "docs/" and parentDir "root1". A path too short for
		// these substrings throws, leaving name as "File Chooser" and parentDir null, which is
		// shown as "Up".
		String path = (currentPath != null ? currentPath : "") + (fileName != null ? fileName : "");
		parentDir = null;
		String name = null;
		try {
			int i = path.substring(0, path.length() - 1).lastIndexOf('/');
			name = path.substring(i + 1);
			parentDir = path.substring(path.substring(0, i - 1).lastIndexOf('/') + 1, i);
		} catch (Exception e) {
		}
		if (name == null)
			name = "File Chooser";
		action.name = name;
		list = new List(name, List.IMPLICIT);
		// Without a connection, only Cancel is offered beside the roots.
		if (connection == null) {
			populateList(FileSystemRegistry.listRoots());
			action.data = new Object[] { MenuController.cancelCommand };
		} else {
			populateList(connection.list());
			action.data = new Object[] { parentDir == null ? "Up" : parentDir,
					"Set Directory", MenuController.cancelCommand };
		}
		action.value = list;
		action.mode = 8;
	}
}
