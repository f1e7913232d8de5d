/*
 * Keeps an in-memory list of song records backed by a plain-text database file in the rip output
 * directory, and answers whitespace-token queries and URL lookups against it. saveSongs writes
 * each record as key=value lines followed by a blank line. That blank line is the separator
 * loadSongs uses to close a record, so the two formats must change together. The string fields are
 * shared parse state: loadSongs fills them line by line and resetValues clears them between
 * records.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.StringTokenizer;
import java.util.Vector;

public class SongSearch
{
	/**
	 * Bit flags, combined with | into matchMode and handed to SongRecord.match on every query.
	 */
	public static final int MATCH_ARTIST	= 1;
	public static final int MATCH_ALBUM		= 2;
	public static final int MATCH_GENRE		= 4;
	public static final int MATCH_TITLE		= 8;
	public static final int MATCH_ANY		= 16;
	public static final int MATCH_ALL		= 32;
	public static final int MATCH_FILENAME	= 64;
	
	String				titleString, artistString, albumString, trackNumberString, genreString, fileNameString;
	String				inputString, strippedString, dbFileName;
	/**
	 * The constructor sets this to 1|2|4|8|32 = 47, which covers every field flag except file
	 * name, plus MATCH_ALL.
	 */
	int					matchMode;
	Vector				songs;
	
	OggCartonConfig		config;

	public 
	SongSearch(OggCartonConfig _config)
	throws IOException
	{
		config = _config;
		
		// default to match all
		matchMode = MATCH_ARTIST | MATCH_ALBUM | MATCH_GENRE | MATCH_TITLE | MATCH_ALL;
		
		dbFileName = RipInfo.outDirectory + 
															 File.separator + "OggCarton.db";

		try
		{
			// loadSongs replaces songs before it opens the file, so a missing database still
			// yields an empty list; the catch repeats that setup.
			loadSongs();
		}
		catch ( IOException e )
		{
			resetValues();
			songs = new Vector();
		}
	}

	void	resetValues()
	{
		fileNameString = "";
		genreString = "";
		trackNumberString = "";
		albumString = "";
		artistString = "";
		titleString = "";
	}

	int
	getNumberOfSongs()
	{
		if ( songs == null) return 0;
		return songs.size();
	}

	public boolean
	cleanDupes()
	{
		boolean madeChanges = false;
		for ( int i = 0; i < songs.size(); ++i )
		{
			SongRecord thisSong = (SongRecord) songs.elementAt( i );

			for ( int j = i + 1; j < songs.size(); ++j )
			{
				SongRecord maybeDupe = (SongRecord) songs.elementAt( j );

				// When a later record has the same file name, the earlier one at i is removed and
				// i is stepped back so the element that slid into i is rechecked. For names a, b,
				// a the first a goes and the list becomes b, a.
				if ( maybeDupe.getFileName().equals(thisSong.getFileName()))
				{
					{
						songs.removeElementAt( i );
						--i;
						madeChanges = true;
						break;
					}
				}
			}
		}
		return madeChanges;
	}

	public void
	saveSongs()
	throws IOException
	{
		PrintWriter saveFile = new PrintWriter( new FileWriter( dbFileName, false ));

		for ( int i = 0; i < songs.size(); ++i )
		{
			SongRecord song = (SongRecord) songs.elementAt( i );
			saveFile.println( "TITLE=" + song.getTitle() );
			saveFile.println( "ARTIST=" + song.getArtist() );
			saveFile.println( "ALBUM=" + song.getAlbum() );
			saveFile.println( "GENRE=" + song.getGenre() );
			saveFile.println( "TRACKNUMBER=" + song.getTrackNumber() );
			// The extra newline after println leaves an empty line, which loadSongs treats as the
			// end of a record.
			saveFile.println( "FILENAME=" + song.getFileName() + "\n" );
		}
		saveFile.close();
	}

	public void 
	loadSongs()
	throws IOException
	{
    	resetValues();
		songs = new Vector();

		BufferedReader reader = new BufferedReader( new FileReader( dbFileName ));
		try
		{
    	while ( reader.ready() )
    	{
    		inputString = reader.readLine();
    		
    		// A blank line closes the current record with whatever fields were seen since the last
    		// reset; fields absent from the file stay as empty strings.
    		if ( inputString.equals( "" ))
    		{
    			songs.addElement( new SongRecord( titleString,
    											  artistString,
    											  albumString,
    											  trackNumberString,
    											  genreString,
    											  fileNameString ));
    			resetValues();
    		}

    		// Each substring offset is the length of its prefix, e.g. "TITLE=" is 6 characters and
    		// "TRACKNUMBER=" is 12.
    		if ( inputString.startsWith( "TITLE=" ))
    			titleString = inputString.substring( 6 ); // remove the "TITLE=..."
    		if ( inputString.startsWith( "ARTIST=" ))
    			artistString = inputString.substring( 7 ); // remove the "ARTIST=..."
    		if ( inputString.startsWith( "ALBUM=" ))
    			albumString = inputString.substring( 6 ); // remove the "ALBUM=..."
    		if ( inputString.startsWith( "TRACKNUMBER=" ))
    			trackNumberString = inputString.substring( 12 ); // remove the "TRACKNUMBER=..."
    		if ( inputString.startsWith( "GENRE=" ))
    			genreString = inputString.substring( 6 ); // remove the "GENRE=..."
    		if ( inputString.startsWith( "FILENAME=" ))
    			fileNameString = inputString.substring( 9 ); // remove the "FILENAME=..."
    	} // while ( reader.ready() )
		}
		finally
		{
			reader.close();
		}
	}

	SongRecord
	getRecord(int i)
	{
		return(SongRecord)songs.elementAt(i);
	}
	
		public void
	setMatchMode( int _matchMode )
	{
		matchMode = _matchMode;
	}
	
	public void
	removeElementAt( int index )
	{
		songs.removeElementAt( index );
	}
	
		public Vector
	performQuery( String queryString )
	{
		return performQuery( queryString, false );
	}

		public Vector
	performQuery( String queryString, boolean mixedCase )
	{
		Vector matches = new Vector();
		
		// Unless mixedCase is true, each token is lowercased before the tokens go to
		// SongRecord.match together with the current matchMode.
		StringTokenizer st = new StringTokenizer( queryString ); // split by whitespace
		int numTokens = st.countTokens();
		String[] tokens = new String[numTokens];
		
		for ( int i = 0; i < numTokens; ++i )
		{
			if ( !mixedCase )
				tokens[i] = (st.nextToken()).toLowerCase(); // we want these lowercased
			else
				tokens[i] = st.nextToken();
		}

		if ( getNumberOfSongs() > 0 )
		{
			for ( int i = 0; i < getNumberOfSongs(); ++i )
			{
				SongRecord song = getRecord(i);
				boolean match = song.match( tokens, matchMode, mixedCase );
				
				if ( match )
				{
					matches.add( song );
				}
			}
		}
		
		return matches;
	}


		public SongRecord
	getSongRecordForURL( String url )
	{
		String urlMatch = "";
		
		String strippedURL;
		try
		{
			// Decoding turns escapes such as %20 into spaces so the URL can be compared with the
			// stored file names.
			strippedURL = URLDecoder.decode( url, "UTF-8" );
		}
		catch ( UnsupportedEncodingException e )
		{
			// impossible
			strippedURL = url;
		}

		if ( getNumberOfSongs() > 0 )
		{
			for ( int i = 0; i < getNumberOfSongs(); ++i )
			{
				SongRecord song = getRecord(i);
				
				// The first song whose file name occurs anywhere in the decoded URL wins; null is
				// returned when none does.
				if ( strippedURL.indexOf( song.getFileName() ) != -1 )
				{
					return song;
				}
			}
		}

		return null;
	}

	void addSongs( Vector more )
	{
		songs.addAll( more );
	}

	void addSong( SongRecord song )
	{
		songs.add( song );
	}
	
	int		size() { return songs.size(); }
	SongRecord	elementAt( int i ) { return (SongRecord) songs.elementAt(i); }
}
