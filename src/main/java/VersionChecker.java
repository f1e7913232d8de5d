/*
 * Checks the running Java version against a required major.minor.patch triple. Only when that
 * version is too old does it open a window explaining this, and the window's OK button ends the
 * process. Callers construct it and then read isVersionOK.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

public class VersionChecker
extends Frame
implements ActionListener
{
	boolean versionOK = true;
	
	boolean
	versionCheck(String reqMajor, 
				 String reqMinor, 
				 String reqDotDot)
	{
		String javaVersion = System.getProperty("java.version");
		StringTokenizer st = new StringTokenizer(javaVersion, ".");

		// a higher component decides the check, lower components are not looked at
		String currentMajor = st.nextToken();
		// Components are compared as strings with compareTo. For required 1.4.1 and running 1.4.2,
		// the first two components are equal and "1" <= "2", so the method returns true.
		if (reqMajor.compareTo(currentMajor) != 0) return reqMajor.compareTo(currentMajor) < 0;
		String currentMinor = st.nextToken();
		if (reqMinor.compareTo(currentMinor) != 0) return reqMinor.compareTo(currentMinor) < 0;
		String currentDotDot = st.nextToken();
		return reqDotDot.compareTo(currentDotDot) <= 0;
	}
	
	public
	VersionChecker(String reqMajor, String reqMinor, String reqDotDot)
	{
		super( "Java version out of date" );
		// When the check passes, the constructor returns before sizing or showing the frame,
		// leaving versionOK true.
		if (versionCheck(reqMajor, reqMinor, reqDotDot)) return;
		versionOK = false;

		setSize( 400, 200 );
		setLayout( new BorderLayout() );
		add( new TextArea( "You need at least Java version " + reqMajor + "." + reqMinor + "." + reqDotDot + " to run\n" +
						   "this program. You have version " + System.getProperty("java.version") + ".\n\n" +
						   "Please visit http://java.sun.com/j2se/1.4.1/download.html\n" +
						   "(Windows or Linux) or run Software Update (Mac)."), "Center" );
		Button ok = new Button( "OK" );
		ok.addActionListener( this );
		add( ok, "South" );
		
		show();
	}
	
	boolean
	isVersionOK() { return versionOK; }

		public void
	actionPerformed(ActionEvent e)
	{
		// Any press of OK terminates the whole JVM with status 1.
		System.exit(1);
	}

	
}
