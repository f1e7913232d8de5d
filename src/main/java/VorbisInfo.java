import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.Info;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Reads the identification and comment headers at the start of an Ogg Vorbis stream. JOrbis
 * joins the Ogg pages into packets and unpacks the headers.
 */
public class VorbisInfo
{
  Info info = new Info();
  Comment comment = new Comment();
  int bitrate;

  public VorbisInfo(InputStream inStream)
    throws IOException
  {
    SyncState sync = new SyncState();
    StreamState stream = null;
    Page page = new Page();
    Packet packet = new Packet();
    int headers = 0;

    info.init();
    comment.init();

    // The first packet is the identification header, the second the comments
    while (headers < 2) {
      int result = sync.pageout(page);
      if (result == 0) {
        // need more data
        int index = sync.buffer(4096);
        int bytes = inStream.read(sync.data, index, 4096);
        if (bytes <= 0) {
          throw new IOException("End of file before the Vorbis headers");
        }
        sync.wrote(bytes);
      } else if (result > 0) {
        if (stream == null) {
          stream = new StreamState();
          stream.init(page.serialno());
        }
        stream.pagein(page);
        while (headers < 2 && stream.packetout(packet) == 1) {
          if (info.synthesis_headerin(comment, packet) < 0) {
            throw new IOException("Not an Ogg Vorbis stream");
          }
          if (headers == 0) {
            // The nominal bitrate is the little-endian int at byte 20 of the identification
            // header; JOrbis keeps it to itself.
            byte[] b = packet.packet_base;
            int p = packet.packet + 20;
            bitrate = (b[p] & 0xff) | (b[p + 1] & 0xff) << 8 | (b[p + 2] & 0xff) << 16 | (b[p + 3] & 0xff) << 24;
          }
          headers++;
        }
      }
      // A negative result means bytes were skipped to find the next page.
    }
  }

  /**
   * The values of every comment named key, in file order. Names match whatever their case.
   */
  Vector getComments(String key)
  {
    Vector values = new Vector();
    for (int i = 0; i < comment.comments; i++) {
      String field = new String(comment.user_comments[i], 0, comment.comment_lengths[i], StandardCharsets.UTF_8);
      int equals = field.indexOf('=');
      if (equals != -1 && field.substring(0, equals).equalsIgnoreCase(key)) {
        values.add(field.substring(equals + 1));
      }
    }
    return values;
  }

  int getBitrate()
  {
    return bitrate;
  }
}
