/*
 * Drives the main window through the Gui helpers: each test writes a collection or settings into a
 * temporary home, starts OggCarton, and works its buttons on the event thread. Searches and
 * playlist edits are checked in the window's list models. Settings and saved songs are checked in
 * files written under home or the temp folder. Playing and finding music are checked through the
 * log that Gui.waitForStandIn polls. After each test close() disposes of every window, and some
 * tests call it mid-way to start the program again.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import com.apple.mrj.MRJApplicationUtils;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The main window's jobs, from OggCarton.jar in the program folder.
 */
class MainWindowIT
{
	@TempDir
	File home;

	OggCarton carton;

	/**
	 * Gui.writeDB splits each entry on '/' into title, artist, album, genre and file name; result
	 * and playlist rows show the first four fields joined by '/'.
	 */
	static final String[] SONGS = {
		"Blue Moon/Ella Fitzgerald/Jazz Hits/Jazz/a.ogg",
		"Moonlight Sonata/Beethoven/Piano Works/Classical/b.ogg",
		"Blue Train/John Coltrane/Blue Train/Jazz/c.ogg"};

	@AfterEach
	void close() throws Exception
	{
		Gui.closeWindows();
	}

	@Test
	void startShowsTheWindowAndWritesDefaults() throws Exception
	{
		// The first song is listed twice, and the checks below expect the start to keep one copy,
		// both in search and in the rewritten file.
		Gui.writeDB(home, SONGS[0], SONGS[1], SONGS[0]);
		carton = Gui.start(home);

		assertTrue(carton.isShowing());
		assertEquals(500, carton.getContentPane().getWidth());
		assertEquals(650, carton.getContentPane().getHeight());
		for (AbstractButton b : new AbstractButton[] {carton.queryButton, carton.addButton, carton.addAllButton,
			carton.removeButton, carton.removeAllButton, carton.playButton, carton.ripButton, carton.buyButton,
			carton.configButton, carton.importButton, carton.webButton, carton.aboutButton})
		{
			assertTrue(b.isShowing(), b.getText());
		}
		assertTrue(carton.queryField.isShowing());
		assertTrue(RipInfo.binDirectory.endsWith("OggCarton/"));
		// No settings file exists in the fresh home, so start is expected to write one with
		// version 1.0 and defaults built from home and binDirectory.
		String rc = Gui.read(new File(home, ".oggcartonrc"));
		assertTrue(rc.contains("version\t1.0\n"));
		assertTrue(rc.contains("outputfolder\t" + home + "/OggCarton\n"));
		assertTrue(rc.contains("cddbidcommand\t" + RipInfo.binDirectory + "cddbid $%d\n"));
		// the duplicate was dropped and the collection saved again
		assertEquals(2, carton.search.size());
		// Splitting on TITLE= yields one piece more than the number of songs: two songs give three
		// pieces, the first of them empty.
		assertEquals(2, Gui.read(new File(home, "OggCarton/OggCarton.db")).split("TITLE=").length - 1);
		assertTrue(new File(home, "OggCarton.log").exists());
	}

	/**
	 * All four clicks run in one event-thread task, so the field and match buttons are set before
	 * the query runs, and the results are in place when now() returns.
	 */
	void query(AbstractButton field, AbstractButton match, String terms) throws Exception
	{
		Gui.now(() -> {
			field.doClick();
			match.doClick();
			carton.queryField.setText(terms);
			carton.queryButton.doClick();
		});
	}

	Object[] results()
	{
		return carton.resultListModel.toArray();
	}

