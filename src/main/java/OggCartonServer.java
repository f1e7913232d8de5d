/*
 * Extends CartonServer to answer query URLs with HTML search results rendered from a template file
 * and with M3U playlists kept per client IP address. run reads ResultTemplate.html once, splits it
 * into header, per-song entry and footer around the OggCarton markers, and only then starts the
 * base server loop. doQuery sends each request to one handler, chosen by which query key is
 * present. The handlers share the SongSearch and the activePlayLists vector, so a playlist built
 * by add or shuffle from one address is served back to that address later.
 */
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

// CartonServer with some OggCarton specific stuff added

public class OggCartonServer extends CartonServer
{
	/**
	 * Shared by every handler; doSearch and validServerFile both reset its match mode before
	 * querying, so each query sets the mode it needs.
	 */
	SongSearch search;
	String resultTemplate; // entire template file
	/**
	 * The next three fields are set only when the template holds both markers, and stay null
	 * otherwise; doSearch checks for null and refuses to render.
	 */
	String header;
	String footer;
	String entryTemplate;

	/**
	 * Holds WebPlayList objects keyed by their IP address; entries are added by addFile and
	 * doShuffle and never removed.
	 */
	Vector activePlayLists;

	final String resultTemplateFileName = "ResultTemplate.html";

	public OggCartonServer(int portNumber, String baseDirectory, Vector dirPrefixes, SongSearch search)
		throws IOException
	{
		super (portNumber, baseDirectory, dirPrefixes);
		this.search = search;
		activePlayLists = new Vector();
	}

	public void run()
	{
		footer = null;
		header = null;
		entryTemplate = null;
		File inFile = null;
		FileInputStream inputStream;

		try {
			// The template must already be in place when run starts, because it is read only this
			// once.
			inFile = new File(getBaseDirectory() +  File.separator + resultTemplateFileName);
			if (!inFile.exists())
			{
				postMessage("Error opening " + resultTemplateFileName);
				resultTemplate = null;
			}
			inputStream = new FileInputStream(inFile);
			byte bytes[] = new byte[(int)inFile.length()];
			inputStream.read(bytes);
			inputStream.close();
			resultTemplate = new String(bytes);
		}
		catch (IOException e)
		{
			postMessage("Error reading templateFile: " + e.toString());
			resultTemplate = null;
		}
		
		// Now we need to find the <OggCarton>...</OggCarton> section:
		if (
			(resultTemplate == null) ||
			(resultTemplate.indexOf("<OggCarton>") == -1) ||
			(resultTemplate.indexOf("</OggCarton>") == -1)
		   )
		{
			postMessage("Missing <OggCarton>...</OggCarton> section in template file");
		}
		else
		{
			// For "A<OggCarton>B</OggCarton>C" this gives header "A", entry "B" and footer "C".
			// The 11 and 12 are the lengths of the opening and closing markers.
			header = resultTemplate.substring(0, resultTemplate.indexOf("<OggCarton>"));
			footer = resultTemplate.substring(resultTemplate.indexOf("</OggCarton>")+12);
			entryTemplate = resultTemplate.substring(resultTemplate.indexOf("<OggCarton>")+11,
										    resultTemplate.indexOf("</OggCarton>"));
		}
		// Runs only after the template fields are set, so queries never see a half-loaded
		// template.
		super.run();
	}

	public void doQuery(String url, String ipAddress, DataOutputStream dos)
	{
	// Parses the query. Here we can get 7 different types of queries:
	// 1) A normal search
	// 2) A request to look at the current playlist
	// 3) A request to add this file to your playlist
	// 4) A request to remove this file from your playlist
	// 5) A request to clear your playlist
	// 6) A request to play a single file right now
	// 7) A request to shuffle a certain amount of files from a URL prefix that the client specifies to your playlist

		String query = "";

		// Keys are tested in this order, so a URL carrying both search and add is treated only as
		// a search.
		if ((query = getQueryKeyValue("search", url)) != null)
		{
			doSearch(url, query, dos);
			return;
		}
		else if ((query = getQueryKeyValue("playfile", url)) != null)
		{
			playFile(query, ipAddress, dos);
			return;
		}
		else if ((query = getQueryKeyValue("playlist", url)) != null)
		{
			playList(ipAddress, dos);
			return;
		}
		else if ((query = getQueryKeyValue("add", url)) != null)
		{
			addFile(query, ipAddress, dos);
			return;
		}
		else if ((query = getQueryKeyValue("shuffleurl", url)) != null)
		{
			// A missing shufflecount gives null, which parseInt rejects, producing the integer
			// error message.
			String shuffleCountText = getQueryKeyValue("shufflecount", url);
			doShuffle(shuffleCountText, query, ipAddress, dos);
		}
		else if ((query = getQueryKeyValue("remove", url)) != null)
		{
			removeFile(query, ipAddress, dos);
			return;
		}
		else if ((query = getQueryKeyValue("clear", url)) != null)
		{
			clearPlayList(ipAddress, dos);
			return;
		}
		else
		{
			dumpString("Unrecognized query", dos, "text/plain");
		}
	}

