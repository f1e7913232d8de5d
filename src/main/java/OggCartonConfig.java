import java.awt.Color;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Settings window for OggCarton. It edits the static fields of RipInfo and keeps them in
 * .oggcartonrc in the user's home folder, one "key<tab>value" line per setting, with lines
 * starting with # as comments.
 */
public class OggCartonConfig extends JFrame implements ActionListener, WindowListener
{

    //version number of .oggcartonrc
    //changing this number will cause a mismatch
    //and warn the user (although most of the time
    //they won't care)
    static final double version = 1.0;

    //fields where the user can change things
    EditableFileLabel tempFolderField, outputFolderField;
    EditableLabel cdDeviceField;

    //name of config file, and colors for labels
    String configFileName;
    Color textColor, bgColor;

    //set if we had a previous configuration file
    boolean gotConfig = false;

    //background image (ugly, but works)
    ImageIcon icon;

    //insets for main window
    Insets insets;

    /**
     * The fields are all built before reloadConfig() runs, because setDefaults() and the file
     * loader write into them.
     */
    public OggCartonConfig()
    {
            //call parent's constructor
        super("OggCarton Configuration");

            //set close operation to be hide
            //so we don't garbage collect this
            //or call exit
        addWindowListener(this);

            //setup label colors and background image
        textColor = new Color(150, 150, 255);
        bgColor = new Color(0, 0, 0);
        Image image = Toolkit.getDefaultToolkit().getImage("oggcartonconfig.jpg");
        icon = new ImageIcon(image);

            //cardboard cutout background
        JLayeredPane lpane = new JLayeredPane();
        JLabel bgLabel = new JLabel(icon);
        bgLabel.setOpaque(false);
        // Before the frame is displayable the insets may still be zero, so show() reads them again
        // after pack().
        insets = getInsets();
        bgLabel.setBounds(0, 0, icon.getIconWidth(), icon.getIconHeight());
        // Layer 0 keeps the background image below the text panel on layer 1.
        lpane.add(bgLabel, new Integer(0));
        lpane.setOpaque(false);
        getContentPane().add(lpane);

            //text editing panel
        JPanel textEditPanel = new JPanel();
            //make panel transparent
        textEditPanel.setOpaque(false);
        // With a null layout, every child below needs its own setBounds() or it will not be
        // visible.
        textEditPanel.setLayout(null);
        lpane.add(textEditPanel, new Integer(1));
        textEditPanel.setLayout(null);
            //size panel to cover the background image
        textEditPanel.setSize(icon.getIconWidth() + insets.left + insets.right, icon.getIconHeight() + insets.top + insets.bottom);

            //settings panel around text fields
        JPanel settingsPanel = new JPanel();
        // The offsets are relative to the background image, shifted by the window insets.
        settingsPanel.setBounds(80 + insets.left, 180 + insets.top, 360, 130);
        textEditPanel.add(settingsPanel);
        settingsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Preferences:"));
        settingsPanel.setLayout(null);

            //temp folder edit field
        tempFolderField = new EditableFileLabel("Temp Folder: ", System.getProperty("java.io.tmpdir"));
        settingsPanel.add(tempFolderField);
        tempFolderField.setForeground(textColor);
        tempFolderField.setBackground(bgColor);
        tempFolderField.setBounds(10, 20, 340, 20);
        tempFolderField.setMode(JFileChooser.DIRECTORIES_ONLY);
        tempFolderField.setHelpText("Folder for storing temporary files. Most\nusers won't need to change this.");
        tempFolderField.setToolTipText("Folder for temporary files");

            //output folder edit field
        outputFolderField = new EditableFileLabel("Output Folder: ", System.getProperty("user.home"));
        outputFolderField.setForeground(textColor);
        outputFolderField.setBackground(bgColor);
        outputFolderField.setBounds(10, 40, 340, 20);
        outputFolderField.setMode(JFileChooser.DIRECTORIES_ONLY);
        outputFolderField.setToolTipText("Output Folder");
        outputFolderField.setHelpText("This is the folder where the ripped\nOgg Vorbis files are put. You can\nchange this if needed.");
        settingsPanel.add(outputFolderField);

            //audio CD drive device field
        cdDeviceField = new EditableLabel("CD-ROM: ", "/dev/cdrom");
        cdDeviceField.setToolTipText("CD-ROM device");
        cdDeviceField.setHelpText("This is the CD-ROM device to use. It is\nunlikely that you need to change this\nunless you have more than one CD drive\nor you have an extremely unusual setup.\n");
        settingsPanel.add(cdDeviceField);
        cdDeviceField.setForeground(textColor);
        cdDeviceField.setBackground(bgColor);
        cdDeviceField.setBounds(10, 60, 340, 20);

            //apply changes button
        JButton okButton = new JButton("Apply");
        okButton.setActionCommand("OK");
        okButton.addActionListener(this);
        okButton.setBounds(80, 90, 100, 20);
        settingsPanel.add(okButton);

            //cancel button
        JButton cancelButton = new JButton("Cancel");
        cancelButton.setActionCommand("Cancel");
        cancelButton.addActionListener(this);
        cancelButton.setBounds(180, 90, 100, 20);
        settingsPanel.add(cancelButton);

            //get filename of configuration file for this system
        configFileName = System.getProperty("user.home") + File.separator + ".oggcartonrc";

            //get the ip address of the server
        try
        {
            // This must be set before reloadConfig(), because setDefaults() seeds the valid IP
            // list with this address.
            RipInfo.ourIPAddress = InetAddress.getLocalHost().getHostAddress();
        }
        catch(UnknownHostException e)
        {
                //got a wild guess
            RipInfo.ourIPAddress = "127.0.0.1";
        }

            //reload config, will set defaults if
            //no config file exists
        reloadConfig();
    }

