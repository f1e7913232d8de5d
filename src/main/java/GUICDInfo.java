/*
 * Shows a fixed-size frame over a background image where the user steps through CD metadata one
 * field at a time: artist, album, genre, then each track name. The integer state picks the field.
 * loadValue copies that field from the CDInfo into the single text field, and saveValue writes the
 * edited text back. Enter or Next saves and advances, Previous saves and steps back, and Done
 * saves and finishes. Finishing, or closing the window, calls the parent's manualInfoEntered,
 * reports any FreeDBException through the parent, and then disposes the frame.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

// A GUI popup used for entering CD Info manually
public class GUICDInfo extends JFrame implements ActionListener, WindowListener {
    JTextField entryField;
    JLabel fieldNameField;
    DiscID discID;
    CDInfo dbInfo;
    String currentCDID;
    Image bgImage;
    Color textColor, bgColor;
    Insets insets;
    Icon icon;
    Document doc;
    OggCartonRipGUI parent;
    String [] values;
    int state = 0; // which form field are we currently editing

    // this is where we start
    public GUICDInfo(CDInfo dbi, OggCartonRipGUI parent) {
	super("Edit CD Info");
	addWindowListener(this);
	dbInfo = dbi;
	this.parent = parent;
	textColor = new Color (150, 150, 255);
	bgColor = new Color(0, 0, 0);
	Font dialogFont = new Font("Dialog", Font.BOLD, 10);
	bgImage = Toolkit.getDefaultToolkit().getImage("oggcartondataentry.jpg");
	icon = new ImageIcon(bgImage);
	JLayeredPane lpane = new JLayeredPane();
	JLabel bglabel = new JLabel(icon);
	// JLayeredPane has no layout manager, so the label needs explicit bounds matching the image or
	// it would not be drawn.
	bglabel.setBounds(0, 0, icon.getIconWidth(), icon.getIconHeight());
	// Layer 0 holds the background; trackingPanel goes on layer 1 so the form is painted above the
	// image.
	lpane.add(bglabel, new Integer(0));
	getContentPane().add(lpane);
	JPanel trackingPanel = new JPanel();
	trackingPanel.setOpaque(false);
	trackingPanel.setLayout(null);
	lpane.add(trackingPanel, new Integer(1));
	// show() reads the insets again after pack and resizes with them, so these early values only
	// place mainPanel.
	insets = getInsets();
	JPanel mainPanel = new JPanel();
	// Absolute placement inside the null-layout tracking panel, shifted by the frame insets.
	mainPanel.setBounds(30 + insets.left, 140 + insets.top, 330, 100);
	trackingPanel.add(mainPanel);
	mainPanel.setBorder(BorderFactory.createTitledBorder(
						BorderFactory.createEtchedBorder(),
						"Edit CD Info:"
				    ));
	mainPanel.setLayout(null);
	Font labelFont = new Font("Dialog", Font.BOLD, 12);
	fieldNameField = new JLabel("");
	fieldNameField.setFont(labelFont);
	mainPanel.add(fieldNameField);
	fieldNameField.setBounds(20, 30, 60, 20);
	fieldNameField.setHorizontalAlignment(SwingUtilities.RIGHT);
	entryField = new JTextField(80);
	entryField.setFont(labelFont);
	mainPanel.add(entryField);
	entryField.setForeground(textColor);
	entryField.setBackground(bgColor);
	entryField.setCaretColor(textColor);
	entryField.addActionListener(this);
	entryField.setBounds(80, 30, 200, 20);
	JButton prevBtn = new JButton("<");
	prevBtn.setFont(dialogFont);
	prevBtn.setToolTipText("Previous entry");
	prevBtn.setActionCommand("Previous");
	prevBtn.addActionListener(this);
	prevBtn.setEnabled(true);
	prevBtn.setFont(dialogFont);
	mainPanel.add(prevBtn);
	prevBtn.setBounds(90, 60, 50, 20);
	JButton nextBtn = new JButton(">");
        nextBtn.setFont(dialogFont);
	nextBtn.setActionCommand("Next");
	nextBtn.setToolTipText("Next entry");
	nextBtn.addActionListener(this);
	nextBtn.setEnabled(true);
	nextBtn.setFont(dialogFont);
	mainPanel.add(nextBtn);
	nextBtn.setBounds(140, 60, 50, 20);
	JButton dnBtn = new JButton("Done");
        dnBtn.setFont(dialogFont);
	dnBtn.setActionCommand("Done");
	dnBtn.setToolTipText("Click when finished editing");
	dnBtn.addActionListener(this);
	dnBtn.setEnabled(true);
	dnBtn.setFont(dialogFont);
	mainPanel.add(dnBtn);
	dnBtn.setBounds(190, 60, 75, 20);
	trackingPanel.setSize(icon.getIconWidth(), icon.getIconHeight());
	setSize(icon.getIconWidth() + insets.left + insets.right, icon.getIconHeight() +
		insets.top + insets.bottom);
	// show() below resets state to 0 and loads it again, so this early load is repeated once the
	// frame is displayed.
	loadValue(0);
    	// Calls the overriding show() below, which packs, sizes, locks resizing and loads the
    	// artist field.
    	show();
    }

    // 0 = getting Artist Name
    // 1 = getting Album Name
    // 2 = getting Genre
    // 3 = getting track name 1
    // 4 = getting track name 2
    // etc....
    void saveValue(int which) {
	// Errors from setTrackName are passed to the parent's reportError instead of being thrown to
	// the caller.
	switch (which) {
	    case(0):
		dbInfo.setArtist(entryField.getText());
		break;
	    case(1):
		dbInfo.setAlbumTitle(entryField.getText());
		break;
	    case(2):
		dbInfo.setGenre(entryField.getText());
		break;
	    default:
		try {
		    // Track indices are zero-based, so state 5 writes index 2, the third track.
		    dbInfo.setTrackName(which - 3, entryField.getText());
		} catch (FreeDBException fdbe) {
		    parent.reportError(fdbe.toString());
		}
	}
    }

    // 0 = getting Artist Name
    // 1 = getting Album Name
    // 2 = getting Genre
    // 3 = getting track name 1
    // 4 = getting track name 2
    // etc....
    void loadValue(int which) {
	// If the first three fields throw FreeDBException, prompt text is shown instead. For a track,
	// the exception is reported, and an empty name is replaced by a prompt.
	switch (which) {
	    case(0):
		fieldNameField.setText("Artist: ");
		try {
		    entryField.setText(dbInfo.getArtist());
		} catch (FreeDBException fdbe) {
		    entryField.setText("Enter Artist Name");
		}
		break;
	    case(1):
		fieldNameField.setText("Album: ");
		try {
		    entryField.setText(dbInfo.getAlbumTitle());
		} catch (FreeDBException fdbe) {
		    entryField.setText("Enter Album Title");
		}
		break;
	    case(2):
		fieldNameField.setText("Genre: ");
		try {
		    entryField.setText(dbInfo.getGenre());
		} catch (FreeDBException fdbe) {
		    entryField.setText("Enter Genre");
		}
		break;
	    default:
		// which - 2 is the one-based number shown to the user, so state 3 displays "Track 1" and
		// reads index 0.
		fieldNameField.setText("Track " + (which - 2) + ": ");
		try {
		    entryField.setText(dbInfo.getTrackName(which - 3));
		    if (entryField.getText().equals("")) {
			entryField.setText("Enter Title for Track " + (which - 2));
		    }
		} catch (FreeDBException fdbe) {
		    parent.reportError(fdbe.toString());
		}
	}
	// Selecting all lets typing overwrite the loaded value or prompt in one go.
	entryField.selectAll();
    }

    /** Displays the frame. */
    public void show() {
	// Packing first realises the frame so getInsets includes the window decorations. The final
	// size is the image size plus those insets, so the content area matches the background.
	pack();
	insets = getInsets();
	this.setSize(icon.getIconWidth() + insets.left + insets.right, icon.getIconHeight() +
		 insets.top + insets.bottom);
	this.validate();
	this.setResizable(false);
	super.show();
	// Every display restarts editing at the artist field.
	state = 0;
	loadValue(state);
    }

    /* these are employed to deal with the textfield/button */

    public void actionPerformed(ActionEvent e) {
	// Pressing Enter in the text field fires an event whose source is entryField. The Next button
	// is matched by its action command.
	if (e.getSource() == entryField || e.getActionCommand().equals("Next")) {
	    // user hit enter or pressed the Next button - acknowledging all changes
	    saveValue(state);
	    state++;
	    // Valid states run from 0 to tracks + 2, so with 10 tracks, states 0 to 12 load a field
	    // and reaching 13 ends editing.
	    if (state < dbInfo.getNumberOfTracks() + 3) loadValue(state);
	    if (state >= dbInfo.getNumberOfTracks() + 3) {
		bgImage.flush();
		hide();
		try {
		    parent.manualInfoEntered();
		} catch (FreeDBException fdbe) {
		    parent.reportError(fdbe.toString());
		}
		dispose();
	    }
	}
	// Previous clamps at 0, so pressing it on the artist field saves and reloads that same field.
	if (e.getActionCommand().equals("Previous")) {
	    // user hit the previous button - acknowledging all changes
	    saveValue(state);
	    state--;
	    if (state < 0) {
		state = 0;
	    }
	    loadValue(state);
	    if (state >= dbInfo.getNumberOfTracks() + 3) {
		hide();
		bgImage.flush();
		try {
		    parent.manualInfoEntered();
		} catch (FreeDBException fdbe) {
		    parent.reportError(fdbe.toString());
		}
		dispose();
	    }
	}
	// Only the current field needs saving here, because earlier fields were saved as the user
	// stepped past them.
	if (e.getActionCommand().equals("Done")) {
	    // user hit the done button - acknowledging all changes
	    saveValue(state);
	    hide();
	    try {
		parent.manualInfoEntered();
	    } catch (FreeDBException fdbe) {
		parent.reportError(fdbe.toString());
	    }
	    bgImage.flush();
	    dispose();
	}
    }

    /**
     * Closing the window finishes like Done but does not save the text currently in the field.
     */
    public void windowClosing(WindowEvent e) {
	hide();
	try {
	    parent.manualInfoEntered();
	} catch (FreeDBException fdbe) {
	    parent.reportError(fdbe.toString());
	}
	bgImage.flush();
	dispose();
    }
    /**
     * The remaining WindowListener callbacks are required by the interface and do nothing.
     */
    public void windowClosed(WindowEvent e) { }
    public void windowOpened(WindowEvent e) { }
    public void windowIconified(WindowEvent e) { }
    public void windowDeiconified(WindowEvent e) { }
    public void windowActivated(WindowEvent e) { }
    public void windowDeactivated(WindowEvent e) { }

}
