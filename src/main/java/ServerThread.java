import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.StringTokenizer;

/**
 * Handles one client connection. It serves files from the base directory, forwards query URLs to
 * parent.doQuery, and serves server files the parent approves.
 */
class ServerThread extends Thread {
  BufferedReader in;
  DataOutputStream out;
  String HTTPRequest;
  Socket connection;
  long   timeOut;
  String headers[];
  CartonServer parent;
  String remoteHost;


  /**
   * For a disallowed host the socket is closed and the thread is never started.
   */
  public ServerThread (Socket connection, String remoteHost, 
                       CartonServer parent) {
    this.parent = parent;
    this.connection = connection;
    timeOut = System.currentTimeMillis ();
    this.remoteHost = remoteHost;

    if (!parent.validAddress (remoteHost)) {
      parent.postMessage ("Attempt to connect from forbidden host: " +remoteHost);
      try {
        connection.close ();
      } catch (IOException e) {
      }
      return;
    }

    start ();
  }

  public void run () {        
    try {
      // set up the connection's streams
      in = new BufferedReader (new InputStreamReader (connection.getInputStream ()));
      out = new DataOutputStream (connection.getOutputStream ());
      
      // Every line read is posted, headers included. Only lines starting with "GET " are served,
      // so several requests can be handled on one connection.
      do {
        // Give the connection a second to 
        // quit wasting our time. 
        
        if (in.ready ()) {
          HTTPRequest =  in.readLine ();
          
          parent.postMessage (HTTPRequest);
          
          if (HTTPRequest.indexOf ("GET ") ==0) {
            shipContent (HTTPRequest, out);
          }

          if (HTTPRequest.indexOf ("Cookie: ") ==0) {
            parent.postMessage (HTTPRequest);
          }
          // The one-second idle limit counts from the last line read, not from connection start.
          timeOut = System.currentTimeMillis ();
        } else {
          // There's nothing to read. Let's give it 
          // a second. 
          if ( (System.currentTimeMillis () -timeOut) > 1000) {
            connection.close ();
            break;
          } else {
            Thread.yield ();
          }
        }
      } while (true);
    } catch (IOException e) {
      // presumably, the connection just died
      try {
        connection.close ();
      } catch (IOException e1) {
      }
    }
   }
  
  public void shipContent (String HTTPRequest, DataOutputStream out) 
    throws IOException {
    String fullUrl;
    StringTokenizer tokens;
    int numTokens;
    String localURL;
    String mangledLocalURL;
    File   contentDir;
    String contents[];
    
    String filename = "";
    String mimeType;

    // Parse request line. Format:
    // GET <path>[HTTP/version]

    tokens = new StringTokenizer (HTTPRequest);

    numTokens = tokens.countTokens();

    // Request lines with fewer than two tokens are ignored.
    if (numTokens < 2) {
      return;
    }

    tokens.nextToken();
    fullUrl = tokens.nextToken();

    parent.postMessage ("Request = " + fullUrl);

    // Example: "/" becomes "", which is then served as index.html.
    if (fullUrl.indexOf("/") == 0) {
      localURL = fullUrl.substring(1);
    } else {
      localURL = fullUrl;
    }

    if (localURL == null || localURL.equals("")) {
      localURL = "index.html";
    }

    // The check is on fullUrl, so a query is routed before any name mangling.
    if (fullUrl.indexOf("?") != -1) {
      // This is a database query
      parent.doQuery (fullUrl,remoteHost,out);
      return;
    }

    // The mangled name must equal a base-directory entry exactly. Separators are dropped by
    // mangling, so "/pics/a.jpg" becomes "picsa.jpg".
    mangledLocalURL = mangleFileName (localURL);

    parent.postMessage ("Trying to serve " + mangledLocalURL);
    
    mimeType = generateMimeType (mangledLocalURL);
    
    contentDir = new File (parent.getBaseDirectory ());
    
    if (!contentDir.isDirectory ()) {
      // shouldn't ever happen
      parent.postMessage ("Base folder is not a folder. :-)");
      System.exit (0);
    }
    
    contents = contentDir.list ();
    int k;
    
    for (k=0; k < contents.length; k++) {
      if (contents[k].equals (mangledLocalURL)) {
        filename = parent.getBaseDirectory () +
          File.separator + mangledLocalURL;
        
        dumpFile (mimeType,filename,out);
        return;
      }
    }

    // URL didn't match a file in the HTML directory, but
    // it may match a server file.

    String unescapedURL;

    try {
      // Server files use the decoded URL without its leading slash, and validServerFile decides
      // whether it may be sent.
      unescapedURL = URLDecoder.decode (localURL,"UTF-8");
    } catch (UnsupportedEncodingException e) {
      parent.postMessage ("WTF? Java claims not to support UTF-8 encoding.");
      return;
    }
    
    if (parent.validServerFile (unescapedURL)) {
      dumpFile (generateMimeType (unescapedURL),
                unescapedURL,
                out);
    } else {
      // dumpFile sends a 200 status with this page if 404.html exists.
      String filenotfound404 = 
        parent.getBaseDirectory () + File.separator + "404.html";
      
      parent.postMessage ("Serving " +filenotfound404);
      dumpFile ("text/html", filenotfound404, out);
    }
  }
  