        //posts an error message to the error output text
        //area on oggcarton, or writes to STDERR if there is none
    void postErrorMessage(String text)
    {
            //status area exists
        if(RipInfo.errorOutputWriter != null)
        {
            RipInfo.errorOutputWriter.println(text);
        }
        else
        {
                //status area doesn't exist, throw
                //at STDERR so someone knows something is wrong
            System.err.println(text);
        }
    }

        //update window size
    public void show()
    {
            //set proper size for all the text labels
        pack();

        insets = getInsets();

            //set size of background picture
        setSize(icon.getIconWidth() + insets.left + insets.right, icon.getIconHeight() + insets.top + insets.bottom);
        validate();

            //show the window
        super.show();
    }

    /**
     * Apply copies the fields into RipInfo before saving, because saveConfig() writes from
     * RipInfo, not from the fields. If the write fails, the window stays open. Cancel discards
     * edits by reloading defaults and then the file.
     */
    public void actionPerformed(ActionEvent e)
    {
            //ok button
        if(e.getActionCommand().equals("OK"))
        {
            try
            {
                applyConfig();
                saveConfig();
                hide();
            }
            catch(IOException ex)
            {
                postErrorMessage("Error writing to " + configFileName + ":" + ex.toString());
                ex.printStackTrace();
            }
        }

            //cancel button
        if(e.getActionCommand().equals("Cancel"))
        {
            reloadConfig();
            hide();
        }
    }

