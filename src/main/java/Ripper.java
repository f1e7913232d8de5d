/*
 * Rips one CD track into an Ogg file on its own thread, tags it, and appends its record to a
 * catalog file. run calls doRip. On systems other than OS X, doRip first runs the configured rip
 * command to a temporary wav file; on OS X it finds the track's file on the mounted disc instead.
 * It then runs the compress command and the comment command in turn. Each polled process has its
 * output drained and its progress written to volatile fields, which another thread reads through
 * getStatus, getProgress, getError and isFinished. Command inputs and outputs pass through the
 * static RipInfo fields, and each step sets them before generating its command.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class Ripper extends Thread {
  CDInfo db;
  int trackNumber;
  boolean success;
  /**
   * Set true by run whether doRip returned or threw; volatile so a polling thread sees the change.
   */
  volatile boolean finished;
  String exitStatus;
  volatile String currentStatus;
  volatile double  currentProgress;
  volatile String currentError;
  /**
   * Set by doRip to the catalog path; null until doRip reaches that point.
   */
  String dbFileName;
  boolean seenNewline = false;
  static final int maxErrors = 20;     // 20 seconds of no progress triggers error
  ProcessManager manager;
  /**
   * Filled only once the catalog entry is built near the end of doRip; null if the rip stopped
   * earlier.
   */
  SongRecord     song;

  /**
   * Only records the zero-based track index and clears the reported state; nothing is ripped until
   * the thread is started.
   */
  public Ripper(CDInfo db, int track, ProcessManager manager) 
    throws FreeDBException {
    currentError = "";
    currentStatus = "";
    currentProgress = 0.0;
    this.db = db;
    trackNumber = track;
    logMessage ("Preparing to rip track " + track);
    this.manager = manager;
  }

  void logMessage (String message) {
    // Log a message to the error output writer, or to
    // System.err if there is none.
    
    if (RipInfo.errorOutputWriter != null) {
      RipInfo.errorOutputWriter.println (message);
    } else {
      System.err.println (message);
    }
  }

  String getDBFileName () {
    return dbFileName;
  }

  void reportStatus (String s) {
    currentStatus = s;
  }

  void reportError (String s) {
    currentError = s;
  }

  public String getStatus () {
    return currentStatus;
  }

  void reportProgress (double d) {
    currentProgress = d;
  }

  public double getProgress () {
    return currentProgress;
  }

  public String getError () {
    return currentError;
  }

  public boolean isFinished () {
    return finished;
  }

  /**
   * Any exception from doRip is caught here, so a failure shows up as success false with
   * exitStatus holding the exception text.
   */
  public void run () {
    exitStatus = "";
    finished = false;
    try {
      success = doRip ();
      finished = true;
    } catch (Exception e) {
      success = false;
      finished = true;
      exitStatus = e.toString ();
    }
  }

  public boolean doRip () 
    throws IOException, FreeDBException {
    // Rip the track associated with this instance, returning 
    // true if successful.
    
    CommandSubstitute substituter; 
    String ripCommand[];
    String comCommand[];
    String wavFileName;
    String oggFileName;
    Process proc;
    Runtime runtime;
    File     inFile;
    File     outFile;
    PrintWriter dbWriter;
    String    directoryName;
    String    artistDirectory;
    String    albumDirectory;
    PrintWriter vcmWriter;

    runtime = Runtime.getRuntime ();

    substituter = new CommandSubstitute ();

    logMessage ("Ripping track " + trackNumber);
    // The wav and ogg names both come from mangleName of the track name. A name that mangles
    // like another track's gets its track number, so one track's file doesn't overwrite another's.
    String trackFileName = mangleName (db.getTrackName (trackNumber));
    for (int k = 0; k < db.getNumberOfTracks (); k++) {
      // For example, if tracks 0 and 5 are both named "Intro", track 0 becomes Intro_1 and track 5
      // becomes Intro_6.
      if (k != trackNumber && mangleName (db.getTrackName (k)).equals (trackFileName)) {
        trackFileName += "_" +(trackNumber +1);
        break;
      }
    }
    wavFileName = RipInfo.tempDirectory +File.separator +trackFileName +".wav";

    //
    // Make the album directory
    // 
    artistDirectory = RipInfo.outDirectory +File.separator
      +Character.toLowerCase (db.getArtist().charAt (0)) 
      +File.separator
      +mangleName (db.getArtist());
    
    albumDirectory = artistDirectory +File.separator
      +mangleName (db.getAlbumTitle ());

    (new File (albumDirectory)).mkdirs ();

    //
    // track # of bytes ripped as measurement of progress
    //
    long bytesWritten = 0;
    long prevBytesWritten = 0;
    long stalled = 0;

    directoryName = RipInfo.outDirectory;

    File dir = new File (directoryName);
    if(!dir.exists()) {
      dir.mkdirs (); 
    }

    dbFileName = RipInfo.outDirectory +File.separator +"OggCarton.db";
    oggFileName = albumDirectory +File.separator 
      +trackFileName
      +".ogg";

    // Any value of RipInfo.os other than "OS X" rips through the external rip command.
    if (!RipInfo.os.equals ("OS X")) {
      // On Linux and Windows, rip the track to a wav file.

      reportStatus ("Ripping to " +trackFileName
        +".wav");

      seenNewline = false;
      
      int k;
      
      // The rip command is generated from these shared RipInfo fields just after they are set; the
      // track number is stored one-based.
      RipInfo.outFile = wavFileName;
      RipInfo.trackNumber = String.valueOf (trackNumber +1);
      substituter = new CommandSubstitute ();
      ripCommand = substituter.generateCommand (RipInfo.ripBinary);
      
      for (k=0; k< ripCommand.length; k++) {
        logMessage (ripCommand[k]);
      }

      proc = runtime.exec (ripCommand);

      if (manager != null) {
        manager.addProcess (proc);
      }

      BufferedReader procOut = new BufferedReader (new InputStreamReader(proc.getInputStream ()));
      BufferedReader procErr = new BufferedReader (new InputStreamReader(proc.getErrorStream ()));
      
      prevBytesWritten = 0;
      inFile = new File (wavFileName);
      String statusString = "";
      
      do {
        try {
          // exitValue() only returns once the process is done
        
          proc.exitValue ();
          if (manager != null) {
            manager.removeProcess (proc);
          }
          
          break;
        } catch (IllegalThreadStateException e) {
          // process is still running. report progress.
          while (procErr.ready ()) {
            procErr.read ();
          }

          while (procOut.ready ()) {
            procOut.read ();
          }
          
          //
          // Wait before polling again
          //
          try {
            Thread.sleep (1000);
          } catch (InterruptedException e1) {
          }

          //
          // Report progress
          //
          bytesWritten = inFile.length ();

          // A poll counts as stalled when the wav file has not grown since the last one; since the
          // test is stalled > maxErrors, the process is killed on the 21st unchanged poll in a
          // row.
          if (bytesWritten == prevBytesWritten) {
            // no new data; give up after maxErrors seconds
            stalled++;
            if (stalled > maxErrors) {
              proc.destroy ();
              if (manager != null) {
                manager.removeProcess (proc);
              }
              reportError ("Failed to read data for track " +(trackNumber +1) +" (" +db.getTrackName (trackNumber) +") from CD for " +maxErrors +" seconds. Disc may be dirty or damaged. Skipping track.");
              return false;
            }
          } else {
            // progress was made; reset the stall counter.
            stalled =0;
            prevBytesWritten = bytesWritten;
          }
          // Percent with one decimal, truncated: a ratio of 0.4567 becomes 456.7, then 456, then
          // 45.6.
          reportProgress (((int) (bytesWritten /176400.0 /db.getTrackLength (trackNumber) *1000))/ 10.0);
        }
      } while (true);

      //
      // Drain the output buffers before continuing
      //
      while (procOut.ready ()) {
        procOut.read ();
      }
      
      while (procErr.ready ()) {
        procErr.read ();
      }
      
      // A nonzero exit from the rip command ends this track before compression starts.
      if (proc.exitValue () != 0) {
        reportError ("Error in ripping file");
        return false;
      }

      reportProgress (100);
      // Both branches leave RipInfo.inFile naming the audio source before the compress command is
      // generated.
      RipInfo.inFile = wavFileName;

    } else {
      // On OS X, find the track's file on the mounted CD
      int track = trackNumber +1;
      String dirName = RipInfo.cdDevice;
      String dirContents[] = (new File (dirName)).list ();
      boolean foundTrack = false;
      // The trailing space keeps track 3 from matching a file whose name begins with 13.
      String prefix = (track +" ");

      // Find the associated cda file 
      RipInfo.inFile = "";
      
      for (int k=0; k < dirContents.length; k++) {
        if (dirContents[k].startsWith (prefix)) {
          RipInfo.inFile = RipInfo.cdDevice +File.separator +dirContents[k];
          foundTrack = true;
          break;
        }
      }

      if (foundTrack == false) {
        // Propagates to run, which records it in exitStatus.
        throw new IOException ("Audio track " +track +" not found on audio CD");
      }
    }

    reportStatus ("Compressing to " +trackFileName+".ogg");
    reportProgress (0);
    RipInfo.outFile = oggFileName;

    // A new substituter, so the command gets this step's input and output files.
    substituter = new CommandSubstitute ();
    ripCommand = substituter.generateCommand (RipInfo.compressBinary);
    
    proc = runtime.exec(ripCommand);
    
    if (manager != null) {
      manager.addProcess (proc);
    }

    BufferedReader procOut = new BufferedReader (new InputStreamReader(proc.getInputStream ()));
    BufferedReader procErr = new BufferedReader (new InputStreamReader(proc.getErrorStream ()));
    seenNewline = false;
    double cdLength;

    outFile = new File (oggFileName);
    // estimated size of the finished ogg file, in bytes
    cdLength = db.getTrackLength (trackNumber)  * 17640.0;
   
    do {
      try {
        proc.exitValue ();
        if (manager != null) {
          manager.removeProcess (proc);
        }
        
        break;
      } catch (IllegalThreadStateException e) {
        while (procOut.ready ()) {
          procOut.read ();
        }
        
        while (procErr.ready ()) {
          procErr.read ();
        }          

        // Progress is the ogg file's current size over that estimate, so it is approximate; the
        // reportProgress(100) after the loop sets the final value.
        reportProgress ((outFile.length() /cdLength) *100);

        try {
          Thread.sleep (1000);
        } catch (InterruptedException e1) {
        }
      }
    } while (true);

    reportProgress (100);

    // A compression failure returns without calling reportError, so getError keeps whatever it
    // held before.
    if (proc.exitValue () != 0) {
      return false;
    }

    (new File(wavFileName)).delete ();

    // Write metadata
    reportProgress (100);
    // A temporary file of NAME=value tag lines, handed to the comment command through
    // RipInfo.inFile.
    String vcmFileName = RipInfo.tempDirectory +File.separator +mangleName (db.getTrackName (trackNumber)) +".vcm";
    File   vcmFile = new File (vcmFileName);

    vcmWriter = new PrintWriter (new FileWriter (vcmFile));
   
    vcmWriter.println ("TITLE=" +db.getTrackName (trackNumber));
    vcmWriter.println ("ARTIST=" +db.getArtist());
    vcmWriter.println ("ALBUM=" +db.getAlbumTitle());
    vcmWriter.println ("TRACKNUMBER=" +Integer.toString (trackNumber +1));
    vcmWriter.println ("GENRE=" +db.getGenre ());
    vcmWriter.flush ();
    vcmWriter.close ();
    
    RipInfo.inFile = vcmFileName;
    RipInfo.outFile = oggFileName;

    substituter = new CommandSubstitute ();
    comCommand = substituter.generateCommand (RipInfo.commentBinary);

    proc = runtime.exec (comCommand);
    
    if (manager != null) {
      manager.addProcess (proc);
    }

    procOut = new BufferedReader (new InputStreamReader(proc.getInputStream ()));

    try {
      // Blocks until the comment command exits; an interrupt makes the whole rip report failure.
      proc.waitFor ();
    } catch (InterruptedException e) {
      return false;
    }

    if (manager != null) {
      manager.removeProcess (proc);
    }

    if (proc.exitValue () != 0) {
      return false;
    }

    // Clean up temp file
    vcmFile.delete ();
    
    //
    // Append to the DB File
    //

    if (dbFileName != null) {
      try {
        String writeFile = oggFileName;          
        
        // When a local directory prefix is configured, it is swapped for the canonical one, so the
        // catalog holds the canonical path.
        if (!RipInfo.localDirString.equals ("")) {
          writeFile = writeFile.replace (RipInfo.localDirString, 
                                          RipInfo.canonicalDirString);
        }
        
        // replaceAll takes a regular expression, so a backslash separator must be written as an
        // escaped pair; C:\music\a.ogg becomes C:/music/a.ogg.
        if (!File.separator.equals ("/")) {
          String replaceString;
          
          replaceString = File.separator;
          
          if (replaceString.equals ("\\")) {
            replaceString = "\\\\";
          }
          
          writeFile = writeFile.replaceAll (replaceString, "/");
        }

        String title = db.getTrackName (trackNumber);
        String artist = db.getArtist ();
        String album = db.getAlbumTitle ();
        String genre = db.getGenre ();
        String number = Integer.toString (trackNumber +1);

        song = new SongRecord (title, artist, album, number, genre, writeFile);
        logMessage ("dbFile is " + dbFileName);

        // Opened in append mode; each record is six NAME=value lines, and the extra newline after
        // FILENAME leaves a blank line between records.
        dbWriter = new PrintWriter (new FileWriter (dbFileName,true));
        
        dbWriter.println ("TITLE="+title);
        dbWriter.println ("ARTIST="+artist);
        dbWriter.println ("ALBUM="+album);
        dbWriter.println ("GENRE="+db.getGenre ());
        dbWriter.println ("TRACKNUMBER="+number);
        dbWriter.println ("FILENAME="+writeFile +"\n");
        dbWriter.close ();
      } catch (Exception e) {
        // Any failure while writing the catalog reports the rip as failed, though the finished ogg
        // file stays on disk.
        logMessage ("Error opening database file: " +e.toString());
        return false;
      }
    }

    exitStatus = "Success";
    return true;
  }

  /**
   * Keeps letters and digits, turns each whitespace character into an underscore and drops
   * everything else, so "Don't Stop!" becomes Dont_Stop; empty input gives an empty string.
   */
  String mangleName (String input) {
    // mangleName -- Strip out all of the "unwholesome" 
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
    }
    
    return output;
  }

  SongRecord getSong () {
    return song;
  }
}
