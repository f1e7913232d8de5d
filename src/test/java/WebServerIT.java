/*
 * Drives the real application window through its buttons and dialogs, then talks HTTP/1.0 to the
 * running server over raw sockets. Each test starts from a fresh home folder holding two copies of
 * a tagged Ogg file and a collection naming them, applies a free port and starts the server; the
 * AfterEach stops it if it still runs.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The web server's window, and the server over HTTP on the loopback address.
 */
class WebServerIT
{
	@TempDir
	File home;

	OggCarton carton;
	OggCartonServerGUI window;
	int port;
	File moon;
	File train;

	@BeforeEach
	void start() throws Exception
	{
		File music = new File(home, "music");
		music.mkdirs();
		moon = new File(music, "Blue Moon.ogg");
		train = new File(music, "Blue Train.ogg");
		Gui.copy("tagged.ogg", moon);
		Gui.copy("tagged.ogg", train);
		Gui.writeDB(home, "Blue Moon/Ella Fitzgerald/Jazz Hits/Jazz/" + moon, "Blue Train/John Coltrane/Blue Train/Jazz/" + train);
		port = Gui.freePort();

		carton = Gui.start(home);
		window = carton.server;
		Gui.now(() -> carton.webButton.doClick());
		assertTrue(window.isShowing());
		Gui.now(() -> window.portField.setValue("" + port));
		Gui.now(() -> window.applyButton.doClick());
		// Start is clicked later because it opens a modal Server Started dialog, whose text
		// dismiss returns, ending with the port.
		Gui.later(() -> window.startButton.doClick());
		assertTrue(Gui.dismiss("Server Started").endsWith(":" + port));
		Gui.waitFor("the Stop button", () -> window.startButton.getText().equals("Stop"));
	}

	@AfterEach
	void close() throws Exception
	{
		if (window.server != null)
		{
			Gui.now(() -> window.startButton.doClick());
		}
		Gui.closeWindows();
	}