	/**
	 * Answers 204 No Content whether or not the address had a playlist, so the browser stays on
	 * its current page.
	 */
	void clearPlayList(String ipAddress, DataOutputStream dos)
	{
		WebPlayList current = getPlayListForIP(ipAddress);
		if (current != null)
			current.clear();
		try {
			dos.writeBytes("HTTP/1.0 204\r\n\r\n");
		}
		catch (IOException dummy)
		{
			postMessage("Can't write status to client");
		}
	}

	/**
	 * Used for shuffled entries so that file names become URL-safe path segments; the unchanged
	 * string is the fallback if UTF-8 is rejected.
	 */
	String encode(String inString)
	{
		try {
			return URLEncoder.encode(inString, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return inString;
		}
	}

	// Escapes text so it can be placed into the HTML result page
	String escapeHtml(String inString)
	{
		return inString.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
			.replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * Like addFile, it replies 204 so the browser stays on the results page after the playlist
	 * changes.
	 */
	void removeFile(String fileName, String ipAddress, DataOutputStream dos)
	{
		if (fileName.length() < 1)
		{
			dumpString("No file name specified to remove from playlist.\n", dos, "text/plain");
			return;
		}

		WebPlayList current = getPlayListForIP(ipAddress);
		if (current != null)
			current.removeFileName(fileName);
		try {
			dos.writeBytes("HTTP/1.0 204\r\n\r\n");
		}
		catch (IOException dummy)
		{
			postMessage("Can't write status to client");
		}
	}

	void doShuffle(String countText, String urlPrefix, String ipAddress, DataOutputStream dos)
	{
		int shuffleCount = 0;

		try {
			shuffleCount = Integer.parseInt(countText);
		}
		catch (NumberFormatException e)
		{
			dumpString("shufflecount must be an integer", dos, "text/plain");
			return;
		}

		// Clamping also protects nextInt below: with an empty song list the count becomes 0, the
		// loop never runs, and nextInt(0), which would throw, is never called.
		if (shuffleCount > search.size())
			shuffleCount = search.size();

		WebPlayList current = getPlayListForIP(ipAddress);
		if (current == null)
		{
			current = new WebPlayList(ipAddress, search);
			activePlayLists.addElement(current);
			postMessage("New play list created for " + ipAddress);
		}
		else
			current.clear();

		Random random = new Random(System.currentTimeMillis());
		int searchSize = search.size();

		for (int i = 0; i < shuffleCount; i++)
			current.addFileName(urlPrefix + encode(search.elementAt(random.nextInt(searchSize)).getFileName()));

		dumpPlayList(current, dos);
	}

	void addFile(String fileName, String ipAddress, DataOutputStream dos)
	{
		if (fileName.length() < 1)
		{
			dumpString("No file name specified to add to playlist.\n", dos, "text/plain");
			return;
		}

		WebPlayList current = getPlayListForIP(ipAddress);
		if (current == null)
		{
			current = new WebPlayList(ipAddress, search);
			activePlayLists.addElement(current);
			postMessage("New play list created for " + ipAddress);
		}

		// The name is stored as received, usually URL-encoded; dumpPlayList decodes it later for
		// the metadata lookup.
		current.addFileName(fileName);

		try {
			dos.writeBytes("HTTP/1.0 204\r\n\r\n");
		}
		catch (IOException dummy)
		{
			postMessage("Can't write status to client");
		}
	}

	void playList(String ipAddress, DataOutputStream dos)
	{
		WebPlayList current = getPlayListForIP(ipAddress);
		if ((current == null) ||
			(current.size() < 1))
		{
			dumpString("No playlist found for your IP address (" + ipAddress + "). Hit your back button and add some files to your playlist.",
								dos, "text/plain");
			return;
		}

		dumpPlayList(current, dos);
	}

	void playFile(String fileName, String ipAddress, DataOutputStream dos)
	{
		if (fileName.equals(""))
		{
			dumpString("No file specified to play. Hit your back button and try again", dos, "text/plain");
			return;
		}
		// A throwaway playlist that is never stored in activePlayLists, so the caller's own
		// playlist is left as it was.
		WebPlayList temp = new WebPlayList(ipAddress, search);
		temp.addFileName(fileName);
		dumpPlayList(temp, dos);
	}

	void doSearch(String url, String query, DataOutputStream dos)
	{
	// Gets called for a passed in search query

		String rawQuery = "";
		String queryString = "";
		SongRecord rec;
		Vector searchVector = null;

		rawQuery = query;

		postMessage("Raw query = " + rawQuery);
		try {
			// Decoding first turns form-encoded '+' into spaces. Any '+' that is left, for example
			// from %2B, is then treated as a word separator below, and runs of it collapse to one
			// space.
			rawQuery = URLDecoder.decode(rawQuery, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
		}
		StringTokenizer tok = new StringTokenizer(rawQuery, "+");
		while (tok.hasMoreTokens())
		{
			queryString += tok.nextToken();
			if (tok.hasMoreTokens())
				queryString += " ";
		}

		postMessage("Parsed query = " + queryString);

		// Ok, we take the header, footer, entry template, and
		// query results (if any) and pass them back.
		if (!queryString.equals(""))
		{
			// Searches across artist, album, genre and title together. An empty query skips the
			// search and leaves searchVector null, so the page shows only the header and footer.
			search.setMatchMode(SongSearch.MATCH_ARTIST | SongSearch.MATCH_ALBUM | SongSearch.MATCH_GENRE | SongSearch.MATCH_TITLE | SongSearch.MATCH_ALL);
			searchVector = search.performQuery(queryString);
		}
		if ((header == null) ||
		    (footer == null) ||
		    (entryTemplate == null))
		{
			String msg = "ResultTemplate.html file is missing or contains errors";
			dumpString(msg, dos, "text/plain");
			return;
		}
		String resultString = header;
		if ((searchVector != null) &&
		    (searchVector.size() > 0))
		{	
			for (int i = 0; i < searchVector.size(); i++)
			{
				rec = (SongRecord)searchVector.elementAt(i);
				String tempEntry = entryTemplate;
		
				// Song fields are HTML-escaped before insertion. The file name is URL-encoded
				// instead, because it goes into links.
				tempEntry = tempEntry.replace("<OggCartonArtist>",
									 escapeHtml(rec.getArtist()));
				tempEntry = tempEntry.replace("<OggCartonTitle>",
									 escapeHtml(rec.getTitle()));
				tempEntry = tempEntry.replace("<OggCartonAlbum>",
									 escapeHtml(rec.getAlbum()));
				try {
			      tempEntry = tempEntry.replace("<OggCartonFileName>",
						       URLEncoder.encode(rec.getFileName(), "UTF-8"));
				}
				catch (UnsupportedEncodingException e)
				{
					postMessage("WTF? Java claims not to support UTF-8 encoding.");
				}

				resultString += tempEntry;
			}
		}

		resultString += footer;
		// Runs over the whole assembled page, so the query marker is filled in the header, the
		// footer and every entry.
		resultString = resultString.replace("<OggCartonQuery>", escapeHtml(rawQuery));

		dumpString(resultString, dos, "text/html");
	}

	void dumpPlayList(WebPlayList playList, DataOutputStream dos)
	{
		String text = "";
		SongRecord rec;

		if (playList.size() < 1)
		{
			dumpString("No files in playlist.\n", dos, "text/plain");
			return;
		}
		// Writes Extended M3U: each file line follows an EXTINF line holding the length and
		// "artist-title", or -1 and "(unknown)" when no record matches.
		text += "#EXTM3U\n";
		for (int i = 0; i < playList.size(); i++)
		{
			rec = getSongRecordForFileName(playList.elementAt(i));
			text += "#EXTINF:";
			if (rec != null)
			{
				text += rec.getTrackLength() + "," +
					rec.getArtist() + "-" + rec.getTitle() + "\n";
			}
			else	
				text += "-1,(unknown)\n";
			text += playList.elementAt(i) + "\n";
		}

		dumpString(text, dos, "audio/x-mpegurl");
		postMessage(text);
	}

	/**
	 * Scans the whole list and keeps the last match, logging each comparison on the way.
	 */
	WebPlayList getPlayListForIP(String ip)
	{
	// This can return null
		WebPlayList playlist = null;

		for (int i = 0; i < activePlayLists.size(); i++)
		{
			WebPlayList temp = (WebPlayList)activePlayLists.elementAt(i);
			postMessage("Comparing " + temp.getIPAddress() + " to " + ip);
			if (temp.getIPAddress().equals(ip))
				playlist = temp;
		}
		return playlist;
	}

	SongRecord getSongRecordForFileName(String fileName)
	{
		String convertedFileName;

		try {
			// Stored playlist entries are URL-encoded, so they are decoded before the record
			// lookup; a decode failure returns null, which dumpPlayList writes as an unknown
			// track.
			convertedFileName = URLDecoder.decode(fileName, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return null;
		}
		postMessage("getSongRecordForFileName: looking for " + convertedFileName);
		return search.getSongRecordForURL(convertedFileName);
	}

	public boolean validServerFile(String query)
	{
		postMessage("Looking for " + query);
		// Restricts matching to file names, replacing the match mode left by any earlier search.
		search.setMatchMode(SongSearch.MATCH_FILENAME | SongSearch.MATCH_ALL);
		Vector results = search.performQuery(query, true);
		postMessage("There were " + results.size() + " matches");
	
		if (results.size() > 0)
			return true;
		else
			return false;
	}
}
