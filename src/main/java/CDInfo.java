/*
 * Holds the details of one audio disc: an ID, per-track titles and lengths in seconds, album
 * title, artist, genre and extended notes. The constructor parses a space-separated string made of
 * the ID, the track count, one start offset per track in frames, and then the total length in
 * seconds. From that it fills the length table. Titles start empty, and the other fields stay null
 * until setters fill them. The album, artist and genre getters throw FreeDBException while unset,
 * and track accessors check the index against the track count.
 */
import java.util.StringTokenizer;

public class CDInfo {
    
    String[] trackTitleStrings;
    double[] trackLengths;
    String albumTitleString;
    String artistString;
    String bareDiscIDString;
    String genreString;
    String extendedInfoString;
    
    int nTracks;
    int currentTrack;

    public CDInfo(String fullDiscID) {
	StringTokenizer cdDBStringTok = new StringTokenizer(fullDiscID);
	bareDiscIDString = cdDBStringTok.nextToken();
	// nTracks must be at least one, since the last length is stored at index nTracks - 1.
	nTracks = Integer.parseInt(cdDBStringTok.nextToken());
	trackTitleStrings = new String[nTracks];
	trackLengths = new double[nTracks];
	// parse trackLengths (frame offsets, 75 per second) and leadout (seconds)
	double offsetSeconds, lastOffsetSeconds;
	// Each length is the gap between consecutive start offsets, so offsets 150 and 15150 (2 s and
	// 202 s) give a first track of 200 s. The first offset is kept to rebuild the last track's
	// start below.
	double firstOffsetSeconds = lastOffsetSeconds = Double.parseDouble(cdDBStringTok.nextToken()) / 75.0;
	for (int i = 0; i < nTracks - 1; i++) {
	    offsetSeconds = Double.parseDouble(cdDBStringTok.nextToken());
	    offsetSeconds /= 75.0;
	    trackLengths[i] = offsetSeconds - lastOffsetSeconds;
	    lastOffsetSeconds = offsetSeconds;
	}
	double leadoutSeconds = Double.parseDouble(cdDBStringTok.nextToken());
	// the last track runs from its start up to the leadout
	double totalTrackSeconds = firstOffsetSeconds;
	for (int i = 0; i < nTracks - 1; i++) {
	    totalTrackSeconds += trackLengths[i];
	}
	// The first offset plus all earlier lengths gives the last track's start. With the example
	// above and a leadout of 400, 2 + 200 = 202, so the last track is 198 s.
	trackLengths[nTracks - 1] = leadoutSeconds - totalTrackSeconds;
	currentTrack = 0;
	// Empty titles let the database lookup append title pieces by concatenation without producing
	// "null".
	for(int i = 0; i < nTracks; i++) {
	    trackTitleStrings[i] = "";
	}
    }

    String getTrackName(int trackNum) throws FreeDBException {
	if (trackNum >= trackTitleStrings.length || trackNum < 0) {
	    throw new FreeDBException("Invalid track number");
	} else {
	    return trackTitleStrings[trackNum];
	}
    }

    void setTrackName(int trackNum, String trackName) throws FreeDBException {
	if (trackNum >= trackTitleStrings.length || trackNum < 0) {
	    throw new FreeDBException("Invalid track number");
	} else {
	    trackTitleStrings[trackNum] = trackName;
	}
    }

    int getNumberOfTracks() {
	return trackTitleStrings.length;
    }

    String getAlbumTitle() throws FreeDBException {
	if (albumTitleString != null) {
	    return albumTitleString;
	} else {
	    throw new FreeDBException("Missing album title");
	}
    }

    void setAlbumTitle(String albumTitle) {
	albumTitleString = albumTitle;
    }

    String getArtist() throws FreeDBException {
	if (artistString != null) {
	    return artistString;
	} else {
	    throw new FreeDBException("Missing artist");
	}
    }

    void setArtist(String artist) {
	artistString = artist;
    }

    String getGenre() throws FreeDBException {
	if (genreString != null) {
	    return genreString;
	} else {
	    throw new FreeDBException("Missing genre");
	}
    }

    void setGenre(String genre) {
	genreString = genre;
    }
    
    /**
     * Unlike the album, artist and genre getters, this returns null rather than throwing when
     * nothing was stored.
     */
    String getExtendedInfoString() {
	if (extendedInfoString != null) {
	    return extendedInfoString;
	} else {
	    return null;
	}
    }
    
    void setExtendedInfoString(String s) {
	extendedInfoString = s;
    }

    double getTrackLength(int trackNum) throws FreeDBException {
	if ((trackNum >= trackTitleStrings.length) || trackNum < 0) {
	    throw new FreeDBException("Invalid track number");
	} else {
	    return trackLengths[trackNum];
	}
    }

}
