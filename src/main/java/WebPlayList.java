/*
 * Holds an ordered list of file names for one client address, along with a reference to the shared
 * SongSearch.
 */
import java.util.Vector;

public class WebPlayList
{
	String				ipAddress;
	Vector				playList;
	SongSearch			search;

	public
	WebPlayList( String _ipAddress, SongSearch _search )
	{
		ipAddress = _ipAddress;
		search = _search;
		
		playList = new Vector();
	}
	
		public void
	addFileName( String fileName )
	{
		playList.addElement( fileName );
	}

		public void
	removeFileName( String fileName )
	{
		// Removes every copy of the name, stepping i back so the entry shifted into place is also
		// checked.
		for ( int i = 0; i < playList.size(); ++i )
		{
			if ( playList.elementAt( i ).equals( fileName ) )
			{
				playList.removeElementAt( i );
				--i;
			}
		}
	}

		String
	getIPAddress()
	{
		return ipAddress;
	}
		
	public int
	size()
	{
		return playList.size();
	}
	
	public
	void
	clear()
	{
		playList.clear();
	}
	
	public
	String
	elementAt( int i )
	{
		// An index past the end gives null instead of an exception.
		if ( playList.size() < ( i + 1 ) )
			return null;

		return (String) playList.elementAt( i );
	}
}
