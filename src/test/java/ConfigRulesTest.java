/*
 * Checks that OggCartonConfig loads the settings file from a temporary home into RipInfo's static
 * fields, keeps them through a save and a reload, reports a non-numeric value through hadConfig(),
 * and on another version shows a dialog and rewrites the file with defaults.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The settings file ~/.oggcartonrc: read back, and reset when its version differs.
 */
class ConfigRulesTest
{
	@TempDir
	File home;

	File rc()
	{
		return new File(home, ".oggcartonrc");
	}

	@Test
	void settingsAreReadBackAsWritten() throws Exception
	{
		// Set before any config is built, so that rc() and the config name the same file.
		System.setProperty("user.home", home.getPath());
		// The text holds a comment, a blank line, a whitespace-only line, a trailing slash on tmp
		// and a double space in ripcommand; the checks below expect the slash dropped and the
		// spaces collapsed to one.
		Files.write(rc().toPath(), ("version\t1.0\n# comment\n\n \t\ntmp\t/var/tmp/\nripcommand\tmyripper  -x\t$%t $%of\n"
			+ "validIP\t10.0.0.*\nserverport\t8000\ncddbhost\tcddb.example.org\ncddbport\t8881\n").getBytes());
		OggCartonConfig config = new OggCartonConfig();

		assertEquals("/var/tmp", RipInfo.tempDirectory);
		assertEquals("myripper -x $%t $%of", RipInfo.ripBinary);
		assertEquals(8000, RipInfo.serverPort);
		assertEquals("cddb.example.org", RipInfo.cddbHost);
		assertEquals(8881, RipInfo.cddbPort);
		assertEquals(Arrays.asList(RipInfo.ourIPAddress, "10.0.0.*"), RipInfo.validIPAddresses);

		// saved and read again, our own address is not listed twice
		config.saveConfig();
		new OggCartonConfig();
		assertEquals(Arrays.asList(RipInfo.ourIPAddress, "10.0.0.*"), RipInfo.validIPAddresses);
		assertEquals("cddb.example.org", RipInfo.cddbHost);

		// a value that is no number is reported as a bad file
		Files.write(rc().toPath(), "version\t1.0\nserverport\tabc\n".getBytes());
		assertFalse(new OggCartonConfig().hadConfig());
	}

	@Test
	void anotherVersionIsResetToTheDefaults() throws Exception
	{
		System.setProperty("user.home", home.getPath());
		Files.write(rc().toPath(), "version\t0.9\ntmp\t/var/tmp\nripcommand\tmyripper\n".getBytes());
		// The mismatch dialog is modal, so the constructor is queued with later() while this
		// thread answers the dialog; the empty now() then waits for the constructor to finish.
		Gui.later(() -> new OggCartonConfig());
		assertTrue(Gui.dismiss("Version Mismatch").contains("Version in .oggcartonrc is 0.9."));
		Gui.now(() -> {});

		assertEquals(System.getProperty("java.io.tmpdir"), RipInfo.tempDirectory);
		assertEquals("cdparanoia -ed $%d $%t $%of", RipInfo.ripBinary);
		assertTrue(Gui.read(rc()).startsWith("# Version number\nversion\t1.0\n"));
	}
}
