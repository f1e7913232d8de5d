/*
 * Checks the rules ripping rests on: track lengths and disc IDs, command lines built from the
 * shared RipInfo statics, CDDB lookups and file names. Each test sets the RipInfo fields it needs
 * before building the object under test, and lookup drives FreeDB against a scripted
 * one-connection server.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/**
 * The rules ripping rests on.
 */
class RipRulesTest
{
	@Test
	void trackLengthsComeFromTheOffsetsAndTheLeadout() throws Exception
	{
		// Offsets are frames at 75 per second and the last number is the disc length in seconds:
		// track 0 runs (15150 - 150) / 75 = 200 s, and track 2 runs from 30150 to 602 * 75 =
		// 45150, again 200 s.
		CDInfo cd = new CDInfo("2a025803 3 150 15150 30150 602");
		assertEquals(200.0, cd.getTrackLength(0));
		assertEquals(200.0, cd.getTrackLength(2));
		// Index 3 is past the three tracks, and a CDInfo built from the ID line alone has no
		// artist, so both calls throw.
		assertThrows(FreeDBException.class, () -> cd.getTrackLength(3));
		assertThrows(FreeDBException.class, () -> cd.getArtist());
	}

	@Test
	void discIDComesFromTheIDCommand() throws Exception
	{
		RipInfo.os = "Linux";
		// The ID command is echo, so DiscID takes this line as the tool's output.
		RipInfo.idBinary = "echo 07000502 2 150 375 7";
		DiscID id = new DiscID();
		assertEquals("07000502 2 150 375 7", id.getID());
		assertEquals(2, id.getNumberOfTracks());

		// the CDDB sum over the track start seconds
		assertEquals(10, id.cddb_sum(1234));
		// The starts are 2 and 5 seconds, whose digit sum is 7, the span 150 to 525 is 5 seconds,
		// and there are 2 tracks, giving 07, 0005 and 02.
		id.startBlocks = new int[] {150, 375};
		id.endBlocks = new int[] {375, 525};
		assertEquals(0x07000502L, id.cddb_discid());

		RipInfo.idBinary = "echo DISCIDERROR";
		DiscIDException e = assertThrows(DiscIDException.class, () -> new DiscID().getID());
		assertTrue(e.getMessage().startsWith("Can't read CD information"));
	}

	@Test
	void commandsGetThisStepsFilesDeviceAndTrack()
	{
		RipInfo.os = "Linux";
		RipInfo.inFile = "/tmp/a b.wav";
		RipInfo.outFile = "/out/a.ogg";
		RipInfo.cdDevice = "/dev/sr0";
		RipInfo.trackNumber = "3";
		RipInfo.binDirectory = "/opt/oggcarton/";
		// Spaces and tabs split the template; a substituted file keeps its space inside one
		// argument on Linux, and %of without the dollar sign is left as written.
		assertArrayEquals(new String[] {"oggenc", "/tmp/a b.wav", "-o", "/out/a.ogg"},
			new CommandSubstitute().generateCommand("oggenc $%if -o\t$%of"));
		assertArrayEquals(new String[] {"/opt/oggcarton/", "cddbid", "/dev/sr0", "3", "%of.wav"},
			new CommandSubstitute().generateCommand("$%bindir cddbid $%d $%t %of.wav"));
		RipInfo.os = "Windows";
		assertEquals("\"/tmp/a b.wav\"", new CommandSubstitute().generateCommand("$%if")[0]);
	}

	/** Looks a disc up on a server that answers the greeting and each request with these replies */
	static String lookup(String... replies) throws Exception
	{
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket client = server.accept())
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
				PrintWriter out = new PrintWriter(client.getOutputStream(), true);
				for (int i = 0; i < replies.length; i++)
				{
					// The first reply is the greeting, sent unprompted; each later one waits for
					// one request line, and a last read takes the client's closing line.
					if (i > 0)
					{
						in.readLine();
					}
					out.print(replies[i] + "\r\n");
					out.flush();
				}
				in.readLine();
			}
			catch (Exception e)
			{
			}
		}).start();
		RipInfo.cddbHost = "127.0.0.1";
		RipInfo.cddbPort = server.getLocalPort();
		try
		{
			FreeDB db = new FreeDB("07000502 2 150 375 7");
			return db.getGenre() + ": " + db.getArtist() + " / " + db.getAlbumTitle() + ": " + db.getTrackName(0) + ", "
				+ db.getTrackName(1);
		}
		catch (FreeDBException e)
		{
			return e.getMessage();
		}
		finally
		{
			server.close();
		}
	}

	@Test
	void lookupReadsTheEntryOrReportsTheServersAnswer() throws Exception
	{
		String hello = "200 Hello";
		String found = "200 rock 07000502 A / B";
		// Repeated DTITLE and TTITLE lines continue a value, so the pieces join before the artist
		// and album are split at the slash.
		String entry = "210 rock 07000502 entry follows\r\nDTITLE=Long Artist / Lo\r\nDTITLE=ng Album\r\nTTITLE0=Fir\r\n"
			+ "TTITLE0=st\r\nTTITLE1=Second\r\n.";
		assertEquals("rock: Long Artist / Long Album: First, Second", lookup("201 ready", hello, found, entry));

		assertEquals("432 No connections allowed", lookup("432 No connections allowed"));
		assertEquals("431 Handshake not successful", lookup("201 ready", "431 Handshake not successful"));
		assertEquals("202 No match for disc ID 07000502", lookup("201 ready", hello, "202 No match for disc ID 07000502"));
		assertEquals("401 No such CD entry", lookup("201 ready", hello, found, "401 No such CD entry"));
		// A DTITLE without a slash cannot be split into artist and album.
		assertTrue(lookup("201 ready", hello, found, "210 rock 07000502\r\nDTITLE=No Slash\r\n.").startsWith("Possible bad entry"));
	}

	@Test
	void namesKeepLettersAndDigitsWithUnderscoresForSpaces() throws Exception
	{
		Ripper ripper = new Ripper(null, 0, null);
		// The apostrophe and exclamation mark are dropped and each space becomes an underscore.
		assertEquals("Dont_Stop_2", ripper.mangleName("Don't Stop! 2"));
	}
}