        //writes current configuration to disk
    void saveConfig()
        throws IOException
    {
        // The whole file is rewritten each time. The keys written here are the same ones
        // reloadConfig() reads. Only opening the file can raise IOException here, since
        // PrintWriter does not throw on write errors.
        File configFile = new File(configFileName);
        PrintWriter writer = new PrintWriter(new FileOutputStream(configFile));

        writer.println("# Version number");
        // The version is written first. reloadConfig() compares it with the constant above, and a
        // difference resets everything to defaults.
        writer.println("version\t" + version);

        writer.println("# Config file for OggCarton utilities");

        writer.println("# tmp: where to store intermediate, temporary files");
        writer.println("tmp\t" + RipInfo.tempDirectory);

        writer.println("# cdromdevice: /dev entry for audio CD drive");
        // On OS X this line has no key. When read back, its first token "(detected" matches no
        // key, so the line has no effect.
        if(RipInfo.os.equals("OS X"))
        {
            writer.println("(detected at runtime)");
        }
    	else
        {
            writer.println("cdromdevice\t" + RipInfo.cdDevice);
        }

        writer.println("# outputfolder: where to put the final .ogg files");
        writer.println("outputfolder\t" + RipInfo.outDirectory);

        writer.println("# ripcommand: command to extract data from cd");
        writer.println("ripcommand\t" + RipInfo.ripBinary);

        writer.println("# compresscommand: command to compress file to ogg");
        writer.println("compresscommand\t" + RipInfo.compressBinary);

        writer.println("#commentcommand: command to add comments to ogg file");
        writer.println("commentcommand\t" + RipInfo.commentBinary);

        writer.println("# cddbidcommand: command to generate cddbid string");
        writer.println("cddbidcommand\t" + RipInfo.idBinary);

        writer.println("#playcommand: command to play a playlist (.pls) file");
        writer.println("playcommand\t" + RipInfo.playBinary);

        writer.println("#localdirstring: used with network (NFS, Samba, etc) file systems");
        writer.println("#localdirstring: localdirstring is replaced with canonicaldirstring");
        writer.println("localdirstring\t" + RipInfo.localDirString);
        writer.println("#canonicaldirstring: used with network (NFS, Samba, etc) file systems");
        writer.println("#canonicaldirstring: localdirstring is replaced with canonicaldirstring");
        writer.println("canonicaldirstring\t" + RipInfo.canonicalDirString);

        writer.println("#serverport: Port for web server to use");
        writer.println("serverport\t" + RipInfo.serverPort);

        writer.println("#cddbhost: CDDB server that looks up CD info");
        writer.println("cddbhost\t" + RipInfo.cddbHost);
        writer.println("#cddbport: Port of the CDDB server");
        writer.println("cddbport\t" + RipInfo.cddbPort);

        for(int i = 0; i < RipInfo.validIPAddresses.size(); i++)
        {
            // Our own address is skipped because setDefaults() always adds it before the file is
            // read. Writing it too would add one duplicate per save/load cycle.
            if(!RipInfo.validIPAddresses.elementAt(i).equals(RipInfo.ourIPAddress))
            {
                // The help lines are repeated for every address written. With no other addresses,
                // no validIP lines appear at all.
                writer.println("#validIP: IP addresses allowed to use web server");
                writer.println("#validIP: * wildcards can be used, e.g., 192.168.2.*");
                writer.println("#validIP:  Multiple entries are allowed");
                writer.println("validIP\t" + RipInfo.validIPAddresses.elementAt(i));
            }
        }

        writer.close();

        return;
    }

        //applies changes in OggCartonConfig window
    void applyConfig()
    {
            //copy user input to static support class
        RipInfo.tempDirectory = tempFolderField.getValue();
        RipInfo.outDirectory = outputFolderField.getValue();
        RipInfo.cdDevice = cdDeviceField.getValue();

            //make sure there are no slashes on the end
            //of directory paths
        cleanDirs();
    }

        //chops slashes off the end of directory paths,
        //in order for them to join to filenames properly
    void cleanDirs()
    {
            //temp folder path
        if(RipInfo.tempDirectory.length() > 0 && RipInfo.tempDirectory.charAt(RipInfo.tempDirectory.length() - 1) == File.separator.charAt(0))
        {
            RipInfo.tempDirectory = RipInfo.tempDirectory.substring(0, RipInfo.tempDirectory.length() - 1);
        }

            //output directory path
        if(RipInfo.outDirectory.length() > 0 && RipInfo.outDirectory.charAt(RipInfo.outDirectory.length() - 1) == File.separator.charAt(0))
        {
            RipInfo.outDirectory = RipInfo.outDirectory.substring(0, RipInfo.outDirectory.length() - 1);
        }

            //audio cd device
        if(RipInfo.cdDevice.length() > 0 && RipInfo.cdDevice.charAt(RipInfo.cdDevice.length() - 1) == File.separator.charAt(0))
        {
            RipInfo.cdDevice = RipInfo.cdDevice.substring(0, RipInfo.cdDevice.length() - 1);
        }

        return;
    }

