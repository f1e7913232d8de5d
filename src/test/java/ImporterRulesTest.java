import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Which files the importer takes: the last four characters of the name decide, in any case.
 */
class ImporterRulesTest
{
	@Test
	void onlyOggAndMp3NamesAreImported(@TempDir File folder) throws Exception
	{
		RipInfo.outDirectory = new File(folder, "out").getPath();
		OggCartonFileImporter importer = new OggCartonFileImporter(null);
		Gui.copy("tagged.ogg", new File(folder, "LOUD.OGG"));
		Gui.copy("tagged.ogg", new File(folder, "song.ogg.bak"));

		assertEquals(1, importer.importFile(new File(folder, "LOUD.OGG")).size());
		// the song file is closed once its tags are read
		int open = new File("/proc/self/fd").list().length;
		importer.importFile(new File(folder, "LOUD.OGG"));
		assertEquals(open, new File("/proc/self/fd").list().length);
		assertEquals(0, importer.importFile(new File(folder, "song.ogg.bak")).size());
		assertNull(importer.getFileType("ogg"));
		assertEquals(2, Gui.read(new File(folder, "out/OggCarton.db")).split("TITLE=").length - 1);
	}
}
