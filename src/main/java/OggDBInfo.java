/*
 * Fills the inherited song fields of an Ogg Vorbis file from its comment tags and estimates its
 * length in seconds from file size and bitrate.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

public class OggDBInfo
    extends OggCartonDBInfo
{
  public OggDBInfo(String fname)        
    throws IOException
  {
    super(fname);
  }

  void loadInfo()
    throws IOException
  {
    // Text fields default to (Unknown), and each takes only the first value of its tag; with no
    // TRACKNUMBER tag, trackNumber is left as it was.
    genre = "(Unknown)";
    albumName = "(Unknown)";
    artistName = "(Unknown)";
    trackName = "(Unknown)";

    File f = new File(fileName);
    FileInputStream inStream = new FileInputStream(fileName);
    try {
      VorbisInfo info = new VorbisInfo(inStream);

      Vector tmpVec = info.getComments("TITLE");
      if (tmpVec != null) {
        if (tmpVec.size() > 0) {
          trackName = (String)tmpVec.elementAt(0);
        }
      }
      tmpVec = info.getComments("ARTIST");
      if (tmpVec != null) {
        if (tmpVec.size() > 0) {
          artistName = (String)tmpVec.elementAt(0);
        }
      }
      tmpVec = info.getComments("ALBUM");
      if (tmpVec != null) {
        if (tmpVec.size() > 0) {
          albumName = (String)tmpVec.elementAt(0);
        }
      }
      tmpVec = info.getComments("TRACKNUMBER");
      if (tmpVec != null) {
        if (tmpVec.size() > 0) {
          try {
            trackNumber = Integer.parseInt((String)tmpVec.elementAt(0));
          } catch (NumberFormatException e) {
            trackNumber = 0;
          }
        }
      }
      tmpVec = info.getComments("GENRE");
      if (tmpVec != null) {
        if (tmpVec.size() > 0) {
          genre = (String)tmpVec.elementAt(0);
        }
      }

      // Treating the bitrate as bits per second, a 4,000,000-byte file at 128000 gives 4000000 /
      // 16000 = 250; a bitrate under 8 divides by zero, and the ArithmeticException becomes an
      // IOException.
      length = f.length() / (info.getBitrate() / 8L);
    } catch (Exception e) {
      throw new IOException("Error reading Ogg Vorbis info: " + e.toString());
    } finally {
      inStream.close();
    }
  }
}
