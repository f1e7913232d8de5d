import java.util.Vector;

/**
 * Holds the external processes a rip has running, so that Stop and closing the rip window can
 * end them.
 */
public class ProcessManager
{
  Vector processes = new Vector();

  public synchronized void addProcess(Process p)
  {
    processes.add(p);
  }

  public synchronized void removeProcess(Process p)
  {
    processes.remove(p);
  }

  public synchronized void terminateAllProcesses()
  {
    for (int i = 0; i < processes.size(); i++) {
      ((Process)processes.elementAt(i)).destroy();
    }
    processes.removeAllElements();
  }
}
