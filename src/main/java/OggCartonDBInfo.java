import java.io.IOException;

/**
 * Song info read from the tags of a music file. The constructor keeps the file name and calls
 * loadInfo(), which each file type fills in.
 */
public abstract class OggCartonDBInfo
{
  String fileName;
  String trackName;
  String artistName;
  String albumName;
  String genre;
  int trackNumber;
  /**
   * Playing time in seconds.
   */
  long length;

  public OggCartonDBInfo(String fname)
    throws IOException
  {
    fileName = fname;
    loadInfo();
  }

  abstract void loadInfo()
    throws IOException;

  String getTrackName()
  {
    return trackName;
  }

  String getArtistName()
  {
    return artistName;
  }

  String getAlbumName()
  {
    return albumName;
  }

  String getGenre()
  {
    return genre;
  }

  int getTrackNumber()
  {
    return trackNumber;
  }

  long getLength()
  {
    return length;
  }
}
