/**
 * Runs the parent's disc scan on a thread started by the constructor, storing the result before
 * signalling completion to the parent.
 */
public class DiscScanner extends Thread {
    
    OggCartonRipGUI parent;
    boolean success;
    
    public DiscScanner(OggCartonRipGUI newParent) {
	parent=newParent;
	success=false;
	start();
    }
    
    boolean getSuccess() {
	return success;
    }
    
    public void run() {
	success=parent.scanDisc();
	parent.setUpdateComplete();
    }
    
}