	static String line(InputStream in) throws Exception
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		// Reads byte by byte up to the newline, dropping carriage returns, so the stream stops
		// exactly at the next line or the body; null means it ended first.
		for (int c; (c = in.read()) != '\n';)
		{
			if (c == -1)
			{
				return null;
			}
			if (c != '\r')
			{
				line.write(c);
			}
		}
		// ISO-8859-1 maps each byte to one char, so body bytes survive the trip through String.
		return line.toString("ISO-8859-1");
	}

	/** The response's status line, headers and body, or "" when the server hangs up */
	String get(String path, String from) throws Exception
	{
		// Binding the local side to from makes the server see that client address.
		Socket socket = new Socket("127.0.0.1", port, InetAddress.getByName(from), 0);
		socket.setSoTimeout(20000);
		try
		{
			socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes());
			InputStream in = socket.getInputStream();
			String response = line(in);
			// No status line means the server closed without answering, as it does for a host not
			// allowed.
			if (response == null)
			{
				return "";
			}
			response += "\n";
			int length = 0;
			for (String header; !(header = line(in)).equals("");)
			{
				response += header + "\n";
				if (header.startsWith("Content-length: "))
				{
					// 16 is the length of "Content-length: "; without that header the body is read
					// as empty.
					length = Integer.parseInt(header.substring(16));
				}
			}
			return response + "\n" + new String(in.readNBytes(length), "ISO-8859-1");
		}
		finally
		{
			socket.close();
		}
	}

	String get(String path) throws Exception
	{
		return get(path, "127.0.0.1");
	}

	String url(File song) throws Exception
	{
		// The whole path is URL-encoded after the slash, so its slashes become %2F and its spaces
		// +.
		return "http://127.0.0.1:" + port + "/" + URLEncoder.encode(song.getPath(), "UTF-8");
	}

	@Test
	void windowAppliesAddsAddressesTestsAndStops() throws Exception
	{
		// Apply wrote the new port to .oggcartonrc as a tab-separated line.
		assertTrue(Gui.read(new File(home, ".oggcartonrc")).contains("serverport\t" + port + "\n"));

		Gui.later(() -> window.addIPButton.doClick());
		Gui.answer("Input", JOptionPane.OK_OPTION, "192.168.1.5");
		Gui.waitFor("the address", () -> window.ipListModel.contains("192.168.1.5"));
		// a private address in the list brings the offer of the whole LAN
		Gui.later(() -> window.addIPButton.doClick());
		Gui.answer("LAN detected", JOptionPane.YES_OPTION, null);
		Gui.waitFor("the LAN", () -> window.ipListModel.contains("192.168.*.*"));
		Gui.now(() -> {
			window.ipList.setSelectedValue("192.168.1.5", false);
			window.removeIPButton.doClick();
			window.applyButton.doClick();
		});
		// Our own address stays first; the single host is gone and the LAN wildcard is kept and
		// saved.
		assertEquals(Arrays.asList(RipInfo.ourIPAddress, "192.168.*.*"), Arrays.asList(window.ipListModel.toArray()));
		assertTrue(Gui.read(new File(home, ".oggcartonrc")).contains("\nvalidIP\t192.168.*.*\n"));

		Gui.now(() -> window.testButton.doClick());
		Gui.waitForStandIn(":" + port + "\n");

		// Hiding does not stop the server: the button still turns Stop into Start.
		Gui.now(() -> window.hideButton.doClick());
		assertFalse(window.isShowing());
		Gui.now(() -> window.startButton.doClick());
		assertEquals("Start", window.startButton.getText());
		Gui.waitFor("the server to stop", () -> {
			try
			{
				new Socket("127.0.0.1", port).close();
				return false;
			}
			catch (Exception e)
			{
				return true;
			}
		});

		// the next start reads the port and addresses back
		close();
		// Zeroing the port proves the next start reads it back from the settings file.
		RipInfo.serverPort = 0;
		carton = Gui.start(home);
		assertEquals(port, RipInfo.serverPort);
		assertTrue(RipInfo.validIPAddresses.contains("192.168.*.*"));
		window = carton.server;
	}

	@Test
	void serverAnswersBrowsersAndPlayers() throws Exception
	{
		String index = get("/");
		assertTrue(index.contains("shuffleurl"), index);
		assertTrue(get("/no/such.html").contains("<h1>Not found</h1>"));

		// The + decodes to a space, and both words must match, so Blue Moon is left out.
		String page = get("/?search=blue+train");
		assertTrue(page.contains("<h1>Songs matching blue train</h1>"));
		assertTrue(page.contains("<tr><td>Blue Train</td><td>John Coltrane</td><td>Blue Train</td>"));
		assertTrue(page.contains("send('add', '" + URLEncoder.encode(train.getPath(), "UTF-8") + "'); return false;"), page);
		assertFalse(page.contains("Blue Moon"));

		assertTrue(get("/?add=" + url(moon)).startsWith("HTTP/1.0 204\n"));
		get("/?add=" + url(train));
		String playlist = get("/?playlist=1");
		assertTrue(playlist.startsWith("HTTP/1.0 200\nContent-type: audio/x-mpegurl\n"));
		// Each entry is an EXTINF line with the seconds and artist-title, then the song's URL; the
		// + that URLEncoder puts for spaces is escaped for the regex.
		assertTrue(playlist.matches("(?s).*\n\n#EXTM3U\n#EXTINF:\\d+,Ella Fitzgerald-Blue Moon\n" + url(moon).replace("+", "\\+")
			+ "\n#EXTINF:\\d+,John Coltrane-Blue Train\n" + url(train).replace("+", "\\+") + "\n"), playlist);

		// a player fetches each song of the playlist from the server
		String song = get(url(moon).substring(("http://127.0.0.1:" + port).length()));
		assertTrue(song.startsWith("HTTP/1.0 200\nContent-type: application/ogg\n"));
		assertArrayEquals(Files.readAllBytes(moon.toPath()), song.substring(song.indexOf("\n\n") + 2).getBytes("ISO-8859-1"));
		// a collection named under a canonical folder is served from the local one
		File local = new File(home, "mu$ic");
		local.mkdirs();
		Files.write(new File(local, moon.getName()).toPath(), "the local copy".getBytes());
		RipInfo.canonicalDirString = moon.getParent();
		RipInfo.localDirString = local.getPath();
		assertTrue(get(url(moon).substring(("http://127.0.0.1:" + port).length())).endsWith("\n\nthe local copy"));
		RipInfo.localDirString = "";

		get("/?remove=" + url(moon));
		assertFalse(get("/?playlist=1").contains("Blue Moon"));
		get("/?clear=1");
		assertTrue(get("/?playlist=1").contains("No playlist found"));

		// Playfile answers with a one-song playlist whose length comes from the SongRecord for
		// that path.
		assertTrue(get("/?playfile=" + url(train)).endsWith("#EXTM3U\n#EXTINF:" + new SongRecord("", "", "", "", "",
			train.getPath()).getTrackLength() + ",John Coltrane-Blue Train\n" + url(train) + "\n"));

		// a shuffle fills the playlist with that many songs, at most the whole collection
		String shuffled = get("/?shuffleurl=http://127.0.0.1:" + port + "/&shufflecount=1");
		// Each song URL encodes an absolute path starting with a slash, so counting /%2F after the
		// base counts songs.
		assertEquals(1, shuffled.split("\nhttp://127.0.0.1:" + port + "/%2F").length - 1);
		get("/?shuffleurl=http://127.0.0.1:" + port + "/&shufflecount=9");
		// Asking for 9 of 2 songs fills the playlist with both.
		assertEquals(2, get("/?playlist=1").split("\nhttp://127.0.0.1:" + port + "/%2F").length - 1);
	}

	@Test
	void otherHostsAreRefusedUntilAllowed() throws Exception
	{
		assertEquals("", get("/", "127.0.0.2"));
		Gui.later(() -> window.addIPButton.doClick());
		Gui.answer("Input", JOptionPane.OK_OPTION, "127.0.0.*");
		// The running server picks up the new pattern without a restart.
		Gui.waitFor("the address", () -> RipInfo.validIPAddresses.contains("127.0.0.*"));
		assertTrue(get("/", "127.0.0.2").contains("shuffleurl"));
	}
}
