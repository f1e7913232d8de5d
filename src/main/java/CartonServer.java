/*
 * Listens on a TCP port on its own thread and hands each accepted connection to a ServerThread,
 * together with the client's IP address and this server. The constructor opens the socket and
 * starts the thread itself, so the object is live as soon as it is built. Subclasses supply the
 * request handling through validServerFile and doQuery; the base versions refuse every file and
 * answer with a fixed message. Shared helpers write an HTTP/1.0 response, pull query parameters
 * from a URL and check client addresses against wildcard patterns.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.StringTokenizer;
import java.util.Vector;

public class CartonServer extends Thread {

    String baseDirectory;
    static int BUFFERSIZE = 200000;

    ServerSocket webSocket;
    Vector validIPAddresses;
    boolean aborted;

    static final String loopbackAddress = "127.0.0.1";

    public CartonServer(int port, String newBaseDirectory, Vector validAddresses)
	throws IOException {
        aborted = false;
	baseDirectory = newBaseDirectory;
	validIPAddresses = validAddresses;
	webSocket = new ServerSocket(port);
	start();
    }

    String getBaseDirectory() {
	return baseDirectory;
    }

    /**
     * This only sets a flag. A thread blocked in accept notices it after the next connection
     * arrives, and that connection is then closed along with the listening socket.
     */
    public void abort() {
        aborted = true;
    }

    void postMessage(String message) {
	if (RipInfo.errorOutputWriter != null) {
	    RipInfo.errorOutputWriter.println(message);
	} else {
	    System.err.println(message);
	}
    }

    boolean validServerFile(String query) {
	return false;
    }

    void doQuery(String url, String ipAddress,
		 DataOutputStream clientOutputStream) {
	dumpString("Not implemented in CartonServer, duder. You probably " +
		   "meant to subclass this puppy.",
		   clientOutputStream,
		   "text/html");
    }

    ///////////////////////////
    // Not overridden below //
    /////////////////////////


    void dumpString(String pageText, DataOutputStream clientOutputStream, String contentType) {
	try {
	    clientOutputStream.writeBytes("HTTP/1.0 200\r\n");
	    clientOutputStream.writeBytes("Content-type: " + contentType + "\r\n");
	    // writeBytes emits one byte per char, so the character count matches the number of body
	    // bytes sent.
	    clientOutputStream.writeBytes("Content-length: " + pageText.length() + "\r\n");
	    clientOutputStream.writeBytes("\r\n");
	    clientOutputStream.writeBytes(pageText);
	} catch (IOException e) {
	    postMessage("Error in dumpString. Couldn't write to client stream");
	    return;
	}
    }

    /**
     * Returns the value of the first field after '?' that starts with the key plus '='. For
     * "/p?a=1&b=2" and key "b" the result is "2". The result is null when there is no '?' or no
     * such field.
     */
    String getQueryKeyValue(String queryKey, String query) {
	String searchString = queryKey + "=";
	if (query.indexOf("?") != -1) {
	    String queryPart = query.substring(query.indexOf("?") + 1);
	    for (StringTokenizer queryFields = new StringTokenizer(queryPart, "&");
		 queryFields.hasMoreTokens();) {
		String curField = queryFields.nextToken();
		if (curField.startsWith(searchString)) {
		    return curField.substring(searchString.length());
		}
	    }
	}
	return null;
    }

    public void run() {
	String clientHostName;
	while (true) {
            if(aborted) return;
	    try {
                ServerThread newThread;
		Socket clientSocket = webSocket.accept();
                if(!aborted) {
                    clientHostName = clientSocket.getInetAddress().getHostAddress();
                    newThread = new ServerThread(clientSocket, clientHostName, this);
                } else {
                    clientSocket.close();
                    webSocket.close();
                    return;
                }
	    } catch (IOException e) {
		// Any accept failure ends the loop without a message.
		return;
	    }
	}
    }

    boolean validAddress(String clientAddress) {
	// The loopback address is allowed whatever the configured list holds.
	if (clientAddress.equals(loopbackAddress)) {
	    return true;
	}
	for (int i = 0; i < validIPAddresses.size(); i++) {
	    String IPSpec = (String)validIPAddresses.elementAt(i);
	    if (checkMatch(IPSpec, clientAddress)) {
		return true;
	    }
	}
	return false;
    }

    boolean checkMatch(String IPSpec, String clientAddress) {
	postMessage("Checking " + clientAddress + " against " + IPSpec);
	StringTokenizer parseBlocks = new StringTokenizer(IPSpec, ".\n");
	StringTokenizer userBlocks = new StringTokenizer(clientAddress, ".\n");
	while (parseBlocks.hasMoreTokens() && userBlocks.hasMoreTokens()) {
	    String parseSpec = parseBlocks.nextToken();
	    String userSpec = userBlocks.nextToken();
	    if (parseSpec.equals("*")) {
		continue;
	    }
	    if (!parseSpec.equals(userSpec)) {
		return false;
	    }
	}
	if (parseBlocks.hasMoreTokens() || userBlocks.hasMoreTokens()) {
	    return false;
	}
	return true;
    }
}