  void dumpFile (String mimeType, String filename, DataOutputStream out) 
    throws IOException {
    File    inputFile;
    FileInputStream inputStream = null;
    byte    inputBuffer[] = new byte [CartonServer.BUFFERSIZE];
    
    if (!RipInfo.localDirString.equals ("")) {
      // This is the reverse of the mapping Ripper applies when writing the DB, turning canonical
      // paths back into local ones.
      filename = filename.replace (RipInfo.canonicalDirString,
                                      RipInfo.localDirString);
    }
    
    try {
      inputFile = new File (filename);
      if (!inputFile.exists ()) {
        out.writeBytes ("HTTP/1.0 404\r\n\r\n");
        return;
      }

      inputStream = new FileInputStream (inputFile);
      // Tell the browser what's coming. 
      out.writeBytes ("HTTP/1.0 200\r\n");
      out.writeBytes ("Content-type: " +mimeType +"\r\n");
      // Content-length comes from the file size before copying starts.
      out.writeBytes ("Content-length: " +inputFile.length () +"\r\n");

      // Empty line = end of HTTP headers
      out.writeBytes ("\r\n");
      
      // Now, copy the file from disk to the connection.
      while (inputStream.available () > 0) {
        // Copying stops as soon as available() reports 0.
        out.write (inputBuffer,0, inputStream.read(inputBuffer));
      }
      inputStream.close ();
    } catch (IOException e) {
      // we probably shouldn't get this exception.
      if (inputStream != null) {
        inputStream.close ();
      }
      out.writeBytes ("HTTP/1.0 404\r\n\r\n");
    }
  }

  /**
   * Only the listed suffixes in all-lower or all-upper case are recognized. Anything else is
   * reported as text/html.
   */
  String generateMimeType (String mangledURL) {
    // Return the Mime type, given a filename.

    if (mangledURL.endsWith (".html") || mangledURL.endsWith (".HTML") ||
        mangledURL.endsWith (".htm") || mangledURL.endsWith (".htm")) {
      return "text/html";
    }

    if (mangledURL.endsWith (".jpg") || mangledURL.endsWith (".JPG")) {
      return "image/jpeg";
    }

    if (mangledURL.endsWith (".gif") || mangledURL.endsWith (".GIF")) {
      return "image/gif";
    }

    if (mangledURL.endsWith (".png") || mangledURL.endsWith (".PNG")) {
      return "image/png";
    }
    
    // This next set of types is for the server files
    if (mangledURL.endsWith (".mp3") || mangledURL.endsWith (".MP3")) {
      return "audio/mpeg";
    }

    if (mangledURL.endsWith (".ogg") || mangledURL.endsWith (".OGG")) {
      return "application/ogg";
    }

    return "text/html";
  }

  /**
   * Like Ripper.mangleName, except dots are kept and a dot right after another dot becomes '_'.
   * Examples: "a..b" becomes "a._b", "../x" becomes "._x", and "..." becomes ".__".
   */
  String mangleFileName (String input) 
  {
    // mangleFileName -- Strip out all of the "unwholesome" 
    // characters in filenames, so our files are easier
    // to work with and keep track of.
    
    String output = "";
    int k;
    
    for (k=0; k < input.length (); k++) {
      if (Character.isLetterOrDigit (input.charAt (k))) {
        output = output +input.charAt (k);
      }
      
      if (Character.isWhitespace (input.charAt (k))) {
        output = output  +'_';
      }
      
      if (input.charAt(k) == '.') {
        if (k ==0) {
          // starting dot (dot-file) are OK. 
          output = output +'.';
        } else {
          if (input.charAt (k-1) == '.') {
            // allow two dots in a row, but convert the
            // second one to an underscore
            output = output +'_';
            
          } else {
            output = output +'.';
          }
        }
      }
    }
    
    return output;
  }
}
