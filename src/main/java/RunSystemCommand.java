import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs one command on its own thread and accumulates stdout and stderr into strings until the
 * process exits. getStatus is null while running, "Success" after exit, or exception text.
 */
public class RunSystemCommand extends Thread {
  BufferedReader stdOut;
  BufferedReader errOut;
  String stdOutput;
  String errOutput;
  String errorStatus;
  Runtime runner;
  Process process;
  int     exitValue;

  String[] cmdArray;

  public Process getProcess () {
    return process;
  }

  public RunSystemCommand () {
    runner = Runtime.getRuntime ();
    errOutput = "";
    stdOutput = "";
  }

  public void exec (String[] cmdArray) {
    this.cmdArray = cmdArray;
    start ();
  }

  public void run () {
    int c;

    try {
      process = runner.exec (cmdArray);
    } catch (IOException e) {
      errorStatus = e.toString (); 
    }

    // If exec failed, process is still null and this line throws, ending the thread with
    // errorStatus holding the exec error.
    stdOut = new BufferedReader (new InputStreamReader (process.getInputStream ()));
    errOut = new BufferedReader (new InputStreamReader (process.getErrorStream ()));

    do {
      try {
        //
        // read stdout and stderr from process
        //
        while (errOut.ready ()) {
          c = errOut.read ();
          errOutput += (char)c;
        }
        
        while (stdOut.ready ()) {
          c = stdOut.read ();
          stdOutput += (char)c;
        }
      } catch (IOException e) {
        errorStatus = e.toString ();
      }
      
      try {
        // look for exit value, then read what the process wrote before it ended
        exitValue = process.exitValue ();
        while ((c = errOut.read ()) != -1) {
          errOutput += (char)c;
        }
        while ((c = stdOut.read ()) != -1) {
          stdOutput += (char)c;
        }
        errorStatus = "Success";
        return;
      } catch (IllegalThreadStateException e) {
        // keep going
      } catch (IOException e) {
        errorStatus = e.toString ();
        return;
      }

      // yield rather than sleep, so this loop polls continuously until the process exits.
      Thread.yield ();
    } while (true);
  }

  void kill () {
    process.destroy ();
  }

  String getStandardOutput () {
    return stdOutput;
  }

  String getErrorOutput () {
    return errOutput;
  }

  String getStatus () {
    return errorStatus;
  }
  
}