	@Test
	void searchMatchesTheChosenFieldsAndWords() throws Exception
	{
		Gui.writeDB(home, SONGS);
		carton = Gui.start(home);

		query(carton.titleButton, carton.matchAllButton, "blue");
		assertEquals(Arrays.asList("Blue Moon/Ella Fitzgerald/Jazz Hits/Jazz", "Blue Train/John Coltrane/Blue Train/Jazz"),
			Arrays.asList(results()));
		query(carton.artistButton, carton.matchAllButton, "Coltrane");
		assertEquals(1, results().length);
		query(carton.albumButton, carton.matchAllButton, "piano");
		assertEquals("Moonlight Sonata/Beethoven/Piano Works/Classical", results()[0]);
		// Match any with two words: "sonata" hits the second song's title and the other word hits
		// the first song's artist, so there are two results.
		query(carton.anywhereButton, carton.matchAnyButton, "sonata fitzgerald");
		assertEquals(2, results().length);
		// Match all anywhere needs every word: only the first song has "blue", "jazz" and "hits",
		// while Blue Train lacks "hits".
		query(carton.anywhereButton, carton.matchAllButton, "blue jazz hits");
		assertEquals(1, results().length);
		// Enter in the field runs the query too
		Gui.now(() -> {
			carton.queryField.setText("classical");
			carton.queryField.postActionEvent();
		});
		assertEquals(1, results().length);
	}

	@Test
	void playlistAddsAndRemoves() throws Exception
	{
		Gui.writeDB(home, SONGS);
		carton = Gui.start(home);
		query(carton.anywhereButton, carton.matchAllButton, "blue");

		Gui.now(() -> carton.addAllButton.doClick());
		assertEquals(2, carton.playListModel.size());
		Gui.now(() -> {
			carton.resultList.setSelectedIndex(1);
			carton.addButton.doClick();
			// A press with a click count of 2 is a double click on the selected row; the expected
			// list shows four rows: two from Add All, one from Add and one from the double click.
			carton.resultList.dispatchEvent(new MouseEvent(carton.resultList, MouseEvent.MOUSE_PRESSED,
				0, 0, 5, 5, 2, false));
		});
		assertEquals(Arrays.asList("Blue Moon/Ella Fitzgerald/Jazz Hits/Jazz", "Blue Train/John Coltrane/Blue Train/Jazz",
			"Blue Train/John Coltrane/Blue Train/Jazz", "Blue Train/John Coltrane/Blue Train/Jazz"),
			Arrays.asList(carton.playListModel.toArray()));
		Gui.now(() -> {
			// Removing rows 0 and 2 of the four leaves rows 1 and 3, both Blue Train.
			carton.playList.setSelectedIndices(new int[] {0, 2});
			carton.removeButton.doClick();
		});
		assertEquals(2, carton.playListModel.size());
		assertEquals("Blue Train/John Coltrane/Blue Train/Jazz", carton.playListModel.get(0));
		Gui.now(() -> carton.removeAllButton.doClick());
		assertEquals(0, carton.playListModel.size());
	}

	@Test
	void playHandsThePlaylistToThePlayer() throws Exception
	{
		Gui.writeDB(home, SONGS);
		carton = Gui.start(home);
		// Both jazz songs match by genre, so the playlist written below lists a.ogg and c.ogg in
		// result order.
		query(carton.anywhereButton, carton.matchAllButton, "jazz");
		Gui.now(() -> carton.addAllButton.doClick());

		Gui.now(() -> carton.playButton.doClick());
		assertEquals("[playlist]\nFile1=a.ogg\nFile2=c.ogg\nNumberOfEntries=2\n",
			Gui.read(new File(RipInfo.tempDirectory, "OggCarton.pls")));
		Gui.waitForStandIn("xmms: a.ogg\nxmms: c.ogg\n");

		// on OS X the playlist is an AppleScript for iTunes
		RipInfo.os = "OS X";
		// true exits at once, so only the script written to the temp folder is checked.
		RipInfo.playBinary = "true";
		Gui.now(() -> carton.playButton.doClick());
		String script = Gui.read(new File(RipInfo.tempDirectory, "OggCarton.script"));
		assertTrue(script.startsWith("tell application \"iTunes\"\n"));
		assertTrue(script.contains("set appleFile to POSIX file \"c.ogg\"\nadd { appleFile }  to playlist \"OggCarton\"\n"));
		assertTrue(script.endsWith("play user playlist \"OggCarton\"\nend tell\n"));
	}

