/*
 * Extends the editable label so that pressing its button opens a file chooser instead of a text
 * prompt, and the chosen absolute path becomes the label's value. The selection mode and dialog
 * parent are set through setters and read each time the chooser opens. main shows a sample label
 * in a window.
 */
import java.awt.Component;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

/* A version of the EditableLabel that allows to select file
   and directories with JFileChooser
*/

public class EditableFileLabel extends EditableLabel {

    int mode = JFileChooser.FILES_AND_DIRECTORIES;
    String dialogCaption = "Choose a File";
    Component parent = null;
    
    public EditableFileLabel(String newCaption, String newValue, String bCaption) {
        super(newCaption, newValue, bCaption);
    }
    public EditableFileLabel(String newCaption) {
        super(newCaption);
    }
    
        public EditableFileLabel(String newCaption, String newValue) {
        super(newCaption, newValue);
    }
    
    public void setMode(int fileMode) { 
        mode = fileMode;
    }
    public void setParent(Component jComp) {
        parent = jComp;
    }
    
    // create fileSelector
    void doEdit() {
        // The chooser starts at the current value's location; cancelling leaves the value
        // unchanged.
        JFileChooser fileSelector = new JFileChooser(value);
        fileSelector.setFileSelectionMode(mode);
        fileSelector.setDialogTitle(dialogCaption);
        int returnVal = fileSelector.showOpenDialog(parent);
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            String newValue;
            newValue = fileSelector.getSelectedFile().getAbsolutePath();
            if(newValue != null && newValue != "")
                setValue(newValue);
        }
    }
    public static void main(String[] args) {
        JFrame f = new JFrame("test");
        f.setSize(640,480);
        f.getContentPane() .add(new EditableFileLabel("Folder: ", "/"));
        f.show();
    }
}
