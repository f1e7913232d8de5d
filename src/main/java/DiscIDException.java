/**
 * Checked exception carrying the error text that DiscID's getters report.
 */
public class DiscIDException extends Exception {
    
    public DiscIDException(String errString) {
	super(errString);
    }
}