	@Test
	void findMusicOpensTheBrowserWithTheTerms() throws Exception
	{
		carton = Gui.start(home);
		// The first click has no terms and the second has "miles davis"; the two expected log
		// lines differ only by a search parameter, with the space written as '+'.
		Gui.now(() -> carton.buyButton.doClick());
		Gui.now(() -> {
			carton.queryField.setText("miles davis");
			carton.buyButton.doClick();
		});
		Gui.waitForStandIn("x-www-browser: http://www.vendor.example/oggcarton/affiliate.html\n",
			"x-www-browser: http://www.vendor.example/oggcarton/affiliate.html?search=miles+davis\n");
	}

	@Test
	void preferencesApplyCancelAndRestart() throws Exception
	{
		carton = Gui.start(home);
		OggCartonConfig config = carton.config;
		File out = new File(home, "music");
		Gui.now(() -> carton.configButton.doClick());
		assertTrue(config.isShowing());

		// the CD-ROM field asks for its value
		Gui.later(() -> config.cdDeviceField.editButton.doClick());
		// The click was queued with later() because it opens a modal input dialog; answer fills in
		// /dev/sr1 and presses OK from this thread.
		Gui.answer("Input", JOptionPane.OK_OPTION, "/dev/sr1");
		Gui.now(() -> {
			// The output folder is given with a trailing slash, and the settings file is expected
			// to hold it without one.
			config.outputFolderField.setValue(out.getPath() + "/");
			config.tempFolderField.setValue(home.getPath());
		});
		// The queued click returns only after the dialog closes, so the value is polled.
		Gui.waitFor("the field", () -> config.cdDeviceField.getValue().equals("/dev/sr1"));

		// an empty entry keeps the value
		boolean[] asked = new boolean[1];
		// asked is set only once doClick returns, which happens when the modal dialog has closed.
		Gui.later(() -> {
			config.cdDeviceField.editButton.doClick();
			asked[0] = true;
		});
		Window input = Gui.window("Input");
		Gui.now(() -> {
			Gui.find(input, JTextField.class).setText("");
			Gui.button(input, "OK").doClick();
		});
		Gui.waitFor("the empty entry", () -> asked[0]);
		assertEquals("/dev/sr1", config.cdDeviceField.getValue());
		Gui.now(() -> Gui.button(config, "Apply").doClick());
		assertFalse(config.isShowing());
		String rc = Gui.read(new File(home, ".oggcartonrc"));
		assertTrue(rc.contains("cdromdevice\t/dev/sr1\n"));
		assertTrue(rc.contains("outputfolder\t" + out + "\n"));
		assertTrue(rc.contains("tmp\t" + home + "\n"));

		// Cancel drops the edits
		Gui.now(() -> {
			// Cancel is expected to restore the field and to leave RipInfo as Apply set it.
			config.show();
			config.cdDeviceField.setValue("/dev/other");
			Gui.button(config, "Cancel").doClick();
		});
		assertEquals("/dev/sr1", config.cdDeviceField.getValue());
		assertEquals("/dev/sr1", RipInfo.cdDevice);

		// the next start reads them back
		close();
		// Cleared so that the value checked after the restart can only come from the settings
		// file.
		RipInfo.cdDevice = "";
		carton = Gui.start(home);
		assertEquals("/dev/sr1", RipInfo.cdDevice);
		assertEquals(out.getPath(), RipInfo.outDirectory);
		assertEquals(out.getPath(), carton.config.outputFolderField.getValue());
	}

