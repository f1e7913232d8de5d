/*
 * Checks CartonServer's query parsing and address filter, ServerThread's name and MIME rules and
 * the server window's private-range offer; each test builds a CartonServer on a free port, which
 * the AfterEach stops.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The rules the web server rests on.
 */
class ServerRulesTest
{
	CartonServer server;

	CartonServer server(String... addresses) throws Exception
	{
		server = new CartonServer(0, ".", new Vector(Arrays.asList(addresses)));
		return server;
	}

	@AfterEach
	void stop() throws Exception
	{
		server.abort();
		server.webSocket.close();
	}

	@Test
	void queryKeysAreTakenFromTheFirstMatchingField() throws Exception
	{
		server();
		// The first field with the key wins, and the value comes back undecoded.
		assertEquals("2", server.getQueryKeyValue("b", "/x?a=1&b=2&b=3"));
		assertEquals("blue+train%21", server.getQueryKeyValue("search", "/?search=blue+train%21"));
		// Keys match whole, so add does not match address; without a question mark there is no
		// query.
		assertNull(server.getQueryKeyValue("add", "/?address=1"));
		assertNull(server.getQueryKeyValue("a", "/a=1"));
	}

	@Test
	void addressesMatchBlockByBlockWithWildcards() throws Exception
	{
		server("192.168.1.*", "10.0.0.7");
		assertTrue(server.validAddress("127.0.0.1"));
		assertTrue(server.validAddress("192.168.1.77"));
		assertTrue(server.validAddress("10.0.0.7"));
		assertFalse(server.validAddress("10.0.0.70"));
		assertFalse(server.checkMatch("192.168.*", "192.168.1.5"));
	}

	@Test
	void requestedNamesAreMangledAndTyped() throws Exception
	{
		// a thread for a forbidden host is never started
		ServerThread thread = new ServerThread(new Socket(), "0.0.0.0", server());
		// Slashes are dropped and the leading .. becomes ._, while spaces become underscores.
		assertEquals("._etcpasswd", thread.mangleFileName("../etc/passwd"));
		assertEquals(".hidden_page.html", thread.mangleFileName(".hidden page.html"));
		// The mp3 extension matches in any case and ogg only in lowercase, so .Ogg falls to
		// text/html.
		assertEquals("audio/mpeg", thread.generateMimeType("a.MP3"));
		assertEquals("application/ogg", thread.generateMimeType("a.ogg"));
		assertEquals("image/png", thread.generateMimeType("a.png"));
		assertEquals("text/html", thread.generateMimeType("a.Ogg"));
	}

	@Test
	void lanOfferCoversEachPrivateRange() throws Exception
	{
		server();
		RipInfo.validIPAddresses = new Vector();
		OggCartonServerGUI window = new OggCartonServerGUI(null, null);
		assertTrue(window.privateIPAddress("172.31.0.9"));
		assertFalse(window.privateIPAddress("172.32.0.9"));
		assertFalse(window.privateIPAddress("11.0.0.1"));
		// The wildcard keeps the blocks that fix the private range: two for 172 and 192.168, one
		// for 10.
		assertEquals("172.20.*.*", window.wildcardIP("172.20.4.4"));
		assertEquals("10.*.*.*", window.wildcardIP("10.1.2.3"));
		assertEquals("192.168.*.*", window.wildcardIP("192.168.7.1"));
		window.dispose();
	}
}
