/*
 * Builds and runs the main window: a search box with field and word-matching options, a result
 * list, a playlist, and buttons for ripping, importing, preferences, the web server, a browser
 * search and the credits. The constructor finds the directory the jar was loaded from, opens a log
 * in the home directory, loads the song database and places every control at fixed positions over
 * a background image. Each control reaches actionPerformed through its action command. A query
 * fills queryResultVector and the result list row for row. Adding copies records into
 * playListVector, and updatePlayList redraws the playlist from it after every change. play writes
 * that vector to a temporary file and launches the configured player on it.
 */
import com.melrivex.macosx.CartonInterface;
import com.melrivex.macosx.OSXInterface;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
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
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
	OggCarton is the main user interface.  It contains
	the controls needed to search, play, and rip,
	and has links to the setup, web server, and importer systems.
*/

public class OggCarton extends JFrame implements ActionListener,MouseListener,WindowListener,CartonInterface
{
	/**
	 * Shown unchanged by showAbout; the embedded newlines split the dialog text into lines.
	 */
	static String creditString = "OggCarton is copyright 2003 by Example Vendor Ltd.\n"+
								"This program is free software; you can redistribute\n"+
								"it and/or  modify it under the terms of the GNU General\n"+
								"Public License as published by the Free Software\n"+
								"Foundation; either version 2 of the License, or\n"+
								"(at your option) any later version.\n\n"+
								"This program is distributed in the hope that it will\n"+
								"be useful, but WITHOUT ANY WARRANTY; without even the\n"+
								"implied warranty of MERCHANTABILITY or FITNESS FOR A\n"+
								"PARTICULAR PURPOSE.  See the GNU General Public License\n"+
								"for more details.\n\n"+
								"Grateful acknowledgement is made to the following\n"+
								"sources: xiph.org, the AKRIP project team, the\n"+
								"Quicktime Components Team, Alex Sample, Jordan\n"+
								"Example, Casey Demo, Riley Test.\n"+
								"and Morgan Placeholder.\n"+
								"Some third-party code is subject to the GNU\n"+
								"Lesser General Public License (LGPL) or the BSD\n"+
								"license.  Please see credits.txt for a full list\n"+
								"of credits and licensing terms";
    /**
     * Records from the last query, in the same order as the rows of resultListModel, so a selected
     * row index is also an index here; null until the first query runs.
     */
    Vector queryResultVector;
    /**
     * SongRecords queued for playing; playListModel is rebuilt from this vector, and play writes
     * out this vector, not the model.
     */
    Vector playListVector;
    /**
     * Stays null when the SongSearch constructor throws IOException; query and setCriteria check
     * for that before using it.
     */
    SongSearch search;
    Image bgImage;
    Color textColor, bgColor;
    Insets insets;
    Icon icon;
    OggCartonServerGUI server;

    JButton queryButton, addButton, addAllButton, removeButton, removeAllButton, playButton, ripButton, buyButton, configButton, importButton, webButton, aboutButton;	// buttons
    JTextField queryField;				// query input
    DefaultListModel resultListModel, playListModel;
    JList resultList, playList;

    JRadioButton titleButton, artistButton, albumButton, anywhereButton,
                 matchAnyButton, matchAllButton;

    OggCartonConfig config;
	/**
	 * Holds the most recently opened rip window; each Rip click replaces it, and windowClosing
	 * passes the close event on to it.
	 */
	OggCartonRipGUI ripper;
	OggCartonFileImporter importer;