	@Test
	void importAddsOggAndMp3Files() throws Exception
	{
		File folder = new File(home, "import");
		new File(folder, "sub").mkdirs();
		Gui.copy("tagged.ogg", new File(folder, "song.ogg"));
		Gui.copy("tagged.mp3", new File(folder, "sub/song.mp3"));
		Files.write(new File(folder, "notes.txt").toPath(), "not a song".getBytes());
		File broken = new File(home, "broken.ogg");
		Files.write(broken.toPath(), "not a song".getBytes());
		// The chooser opens in the output folder, and keeps the picks below in their order
		new File(home, "OggCarton").mkdirs();
		carton = Gui.start(home);

		Gui.now(() -> carton.importButton.doClick());
		JFileChooser chooser = Gui.find((java.awt.Container)Gui.window(
			"Choose Folders or Individual Files to Import (.ogg or .mp3)"), JFileChooser.class);
		Gui.now(() -> {
			// The broken file comes first and raises the Error dialog; the folder is then searched
			// down into sub, and notes.txt is left out.
			chooser.setSelectedFiles(new File[] {broken, folder});
			chooser.approveSelection();
		});
		Gui.dismiss("Error");
		// The import finishes after the dialog is gone, so the test polls until search holds the
		// two tagged songs.
		Gui.waitFor("the import", () -> carton.search.size() == 2);

		// Both tagged titles contain the word Title, so this query lists the two imported songs.
		query(carton.anywhereButton, carton.matchAllButton, "title");
		assertEquals(Arrays.asList("Ogg Title/Ogg Artist/Ogg Album/Ambient", "Mp3 Title/Mp3 Artist/Mp3 Album/Blues"),
			Arrays.asList(results()));
		String db = Gui.read(new File(home, "OggCarton/OggCarton.db"));
		assertTrue(db.contains("TITLE=Ogg Title\nARTIST=Ogg Artist\nALBUM=Ogg Album\nGENRE=Ambient\nTRACKNUMBER=4\nFILENAME="
			+ folder + "/song.ogg\n\n"));
		assertTrue(db.contains("TITLE=Mp3 Title\nARTIST=Mp3 Artist\nALBUM=Mp3 Album\nGENRE=Blues\nTRACKNUMBER=7\nFILENAME="
			+ folder + "/sub/song.mp3\n\n"));
		assertFalse(db.contains("notes.txt") || db.contains("broken.ogg"));
	}

	@Test
	void aboutShowsTheCredits() throws Exception
	{
		carton = Gui.start(home);
		Gui.later(() -> carton.aboutButton.doClick());
		assertTrue(Gui.dismiss("About OggCarton").startsWith("OggCarton is copyright 2003"));
	}

	/**
	 * Carries the status passed to System.exit, so that checkExit can turn the exit into an
	 * exception the test catches.
	 */
	static class ExitCalled extends SecurityException
	{
		int status;

		ExitCalled(int status)
		{
			this.status = status;
		}
	}

	@Test
	void macMenuHandlersReachTheWindow() throws Exception
	{
		// Set only while the program starts, and the test expects that start to install the MRJ
		// handlers; it is cleared in finally so later starts run without it.
		System.setProperty("mrj.version", "3.3");
		try
		{
			carton = Gui.start(home);
		}
		finally
		{
			System.clearProperty("mrj.version");
		}
		// The handlers are static fields of MRJApplicationUtils, filled in by the start above.
		Gui.later(() -> MRJApplicationUtils.aboutHandler.handleAbout());
		assertTrue(Gui.dismiss("About OggCarton").startsWith("OggCarton is copyright"));
		Gui.now(() -> MRJApplicationUtils.prefsHandler.handlePrefs());
		assertTrue(carton.config.isShowing());

		// An empty checkPermission allows every other action, while checkExit throws ExitCalled,
		// so the program's exit stops in this test instead of ending the JVM.
		System.setSecurityManager(new SecurityManager()
		{
			public void checkPermission(Permission p)
			{
			}

			public void checkExit(int status)
			{
				throw new ExitCalled(status);
			}
		});
		try
		{
			MRJApplicationUtils.quitHandler.handleQuit();
			throw new AssertionError("Quit did not end the program");
		}
		catch (ExitCalled e)
		{
			assertEquals(0, e.status);
		}
		finally
		{
			// Removed in finally so the manager does not stay in place for later tests.
			System.setSecurityManager(null);
		}
		// closing the log wrote out what it held
		assertTrue(Gui.read(new File(home, "OggCarton.log")).contains("Load path was"));
	}

	@Test
	void labelDemosShowTheirControls() throws Exception
	{
		Gui.now(() -> EditableLabel.main(new String[0]));
		assertTrue(Gui.find((java.awt.Container)Gui.window("test"), EditableLabel.class).isShowing());
		// Closing the first demo's window lets window("test") find only the second demo's window.
		close();
		Gui.now(() -> EditableFileLabel.main(new String[0]));
		assertTrue(Gui.find((java.awt.Container)Gui.window("test"), EditableFileLabel.class).isShowing());
	}
}
