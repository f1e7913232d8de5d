import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the search rests on: SongRecord's matching and SongSearch's collection file.
 */
class SearchRulesTest
{
	SongRecord song = new SongRecord("Blue Moon", "Ella Fitzgerald", "Jazz Hits", "3", "Vocal Jazz", "/music/Ella/Blue_Moon.ogg");

	boolean match(int flags, boolean caseSensitive, String... words)
	{
		return song.match(words, flags, caseSensitive);
	}

	@Test
	void wordsMatchInTheFieldsThatTheBitsChoose()
	{
		// all words, spread over the chosen fields
		assertTrue(match(8 | 1 | 0x20, false, "moon", "ella"));
		assertFalse(match(8 | 0x20, false, "moon", "ella"));
		// any word
		assertTrue(match(8 | 0x10, false, "train", "moon"));
		assertFalse(match(0xf | 0x10, false, "train", "sonata"));
		// genre is searched only with bit 4, which Anywhere sets
		assertTrue(match(0xf | 0x20, false, "vocal"));
		assertFalse(match(8 | 1 | 2 | 0x20, false, "vocal"));
		// lowercase copies, unless case-sensitive
		assertFalse(match(8, true, "moon"));
		assertTrue(match(8, true, "Moon"));
		// the file name, for the server's song files
		assertTrue(match(SongSearch.MATCH_ALL | SongSearch.MATCH_FILENAME, true, "/music/Ella/Blue_Moon.ogg"));
		// no words: all words match every song, any word none
		assertTrue(match(0x2f, false));
		assertFalse(match(0x1f, false));
	}

	@Test
	void collectionIsLoadedCleanedAndSaved(@TempDir File out) throws Exception
	{
		RipInfo.outDirectory = out.getPath();
		Files.write(new File(out, "OggCarton.db").toPath(), ("TITLE=Old\nARTIST=X\nALBUM=Y\nGENRE=Z\nTRACKNUMBER=1\nFILENAME=/a.ogg\n\n"
			+ "TITLE=Bare\nFILENAME=/b.ogg\n\n"
			+ "TITLE=New\nARTIST=X\nALBUM=Y\nGENRE=Z\nTRACKNUMBER=1\nFILENAME=/a.ogg\n\n"
			+ "TITLE=Unended\nFILENAME=/c.ogg\n").getBytes());
		SongSearch search = new SongSearch(null);

		// a record ends at its blank line; fields it lacks are empty
		assertEquals(3, search.size());
		assertEquals("", search.elementAt(1).getArtist());
		// the last copy of a file name is kept
		assertTrue(search.cleanDupes());
		assertFalse(search.cleanDupes());
		search.saveSongs();
		SongSearch again = new SongSearch(null);
		assertEquals(2, again.size());
		assertEquals("Bare", again.elementAt(0).getTitle());
		assertEquals("New/X/Y/Z/1//a.ogg", again.elementAt(1).getTitle() + "/" + again.elementAt(1).getArtist() + "/"
			+ again.elementAt(1).getAlbum() + "/" + again.elementAt(1).getGenre() + "/" + again.elementAt(1).getTrackNumber()
			+ "/" + again.elementAt(1).getFileName());
		// query terms are lowercased
		Vector found = again.performQuery("NEW X");
		assertEquals(1, found.size());

		// no collection file yet: an empty collection
		RipInfo.outDirectory = new File(out, "none").getPath();
		assertEquals(0, new SongSearch(null).size());
	}
}
