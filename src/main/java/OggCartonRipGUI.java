/*
 * Builds and runs a fixed-size Swing window for ripping an audio CD: it reads the disc ID, looks
 * the disc up online, lists its tracks, and hands all or selected tracks to a GUIRip worker. The
 * constructor lays out widgets at absolute positions over a background image and then calls
 * rescan, which starts a DiscScanner. The scan path runs through scanDisc, queryDiscInfo and
 * loadTracks, filling dbInfo, discID and currentCDID. The rip methods read that shared state, and
 * the Stop and window-close handlers abort the worker and kill external processes through the
 * shared ProcessManager. Button enabling is switched by hand at each stage, so a rip can only
 * start after a successful scan.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.MouseInputListener;

public class OggCartonRipGUI extends JFrame implements ActionListener, WindowListener, MouseInputListener {
    JTextArea artistArea;
    JTextField statusField;
    JTextArea errorArea;
    JList trackList;
    JProgressBar progressBar;

    JButton ripButton;
    JButton ripSingleButton;
    JButton stopButton;
    JButton rescanButton;
    JButton buyCDButton;
    JButton configButton;
    JButton editButton;

    GUIRip ripper;

    DiscID discID;

    CDInfo dbInfo;

    /**
     * Disc ID recorded at the last scan; checkDiscID compares a fresh reading against it to detect
     * a swapped disc.
     */
    String currentCDID;

    Image bgImage;
    Color textColor;
    Color bgColor;
    Insets insets;

    ProcessManager processManager;

    AudioClipPlayer completeClip;

    /**
     * Holds one display string per track, in track order, so a selected list index is also the
     * track number handed to the ripper.
     */
    DefaultListModel trackListModel;

    Icon icon;

    /**
     * Frame location and pointer points saved between mousePressed and mouseReleased to move the
     * window by hand.
     */
    Point oldPos, newPos, pressedPos, dragPos;

    OggCartonConfig config;
    GUICDInfo infoEdit;

    DiscScanner discScanner;

    SongSearch songs;

    /**
     * True from rescan until setUpdateComplete; rip busy-waits on it, and volatile makes a write
     * from another thread visible to that loop.
     */
    volatile boolean discUpdating = false;

    void reportCDID (String input) {
	currentCDID = input;
    }

    void reportError(String input) {
	// Empty messages skip the on-screen log, but they are still written to the error writer or to
	// standard error.
	if (!input.equals ("")) errorArea.append("\n" + input);
	if (RipInfo.errorOutputWriter != null) RipInfo.errorOutputWriter.println (input);
	else System.err.println(input);
    }

    void reportStatus(String input) {
	errorArea.append("\n" + input);
    }

    void reportProgress(double input) {
	progressBar.setValue ((int) input);
    }

    void addSong (SongRecord s) {
	// Removes every existing entry with the same file name before adding, so a re-ripped file
	// replaces its old record; i is decremented because removal shifts the next element into slot
	// i.
	for (int i=0;i<songs.size();i++) {
	    if (songs.elementAt (i).getFileName().
		equals (s.getFileName())) {
		songs.removeElementAt (i);
		i--;
	    }
	}
	songs.addSong (s);
    }

    void setComplete() {
	ripButton.setEnabled (true);
	ripSingleButton.setEnabled (true);
	rescanButton.setEnabled (true);
	stopButton.setEnabled (false);
	playComplete();
    }

    void playComplete() {
	if (completeClip != null) completeClip.play();
    }

    public OggCartonRipGUI(OggCartonConfig conf, SongSearch ss) {
	super("OggCarton Ripper");

	if (RipInfo.os.equals ("Windows")) {
	    if (!RipInfo.warnedNeedWindowsAdmin) {
		// Only an explicit No aborts construction, leaving the frame unbuilt with created still
		// false; closing the dialog counts as agreement and sets the warned flag.
		if (JOptionPane.showConfirmDialog (null,
"If you're running Windows 2000, NT, or XP, you'll\n" +
"need to be logged in as Administrator to rip CDs.\n" +
"Are you logged in as Administrator?",
"Admin privileges needed",
JOptionPane.YES_NO_OPTION,
JOptionPane.INFORMATION_MESSAGE) ==
		    JOptionPane.NO_OPTION) {
		    return;
		}
		else {
		    RipInfo.warnedNeedWindowsAdmin=true;
		}
	    }
	}



	config=conf;
	songs=ss;

	addWindowListener (this);
	addMouseListener (this);

	textColor=new Color (150,150,255);
	bgColor = new Color (0,0,0);


	bgImage =
	    Toolkit.getDefaultToolkit().getImage ("oggcartonbackground.jpg");

	icon = new ImageIcon (bgImage);

	// The background label sits on layer 0 and the transparent null-layout panel on layer 1, so
	// every widget is drawn over the image.
	JLayeredPane lpane = new JLayeredPane();
	JLabel iconLabel = new JLabel (icon);
	iconLabel.setBounds (0,0,icon.getIconWidth(),
			icon.getIconHeight());
	lpane.add (iconLabel, new Integer (0));
	getContentPane().add (lpane);
	JPanel cPane=new JPanel();
	cPane.setOpaque (false);
	cPane.setLayout (null);
	lpane.add (cPane, new Integer (1));

	insets = getInsets();

	JScrollPane sTrack;

	Font generalFont = new Font ("Dialog", Font.BOLD, 12);
	artistArea = new JTextArea(2,80);
	artistArea.setFont (generalFont);
	cPane.add (artistArea);
	artistArea.setForeground (textColor);
	artistArea.setBackground (bgColor);
	// The panels stack downward with no gaps: artist at y 110, height 35, tracks at 145, height
	// 90, messages at 235, height 80, progress at 315, height 30, buttons from 345.
	artistArea.setBounds (50+insets.left,110+insets.top,300,35);
	artistArea.setToolTipText ("Artist and album title");

	sTrack=new JScrollPane();

	trackListModel=new DefaultListModel();
	trackList=new JList (trackListModel);
	trackList.setBackground (bgColor);
	trackList.setForeground (textColor);
	trackList.setToolTipText("Click to select individual album tracks");
	sTrack.getViewport().setView (trackList);
	cPane.add (sTrack);

	sTrack.setBounds (50+insets.left,145+insets.top,300,90);

	JScrollPane sError;
	errorArea=new JTextArea(20,30);
	errorArea.setLineWrap (true);
	errorArea.setWrapStyleWord (true);
	sError=new JScrollPane();
	errorArea.setBackground (bgColor);
	errorArea.setForeground (textColor);
	errorArea.setToolTipText("Messages (error or otherwise) appear here");
	sError.setBounds (50+insets.left,235+insets.top,300,80);
	cPane.add (sError);
	sError.getViewport().setView (errorArea);

	try {
	    completeClip=new AudioClipPlayer (RipInfo.binDirectory +
					      "complete.wav");
	} catch (Exception e) {
	    reportError ("Error loading audio notification file");
	    completeClip = null;
	}

	JPanel progressPanel = new JPanel();
	cPane.add (progressPanel);
	progressPanel.setBounds (50+insets.left,315+insets.top,300,30);
	progressPanel.setLayout (new BorderLayout());
	progressPanel.setOpaque (false);
	progressBar = new JProgressBar (0,100);
	progressBar.setSize (300,20);
	progressPanel.add (progressBar, BorderLayout.NORTH);

	// Buttons are 100 wide at x 50, 150 and 250, so each row of three fills the 300-pixel width of
	// the panels above; the second row sits 20 lower.
	int btop = 345+insets.top;
	Font bFont = new Font ("Dialog", Font.BOLD, 10);
	ripButton = new JButton ("Rip All");
	ripButton.setActionCommand ("Rip All");
	ripButton.addActionListener (this);
	ripButton.setEnabled (false);
	ripButton.setFont (bFont);
	cPane.add (ripButton);
	ripButton.setToolTipText ("Rip this mutha!");
	ripButton.setBounds (50+insets.left, btop, 100, 20);

	ripSingleButton = new JButton ("Rip Selected");
	ripSingleButton.setActionCommand ("Rip Individual");
	ripSingleButton.addActionListener (this);
	ripSingleButton.setEnabled (false);
	ripSingleButton.setFont (bFont);
	ripSingleButton.setToolTipText("Rip only the ones you've selected");
	cPane.add (ripSingleButton);
	ripSingleButton.setBounds (150+insets.left, btop,100,20);

	rescanButton = new JButton ("Rescan disc");
	rescanButton.setActionCommand ("Rescan");
	rescanButton.addActionListener (this);
	rescanButton.setEnabled (true);
	rescanButton.setFont (bFont);
	rescanButton.setToolTipText("Update info for a new disc");
	cPane.add (rescanButton);
	rescanButton.setBounds (250+insets.left, btop,100,20);

	stopButton = new JButton ("Stop");
	stopButton.setActionCommand ("Stop");
	stopButton.setToolTipText("Stop ripping");
	stopButton.addActionListener (this);
	stopButton.setEnabled (false);
	cPane.add (stopButton);
	stopButton.setFont (bFont);
	stopButton.setBounds (50+insets.left, btop+20,100,20);

	buyCDButton = new JButton ("Find Music");
	buyCDButton.setActionCommand ("Support");
	buyCDButton.setToolTipText("Search the web for more info on your favorite bands");
	buyCDButton.addActionListener (this);
	cPane.add (buyCDButton);
	buyCDButton.setBounds (150 + insets.left, btop + 20, 100,20);
	buyCDButton.setFont (bFont);

	editButton = new JButton ("Edit Info");
	editButton.setActionCommand ("Edit");
	editButton.setToolTipText("Edit the info for this disc");
	editButton.addActionListener (this);
	cPane.add (editButton);
	editButton.setBounds (250 + insets.left, btop + 20, 100, 20);
	editButton.setFont (bFont);
	editButton.setEnabled (false);
	cPane.add (editButton);

	processManager=new ProcessManager();

	validate();

	setSize (50,50);

	show();

	cPane.setSize (icon.getIconWidth(), icon.getIconHeight());
	pack();


	// insets are only known once the frame is shown, so size the frame again
	insets=getInsets();
	setSize (icon.getIconWidth() + insets.left + insets.right,
			icon.getIconHeight() + insets.top + insets.bottom);

	show();
	setResizable (false);

	// Set before the first scan so that windowClosing only acts on a fully built frame.
	created = true;
	ripper = new GUIRip (this, processManager);
	rescan();
    }

    void setUpdateComplete() {
	discUpdating = false;
    }


    void rescan() {
	discUpdating = true;
	// Only marks the scan as running; discUpdating stays true until setUpdateComplete is called.
	discScanner = new DiscScanner (this);
    }

    /**
     * Any exception from the lookup or track listing disables the rip and edit buttons, so ripping
     * is only possible after a scan that completed.
     */
    boolean scanDisc() {
	    try {
		queryDiscInfo();
		loadTracks();
		ripButton.setEnabled (true);
		ripSingleButton.setEnabled (true);
		editButton.setEnabled (true);
		reportError ("Disc scan successful");
		return true;
	    }
	    catch (Exception dbe) {
		// The success message above also goes through reportError, so it reaches the error writer
		// too.
		reportError ("Error scanning disc info: " + dbe.toString());
		ripButton.setEnabled (false);
		ripSingleButton.setEnabled (false);
		editButton.setEnabled (false);
		return false;
	    }
    }

    /**
     * Reloads the list from dbInfo and enables ripping without reading the disc again.
     */
    void manualInfoEntered() throws FreeDBException  {
		loadTracks();
		ripButton.setEnabled (true);
		ripSingleButton.setEnabled (true);
		editButton.setEnabled (true);
    }

    /**
     * A DiscIDException from reading the disc propagates to the caller, whereas a failed lookup
     * falls back to an empty CDInfo for the same ID and opens the edit dialog. scanDisc then lists
     * that blank record.
     */
    void queryDiscInfo() throws DiscIDException {
	    discID=new DiscID();
	    reportCDID (discID.getID());

	    reportStatus ("Querying freedb.org for disc information...");

	    try {
		dbInfo=new FreeDB(discID.getID());
	    } catch (FreeDBException fe) {
		reportError("Not in freedb.org database, or record has problems: " + fe.toString());
		dbInfo=new CDInfo (discID.getID());
		infoEdit = new GUICDInfo (dbInfo, this);
		infoEdit.show();
	    }
	    reportStatus("Query complete");
    }

    void loadTracks() throws FreeDBException {
	    trackListModel.clear();
	    artistArea.setText("Artist: " +
			    dbInfo.getArtist() +
			    "\nAlbum: " + dbInfo.getAlbumTitle());
	    int numTracks = dbInfo.getNumberOfTracks();
	    for (int i=0;i<numTracks;i++) {
		// The cast applies before the division, so fractional seconds are dropped: 245.7 becomes
		// 245, giving 4 minutes and 5 seconds, shown as "4:05" after padding.
		int mins=(int)dbInfo.getTrackLength(i)/60;
		int secs=(int)dbInfo.getTrackLength(i)%60;
		String sec_str;
		if (secs < 10) sec_str="0" + secs;
		else sec_str = "" + secs;
		trackListModel.addElement (dbInfo.getTrackName (i) + " "
			+ mins + ":" + sec_str);
	    }
    }


    boolean checkDiscID() {
	    boolean res=false;
	    try {
		DiscID td=new DiscID();
		// If no scan has recorded an ID, currentCDID is null and the comparison is false, so the
		// disc counts as changed.
		res=td.getID().equals (currentCDID);
	    }
	    catch (Exception e) {
		reportError ("Error reading CD info. Check disc");
		res = false;
	    }

	    return res;
    }

    void rip() {

	errorArea.setText ("Rip in progress. While you're waiting, you can find more information on your favorite musicians by clicking the Find Music button.");

	// On a changed disc, the method waits until the new scan finishes and stops if it failed. The
	// waiting loop runs on the calling thread.
	if (!checkDiscID()) {
	    reportError ("Disc has been changed, rescanning before ripping");
	    rescan();
	    while (discUpdating) {
		Thread.yield();
	    }
	    if (! discScanner.getSuccess()) return;
	}

	// The disc may match while dbInfo is still unset, so nothing is ripped without disc
	// information.
	if (dbInfo==null) return;

	progressBar.setValue (0);
	ripButton.setEnabled (false);
	ripSingleButton.setEnabled (false);
	stopButton.setEnabled (true);
	rescanButton.setEnabled (false);
	editButton.setEnabled (false);

	// Every track index in order: a 12-track disc gives 0 through 11.
	int[] temp=new int[dbInfo.getNumberOfTracks()];
	for (int i=0;i<temp.length;i++) temp[i]=i;

	// A new worker is made for each rip and is given the disc info, ID and track list before
	// start, so it never begins with stale settings.
	ripper = new GUIRip (this, processManager);
	ripper.setDB (dbInfo);
	ripper.setDiscID (discID);
	ripper.setSelectedTracks (temp);
	ripper.start();
    }

    void ripSelectedTracks() {
	progressBar.setValue (0);
	ripButton.setEnabled (false);
	ripSingleButton.setEnabled (false);
	stopButton.setEnabled (true);
	rescanButton.setEnabled (false);
	editButton.setEnabled (false);

	// Unlike rip, this does not wait for the rescan, since the old selection no longer fits the
	// new disc; the rip buttons stay disabled until a scan re-enables them.
	if (!checkDiscID()) {
	    reportError (
"Disc has been changed. Selected tracks invalid. Rescanning.");
	    stopButton.setEnabled (false);
	    rescanButton.setEnabled (true);
	    rescan();
	    return;
	}

	// An empty selection passes an empty array to the ripper.
	int[] temp=trackList.getSelectedIndices();
	ripper = new GUIRip (this, processManager);
	ripper.setDB (dbInfo);
	ripper.setDiscID (discID);
	ripper.setSelectedTracks (temp);
	ripper.start();
    }

    public void actionPerformed(ActionEvent ae) {
	// Each command is tested on its own rather than in an else chain; the command strings must
	// match those set on the buttons in the constructor.
	if (ae.getActionCommand().equals ("Rip All")) {
	    rip();
	}

	if (ae.getActionCommand().equals ("Rip Individual")) {
	    ripSelectedTracks();
	}

	if (ae.getActionCommand().equals ("Rescan")) {
	    rescan();
	}

	// Aborting the worker alone could leave encoder or reader processes running, so every process
	// in the manager is also terminated before the buttons are reset.
	if (ae.getActionCommand().equals ("Stop")) {
	    if (ripper != null) ripper.abort();
	    processManager.terminateAllProcesses();

	    stopButton.setEnabled (false);
	    ripButton.setEnabled (true);
	    ripSingleButton.setEnabled (true);
	    editButton.setEnabled (true);
	    rescanButton.setEnabled (true);
	    reportError("Stopped");
	    progressBar.setValue (0);
	}

	if (ae.getActionCommand().equals ("Configure")) {
	    config.show();
	}

	if (ae.getActionCommand().equals ("Support")) {
	    support();
	}

	if (ae.getActionCommand().equals ("Edit")) {
	    infoEdit = new GUICDInfo (dbInfo, this);
	    infoEdit.show();
	}

    }

    void support() {
	String[] cmd=new String[2];
	// Runs the first element of the command generated from the support script, with the page
	// address as its single argument.
	cmd[0] = new CommandSubstitute().generateCommand (
		RipInfo.supportScript)[0];
	cmd[1] = "http://www.music-finder.example/affiliate.html";

	// On Windows the address is wrapped in double quotes before it is passed to the command.
	if (RipInfo.os.equals ("Windows")) cmd[1]="\"" + cmd[1] + "\"";

	RunSystemCommand rc = new RunSystemCommand();
	try {
	    rc.exec (cmd);
	}
	catch (Exception e) {
	    reportError ("Error launching web browser. Please visit http://www.music-finder.example/affiliate.html to buy CDs.");
	}

    }

    boolean created = false;

    /**
     * Only stops work in progress; closing or disposing the frame is left to the frame's default
     * close operation.
     */
    public void windowClosing (WindowEvent we) {
	if (!created) return;

	if (ripper != null) ripper.abort();
	processManager.terminateAllProcesses();
    }
    public void windowClosed (WindowEvent we) {}
    public void windowOpened (WindowEvent we) {}
    public void windowIconified (WindowEvent we) {}
    public void windowDeiconified (WindowEvent we) {}
    public void windowActivated (WindowEvent we) {}
    public void windowDeactivated (WindowEvent we) {}

    /**
     * Only a MouseListener is registered, so the drag and move callbacks are not delivered; the
     * window moves on release instead.
     */
    public void mouseClicked (MouseEvent me) {}
    public void mouseDragged (MouseEvent me) {}
    public void mouseEntered (MouseEvent me) {}
    public void mouseExited (MouseEvent me) {}
    public void mouseMoved (MouseEvent me) {}
    public void mousePressed (MouseEvent me) {
	oldPos = getLocation();
	pressedPos = me.getPoint();
    }

    public void mouseReleased (MouseEvent me) {
	dragPos=me.getPoint();

	// Offsets the saved frame location by the pointer's travel: frame at (100,100), press at
	// (10,10) and release at (40,30) give (130,120).
	newPos=new Point (dragPos.x - pressedPos.x + oldPos.x,
	    dragPos.y - pressedPos.y + oldPos.y);

	setLocation (newPos);
    }


}