	public OggCarton()
	{
		super("OggCarton");
		
		// When this check fails the constructor returns at once, so none of the setup below runs
		// and the frame is never shown.
		VersionChecker vc = new VersionChecker("1", "4", "0");
		
		if(!vc.isVersionOK())
		{
			return;
		}
		
		// For a class inside a jar the resource path reads like
		// file:/home/u/OggCarton.jar!/OggCarton.class, and cutting at OggCarton.jar! leaves
		// file:/home/u/. This requires the class to be loaded from a jar of exactly that name,
		// since indexOf otherwise gives -1 and substring throws.
		String loadPath = getClass().getResource("OggCarton.class").getPath();
		loadPath = loadPath.substring(0, loadPath.indexOf("OggCarton.jar!"));
		
		// Turns escapes such as %20 back into spaces; if decoding throws, the path simply stays as
		// it was.
		try
		{
			// Jar files don't unescape URLs
			loadPath = URLDecoder.decode(loadPath,"UTF-8");
		}
		catch(Exception e)
		{
		}
		
		System.out.println("Loadpath: " + loadPath);
		
		// remove "file:"
		loadPath = loadPath.substring(5);
		
		System.out.println("Loadpath: " + loadPath);
		
		// On Windows the path now reads /C:/Prog/. The loop starts at index 1 to drop the leading
		// slash and yields C:\Prog\ with the platform separator.
		if(!File.separator.equals("/"))
		{
			// replace slashes with the system separator, dropping the leading slash
			String newPath="";
			
			for(int i=1;i<loadPath.length();i++)
			{
				if(loadPath.charAt(i)=='/')
				{
					newPath+=File.separator;
				}
				else
				{
					newPath+=loadPath.charAt(i);
				}
			}
			
			loadPath = newPath;
		}
		
		// The stored path keeps its trailing separator, so a file name can be appended to it
		// directly.
		RipInfo.binDirectory = loadPath;
		
		String logFilename = System.getProperty("user.home") + File.separator + "OggCarton.log";
		
		// FileOutputStream truncates, so the log starts empty on each launch; on failure the
		// writer is set to null and logMessage falls back to standard error.
		try
		{
			RipInfo.errorOutputWriter = new PrintWriter(new FileOutputStream(logFilename));
		}
		catch(Exception e)
		{
			displayError("Error opening log file " + logFilename + ": " + e.toString());
			RipInfo.errorOutputWriter = null;
		}
		
		logMessage("Load path was " + loadPath);
		
		// Detect OS X and hand this window to the OS X support class, if possible.
		if(System.getProperty("mrj.version")!=null)
		{
			// The mrj.version property is set by Apple's Java runtime. The support class is loaded
			// by name, so this class needs no compile-time link to it; any failure is shown in a
			// dialog and startup goes on.
			try
			{
				OSXInterface oi;
				oi = (OSXInterface)Class.forName("com.melrivex.macosx.OggCartonX").newInstance();
				oi.setCarton(this);
			}
			catch(Exception e)
			{
				displayError(e.toString());
			}
		}
		
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		
		// Toolkit.getImage with a relative name resolves against the working directory, so the
		// icon and background are found only when the program runs from the folder that holds
		// them.
		Image iconImage = toolkit.getImage("oggcartonicon.jpg");
        // Starts loading the icon at its natural size without waiting; this frame is the observer
        // told as image data arrives.
        toolkit.prepareImage(iconImage, -1, -1, this);
		setIconImage(iconImage);
	    
	    addWindowListener(this);

		playListVector = new Vector();
	    config = new OggCartonConfig();
		
		try
		{
			// If the database can't be read, search stays null and is still handed to the server
			// below. When cleanDupes reports that it removed duplicates, the cleaned list is
			// written back with saveSongs.
			search = new SongSearch(config);
			logMessage("Checking for dupes");
			if(search.cleanDupes())
			{
				logMessage("Found duplicates, regenerating database.");
				search.saveSongs();
			}
		}
		catch(IOException e)
		{
			logMessage("Missing Oggcarton database");
		}
		
		importer = new OggCartonFileImporter(this);
		server = new OggCartonServerGUI(config,search);
    	
		textColor = new Color(150,150,255);
		bgColor = new Color(0,0,0);

		// font for small buttons
		Font smallFont = new Font("Dialog",Font.BOLD,10);

		// Load the background
		bgImage = toolkit.getImage("oggcartonsearch.jpg");
		
		// ImageIcon waits for the image to finish loading, so its width and height are ready for
		// sizing the background label, the container and the window.
		icon = new ImageIcon(bgImage);

		// set up a layered pane
		JLayeredPane layeredPane = new JLayeredPane();
		
		JLabel bg = new JLabel(icon);
		bg.setBounds(0,0,icon.getIconWidth(),icon.getIconHeight());
		
		// Layer 0 keeps the background label underneath the controls container added on layer 1.
		layeredPane.add(bg,new Integer(0));
		
		getContentPane().add(layeredPane);

		// The background image sits on the lowest layer; the container
		// above it holds the rest of the controls
		//
		JPanel container = new JPanel();
		// Transparent so the background shows through; with a null layout every child must be
		// placed by setBounds.
		container.setOpaque(false);
		container.setLayout(null);
		layeredPane.add(container,new Integer(1));

		// These insets belong to a frame not yet shown; they are read again after pack, once the
		// frame is displayable.
		insets = getInsets();
		
		Font largeFont = new Font("Dialog",Font.BOLD,12);
		
		// The Search panel
		//
		JPanel searchPanel = new JPanel();
		searchPanel.setBounds(75+insets.left,125+insets.top,360,170);
		container.add(searchPanel);

		Border etchedBorder = BorderFactory.createEtchedBorder();
		TitledBorder titledBorder = BorderFactory.createTitledBorder(etchedBorder,"Search for:");
		searchPanel.setBorder(titledBorder);

		searchPanel.setLayout(null);
		
		// query field

		queryField = new JTextField("Type search terms here, then click Go");
		queryField.setForeground(textColor);
		queryField.setBackground(bgColor);
		queryField.setCaretColor(textColor);
		queryField.setToolTipText("Type words to search for here, then click Go");
		searchPanel.add(queryField);
		queryField.setBounds(15,20,275,20);
		// The text field and the Go button share the Query command, so pressing Enter in the field
		// runs the same search as clicking Go.
		queryField.setActionCommand("Query");
		queryField.addActionListener(this);
		
		// go button

		queryButton = new JButton("Go");
		queryButton.setFont(smallFont);    
		queryButton.setActionCommand("Query");
		queryButton.addActionListener(this);
		queryButton.setFont(smallFont);
		searchPanel.add(queryButton);
		queryButton.setBounds(300,20,50,20);
		queryButton.setToolTipText("Search for songs");        

		// criteria panel
		
		JPanel criteriaPanel = new JPanel();

		criteriaPanel.setBorder(BorderFactory.createTitledBorder(etchedBorder,"in:"));
		criteriaPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		criteriaPanel.setBounds(10,40,340,60);
		searchPanel.add(criteriaPanel);

		// Radio buttons
		
		ButtonGroup criteriaButtonGroup = new ButtonGroup();

	    // title button

		titleButton = new JRadioButton("Title");
		criteriaButtonGroup.add(titleButton);
		criteriaPanel.add(titleButton);
		// All six radio buttons send Criteria, so any click recomputes the match mode at once;
		// each ButtonGroup allows only one selection in its row.
		titleButton.setActionCommand("Criteria");
		titleButton.addActionListener(this);
		titleButton.setToolTipText("Search by title");

	    // artist button

		artistButton = new JRadioButton("Artist");
		criteriaButtonGroup.add(artistButton);
		criteriaPanel.add(artistButton);
		artistButton.setActionCommand("Criteria");
		artistButton.addActionListener(this);
		artistButton.setToolTipText("Search by artist");

	    // album button

	    albumButton = new JRadioButton("Album");
		criteriaButtonGroup.add(albumButton);
		criteriaPanel.add(albumButton);
		albumButton.setActionCommand("Criteria");
		albumButton.addActionListener(this);
		albumButton.setToolTipText("Search by album");

	    // anywhere button

	    anywhereButton = new JRadioButton("Anywhere");
	    criteriaButtonGroup.add(anywhereButton);
	    criteriaPanel.add(anywhereButton);
	    // Anywhere and All words are the starting selections, so the first search covers every
	    // field and requires every word.
	    anywhereButton.setSelected(true);
	    anywhereButton.setActionCommand("Criteria");
	    anywhereButton.addActionListener(this);
		anywhereButton.setToolTipText("Search in any field");

		// button group for # of matches: all should match or any

		ButtonGroup matchButtonGroup = new ButtonGroup();

		JPanel matchPanel = new JPanel();

		matchPanel.setBorder(BorderFactory.createTitledBorder(etchedBorder,"match:"));
		matchPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		matchPanel.setBounds(10,100,340,60);
		searchPanel.add(matchPanel);

	    // "Any" button

	    matchAnyButton = new JRadioButton("Any word");
	    matchButtonGroup.add(matchAnyButton);
	    matchPanel.add(matchAnyButton);
	    matchAnyButton.setSelected(false);
	    matchAnyButton.setActionCommand("Criteria");
	    matchAnyButton.addActionListener(this);
		matchAnyButton.setToolTipText("Match any word");

	    // "All" button

	    matchAllButton = new JRadioButton("All words");
	    matchButtonGroup.add(matchAllButton);
	    matchPanel.add(matchAllButton);
	    matchAllButton.setSelected(true);
	    matchAllButton.setActionCommand("Criteria");
	    matchAllButton.addActionListener(this);
		matchAllButton.setToolTipText("Match all words");

		// Result panel
		
		JPanel resultPanel = new JPanel();

		resultPanel.setBorder(BorderFactory.createTitledBorder(etchedBorder,"Search Results:"));
		resultPanel.setBounds(75+insets.left,295+insets.top,360,135);
		resultPanel.setLayout(null);
		container.add(resultPanel);

		JScrollPane resultPane = new JScrollPane();

        resultListModel = new DefaultListModel();        
		resultList = new JList(resultListModel);

		resultList.setBackground(bgColor);
		resultList.setForeground(textColor);
		// Help text shown before any query. Its rows have no records behind them, which is why
		// addToPlayList returns while queryResultVector is still null.
		resultListModel.addElement("The Find Music button lets you search");
		resultListModel.addElement("for CDs, photos, concert tickets, and");
		resultListModel.addElement("more. Check it out.");
		// Lets a double-click in the results add the clicked track, handled in mousePressed.
		resultList.addMouseListener(this);
		resultPane.getViewport().setView(resultList);

		resultPanel.add(resultPane);
		resultPane.setBounds(10,20,280,100);

		// "Add" button
		
		addButton = new JButton("+");
		addButton.setFont(smallFont);    
		addButton.setActionCommand("Add");
		addButton.setToolTipText("Add selected tracks to playlist");
		addButton.addActionListener(this);
		addButton.setFont(smallFont);
		// Both add buttons stay disabled until query enables them, because they act on query
		// results.
		addButton.setEnabled(false);
		resultPanel.add(addButton);
		addButton.setBounds(300,20,50,20);

		// "Add All" button
		
		addAllButton = new JButton("++");
		addAllButton.setFont(smallFont);    
		addAllButton.setActionCommand("AddAll");
		addAllButton.setToolTipText("Add all tracks to playlist");
		addAllButton.addActionListener(this);
		addAllButton.setFont(smallFont);
		addAllButton.setEnabled(false);
		resultPanel.add(addAllButton);
		addAllButton.setBounds(300,40,50,20);

		// Playlist panel
		
		JPanel playlistPanel = new JPanel();

		playlistPanel.setBorder(BorderFactory.createTitledBorder(etchedBorder,"Playlist:"));
		playlistPanel.setBounds(75+insets.left,430+insets.top,360,135);
		playlistPanel.setLayout(null);
		container.add(playlistPanel);

		JScrollPane playListPane = new JScrollPane();

		playListModel = new DefaultListModel();
		playList = new JList(playListModel);
	
		playList.setBackground(bgColor);
		playList.setForeground(textColor);
		playListPane.getViewport().setView(playList);
		playlistPanel.add(playListPane);
		playListPane.setBounds(10,20,280,100);

		// Remove button

		removeButton = new JButton("-");
		removeButton.setFont(smallFont);    
		removeButton.setActionCommand("Remove");
		removeButton.setToolTipText("Remove selected tracks from playlist");
		removeButton.addActionListener(this);
		addButton.setFont(smallFont);
		playlistPanel.add(removeButton);
		removeButton.setBounds(300,20,50,20);

		// Remove All button
		
		removeAllButton = new JButton("- -");
		removeAllButton.setFont(smallFont);    
		removeAllButton.setActionCommand("RemoveAll");
		removeAllButton.setToolTipText("Remove all tracks from playlist");
		removeAllButton.addActionListener(this);
		removeAllButton.setFont(smallFont);
		playlistPanel.add(removeAllButton);
		removeAllButton.setBounds(300,40,50,20);

		// Play button

		playButton = new JButton("Play");
		playButton.setFont(smallFont);
		playButton.setActionCommand("Play");
		playButton.setToolTipText("Play tracks in playlist");
		playButton.addActionListener(this);
		playButton.setBounds(75,565, 80, 20);
		container.add(playButton);

		// Rip button

		ripButton = new JButton("Rip");
		ripButton.setFont(smallFont);
		ripButton.setActionCommand("Rip");
		ripButton.addActionListener(this);
		ripButton.setBounds(155,565, 80, 20);
		ripButton.setToolTipText("Rip a CD");
		container.add(ripButton);

		// Buy button

		buyButton = new JButton("Find Music");
		buyButton.setFont(smallFont);
		buyButton.setActionCommand("Buy");
		buyButton.addActionListener(this);
		buyButton.setBounds(235,565, 100, 20);
		buyButton.setToolTipText("Search the web for info on your favorite bands.");
		container.add(buyButton);

		// Config button

		configButton = new JButton("Preferences");
		configButton.setFont(smallFont);
		configButton.setActionCommand("Configure");
		configButton.setToolTipText("Configure directories, external programs, etc.");
		configButton.addActionListener(this);
		configButton.setBounds(335,565, 100, 20);
		container.add(configButton);
		
		// Import button
		
		importButton = new JButton("Import Files");
		importButton.setFont(smallFont);
		importButton.setActionCommand("Import");
		importButton.setToolTipText("Import existing ogg or mp3 files");
		importButton.addActionListener(this);
		importButton.setBounds(75,585,125, 20);
		container.add(importButton);

		// About button
		
		aboutButton = new JButton("About");
		aboutButton.setFont(smallFont);
		aboutButton.setActionCommand("About");
		aboutButton.setToolTipText("Find out who wrote this crap");
		aboutButton.addActionListener(this);
		aboutButton.setBounds(200,585, 100, 20);
		container.add(aboutButton);		
		
		// Web Server button
		webButton = new JButton("Web Server");
		webButton.setFont(smallFont);
		webButton.setActionCommand("Web");
		webButton.setToolTipText("Make files accessible over the web");
		webButton.addActionListener(this);
		webButton.setBounds(300,585, 135, 20);
		container.add(webButton);

		// A small frame is shown first so it becomes displayable and getInsets returns the real
		// border sizes. The frame is then sized so its content area matches the background
		// exactly; a 500x600 image with a top inset of 22 and other insets of 0 gives a 500x622
		// frame.
		validate();
		setSize(50,50);
		show();
		container.setSize(icon.getIconWidth(),icon.getIconHeight());
		pack();
		insets = getInsets();
		setSize(icon.getIconWidth() + insets.left + insets.right,
				icon.getIconHeight() + insets.top + insets.bottom);
		show();
		// The size stays fixed because every control sits at absolute coordinates.
		setResizable(false);
	}
	
