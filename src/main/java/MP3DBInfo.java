import de.vdheide.mp3.MP3File;

import java.io.IOException;

/**
 * An implementation of OggCartonDBInfo for MP3 files
 * This helper class is used to get various types
 * of data from an MP3 file.
 */

public class MP3DBInfo extends OggCartonDBInfo {

    public MP3DBInfo(String fileName) throws IOException {
	super(fileName);
    }

    // reads the ID3 info of the mp3 file
    void loadInfo() throws IOException {
	try {
	    MP3File mp3 = new MP3File(fileName);
	    length = mp3.getLength();
	    trackName = mp3.getTitle().getTextContent();
	    // Any tag without text is stored as "(Unknown)".
	    if (trackName == null) {
		trackName = "(Unknown)";
	    }
	    artistName = mp3.getArtist().getTextContent();
	    if (artistName == null) {
		artistName = "(Unknown)";
	    }
	    albumName = mp3.getAlbum().getTextContent();
	    if (albumName == null) {
		albumName = "(Unknown)";
	    }
	    genre = mp3.getGenre().getTextContent();
	    if (genre == null) {
		genre = "(Unknown)";
	    }
	    try {
		// A missing or non-numeric track tag gives track number 0.
		trackNumber = Integer.parseInt(mp3.getTrack().getTextContent());
	    } catch (NumberFormatException nfe) {
		trackNumber = 0;
	    }
	} catch (Exception e) {
	    throw new IOException("Can't read ID3 info from MP3 file" + e.toString());
	}
    }
}
