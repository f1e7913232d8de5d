import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JFileChooser;

// thread used to create a JFileChooser
public class ImportRunner extends Thread {

    OggCartonFileImporter importer;
    OggCarton parent;

    /** Contains last accessed directory for importing files */
    static String inDirectory;

    public ImportRunner(OggCartonFileImporter importer, OggCarton parent) {
	this.importer = importer;
	this.parent = parent;
	// inDirectory is static and shared by all instances; the first import starts in
	// RipInfo.outDirectory.
	if (inDirectory == null) {
	    inDirectory = RipInfo.outDirectory;
	}
	// The constructor starts the thread itself, so the chooser opens as soon as the object is
	// created.
	start();
    }

    public void run() {
	JFileChooser jfc = new JFileChooser(inDirectory);
	jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
	jfc.setMultiSelectionEnabled(true); // allow selection of a vector of files...
	jfc.setDialogTitle("Choose Folders or Individual Files to Import (.ogg or .mp3)");
	int returnVal = jfc.showOpenDialog(parent);
	if (returnVal == JFileChooser.APPROVE_OPTION) {
	    inDirectory = jfc.getCurrentDirectory().getPath();
	    File selectedFiles [];
	    selectedFiles = jfc.getSelectedFiles();
	    // Each selected file or folder is imported on its own; an IOException is logged and shown,
	    // and the rest are still imported.
	    for (int i = 0; i < selectedFiles.length; i++) {
		// then convert this file to a song record
		try {
		    Vector songs = importer.importFolder(selectedFiles[i]);
		    if (songs != null) {
			parent.addSongs(songs);
		    }
		} catch (IOException ioe) {
		    parent.logMessage(ioe.toString());
		    parent.displayError(ioe.toString());
		}
	    }
	}
    }
}