        //setup default configuration based on operating system
        //that was detected
    void setDefaults()
    {
        String userHome;

            //list of valid IP addresses
        RipInfo.validIPAddresses = new Vector();
        RipInfo.validIPAddresses.add(RipInfo.ourIPAddress);

            //temp directory
        RipInfo.tempDirectory = System.getProperty("java.io.tmpdir");

            //output folder
        userHome = System.getProperty("user.home");
        // A home folder that already ends in a separator, such as "/", is not given a second one.
        if(userHome.charAt(userHome.length() - 1) == File.separator.charAt(0))
        {
            RipInfo.outDirectory = userHome + RipInfo.clientName;
        }
        else
        {
            RipInfo.outDirectory = System.getProperty("user.home") + File.separator + RipInfo.clientName;
        }
        
            //cd device, ripcommand, cddbid command, etc depends upon OS
        if(System.getProperty("os.name").indexOf("Windows") != -1)
        {
            RipInfo.cdDevice = "0";
            RipInfo.ripBinary = "oggcartoncdripper $%d $%t $%of";
            RipInfo.compressBinary = "oggenc $%if -o $%of";
            RipInfo.commentBinary = "vorbiscomment -w $%of -c $%if";
            RipInfo.idBinary = "cddbidw $%d";
            RipInfo.playBinary = "explorer.exe";
            RipInfo.supportScript = "explorer.exe";
            RipInfo.os = "Windows";
        }
        if(System.getProperty("os.name").indexOf("Linux") != -1)
        {
            RipInfo.cdDevice =  "/dev/cdrom";
            RipInfo.ripBinary = "cdparanoia -ed $%d $%t $%of";
            RipInfo.compressBinary = "oggenc $%if -o $%of";
            RipInfo.commentBinary = "vorbiscomment -w $%of -c $%if";
            RipInfo.playBinary = "xmms";
            RipInfo.idBinary = RipInfo.binDirectory + "cddbid $%d";
            RipInfo.supportScript = RipInfo.binDirectory + "oggcartonbrowser";
            RipInfo.os = "Linux";
        }
        if(System.getProperty("os.name").indexOf("Mac OS X") != -1)
        {
            RipInfo.cdDevice = "(detected at runtime)";
            RipInfo.compressBinary = "/usr/bin/oggenc $%if -o $%of";
            RipInfo.commentBinary = "/usr/bin/vorbiscomment -w $%of -c $%if";
            RipInfo.supportScript = "open";
            RipInfo.playBinary = "osascript";
            RipInfo.os = "OS X";
        }

            //make sure there aren't slashes on the end
            //of the directories
        cleanDirs();

            //set the text field values
        tempFolderField.setValue(RipInfo.tempDirectory);
        outputFolderField.setValue(RipInfo.outDirectory);
        cdDeviceField.setValue(RipInfo.cdDevice);

        return;
    }

        //loads current configuration from disk
    void reloadConfig()
    {
            //current line of the config file, split into key and value
        String line, key, value;
        double fileVersion = 0.0;

            //generic label, points at one of the
            //configuration text fields (if one
            //if specified in config file)
        EditableLabel destLabel = null;

            //set some defaults
        setDefaults();

            //config file object, used for
            //reading/writing
        File configFile = new File(configFileName);

            //config file not found
        if(!configFile.exists())
        {
                //save config
            try
            {
                // Writing the defaults now means the next start finds a file.
                saveConfig();
            }
            catch(IOException ex)
            {
                postErrorMessage("Couldn't open " + configFileName);
            }
            return;
        }

            //file found, try to read it in
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new FileReader(configFile));

