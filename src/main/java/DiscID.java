/*
 * Produces a disc ID string and track count for the inserted audio CD, recording any failure in
 * errStatus so that both getters then throw DiscIDException. On OS X it finds the mounted disc's
 * .TOC.plist, collects the track start blocks and the leadout, and builds the string itself: hex
 * ID, track count, each start block and total seconds. This is the layout that CDInfo's
 * constructor parses. Elsewhere it runs the configured ID program, takes its first output line and
 * reads the track count from the second token.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class DiscID {
    
    String discID;
    String errStatus;
    int[] startBlocks=null, endBlocks=null;
    int tot_trks, leadoutBlock;
    
    public DiscID() {
	discID=null;
	errStatus=null;
	try {
		// On OS X the disc ID is computed from the mounted TOC file
		if (RipInfo.os.equals("OS X")) {
			// parseIDInfo must run first, because cddb_discid reads the track count and the block
			// arrays it fills.
			parseIDInfo();
			long discid = cddb_discid();
                        discID = String.format("%08x", discid) + " " + tot_trks + " ";
                        for (int i = 0; i < tot_trks; i++) {
                            discID += startBlocks[i] + " ";
                        }
			discID += leadoutBlock / 75;
		} else {
		    Process discIDProcess = Runtime.getRuntime().exec(new CommandSubstitute().generateCommand(RipInfo.idBinary));
		    BufferedReader discIDReader = new BufferedReader(new InputStreamReader(discIDProcess.getInputStream()));
		    discID = discIDReader.readLine();
		    discIDReader.close();
		    if(discID.indexOf("DISCIDERROR") != -1) {
			errStatus = "Can't read CD information. Check disc and click rescan";
		    } else {
			StringTokenizer cdDBStringTok = new StringTokenizer(discID);
			cdDBStringTok.nextToken();
			tot_trks = Integer.parseInt(cdDBStringTok.nextToken());
		    }
		}
	} catch(Exception e) {
	    errStatus = e.toString();
	}
    }
    
    public int getNumberOfTracks() throws DiscIDException {
	if (errStatus != null) {
	    throw new DiscIDException(errStatus);
	}
	return tot_trks;
    }
    
    public String getID() throws DiscIDException {
	if (errStatus != null) {
	    throw new DiscIDException(errStatus);
	}
	return discID;
    }

    /**
     * Sums decimal digits, so 1234 gives 10; zero or negative input gives 0.
     */
    public int cddb_sum ( int n ) {
	int	ret;
  
	// since the addition of individual digits of a 32 bit integer can
	// never exceed 32, we can safely propagate a carry without needing
	// to check for integer overflow.
  
	ret = 0;
  
	while ( n > 0 ) {
	    ret = ret + ( n % 10 );
	    n = n / 10;
	}
  
	return ( ret );
    }

    /**
     * With starts 150 and 15150 (2 s and 202 s) the digit sums total 6. An end of 30150 gives a
     * length of (30150 - 150) / 75 = 400, so the ID is 6<<24 | 400<<8 | 2, printed as 06019002.
     */
    public long cddb_discid ( ) {
        int 	i;
	long	t = 0, n = 0;
	int	length;
  
	// These calculations use blocks with 1/75 second granularity

	for ( i = 0; i < tot_trks; i++ ) {
	    n += cddb_sum ( startBlocks[ i ] / 75 );
	}
  
	// The loop leaves i equal to tot_trks, so this reads the last track's end, which is the
	// leadout.
	length = (endBlocks[ i - 1 ] - startBlocks[ 0 ] ) / 75;
  
	t = ( ( n % 0xff ) << 24 | length << 8 | tot_trks );
  
	return ( t );
    }
    
    public void parseIDInfo() throws IOException {
        // Parse the .TOC.plist file of the mounted audio CD
        String fileName;
        int firstTrackNumber=0;
        int lastTrackNumber=0;
        int curTrackNumber=0;
        int offset=0;
        boolean haveMount=false;
        File volumes = new File("/Volumes/");
        String[] volList = volumes.list();
        // The first volume holding a .TOC.plist wins, and its mount point replaces
        // RipInfo.cdDevice.
        for(int i = 0; i < volList.length; i++) {
            fileName = "/Volumes/" + volList[i];
            String fileName2 = fileName + File.separator + ".TOC.plist";
            if(new File(fileName2).exists()) {
                haveMount=true;
                // RipInfo.cdDevice holds the mount point here
                RipInfo.cdDevice = fileName;
                break;
            }
        }
        if(!haveMount) throw new IOException("No Audio CDs found");
        File curFile = new File(RipInfo.cdDevice + File.separator + ".TOC.plist");
        BufferedReader tocParser = new BufferedReader(new FileReader(curFile));
        // Each key line is followed by a line holding its integer value, which readInt consumes.
        // The arrays exist only after Last Track is seen, and the last track's end is copied from
        // leadoutBlock when its Point appears, so those keys must come earlier.
        while(tocParser.ready()) {
            String curLine = tocParser.readLine();
            if(curLine.indexOf("<key>First Track</key>") != -1) {
                firstTrackNumber = readInt(tocParser);
            }
            if(curLine.indexOf("<key>Last Track</key>") != -1) {
                lastTrackNumber = readInt(tocParser);
                tot_trks = lastTrackNumber - firstTrackNumber + 1;
                startBlocks = new int[tot_trks];
                endBlocks = new int[tot_trks];
            }
            if(curLine.indexOf("<key>Leadout Block</key") != -1) {
                leadoutBlock = readInt(tocParser);
            }
            if(curLine.indexOf("<key>Point</key>") != -1) {
                // Point numbers are 1-based; the index treats the first track as number 1.
                curTrackNumber = readInt(tocParser) - 1;
                if(curTrackNumber == lastTrackNumber - 1)
                    endBlocks[curTrackNumber] = leadoutBlock;
            }
            if(curLine.indexOf("<key>Start Block</key>") != -1) {
                startBlocks[curTrackNumber] = readInt(tocParser);
                if(curTrackNumber > 0)
                    endBlocks[curTrackNumber - 1] = startBlocks[curTrackNumber];
            }
        }
        tocParser.close();
    }
    
    /**
     * Expects the next line to look like <integer>150</integer>; 9 is the length of the opening
     * tag.
     */
    int readInt(BufferedReader inReader) throws IOException {
        String curLine = inReader.readLine();
        curLine = curLine.substring(curLine.indexOf("<integer>") + 9, curLine.indexOf("</integer>"));
        return Integer.parseInt(curLine);
    }
}
