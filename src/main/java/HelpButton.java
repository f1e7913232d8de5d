import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;

/** small button that shows its help text in a popup; hidden until help text is set **/

public class HelpButton extends JButton implements ActionListener {
    String helpText;

    public HelpButton(String label) {
	super(label);
	this.helpText = "";
	// Minimum, maximum and preferred sizes are all 40x20, so layouts neither stretch nor shrink
	// the button.
	Dimension helpBtnDim = new Dimension(40, 20);
	super.setMaximumSize(helpBtnDim);
	super.setMinimumSize(helpBtnDim);
	super.setPreferredSize(helpBtnDim);
	// Stays hidden and disabled until setHelpText gives non-null text.
	setVisible(false);
	setEnabled(false);
	addActionListener(this);
	setToolTipText("Help");
	setFont(new Font("Dialog", Font.BOLD, 10));
    }

    public void setHelpText(String helpText) {
	this.helpText = helpText;
	// Only null hides the button; any other text, even an empty string, shows and enables it.
	if (helpText == null) {
	    setVisible(false);
	    setEnabled(false);
	} else {
	    setEnabled(true);
	    setVisible(true);
	}
    }

    public String getHelpText() {
	return helpText;
    }

    // shows the help text in a popup optionpane
    public void actionPerformed(ActionEvent e) {
	JOptionPane.showMessageDialog(null, helpText, "Help", JOptionPane.INFORMATION_MESSAGE);
    }
}