                //read until end of file
            while(reader.ready())
            {
                line = reader.readLine();

                    //skip if blank line or possible comment
                if(line.trim().equals("") || (line.indexOf("#") == 0))
                {
                    continue;
                }

                    //tokenize currently available
                StringTokenizer tokenizer = new StringTokenizer(line);
                // The key is the first whitespace-separated token. The remaining tokens are joined
                // with single spaces, so "oggenc  $%if\t-o" is read back as "oggenc $%if -o".
                key = tokenizer.nextToken();

                    //value may contain spaces
                value = "";
                while(tokenizer.hasMoreTokens())
                {
                    value += tokenizer.nextToken();
                    if(tokenizer.hasMoreTokens())
                    {
                        value += " ";
                    }
                }

                    //version number can only come from
                    //file, as a mismatch caused by a new
                    //version of OggCarton isn't as easily
                    //resolved.
                if(key.equals("version"))
                {
                    // A file with no version line leaves fileVersion at 0.0, which triggers the
                    // mismatch dialog below.
                    fileVersion = Double.parseDouble(value);
                }

                    //temp folder
                if(key.equals("tmp"))
                {
                    // Path keys only choose a field here. The value goes into the field at the end
                    // of the loop and reaches RipInfo through applyConfig(). Command keys are
                    // written to RipInfo directly.
                    destLabel = tempFolderField;
                }

                    //cd device
                if(key.equals("cdromdevice"))
                {
                    destLabel = cdDeviceField;
                }

                    //output folder
                if(key.equals("outputfolder"))
                {
                    destLabel = outputFolderField;
                }

                    //rip command
                if(key.equals("ripcommand"))
                {
                    RipInfo.ripBinary = value;
                }

                    //compression command
                if(key.equals("compresscommand"))
                {
                    RipInfo.compressBinary = value;
                }

                    //cddbid command
                if(key.equals("cddbidcommand"))
                {
                    RipInfo.idBinary = value;
                }

                    //comment command
                if(key.equals("commentcommand"))
                {
                    RipInfo.commentBinary = value;
                }

                    //play playlist command
                if(key.equals("playcommand"))
                {
                    RipInfo.playBinary = value;
                }

                    //localdirstring
                if(key.equals("localdirstring"))
                {
                    RipInfo.localDirString = value;
                }

                    //canonicaldirstring
                if(key.equals("canonicaldirstring"))
                {
                    RipInfo.canonicalDirString = value;
                }

                if(key.equals("validIP"))
                {
                    // Addresses are appended after the one added by setDefaults(), and duplicates
                    // are not checked.
                    RipInfo.validIPAddresses.add(value);
                }

                    //web server port
                if(key.equals("serverport"))
                {
                    RipInfo.serverPort = Integer.parseInt(value);
                }

                    //CDDB server and port
                if(key.equals("cddbhost"))
                {
                    RipInfo.cddbHost = value;
                }
                if(key.equals("cddbport"))
                {
                    RipInfo.cddbPort = Integer.parseInt(value);
                }

                    //not a version number, must be a path, so we
                    //copy data out from config file
                if(destLabel != null)
                {
                    // The reset keeps the next line from writing into the same field.
                    destLabel.setValue(value);
                    destLabel = null;
                }
            }

            reader.close();

            // Copies the loaded field values into RipInfo and trims trailing separators.
            applyConfig();
            // Set only when the whole file was read without an IOException.
            gotConfig = true;

                //make sure no extra slashes at end of directories
            cleanDirs();

                //make sure version is right
            if(version != fileVersion)
            {
                // On a mismatch, every setting, including the commands, goes back to its default,
                // and the file is overwritten.
                JOptionPane.showMessageDialog(this, "Version mismatch.\n" +
                                                    "Version in .oggcartonrc is " + fileVersion + ".\n" +
                                                    "This version is " + version + ".\n" +
                                                    "You may need to set your preferences again.",
                                                    "Version Mismatch", JOptionPane.ERROR_MESSAGE, null);

                    //reset values to defaults
                setDefaults();
                    //update the config file
                saveConfig();
            }
        }
        catch(IOException | NumberFormatException e)
        {
            // After a read error or a number that doesn't parse, RipInfo holds the defaults plus
            // any command lines already read, and gotConfig stays false.
            postErrorMessage("Error reading " + configFileName + ": " + e.toString());
            try
            {
                if(reader != null) reader.close();
            }
            catch(IOException ex)
            {
            }
        }
    }

    /**
     * True only after an existing config file was read to the end.
     */
    boolean hadConfig()
    {
        return gotConfig;
    }

    /**
     * The frame is hidden rather than disposed, so the same instance and its field values are
     * reused the next time it is shown.
     */
    public void windowClosing(WindowEvent e)
    {
            //just hide, don't garbage collect
        hide();
    }
    public void windowClosed(WindowEvent e)
    {
    }
    public void windowOpened(WindowEvent e)
    {
    }
    public void windowIconified(WindowEvent e)
    {
    }
    public void windowDeiconified(WindowEvent e)
    {
    }
    public void windowActivated(WindowEvent e)
    {
    }
    public void windowDeactivated(WindowEvent e)
    {
    }
}
