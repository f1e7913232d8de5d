/*
 * Rips discs end to end: one CDDB server process, started for the whole class, serves entry files
 * from a shared temporary folder. Each test writes silent WAV tracks into a disc folder that a
 * fresh settings file names as the CD-ROM device. It then opens the Ripper window from the main
 * window and waits for the disc scan. Results are read back as tags through VorbisInfo and as
 * songs in the collection file. After each test the ripper's processes are ended and every window
 * is closed.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Ripping through the Ripper window that the main window opens, with the CD drive and CDDB
 * stand-ins and the real vorbis-tools.
 */
class RipIT
{
	/**
	 * Static, so startCddb fills it once and the server reads it for every test.
	 */
	@TempDir
	static File entries;

	static Process cddb;
	static int port;

	@TempDir
	File home;

	File disc;
	OggCarton carton;
	OggCartonRipGUI ripper;

	@BeforeAll
	static void startCddb() throws Exception
	{
		// Which entry a disc gets follows from its tracks: the tests expect tracks of 3 and 2
		// seconds to give the rock entry, an added third 2-second track the jazz one, and two
		// 1-second tracks the misc one.
		entry("rock/07000502", "DTITLE=Test Artist / Test Album\nTTITLE0=First Song\nTTITLE1=Second Song\n");
		entry("jazz/0e000703", "DTITLE=Test Artist / Other Album\nTTITLE0=One\nTTITLE1=Two\nTTITLE2=Three\n");
		entry("misc/05000202", "DTITLE=Twin Artist / Twin Album\nTTITLE0=Same Song\nTTITLE1=Same Song!\n");
		port = Gui.freePort();
		cddb = new ProcessBuilder("java", System.getProperty("basedir") + "/stubs/CddbServer.java", "" + port,
			entries.getPath()).redirectErrorStream(true).start();
		// Blocks until the server process prints its first line, so no test starts before then.
		new BufferedReader(new InputStreamReader(cddb.getInputStream())).readLine();
	}

