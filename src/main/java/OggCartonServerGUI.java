/*
 * Builds a fixed-size Swing window over a background image for configuring and controlling the
 * embedded web server: its port, its HTML folder and the list of client IP addresses allowed to
 * connect. Every button click arrives at actionPerformed, which dispatches on the action command
 * string. setButtonState switches the start button's command between Start and Stop, so what the
 * button does follows whether server is null. Settings live in RipInfo's static fields. Apply
 * copies the edited port and folder there and asks config to apply and save them. A new server is
 * only built from those fields, so edits take effect at the next Start. The IP list model mirrors
 * RipInfo.validIPAddresses, and each add or remove changes both.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class OggCartonServerGUI
    extends JFrame
    implements ActionListener, WindowListener
{
  EditableLabel portField;
  EditableFileLabel baseDirectoryField;
  JTextField statusField;
  JButton startButton;
  JButton addIPButton;
  JButton applyButton;
  JButton hideButton;
  JButton removeIPButton;
  JButton testButton;
  Color textColor;
  Color bgColor;
  ImageIcon icon;
  Insets insets;
  /**
   * Null while the server is stopped; setButtonState and the Start and Stop handlers treat a
   * non-null value as running.
   */
  OggCartonServer server;
  SongSearch search;
  OggCartonConfig config;
  JList ipList;
  /**
   * Holds a display copy of RipInfo.validIPAddresses; updateIPList rebuilds it from the vector
   * after removals.
   */
  DefaultListModel ipListModel;
  
  public OggCartonServerGUI(OggCartonConfig conf, SongSearch s)
  {
    super("OggCarton Web Server");

    search = s;
    config = conf;

    addWindowListener(this);
    
    textColor = new Color(150, 150, 255);
    bgColor = new Color(0, 0, 0);
    Font buttonFont = new Font("Dialog", Font.BOLD, 10);
    
    // Both images load by bare file name, so they are looked up relative to the process's working
    // directory.
    Image bgImage = Toolkit.getDefaultToolkit().getImage("oggcartonserver.jpg");
    icon = new ImageIcon(bgImage);
    
    Toolkit kit = Toolkit.getDefaultToolkit();
    
    Image iconImage = kit.getImage("oggcartonicon.jpg");        
    // Starts loading the icon image at its natural size, with this frame as the image observer,
    // before it is set on the frame.
    kit.prepareImage(iconImage, -1, -1, this);    
    setIconImage(iconImage);

    // The background picture sits on layer 0 of a layered pane and the controls on layer 1, so the
    // controls draw over the picture.
    JLayeredPane iconPane = new JLayeredPane();
    JLabel iconLabel = new JLabel(icon);
    iconLabel.setOpaque(false);
    insets = getInsets();
    iconLabel.setBounds(0, 0, icon.getIconWidth(), icon.getIconHeight());
    iconPane.add(iconLabel, new Integer(0));
    iconPane.setOpaque(false);
    getContentPane().add(iconPane);

    JPanel serverPane = new JPanel();
    serverPane.setOpaque(false);
    serverPane.setLayout(null);
    iconPane.add(serverPane, new Integer(1));
    serverPane.setLayout(null);
    // Sized to the image plus the frame insets; children of this null-layout panel are placed only
    // by their absolute bounds.
    serverPane.setSize(icon.getIconWidth() + insets.left + insets.right,
		     icon.getIconHeight() + insets.top + insets.bottom);

    JPanel serverPanel = new JPanel();
    serverPanel.setBounds(45+insets.left,160+insets.top,420,170);
    serverPane.add(serverPanel);
    serverPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
	"Web Server:"));

    serverPanel.setLayout(null);

    // Shows the port from RipInfo; edited text reaches RipInfo.serverPort only when Apply is
    // pressed.
    portField = new EditableLabel("Port number: ",
                                   RipInfo.serverPort + "");
    serverPanel.add(portField);
    portField.setForeground(textColor);
    portField.setBackground(bgColor);
    portField.setToolTipText("TCP/IP port for listening");
    portField.setBounds(20, 25, 380, 20);
    portField.setHelpText
        ("The web server listens for incoming connections\n" +
         "on this port. You can change it if you need to\n" +
         "get around a firewall or if you want to run it on\n" + 
         "the standard http port 80. Note that using port\n" +
         "numbers less than 1024 may require you to run\n" +
	 "OggCarton as the system administrator. This is\n" +
         "NOT recommended.\n");
    
    baseDirectoryField = new EditableFileLabel("HTML Folder: ", 
                                               RipInfo.binDirectory);
    baseDirectoryField.setForeground(textColor);
    baseDirectoryField.setBackground(bgColor);
    baseDirectoryField.setBounds(20, 45, 380, 20);    
    baseDirectoryField.setToolTipText("Web server will look for HTML files in this folder");
    baseDirectoryField.setMode(JFileChooser.DIRECTORIES_ONLY);
    baseDirectoryField.setHelpText("This is the default folder for the web server's HTML files.\nMost users won't need to change this.");
    serverPanel.add(baseDirectoryField);

    JPanel ipInputPanel = new JPanel();
    ipInputPanel.setBounds(20,65,380,40);   
    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();    
    ipInputPanel.setLayout(gridbag);
    serverPanel.add(ipInputPanel);

    JScrollPane listPane = new JScrollPane();
    listPane.setMinimumSize(new Dimension(200, 40));
    ipListModel = new DefaultListModel();
    ipList = new JList(ipListModel);
    ipList.setBackground(bgColor);
    ipList.setForeground(textColor);
    listPane.getViewport().setView(ipList);
    
    // The list spans grid columns 0 to 3 and is anchored right, while the button panel starts at
    // column 6 and is anchored left.
    c.gridx = 0;
    c.gridy = 0;
    c.gridheight = 3;
    c.gridwidth = 4;
    c.anchor = GridBagConstraints.EAST;
    
    gridbag.setConstraints(listPane, c);
    ipInputPanel.add(listPane);

    // Seeds the model from the shared vector so the display and the allowed list start out in
    // step.
    for (int x = 0; x < RipInfo.validIPAddresses.size(); x++) {
      ipListModel.addElement(RipInfo.validIPAddresses.elementAt(x));
    }
    ipList.setToolTipText("These IP addresses are allowed to connect.");

    // Panel holding the IP list buttons.
    JPanel buttonPanel;
    buttonPanel = new JPanel();
    buttonPanel.setLayout(new GridLayout(2,2));
    buttonPanel.setMinimumSize(new Dimension(180, 40));
    c.gridx = 6;
    c.gridy = 1;
    c.gridheight = 3;
    c.gridwidth = 2;
    c.anchor = GridBagConstraints.WEST;

    gridbag.setConstraints(buttonPanel, c);
    ipInputPanel.add(buttonPanel);
    
    addIPButton = new JButton("Add IP");
    addIPButton.setFont(buttonFont);
    addIPButton.setActionCommand("AddIP");
    addIPButton.addActionListener(this);
    buttonPanel.add(addIPButton);
    addIPButton.setEnabled(true);
    addIPButton.setToolTipText("Allow a new IP address to connect");    
    
    HelpButton help = new HelpButton("?");
    help.setHelpText("Each computer on the Internet has its own IP address.\n" +
                     "Since you probably don't want to let just anyone use\n" +
                     "your server, you can use the Add IP button to create a list\n" +
                     "of IP addresses that are allowed to connect.\n");
    buttonPanel.add(help);

    removeIPButton = new JButton("Remove");
    removeIPButton.setFont(buttonFont);
    removeIPButton.setActionCommand("RemoveIP");
    removeIPButton.addActionListener(this);
    buttonPanel.add(removeIPButton);
    removeIPButton.setEnabled(true);    
    removeIPButton.setToolTipText("Remove selected IP address");

    // setButtonState replaces this text whenever the window is shown or the server starts or
    // stops.
    statusField = new JTextField("Status: Server is not running.");
    statusField.setForeground(textColor);
    statusField.setBackground(bgColor);
    statusField.setCaretColor(textColor);
    statusField.setBounds(20, 105, 380, 20);
    serverPanel.add(statusField);


    // Also serves as the stop button: setButtonState swaps its text, tooltip and action command.
    startButton = new JButton("Start");
    startButton.setFont(buttonFont);
    startButton.setActionCommand("Start");
    startButton.addActionListener(this);
    startButton.setBounds(25,135,100,20);
    startButton.setEnabled(true);
    startButton.setToolTipText("Start the web server");
    serverPanel.add(startButton);

    applyButton = new JButton("Apply");
    applyButton.setFont(buttonFont);
    applyButton.setActionCommand("Apply");
    applyButton.addActionListener(this);
    applyButton.setBounds(125,135,100,20);
    applyButton.setEnabled(true);
    applyButton.setToolTipText("Put new settings into effect");    
    serverPanel.add(applyButton);

    testButton = new JButton("Test");
    testButton.setFont(buttonFont);
    testButton.setActionCommand("Test");
    testButton.addActionListener(this);
    testButton.setBounds(225,135,80,20);
    // Starts disabled and is enabled only while a server exists.
    testButton.setEnabled(false);
    testButton.setToolTipText("Test the web server");    
    serverPanel.add(testButton);

    hideButton = new JButton("Hide");
    hideButton.setFont(buttonFont);
    hideButton.setActionCommand("Hide");
    hideButton.addActionListener(this);
    hideButton.setBounds(305,135,80,20);
    hideButton.setEnabled(true);
    hideButton.setToolTipText("Hide this window (does not stop server)");
    serverPanel.add(hideButton);    
  }

  public void show()
  {
    // Packs first so the frame has its insets, then sizes it to exactly the background image plus
    // those insets. Resizing is disabled because the controls use fixed positions.
    pack();
    insets = getInsets();
    setSize(icon.getIconWidth() + insets.left + insets.right,
            icon.getIconHeight() + insets.top + insets.bottom);    
    validate();
    setResizable(false);
    // Syncs the buttons with the server state on every show, since the window may have been hidden
    // while the server started or stopped.
    setButtonState();
    super.show();
  }

  /**
   * Derives the whole start/stop presentation from whether server is null. actionPerformed
   * dispatches on the command set here, so changing these commands changes which branch a click
   * takes.
   */
  void setButtonState()
  {
    if (server != null) {
      startButton.setActionCommand("Stop");
      startButton.setToolTipText("Stop the web server");      
      startButton.setText("Stop");
      statusField.setText
          ("Status: Server is running....");
      testButton.setEnabled(true);
    } else {
      startButton.setActionCommand("Start");
      startButton.setToolTipText("Start the web server");      
      startButton.setText("Start");
      statusField.setText
          ("Status: Server is stopped.");
      testButton.setEnabled(false);
    }
  }

  public void actionPerformed(ActionEvent evt)
  {
    // The commands are tested with separate ifs, but each event carries one fixed command string,
    // so only one branch runs per click.
    if (evt.getActionCommand().equals("Start")) {
      // stop if we're running!!
      if (server != null) {

        // The old server is aborted, interrupted and its port poked by tweakServer before the
        // reference is dropped, and then a new server is built.
        server.abort();
        server.interrupt();
        tweakServer();
        
        server = null;
      }
      
      try {
        // Built from RipInfo values rather than the field texts, so unapplied edits are ignored.
        // If the constructor throws IOException, server stays null and the buttons keep their
        // stopped state.
        server =
            new OggCartonServer(RipInfo.serverPort,
                                RipInfo.binDirectory,
                                RipInfo.validIPAddresses, search);
        
        JOptionPane.showMessageDialog(null, 
          "Web server started on port " + RipInfo.serverPort +
          ".\nURL will be " + getURLString(), "Server Started", 
          JOptionPane.INFORMATION_MESSAGE);
        
        setButtonState();
      } catch (IOException e) {
        JOptionPane.showMessageDialog(null, 
          "Web server failed to start.\n" +
          "1. Check your net connection.\n" +
          "2. If you're using a port number < 1024\n" + 
          "   you may need to run OggCarton as the system\n" +
                      "  administrator (not, repeat NOT recommended)");
      }
    }
    if (evt.getActionCommand().equals("Stop")) {      
      // Stop with no server only refreshes the buttons.
      if (server != null) {
        server.abort();
        tweakServer();

        server = null;
      }
      setButtonState();      
    }
    if (evt.getActionCommand().equals("Apply")) {
      // store settings....
      try {
        // Non-numeric text leaves RipInfo.serverPort unchanged and writes its current value back
        // into the field; for example, typing abc while the port is 52160 restores 52160.
        RipInfo.serverPort = Integer.parseInt(portField.getValue());
      } catch (NumberFormatException e) {
        portField.setValue("" + RipInfo.serverPort);
      }
      // The folder is stored even when the port text was rejected.
      RipInfo.binDirectory = baseDirectoryField.getValue();

      try {
	// Applies, then saves. If either step throws IOException, the error is posted, but RipInfo
	// already holds the new values.
	config.applyConfig();
        config.saveConfig();
      } catch (IOException e) {
	postError("Error saving configuration");
      }
    }
    if (evt.getActionCommand().equals("Hide")) {
      // Only hides the window; a running server keeps running and server stays set.
      hide();
    }
    if (evt.getActionCommand().equals("Test")) {
      testServer();
    }
    if (evt.getActionCommand().equals("AddIP")) {
      
      // Check for router-only addies....
      for (int x = 0; x < RipInfo.validIPAddresses.size(); x++) {
        String curIP = (String)RipInfo.validIPAddresses.elementAt(x);
  
        if (privateIPAddress(curIP)) {
          int result = 
              JOptionPane.showConfirmDialog
              (null, 
               "You appear to have a private LAN/home network IP\n" +
               "in your list. Would you like to allow all computers\n" +
               "on your local network to access the server?",
               "LAN detected",
               JOptionPane.YES_NO_OPTION, 
               JOptionPane.INFORMATION_MESSAGE);
          
          if (result == JOptionPane.YES_OPTION) {
            String goodIP = wildcardIP(curIP);
            
            ipListModel.addElement(goodIP);
            RipInfo.validIPAddresses.addElement(goodIP);
            return;
          }
          break;
        }
      }
      
      String newIP = 
          JOptionPane.showInputDialog
          ("Enter a new IP address in the form xxx.xxx.xxx.xxx\n" +
           "You can use * as a wild card, e.g., 192.168.2.* will\n" + 
           "allow connections from any IP beginning with\n" + 
           "192.168.2");
      // Cancel returns null and an empty entry is ignored; any other text is added exactly as
      // typed.
      if (newIP != null) {
        if (!newIP.equals("")) {          
          ipListModel.addElement(newIP);
          RipInfo.validIPAddresses.addElement(newIP);
        }
      }
    }
    if (evt.getActionCommand().equals("RemoveIP")) {
      // getSelectedIndices returns ascending indices, which removeFromIPList relies on.
      removeFromIPList(ipList.getSelectedIndices());
    }
  }

  void testServer()
  {
    // Passing an array runs the support script with the URL as a single argument, with no shell
    // word splitting. A launch failure is posted, not shown in a dialog.
    String[] cmd = new String[2];
    cmd[0] = RipInfo.supportScript;
    cmd[1] = getURLString();
    
    try {
      Runtime.getRuntime().exec(cmd);
    } catch (Exception e) {
      postError("Error launching web browser: " + e.toString());
    }
  }

  void removeFromIPList(int[] which)
  {
    // Removes from the highest index down so earlier removals do not shift later indices. For [1,
    // 3], element 3 goes first and then 1; going upward would remove 1 and then the element that
    // had been at 4.
    for (int x = which.length-1; x >= 0; x--) {
      RipInfo.validIPAddresses.removeElementAt(which[x]);
    }
    updateIPList();
  }

  /**
   * Maps a private address to a wildcard covering its whole range. A 192.168. address maps to
   * 192.168.*.*; other input comes back unchanged.
   */
  String wildcardIP(String inStr)
  {
    if (inStr.startsWith("10.")) {
      return "10.*.*.*";
    }
    if (inStr.startsWith("192.168.")) {
      return "192.168.*.*";
    }
    for (int x = 16; x < 32; x++) {
      String test = "172." + x + ".";
      if (inStr.startsWith(test)) {
        return test + "*.*";
      }
    }
    // shouldn't ever happen
    return inStr;
  }
  
  void postError(String text) 
  {
    // Goes to the configured writer when one is set, otherwise to standard error; nothing is shown
    // to the user.
    if (RipInfo.errorOutputWriter != null) {
      RipInfo.errorOutputWriter.println(text);
    } else {
      System.err.println(text);
    }
  }
  
  /**
   * Addresses in 10., 192.168. and 172.16. to 172.31. count.
   */
  boolean privateIPAddress(String address)
  {
    // If IP address starts with:
    //   10.
    //   192.168.
    //   172.16-31.
    if (address.startsWith("10.")) {
      return true;
    }
    if (address.startsWith("192.168.")) {
      return true;
    }
    for (int x = 16; x < 32; x++) {
      String test = "172." + x + ".";
      if (address.startsWith(test)) {
        return true;
      }
    }
    return false;
  }

  void updateIPList()
  {
    // Clears and refills the model in vector order so it matches the shared list exactly.
    ipListModel.clear();
    for (int x = 0; x < RipInfo.validIPAddresses.size(); x++) {
      ipListModel.addElement(RipInfo.validIPAddresses.elementAt(x));
    }
  }

  void tweakServer()
  {
    try {
      // Opens and at once closes a connection to this host on the port in the field text, not
      // RipInfo.serverPort. Any failure, such as nothing listening or non-numeric text, is ignored
      // so stopping still proceeds.
      new Socket(InetAddress.getLocalHost(),
                 Integer.parseInt(portField.getValue())).close();
    } catch (Exception e) {
            
    }
  }

  String getURLString()
  {
    String baseStr;
    try {
      baseStr = InetAddress.getLocalHost().getHostAddress();
    } catch (UnknownHostException e) {
      baseStr = "(error... not on Internet)";
    }
    if (RipInfo.serverPort == 80) {
      return "http://" + baseStr;
    }
    return "http://" + baseStr + ":" + RipInfo.serverPort;
  }

  /**
   * Does nothing. This class sets no close operation, so JFrame's default HIDE_ON_CLOSE applies
   * and a running server is not stopped.
   */
  public void windowClosing(WindowEvent e)
  {
  }

  public void windowClosed(WindowEvent e) {}
  public void windowOpened(WindowEvent e) {}
  public void windowIconified(WindowEvent e) {}
  public void windowDeiconified(WindowEvent e) {}
  public void windowActivated(WindowEvent e) {}
  public void windowDeactivated(WindowEvent e) {}
}
