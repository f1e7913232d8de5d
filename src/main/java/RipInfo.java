/*
 * Holds program-wide settings as public static fields that other classes read and write directly.
 * Defaults cover the rip, encode, comment and play command templates, the CDDB server, and the web
 * server's port, folder and allowed address list.
 */
import java.io.PrintWriter;
import java.util.Vector;

public class RipInfo
{
  public static String user = "anonymous";
  public static String domain = "example.com";
  public static String clientName = "OggCarton";
  public static String clientVersion = "1.0beta";

  public static String tempDirectory = "/tmp";

  public static String outDirectory = "$HOME/OggCarton";

  public static String cdDevice = "/dev/cdrom";

  public static String idBinary = "cddbid";
  /**
   * The command templates carry $%-prefixed placeholders instead of concrete arguments.
   */
  public static String ripBinary =
      "cdparanoia -ed $%d $%t $%of";
  public static String compressBinary = "oggenc $%if -o $%of";
  public static String commentBinary = "vorbiscomment -w $%of -c $%if";
  public static String playBinary = "xmms $%of";

  public static String cddbHost = "freedb.freedb.org";

  public static String supportScript =
      "oggcartonbrowser";
  public static final String supportURL =
      "http://www.ripper-site.example/oggcarton/affiliate.html";

  public static String trackNumber = "1";
  public static String inFile;
  public static String outFile;

  public static String os;

  public static String localDirString = "";
  public static String canonicalDirString = "";

  public static int cddbPort = 8880;

  public static String binDirectory;
  public static String ourIPAddress;
  public static int serverPort = 52160;
  /**
   * Has no default and stays null until assigned; the server window adds and removes entries in
   * place.
   */
  public static Vector validIPAddresses;
  public static boolean warnedNeedWindowsAdmin = false;
  
  public static PrintWriter errorOutputWriter = null;
}