	/**
	 * Writes to the log file when it opened, otherwise to standard error.
	 */
	void logMessage(String message)
	{
		if(RipInfo.errorOutputWriter!=null)
		{
			RipInfo.errorOutputWriter.println(message);
		}
		else
		{
			System.err.println(message);
		}
	}
	
	void displayError(String message)
	{
		// Modal: the calling thread waits until the user closes the dialog.
		JOptionPane.showMessageDialog(this, message, "Error",
		    JOptionPane.ERROR_MESSAGE, null);
	}
	
	void displayMessage(String message)
	{
		JOptionPane.showMessageDialog(this, message, "Information",
		    JOptionPane.INFORMATION_MESSAGE, null);
	}
	
	/**
	 * For each incoming record, removes any existing database entry with the same file name, then
	 * adds the whole list, so a re-imported file replaces its old entry.
	 */
	void addSongs(Vector songList)
	{
		for(int i=0;i<songList.size();i++)
		{
			SongRecord sr = (SongRecord)songList.elementAt(i);
			
			for(int j=0;j<search.size();j++)
			{
				if(search.elementAt(j).getFileName().equals(sr.getFileName()))
				{
					// Remove old dupe
					search.removeElementAt(j);
					// Stepping j back rechecks the slot that the next element shifted into, so
					// adjacent entries with the same file name are all removed.
					j--;
				}
			}
		}
		
		
		search.addSongs(songList);
	}

