/**
 * Passes rip progress, status, errors, the disc ID and each finished song from the RipInterface
 * base to the OggCartonRipGUI given at construction. reportComplete also sets the status to "Rip
 * complete" before marking the GUI complete.
 */
public class GUIRip extends RipInterface {
    /* simple upwards communication to the GUI */
    OggCartonRipGUI gui;

    void reportCDID(String disc_id) {
	gui.reportCDID(disc_id);
    }

    void reportError(String message) {
	gui.reportError(message);
    }

    void reportStatus(String message) {
	gui.reportStatus(message);
    }

    void reportProgress(double value) {
	gui.reportProgress(value);
    }

    void addSong(SongRecord song) {
	gui.addSong(song);
    }

    void reportComplete() {
	reportStatus("Rip complete");
	gui.setComplete();
    }

    public GUIRip(OggCartonRipGUI gui, ProcessManager pm) {
	super(pm);
	this.gui = gui;
    }
}
