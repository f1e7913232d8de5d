/*
 * Turns a command template into an argument array for Runtime.exec, swapping the whole tokens %if,
 * %of, %d, %t and %bindir for the input file, output file, device, track and binary directory held
 * in RipInfo. Replacement values are read once in the constructor, so a new instance is needed to
 * pick up later RipInfo changes.
 */
import java.util.StringTokenizer;

// This class replaces meta-arguments with real info
public class CommandSubstitute {
	
	String[] metaStrings;
	String[] replacementStrings;
	
	public CommandSubstitute() {
		metaStrings = new String[5];  // maunally entering meta-strings here
		metaStrings[0] = "%if";
		metaStrings[1] = "%of";
		metaStrings[2] = "%d";
		metaStrings[3] = "%t";
                metaStrings[4] = "%bindir";
		replacementStrings = new String[metaStrings.length];
		if (RipInfo.os.equals("Windows")) {
		    System.out.println("Quoting file names");
		    replacementStrings[0] = "\"" + RipInfo.inFile + "\"";
		    replacementStrings[1] = "\"" + RipInfo.outFile + "\"";

		} else {
		    replacementStrings[0] = RipInfo.inFile;
		    replacementStrings[1] = RipInfo.outFile;
		}
		replacementStrings[2] = RipInfo.cdDevice;
		replacementStrings[3] = RipInfo.trackNumber;
                replacementStrings[4] = RipInfo.binDirectory;
	}
	
	public String[] generateCommand(String metaString) {
		System.out.println("metastring is " + metaString);
		// Spaces, tabs, newlines and '$' separate tokens and are dropped. Only an exact match is
		// replaced, so "lame %if" gives ["lame", inFile] while "%iffy" stays as it is.
		StringTokenizer commandTokens = new StringTokenizer(metaString, "\n\t $");
		int tokenCount = commandTokens.countTokens();
		String[] command = new String[tokenCount];
		for (int i = 0; i < tokenCount; i++) {
		   	String curToken = commandTokens.nextToken();
		    int j;
		    for (j = 0; j < metaStrings.length; j++) {
		    	if (curToken.equals(metaStrings[j])) {
		    		command[i] = replacementStrings[j];
		    		break;
		    	}
		    }
		    if (j == metaStrings.length) { // no match, just copy token
		    	command[i] = curToken;
		    }
		}
		for(int i = 0; i < command.length; i++) {
			System.out.println(command[i]);
		}
		return command;
	}
}