	/**
		Set up the search to fit user selections
	*/

	public void setCriteria()
	{
		// Builds a bit mask from the selections: Artist with All words gives MATCH_ARTIST |
		// MATCH_ALL.
		int criteria = 0;
		if(titleButton.isSelected())	criteria = criteria | SongSearch.MATCH_TITLE;	// title
		if(artistButton.isSelected())	criteria = criteria | SongSearch.MATCH_ARTIST;	// artist
		if(albumButton.isSelected())	criteria = criteria | SongSearch.MATCH_ALBUM;	// album
		// Anywhere sets all four field flags, including genre, which has no button of its own.
		if(anywhereButton.isSelected())	criteria = criteria | SongSearch.MATCH_ARTIST | SongSearch.MATCH_ALBUM | SongSearch.MATCH_GENRE | SongSearch.MATCH_TITLE;	// every field
		if(matchAnyButton.isSelected())	criteria = criteria | SongSearch.MATCH_ANY;	// match any word
		if(matchAllButton.isSelected())	criteria = criteria | SongSearch.MATCH_ALL;	// match all words
		if(search != null) search.setMatchMode(criteria);
	}
		
	/**
		Launch the player.
	*/

	void play()
	{
		String playListFileName = "";
        	Runtime runtime = Runtime.getRuntime();

		// An empty playlist writes no file and launches nothing.
		if (playListVector.size() == 0)
		{
			return;
		}
		
		// RipInfo.os picks the format: on OS X an AppleScript is written, on every other system a
		// PLS playlist, and either file is handed to the player binary.
		if(RipInfo.os.equals("OS X"))
		{
			try
			{
				playListFileName = RipInfo.tempDirectory + File.separator + RipInfo.clientName + ".script";
				File macScript = new File(playListFileName);
				PrintWriter macScriptWriter = new PrintWriter(new FileOutputStream(macScript));
				
				macScriptWriter.println("tell application \"iTunes\"");
				
				macScriptWriter.println("activate");
				macScriptWriter.println("stop");

				// The script empties the playlist named after clientName if it exists, or creates
				// it, so each Play replaces the previous queue.
				macScriptWriter.println("if exists playlist \"" + RipInfo.clientName + "\" then");
				
				macScriptWriter.println("delete every track of  playlist named \"" + RipInfo.clientName + "\"");
						
				macScriptWriter.println("else");
		
				macScriptWriter.println("make new user playlist with properties " +
										"{name:\"" + RipInfo.clientName + "\", " +
										"shuffle:false, " +
										"song repeat:one}");
				macScriptWriter.println("end if");
				
				macScriptWriter.println("set the view of the front "
									+ " browser window to user playlist \"" +
										RipInfo.clientName + "\"");		
                
                for (int row=0; row < playListVector.size(); row++)
                {
                    String fileName = ((SongRecord)playListVector.elementAt(row)).getFileName();
					
					// When a local directory is configured, the canonical prefix in each stored
					// path is swapped for it.
					if(!RipInfo.localDirString.equals(""))
					{
						fileName = fileName.replace(RipInfo.canonicalDirString,RipInfo.localDirString);
					}

					// escape for an AppleScript string literal
					fileName = fileName.replace("\\", "\\\\").replace("\"", "\\\"");

					macScriptWriter.println("set appleFile to POSIX file " +
										"\"" +fileName+ "\""); 

					macScriptWriter.println("add " +
										"{ " +"appleFile"+" } " +
										" to playlist \"" +
										RipInfo.clientName + "\"");
				}
				
				macScriptWriter.println("play user playlist \"" +
										RipInfo.clientName + "\"");				
				macScriptWriter.println("end tell");
				macScriptWriter.close();
			}
			catch (IOException e)
			{            
				displayError("Can't create playlist file");
				return;
			}
		}
		else
		{
			try
			{
				playListFileName = RipInfo.tempDirectory + File.separator + RipInfo.clientName + ".pls";
				File listScript = new File(playListFileName);
				PrintWriter listScriptWriter = new PrintWriter(new FileOutputStream(listScript));
		
				// PLS layout: a [playlist] header, File1, File2 and so on, then NumberOfEntries
				// with the count.
				listScriptWriter.println("[playlist]");
		
				for (int row=0; row < playListVector.size(); row++)
				{               
				    String fileName = ((SongRecord)playListVector.elementAt(row)).getFileName();

					if(!RipInfo.localDirString.equals(""))
					{
						fileName = fileName.replace(RipInfo.canonicalDirString,RipInfo.localDirString);
					}
						
					if(!File.separator.equals("/"))
					{	
						String t=File.separator;
						
						// a backslash must be escaped in a replaceAll replacement
						
						if(File.separator.equals("\\"))
						{
							// In a replaceAll replacement a backslash is an escape character, so
							// the two-character string \\ is needed to emit one backslash:
							// /music/a.ogg becomes \music\a.ogg.
							t="\\\\";
						}
						
						fileName = fileName.replaceAll("/",t);
					}
					
					// Entries are numbered from 1, so row 0 is written as File1.
					listScriptWriter.println("File" + (row+1) + "=" + fileName);
				}
				
				listScriptWriter.println("NumberOfEntries=" + playListVector.size());
				listScriptWriter.close();
			}
			catch (IOException e)
			{
		    		displayError("Can't create playlist file " + playListFileName + " " + e.toString());
				return;
			}
		}
		
		// Passing an array keeps a path with spaces as one argument. exec returns without waiting
		// for the player to finish.
		String[] playCommand = {RipInfo.playBinary, playListFileName};

		try
		{        	
			runtime.exec(playCommand);
		}
		catch (Exception e)
		{
			displayError("Error launching " + RipInfo.playBinary + " Please check your configuration.");
		}
	}
	
