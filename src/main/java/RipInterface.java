/**
 * Runs as a thread that rips the selected CD tracks one after another, starting a Ripper for each
 * and polling it once a second. Status and error text are passed on only when they change;
 * progress is passed on at every poll. The report and addSong hooks do nothing here, so a subclass
 * overrides them to show results. setDB and setSelectedTracks must be called before start.
 */
public class RipInterface
    extends Thread
{
  CDInfo db;
  DiscID discID;

  int startTrack;
  int endTrack;
  int[] selectedTracks;
  /**
   * Volatile so the ripping thread sees a flag set from another thread. run checks it only between
   * tracks, so the current rip runs to its end.
   */
  volatile boolean aborted = false;

  ProcessManager processManager;
  
  void abort()
  {
    aborted = true;
  }

  public RipInterface(ProcessManager pm)
  {
    processManager = pm;
  }

  CDInfo getDB()
  {
    return db;
  }

  DiscID getDiscID()
  {
    return discID;
  }

  void setDB(CDInfo x)
  {
    db = x;
  }

  void setDiscID(DiscID x)
  {
    discID = x;
  }

  void reportCDID(String a)
  {
  }

  void reportError(String a)
  {
  }

  void reportStatus(String a)
  {
  }

  void reportProgress(double a)
  {
  }

  void reportComplete()
  {
    reportStatus("Rip complete");
  }

  void addSong(SongRecord s)
  {
  }

  void setSelectedTracks(int[] selected)
  {
    selectedTracks = selected;
  }

  public void run()
  {
    Ripper ripper = null;
    for (int x = 0; x < selectedTracks.length; x++) {
      if (aborted) {
        return;
      }
      int cdTrackNumber = selectedTracks[x];
      try {
        String lastPosition = "";
        String lastError = "";
        ripper = new Ripper(db, cdTrackNumber, processManager);
        ripper.start();
        int ctr = 0;

        // poll the ripper once a second until it finishes
        while (!ripper.isFinished()) {
          try {
            Thread.sleep(1000);
            String position = ripper.getStatus();
            if (!position.equals(lastPosition)) {
              reportStatus(position);
              lastPosition = position;
            }
            reportProgress(ripper.getProgress());
            
            String err = ripper.getError();
            if (!err.equals(lastError)) {
              reportError(err);
              lastError = err;
            }
          } catch (InterruptedException e) { 
            // An interrupt only reports an error, and polling continues.
            reportError("Interrupted!");
          }
        }

        SongRecord s = ripper.getSong();
        if (s != null)
          addSong(s);
        reportStatus("");
      } catch (Exception e) {
        reportError("Error during rip" + e.toString());
        // Any other failure ends the whole run without ripping later tracks or calling
        // reportComplete.
        return;
      }
    }
    reportComplete();
  }
}