	static void entry(String name, String text) throws Exception
	{
		File file = new File(entries, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
	}

	@AfterAll
	static void stopCddb()
	{
		cddb.destroy();
	}

	/** A CD-format WAV track of silence */
	void track(int number, int seconds) throws Exception
	{
		// 176400 bytes per second is 44100 frames of two 16-bit channels; 3 seconds give 529200
		// bytes and, at 4 bytes a frame, 132300 frames.
		byte[] data = new byte[seconds * 176400];
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), new AudioFormat(44100, 16, 2, true, false),
			data.length / 4), AudioFileFormat.Type.WAVE, new File(disc, String.format("track%02d.wav", number)));
	}

	@BeforeEach
	void disc() throws Exception
	{
		disc = new File(home, "disc");
		disc.mkdirs();
		// Rewritten before every test with version 1.0 and no other settings than the disc folder
		// as the CD-ROM device and the local server as CDDB host and port.
		Files.write(new File(home, ".oggcartonrc").toPath(), ("version\t1.0\ncdromdevice\t" + disc + "\ncddbhost\t127.0.0.1\n"
			+ "cddbport\t" + port + "\n").getBytes());
	}

	@AfterEach
	void close() throws Exception
	{
		if (ripper != null)
		{
			// Ends any process a rip left running, such as the sleep in stopEndsTheRipProcesses,
			// before the windows are disposed of.
			ripper.processManager.terminateAllProcesses();
		}
		Gui.closeWindows();
	}

	/** Rip in the main window, then wait for the disc scan */
	void openRipper() throws Exception
	{
		carton = Gui.start(home);
		Gui.now(() -> carton.ripButton.doClick());
		ripper = carton.ripper;
		Gui.waitFor("the disc scan", () -> !ripper.discUpdating);
	}

	Object[] tracks()
	{
		return ripper.trackListModel.toArray();
	}

	void rip(javax.swing.JButton button) throws Exception
	{
		Gui.now(() -> button.doClick());
		// Both must hold: the rip button is enabled again and the error area ends with Rip
		// complete.
		Gui.waitFor("the rip", () -> ripper.ripButton.isEnabled() && ripper.errorArea.getText().endsWith("Rip complete"));
	}

	String tags(File ogg) throws Exception
	{
		// Each Vector prints as its values in brackets, so a single title gives [First Song].
		VorbisInfo info = new VorbisInfo(new FileInputStream(ogg));
		return info.getComments("title") + " " + info.getComments("ARTIST") + " " + info.getComments("album") + " "
			+ info.getComments("tracknumber") + " " + info.getComments("genre");
	}

	@Test
	void scanListsTheDiscAndItsWindowMoves() throws Exception
	{
		track(1, 3);
		track(2, 2);
		openRipper();

		assertEquals("Artist: Test Artist\nAlbum: Test Album", ripper.artistArea.getText());
		assertEquals(Arrays.asList("First Song 0:03", "Second Song 0:02"), Arrays.asList(tracks()));
		assertTrue(ripper.ripButton.isEnabled());
		assertFalse(ripper.errorArea.getText().contains("Error loading audio notification file"));

		Point before = ripper.getLocation();
		Gui.now(() -> {
			// A press at (10,10) and a release at (40,25) are expected to move the window by
			// (30,15).
			ripper.dispatchEvent(new MouseEvent(ripper, MouseEvent.MOUSE_PRESSED, 0, 0, 10, 10, 1, false, MouseEvent.BUTTON1));
			ripper.dispatchEvent(new MouseEvent(ripper, MouseEvent.MOUSE_RELEASED, 0, 0, 40, 25, 1, false, MouseEvent.BUTTON1));
		});
		assertEquals(new Point(before.x + 30, before.y + 15), ripper.getLocation());

		Gui.now(() -> ripper.buyCDButton.doClick());
		Gui.waitForStandIn("x-www-browser: http://www.music-finder.example/affiliate.html\n");

		// a sound that can't be loaded is reported in the window
		RipInfo.binDirectory = home + File.separator;
		// binDirectory now points at home, where no notification sound is, so this second ripper
		// is expected to report the load error.
		Gui.now(() -> carton.ripButton.doClick());
		Gui.waitFor("the disc scan", () -> !carton.ripper.discUpdating);
		assertTrue(carton.ripper.errorArea.getText().contains("Error loading audio notification file"));
	}

	@Test
	void ripAllMakesTaggedOggFilesInTheCollection() throws Exception
	{
		track(1, 3);
		track(2, 2);
		openRipper();
		rip(ripper.ripButton);

		// The folder is the artist's lowercase initial, then the artist and the album with spaces
		// as underscores: Test Artist gives t/Test_Artist/Test_Album.
		File album = new File(home, "OggCarton/t/Test_Artist/Test_Album");
		assertEquals("[First Song] [Test Artist] [Test Album] [1] [rock]", tags(new File(album, "First_Song.ogg")));
		assertEquals("[Second Song] [Test Artist] [Test Album] [2] [rock]", tags(new File(album, "Second_Song.ogg")));
		assertTrue(Gui.read(new File(home, "OggCarton/OggCarton.db")).endsWith("TITLE=Second Song\nARTIST=Test Artist\n"
			+ "ALBUM=Test Album\nGENRE=rock\nTRACKNUMBER=2\nFILENAME=" + album + "/Second_Song.ogg\n\n"));
		// The WAV made for a track is expected to be gone once the rip completes.
		assertFalse(new File(RipInfo.tempDirectory, "First_Song.wav").exists());

		Gui.now(() -> {
			carton.queryField.setText("second test");
			carton.queryButton.doClick();
		});
		assertEquals(Arrays.asList("Second Song/Test Artist/Test Album/rock"), Arrays.asList(carton.resultListModel.toArray()));
	}

	@Test
	void tracksNamedAlikeKeepTheirFilesAndTheCollectionNamesTheCanonicalFolder() throws Exception
	{
		track(1, 1);
		track(2, 1);
		File out = new File(home, "Music$1");
		// Appended after the settings from disc(); the collection is expected to name files with
		// out replaced by /music.
		Files.write(new File(home, ".oggcartonrc").toPath(), ("outputfolder\t" + out + "\nlocaldirstring\t" + out
			+ "\ncanonicaldirstring\t/music\n").getBytes(), StandardOpenOption.APPEND);
		openRipper();
		rip(ripper.ripButton);

		String[] files = new File(out, "t/Twin_Artist/Twin_Album").list();
		Arrays.sort(files);
		// The two titles differ only by '!', which neither file name keeps; the _1 and _2 suffixes
		// keep both files.
		assertEquals(Arrays.asList("Same_Song_1.ogg", "Same_Song_2.ogg"), Arrays.asList(files));
		assertTrue(Gui.read(new File(out, "OggCarton.db")).endsWith("FILENAME=/music/t/Twin_Artist/Twin_Album/Same_Song_2.ogg\n\n"));
	}

	@Test
	void ripSelectedRipsOnlyThoseTracks() throws Exception
	{
		track(1, 3);
		track(2, 2);
		openRipper();
		// Only the second row is selected, so only Second_Song.ogg is expected.
		Gui.now(() -> ripper.trackList.setSelectedIndex(1));
		rip(ripper.ripSingleButton);

		File album = new File(home, "OggCarton/t/Test_Artist/Test_Album");
		assertEquals(Arrays.asList("Second_Song.ogg"), Arrays.asList(album.list()));
	}

	@Test
	void changedDiscIsScannedAgainBeforeRipAll() throws Exception
	{
		track(1, 3);
		track(2, 2);
		openRipper();
		// A third track is written after the scan, and Rip All is expected to scan again and pick
		// up the jazz entry with its three titles.
		track(3, 2);
		rip(ripper.ripButton);

		assertEquals(Arrays.asList("One 0:03", "Two 0:02", "Three 0:02"), Arrays.asList(tracks()));
		assertEquals(3, new File(home, "OggCarton/t/Test_Artist/Other_Album").list().length);
	}

	@Test
	void unknownDiscIsNamedByHand() throws Exception
	{
		track(1, 4);
		track(2, 1);
		openRipper();
		// The tests expect no entry for a 4-second and a 1-second track, so the edit window opens;
		// Enter and > step from artist through album and genre to the tracks, and < steps back.
		GUICDInfo edit = (GUICDInfo)Gui.window("Edit CD Info");
		Gui.now(() -> {
			edit.entryField.setText("Hand Artist");
			edit.entryField.postActionEvent();
			edit.entryField.setText("Hand Album");
			Gui.button(edit, ">").doClick();
			edit.entryField.setText("Folk");
			Gui.button(edit, ">").doClick();
			edit.entryField.setText("One");
			// < from the first track returns to the genre, showing Folk, and the later track list
			// shows that One was kept.
			Gui.button(edit, "<").doClick();
		});
		assertEquals("Folk", edit.entryField.getText());
		Gui.now(() -> {
			Gui.button(edit, ">").doClick();
			Gui.button(edit, ">").doClick();
			edit.entryField.setText("Two");
			edit.entryField.postActionEvent();
		});
		assertFalse(edit.isShowing());
		assertEquals(Arrays.asList("One 0:04", "Two 0:01"), Arrays.asList(tracks()));
		assertFalse(ripper.errorArea.getText().contains("Invalid track number"));

		// Done keeps what Next took and the title on show, and closing the window works as Done
		Gui.now(() -> ripper.editButton.doClick());
		Gui.now(() -> {
			// Enter moves on from the artist, and two > clicks reach the first track, whose field
			// Done then takes.
			ripper.infoEdit.entryField.setText("Hand Artists");
			ripper.infoEdit.entryField.postActionEvent();
			Gui.button(ripper.infoEdit, ">").doClick();
			Gui.button(ripper.infoEdit, ">").doClick();
			ripper.infoEdit.entryField.setText("Uno");
			Gui.button(ripper.infoEdit, "Done").doClick();
		});
		assertEquals("Artist: Hand Artists\nAlbum: Hand Album", ripper.artistArea.getText());
		assertEquals(Arrays.asList("Uno 0:04", "Two 0:01"), Arrays.asList(tracks()));
		Gui.now(() -> ripper.editButton.doClick());
		// WINDOW_CLOSING is sent directly, as the window's close box would send it.
		Gui.now(() -> ripper.infoEdit.dispatchEvent(new WindowEvent(ripper.infoEdit, WindowEvent.WINDOW_CLOSING)));
		assertFalse(ripper.infoEdit.isShowing());
		assertTrue(ripper.ripButton.isEnabled());

		rip(ripper.ripButton);
		// The hand-entered names and the genre typed earlier end up both in the tags and in the
		// h/Hand_Artists path.
		assertEquals("[Two] [Hand Artists] [Hand Album] [2] [Folk]",
			tags(new File(home, "OggCarton/h/Hand_Artists/Hand_Album/Two.ogg")));
	}

	@Test
	void stopEndsTheRipProcesses() throws Exception
	{
		track(1, 3);
		track(2, 2);
		openRipper();
		// A 60-second sleep takes the place of the rip command, so the first track's process is
		// still running when Stop is pressed.
		RipInfo.ripBinary = "sleep 60 $%t";
		Gui.now(() -> ripper.ripButton.doClick());
		Gui.waitFor("the rip process", () -> ripper.processManager.processes.size() == 1);
		Process rip = (Process)ripper.processManager.processes.elementAt(0);

		Gui.now(() -> ripper.stopButton.doClick());
		Gui.waitFor("the process to end", () -> !rip.isAlive());
		assertTrue(ripper.errorArea.getText().contains("Stopped"));
		assertFalse(ripper.stopButton.isEnabled());
		assertTrue(ripper.ripButton.isEnabled());
	}
}
