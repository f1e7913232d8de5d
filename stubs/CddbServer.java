import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;

/**
 * Stand-in for a CDDB server, since the public one is gone. It speaks the part of the CDDB
 * protocol that FreeDB uses (the greeting, cddb hello, cddb query, cddb read and quit) on this
 * machine's loopback address, one client at a time, from a folder of xmcd entry files named
 * FOLDER/category/discid.
 *
 * Run: java stubs/CddbServer.java PORT FOLDER
 */
public class CddbServer
{
	public static void main(String[] args) throws IOException
	{
		File folder = new File(args[1]);
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("CDDB stand-in on port " + server.getLocalPort() + " serving " + folder);
		while (true)
		{
			Socket client = server.accept();
			try
			{
				serve(client, folder);
			}
			catch (IOException e)
			{
				System.err.println(e.toString());
			}
			client.close();
		}
	}

	static void serve(Socket client, File folder) throws IOException
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
		PrintWriter out = new PrintWriter(new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8));
		reply(out, "201 CDDB stand-in ready");
		String line;
		while ((line = in.readLine()) != null)
		{
			StringTokenizer words = new StringTokenizer(line);
			String command = words.hasMoreTokens() ? words.nextToken() : "";
			String verb = words.hasMoreTokens() ? words.nextToken() : "";
			if (command.equals("quit"))
			{
				reply(out, "230 Goodbye");
				return;
			}
			if (!command.equals("cddb"))
			{
				reply(out, "500 Unrecognized command");
			}
			else if (verb.equals("hello"))
			{
				reply(out, "200 Hello and welcome");
			}
			else if (verb.equals("query") && words.hasMoreTokens())
			{
				// the disc ID comes first; the offsets and length that follow are not needed
				String discID = words.nextToken();
				File entry = findEntry(folder, discID);
				if (entry == null)
				{
					reply(out, "202 No match for disc ID " + discID);
				}
				else
				{
					reply(out, "200 " + entry.getParentFile().getName() + " " + discID + " " + discTitle(entry));
				}
			}
			else if (verb.equals("read") && words.countTokens() >= 2)
			{
				String category = words.nextToken();
				String discID = words.nextToken();
				File entry = new File(new File(folder, category), discID);
				if (!entry.isFile())
				{
					reply(out, "401 " + category + " " + discID + " No such CD entry in database");
				}
				else
				{
					out.print("210 " + category + " " + discID + " CD database entry follows (until terminating `.')\r\n");
					BufferedReader reader = new BufferedReader(new FileReader(entry, StandardCharsets.UTF_8));
					for (String entryLine; (entryLine = reader.readLine()) != null;)
					{
						out.print(entryLine + "\r\n");
					}
					reader.close();
					reply(out, ".");
				}
			}
			else
			{
				reply(out, "500 Command syntax error");
			}
		}
	}

	static void reply(PrintWriter out, String text)
	{
		out.print(text + "\r\n");
		out.flush();
	}

	static File findEntry(File folder, String discID)
	{
		File[] categories = folder.listFiles();
		if (categories != null)
		{
			for (int i = 0; i < categories.length; i++)
			{
				File entry = new File(categories[i], discID);
				if (entry.isFile())
				{
					return entry;
				}
			}
		}
		return null;
	}

	/**
	 * The DTITLE lines of the entry, joined: "Artist / Album".
	 */
	static String discTitle(File entry) throws IOException
	{
		String title = "";
		BufferedReader reader = new BufferedReader(new FileReader(entry, StandardCharsets.UTF_8));
		for (String line; (line = reader.readLine()) != null;)
		{
			if (line.startsWith("DTITLE="))
			{
				title += line.substring(7);
			}
		}
		reader.close();
		return title;
	}
}
