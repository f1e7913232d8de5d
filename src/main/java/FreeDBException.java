/**
 * Checked exception carrying the reason a disc lookup or track access failed.
 */
public class FreeDBException extends Exception {
    
    FreeDBException(String errString) {
	super(errString);
    }
}
