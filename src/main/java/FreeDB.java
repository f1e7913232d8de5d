import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;
import java.util.StringTokenizer;

/**
 * Fills the CDInfo fields by running a CDDB session over a plain socket.
 */
public class FreeDB extends CDInfo {
    
    /** creates a connection to the CDDB server to obtain CD info using the discid passed in.
      * FreeDB implements an old telnet based query service
      */
    public FreeDB(String discid) throws FreeDBException {
	super(discid);
	InetAddress dbaddr;
	int cdport=RipInfo.cddbPort;
	Socket dbsock;
	try {
	    dbaddr = Inet4Address.getByName(RipInfo.cddbHost);
	    dbsock = new Socket(dbaddr.getHostAddress(),cdport);
	    // A 15 s read timeout raises SocketTimeoutException, an IOException, which the catch below
	    // handles.
	    dbsock.setSoTimeout(15000);
	} catch (Exception e) {
	    throw new FreeDBException(e.toString());
	}
	try {
	    BufferedReader in=new BufferedReader(new InputStreamReader(dbsock.getInputStream()));
	    PrintWriter out=new PrintWriter(new OutputStreamWriter(dbsock.getOutputStream()));
	    String status=in.readLine();
	    // server greeting
	    if (status.indexOf("20")!=0) {
		in.close();
		out.close();
		dbsock.close();
		throw new FreeDBException(status);
	    }
	    // handshake
	    String hellostr="cddb hello "+RipInfo.user+" "+RipInfo.domain+" "+RipInfo.clientName+" "+RipInfo.clientVersion+"\r";
	    out.println(hellostr); // write query
	    out.flush();
	    status=in.readLine();
	    System.out.println(hellostr);
	    System.out.println(status);
	    // Only a reply starting with "200" lets the lookup continue.
	    if (status.indexOf("200")!=0) {
		in.close();
		out.close();
		dbsock.close();
		throw new FreeDBException(status);
	    }
	    // SEND DISC ID
	    String discstr="cddb query "+discid+"\r";
	    out.println(discstr);
	    out.flush();
	    status=in.readLine();
	    System.out.println(discstr);
	    System.out.println(status);
	    if (status.indexOf("200")!=0) {
		in.close();
		out.close();
		dbsock.close();
		throw new FreeDBException(status);
	    }
	    // The reply reads "200 genre discid title...". The genre and ID from it replace the ones
	    // parsed from the argument.
	    StringTokenizer resid=new StringTokenizer(status);
	    resid.nextToken(); // Status code
	    genreString=resid.nextToken(); // genre
	    bareDiscIDString=resid.nextToken(); // disc id
	    // GET INFO
	    String querystr="cddb read "+genreString+" "+bareDiscIDString+"\r";
	    out.println(querystr);
	    out.flush();
	    status=in.readLine();
	    System.out.println(querystr);
	    System.out.println(status);
	    // 210 introduces the entry body, which ends with a line starting with ".".
	    if (status.indexOf("210")!=0) {
		in.close();
		out.close();
		dbsock.close();
		throw new FreeDBException(status);
	    }
	    // IF IT GOT HERE, EVERYTHING SOLID
	    String discTitle=""; // Stays "" when there is no DTITLE line
	    status=in.readLine();
	    while (status.indexOf(".")!=0) {
		if(status.indexOf("DTITLE=")==0) {
		    // DTITLE and TTITLE may span several lines, and their pieces are appended in order.
		    discTitle=discTitle+status.substring(7);
		} // DISC TITLE
		if(status.indexOf("TTITLE")==0) {
		    currentTrack=Integer.parseInt(status.substring(6,status.indexOf("=")));
		    trackTitleStrings[currentTrack]=trackTitleStrings[currentTrack]+status.substring(status.indexOf("=")+1);		
		} // TRACK TITLES
		if(status.indexOf("EXTD=")==0) {
                    StringTokenizer st;
		    st = new StringTokenizer(status.substring(5));
                    // Each nonblank EXTD line restarts the text, so only the last one is kept. Its
                    // tokens are joined with no spaces.
                    if(st.hasMoreTokens()) extendedInfoString = "";
                    while(st.hasMoreTokens()) {
                        extendedInfoString += st.nextToken();
                    }
                }
		status=in.readLine();
	    }
	    // Parse Album and Artist
	    // Splits at the first " / ", so "Artist / Album" gives artist "Artist" and album "Album".
	    int index=discTitle.indexOf(" / ");  // dunno if all cdd entries have spaces before /
	    if (index<0) {
		in.close();
		out.close();
		dbsock.close();
		throw new FreeDBException("Possible bad entry in freedb.org CD database. Consider submitting a corrected one");
	    } else {
		artistString=discTitle.substring(0,index);
		albumTitleString=discTitle.substring(index+3);
	    }
	    out.println("quit\r");
	    out.flush();
	    in.close();
	    out.close();
	    dbsock.close();
	} catch (IOException | NullPointerException e) {
	    // A null line means the server closed the connection before its reply ended.
	    try {
		// Close errors are ignored so that the original error is the one reported.
		dbsock.close();
	    } catch (Exception ee) {}
	    throw new FreeDBException(e.toString());
	}
    }
}