	void addToPlayList(int[] selectedIndices)
	{
		if (queryResultVector == null) 
		{
			  return;
		}

		// Indices are positions in queryResultVector; the same record can be added more than once.
		for(int i=0; i < selectedIndices.length; i++)
			playListVector.add(queryResultVector.elementAt(selectedIndices[i]));
		updatePlayList();
	}
	
	void addAllToPlayList()
	{
		if (queryResultVector == null) 
		{
			return;
		}
		for (int i = 0; i< queryResultVector.size(); i++)
		{
			playListVector.add(queryResultVector.elementAt(i));
		}
		updatePlayList();
	}	
	
	void removeFromPlayList(int[] selectedIndices)
	{
		// JList returns selected indices in ascending order, so removing from the end keeps the
		// earlier indices pointing at the right elements.
		for(int i=selectedIndices.length - 1; i >= 0; i--)
		{
			playListVector.removeElementAt(selectedIndices[i]);
		}
		updatePlayList();
	}
	
	void removeAllFromPlayList()
	{
		playListVector.removeAllElements(); 
		updatePlayList();
	}
	
	/**
	 * Clears and refills the model from playListVector, showing each record as
	 * title/artist/album/genre.
	 */
	void updatePlayList()
	{
		playListModel.clear();
		for (int row=0; row < playListVector.size(); row++)
		{
			SongRecord tmp = (SongRecord) playListVector.elementAt(row);
			playListModel.addElement(tmp.getTitle() + "/" + tmp.getArtist() + 
									"/" + tmp.getAlbum() + "/" + tmp.getGenre());
		}
	}
			
