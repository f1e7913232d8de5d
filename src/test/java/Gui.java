import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helpers that work the program's windows as a user would, from the test thread.
 */
class Gui
{
	/** Runs on the event thread and waits for it; for actions that open no modal dialog */
	static void now(Runnable action) throws Exception
	{
		SwingUtilities.invokeAndWait(action);
	}

	/** Runs on the event thread without waiting; for actions that open a modal dialog */
	static void later(Runnable action)
	{
		SwingUtilities.invokeLater(action);
	}

	static void waitFor(String what, BooleanSupplier condition) throws Exception
	{
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("Timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/** The showing window with this title */
	static Window window(String title) throws Exception
	{
		Window[] found = new Window[1];
		waitFor("window " + title, () -> {
			for (Window w : Window.getWindows())
			{
				String t = w instanceof JDialog ? ((JDialog)w).getTitle() : w instanceof java.awt.Frame ? ((java.awt.Frame)w).getTitle() : null;
				if (w.isShowing() && title.equals(t))
				{
					found[0] = w;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	static <T> T find(Container in, Class<T> type)
	{
		for (Component c : in.getComponents())
		{
			if (type.isInstance(c))
			{
				return type.cast(c);
			}
			if (c instanceof Container)
			{
				T inner = find((Container)c, type);
				if (inner != null)
				{
					return inner;
				}
			}
		}
		return null;
	}

	static AbstractButton button(Container in, String text)
	{
		for (Component c : in.getComponents())
		{
			if (c instanceof AbstractButton && text.equals(((AbstractButton)c).getText()))
			{
				return (AbstractButton)c;
			}
			if (c instanceof Container)
			{
				AbstractButton inner = button((Container)c, text);
				if (inner != null)
				{
					return inner;
				}
			}
		}
		return null;
	}

	/** Answers the option pane dialog with this title and gives back its message */
	static String answer(String title, Object value, String input) throws Exception
	{
		JOptionPane pane = find((Container)window(title), JOptionPane.class);
		String message = String.valueOf(pane.getMessage());
		now(() -> {
			if (input != null)
			{
				pane.setInputValue(input);
			}
			pane.setValue(value);
		});
		return message;
	}

	static String dismiss(String title) throws Exception
	{
		return answer(title, JOptionPane.OK_OPTION, null);
	}

	static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/** Waits until the stand-in player and browser have recorded each of these texts */
	static void waitForStandIn(String... texts) throws Exception
	{
		File log = new File(System.getenv("STAND_IN_LOG"));
		waitFor("the stand-ins' log", () -> {
			try
			{
				String recorded = log.exists() ? read(log) : "";
				for (String text : texts)
				{
					if (!recorded.contains(text))
					{
						return false;
					}
				}
				return true;
			}
			catch (Exception e)
			{
				return false;
			}
		});
	}

	/** Disposes of every window the test opened */
	static void closeWindows() throws Exception
	{
		now(() -> {
			for (Window w : Window.getWindows())
			{
				w.dispose();
			}
		});
	}

	/** A port no one listens on */
	static int freePort() throws Exception
	{
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		return port;
	}

	/** A test file, such as tagged.ogg */
	static void copy(String resource, File to) throws Exception
	{
		Files.copy(Gui.class.getResourceAsStream(resource), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** A collection of songs in the output folder of the home folder */
	static void writeDB(File home, String... songs) throws Exception
	{
		File out = new File(home, "OggCarton");
		out.mkdirs();
		StringBuffer db = new StringBuffer();
		for (String song : songs)
		{
			String[] f = song.split("/", 5);
			db.append("TITLE=" + f[0] + "\nARTIST=" + f[1] + "\nALBUM=" + f[2] + "\nGENRE=" + f[3]
				+ "\nTRACKNUMBER=1\nFILENAME=" + f[4] + "\n\n");
		}
		Files.write(new File(out, "OggCarton.db").toPath(), db.toString().getBytes("UTF-8"));
	}

	/** Starts the program as main does, with its home folder in home */
	static OggCarton start(File home) throws Exception
	{
		System.setProperty("user.home", home.getPath());
		new File(System.getenv("STAND_IN_LOG")).delete();
		OggCarton[] carton = new OggCarton[1];
		now(() -> carton[0] = new OggCarton());
		return carton[0];
	}
}
