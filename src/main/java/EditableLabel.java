import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * This is a generic editable (single line) label class 
 * that contains a button and label. Pushing
 * the button launches a JOptionPane.showInputDialog call and
 * updates the label associated with the parent.
 */

public class EditableLabel extends JPanel implements ActionListener {

    /**
     * Shows caption and value joined in a single label, with an edit button and a help button
     * beside it.
     */
    String buttonCaption;
    String caption;
    String value;
    JLabel textLabel;
    JButton editButton;
    HelpButton helpButton;
    
    public EditableLabel(String newCaption) {
        this(newCaption, "", "Change");
    }
    public EditableLabel(String newCaption, String newValue) {
        this(newCaption, newValue, "Change");
    }
    public EditableLabel(String newCaption, String newValue, String bCaption) {
        GridBagLayout grid = new GridBagLayout();
        GridBagConstraints table = new GridBagConstraints();
        setLayout(grid);

	caption = newCaption;
	value = newValue;
	buttonCaption = bCaption;

	// Label - set the layout constraints high
	textLabel = new JLabel(caption + value);
        // The label takes most of the horizontal weight, so it stretches while the buttons keep
        // their preferred width at the east edge.
        table.weightx = 0.8;
        table.weighty = 0.1;
        table.gridx = 0;
        table.gridy = 0;
        table.anchor = GridBagConstraints.WEST;
	grid.setConstraints(textLabel, table);
	add(textLabel);
	
	// Button
	editButton = new JButton(bCaption);
	editButton.setActionCommand("Edit");
	editButton.addActionListener(this);
	editButton.setToolTipText(bCaption);
	editButton.setFont(new Font("Dialog", Font.BOLD, 10));
        table.weightx = 0.0;
        table.weighty = 0.1;
        table.gridx = 1;
        table.gridy = 0;
        table.anchor = GridBagConstraints.EAST;
	grid.setConstraints(editButton, table);
	add(editButton);
        
        helpButton = new HelpButton("?");
        table.weightx = 0.0;
        table.weighty = 0.1;
        table.gridx = 1;
        table.gridy = 0;
        table.anchor = GridBagConstraints.EAST;
	grid.setConstraints(editButton, table);
	add(helpButton);

    }
    
    public void setHelpText(String helpText) {
        helpButton.setHelpText(helpText);
    }
    
    // The problem is that textLabel hasn't been instantiated, yet
    // setButtonSize can be called by subclasses in their constructors.
    // But these methods have been overridden by the subclass, and therefore
    // the superclass's (which we need) are inaccessible
    
    public void setButtonSize(int width, int height) {
	// Preferred size is also set because GridBagLayout sizes the button from it.
	editButton.setSize(width, height);
	editButton.setPreferredSize(new Dimension(width, height));
    }
    public void setForeground(Color newFgColor) {
        super.setForeground(newFgColor);
        // The JPanel constructor can call these overridden setters before textLabel is assigned,
        // so the null checks are required.
        if(textLabel != null) {
            textLabel.setForeground(newFgColor);
        }
    }
    public void setBackground(Color newBgColor) {
        super.setBackground(newBgColor);
        if(textLabel != null) {
            textLabel.setBackground(newBgColor);
        }
    }
    /**
     * The tooltip goes only to the label, and the panel itself gets none.
     */
    public void setToolTipText(String newToolTipText) {
        if(textLabel != null) {
            textLabel.setToolTipText(newToolTipText);
        }
    }
    
    public void setValue(String newValue) {
	value = newValue;
	// setValue and setCaption both rebuild the full label text from caption plus value.
	textLabel.setText(caption + newValue);
    }
    public String getValue() { return value; }
    
    public void setCaption(String newCaption) {
	caption = newCaption;
	textLabel.setText(newCaption + value);
    }
    public String getCaption() { return caption; }

    public void setButtonCaption(String newButtonCaption) {
	buttonCaption = newButtonCaption;
	editButton.setText(newButtonCaption);
    }
    public String getButtonCaption() { return buttonCaption; }
    
    public void actionPerformed(ActionEvent e) {
	// If the edit button has been pressed
	// call to doEdit to open editor
	if(e.getActionCommand().equals("Edit")) {
	    doEdit();
	}
    }
    
    /**
     * Subclasses override this to offer another editor. showInputDialog returns null on cancel,
     * which leaves the value unchanged.
     */
    void doEdit() {
        String newValue;
	newValue = JOptionPane.showInputDialog("Enter new value for " + caption, value);
        if(newValue != null && !newValue.equals("")) {
            setValue(newValue);
        }
    }
    public static void main(String[] args) {
        JFrame f = new JFrame("test");
        f.setSize(640,480);
        f.getContentPane() .add(new EditableLabel("Test:", "value"));
        f.show();
    }
}