	public void showConfig()
	{
		config.show();
	}
	
	/**
	 * The command strings are all different, so each event runs at most one branch even though the
	 * checks are separate ifs.
	 */
	public void actionPerformed(ActionEvent ae)
	{
		if(ae.getActionCommand().equals("Query"))
		{
			query();
		}
		if(ae.getActionCommand().equals("Criteria"))
		{
			setCriteria();
		}
		if(ae.getActionCommand().equals("Add"))
        	{
            		 addToPlayList(resultList.getSelectedIndices());
        	}
		if(ae.getActionCommand().equals("AddAll"))
        	{
            		 addAllToPlayList();
        	}
        	if(ae.getActionCommand().equals("Remove"))
        	{
			 removeFromPlayList(playList.getSelectedIndices());
        	}
        	if(ae.getActionCommand().equals("RemoveAll"))
        	{
            		 removeAllFromPlayList();
        	}
		if(ae.getActionCommand().equals("Play"))
		{
			play();
		}
		if(ae.getActionCommand().equals("Rip"))
		{
			// Opens a new rip window on each click; only the newest is kept in ripper.
			ripper = new OggCartonRipGUI(config,search);
		}
		if(ae.getActionCommand().equals("Buy"))
		{
			support();
		}
		if(ae.getActionCommand().equals("Configure"))
		{
			config.show();
		}
		if(ae.getActionCommand().equals("Import"))
		{
		    new ImportRunner(importer,this);
		}
		if(ae.getActionCommand().equals("About"))
		{
			showAbout();
		}
		if(ae.getActionCommand().equals("Web"))
		{
			server.show();
		}
	}

	/**
		Perform query.
	*/

	public void query()
	{
        	// Recomputes the match mode first so the search always uses the current radio
        	// selections.
        	setCriteria();
	
		// Cleared before the null check, so the help text goes away even when no database was
		// loaded.
		resultListModel.clear();
		if (search == null)
		{
		     return;
		}
		addButton.setEnabled(true);
		addAllButton.setEnabled(true);
		queryResultVector = search.performQuery(queryField.getText());

		// redisplay results of search
		for (int row=0; row < queryResultVector.size(); row++)
		{
			SongRecord tmp = (SongRecord) queryResultVector.elementAt(row);
			resultListModel.addElement(tmp.getTitle() + "/" + tmp.getArtist() + 
									"/" + tmp.getAlbum() + "/" + tmp.getGenre());
		}
	}

	/**
		Show the credits dialog.
	*/
	public void showAbout()
	{
		JOptionPane.showMessageDialog(this, creditString,
 		"About OggCarton", JOptionPane.INFORMATION_MESSAGE, null);
	}

	/**
	 * Opens a web page through the configured support command, passing the search box text as a
	 * query.
	 */
	void support()
	{
		String searchText = queryField.getText();
		if(!searchText.equals(""))
		{
			// Spaces become plus signs, so red hot becomes red+hot and the page gets
			// ?search=red+hot.
			searchText = searchText.replaceAll(" ","+");
		}
	
		// Only the first element of the generated command is used, as the program to launch.
		String tmp[] = (new CommandSubstitute()).generateCommand(RipInfo.supportScript);
		String[] supportBuy = {tmp[0],"http://www.vendor.example/oggcarton/affiliate.html"};
		
		// Compared after the space replacement, so the untouched prompt text adds no search term.
		if(!searchText.equals("Type+search+terms+here,+then+click+Go"))
		{
			supportBuy[1] += "?search=" + searchText;
		}
		
		// quote the URL on Windows
		
		if(RipInfo.os.equals("Windows"))
		{
			// On Windows the whole URL is wrapped in quotes before it is passed as one argument.
			supportBuy[1] = "\"" + supportBuy[1] + "\"";
		}
		
		try
		{
			(Runtime.getRuntime()).exec(supportBuy);
		}
		catch(Exception e)
		{
			displayError("Error launching web browser. Please visit http://www.vendor.example/oggcarton/affiliate.html to buy CDs.");		
		}
	}
	
	public static void main(String[] arguments)
	{
        new OggCarton();
	}
	
	public void mousePressed(MouseEvent e)
	{
		// The click count reaches 2 on the second press of a double-click, when the clicked row is
		// already selected.
		if(e.getClickCount()==2)
		{
			addToPlayList(resultList.getSelectedIndices());
		}
	}
	
	public void mouseReleased (MouseEvent e) {}
	public void mouseEntered (MouseEvent e){}
	public void mouseExited (MouseEvent e){}
	public void mouseClicked (MouseEvent e) {}
	
	/**
	 * Closing the log writer flushes buffered log lines before System.exit ends the program; the
	 * open rip window gets the close event first.
	 */
	public void windowClosing(WindowEvent w)
	{
		if(RipInfo.errorOutputWriter!=null)
		{
			RipInfo.errorOutputWriter.close();
		}
		if(ripper!=null)
		{
			ripper.windowClosing(w);
		}
		System.exit(0);
	}
	
	public void windowClosed(WindowEvent w){}
	public void windowOpened(WindowEvent w){}
	public void windowIconified(WindowEvent w) {}
	public void windowDeiconified(WindowEvent w) {}
	public void windowActivated(WindowEvent w) {}
	public void windowDeactivated(WindowEvent w) {}
}
