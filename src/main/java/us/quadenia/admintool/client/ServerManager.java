package us.quadenia.admintool.client;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Vector;

import javax.swing.SwingUtilities;

import edu.uwf.utils.AppSettings;

import us.quadenia.admintool.client.model.ServerTableModel;

/**
 * Keeps the list of servers that the user added, checks whether they answer, keeps them in the
 * settings and tells the table models of every change, on the Swing thread.
 */
public class ServerManager
{
  /**
   * Stored servers keep the type string they were saved with, so changing a value here stops them
   * from matching.
   */
  public static final String PLACE = "cmapV3";
  public static final String DIR_PLACES = "dop";
  /**
   * Milliseconds a status check waits for the connection to open.
   */
  public static final int TIMEOUT = 3000;

  /**
   * Server i is stored under "servers." + i, for i from 0 to the count less one.
   */
  private static final String SERVERS_KEY = "servers.";
  private static final String COUNT_KEY = "servers.count";

  public ServerManager(AppSettings settings)
  {
    _settings = settings;
    // each server is kept as: type, preferred, host, port, web port, name (tab separated)
    String count = (String) _settings.get(COUNT_KEY);
    // With no count stored, the list stays empty.
    for (int i = 0; count != null && i < Integer.parseInt(count); i++) {
      // The limit of 6 keeps tabs inside the name, the last field. For example,
      // "dop\tfalse\th\t80\t8080\tA\tB" gives the name "A\tB".
      String[] fields = ((String) _settings.get(SERVERS_KEY + i)).split("\t", 6);
      // Every server read back is marked user-added and stays "down" until it is checked.
      ServerEntry entry = new ServerEntry(fields[0], fields[5], fields[2], Integer.parseInt(fields[3]),
                                          Integer.parseInt(fields[4]), new SourceInfoRef(true));
      _nodes.add(new ServerNode(new ServerInfo(entry, "down", Boolean.parseBoolean(fields[1]))));
    }
  }

  /**
   * A server is "up" when a TCP connection to its host and port opens within TIMEOUT ms.
   */
  public static boolean isServerUp(String host, int port)
  {
    // Nothing is sent. Only whether the connection opens matters, and the socket is closed in
    // every case.
    Socket socket = new Socket();
    try {
      socket.connect(new InetSocketAddress(host, port), TIMEOUT);
      return true;
    } catch (IOException e) {
      return false;
    } finally {
      // A failure to close does not change the answer.
      try { socket.close(); } catch (IOException e) {}
    }
  }

  public void addTableModel(ServerTableModel model)
  {
    _models.add(model);
  }

  /**
   * Returns a copy, so callers can walk it without holding the lock while the list changes.
   */
  public synchronized Vector getServers()
  {
    return new Vector(_nodes);
  }

  /**
   * Adds a server that answered; a place starts in "My Places".
   */
  public void addServer(ServerEntry entry)
  {
    // Only the list change is locked. Saving and notifying the tables run outside the lock.
    synchronized (this) {
      _nodes.add(new ServerNode(new ServerInfo(entry, "up", entry.getServiceType().equals(PLACE))));
    }
    serversChanged();
  }

  /**
   * Points a listed server at a changed entry that answered.
   */
  public void changeServer(ServerInfo info, ServerEntry entry)
  {
    info.setServerEntry(entry);
    info.setStatus("up");
    serversChanged();
  }

  public void removeServer(ServerInfo info)
  {
    synchronized (this) {
      for (int i = 0; i < _nodes.size(); i++)
        if (((ServerNode) _nodes.get(i)).getServerInfo() == info)
          _nodes.remove(i);
    }
    serversChanged();
  }

  public void setPreferred(String serviceType, ServerEntry entry, boolean preferred)
  {
    ServerNode node = findNode(entry);
    // Does nothing when the entry is not listed or is of another service type.
    if (node != null && entry.getServiceType().equals(serviceType)) {
      node.getServerInfo().setPreferred(preferred);
      serversChanged();
    }
  }

  /**
   * Checks the server off the Swing thread; the tables show the new status.
   */
  public void checkStatus(ServerEntry entry)
  {
    final ServerNode node = findNode(entry);
    // An entry that is no longer listed is not checked.
    if (node != null)
      new Thread() { public void run() { updateStatus(node); } }.start();
  }

  /**
   * Checks every server and returns when all are done.
   */
  public void refreshAll()
  {
    // Works on a copy, so servers added during the run are not checked by it. The checks run one
    // after another on the caller's thread.
    Vector nodes = getServers();
    for (int i = 0; i < nodes.size(); i++)
      updateStatus((ServerNode) nodes.get(i));
  }

  private void updateStatus(final ServerNode node)
  {
    ServerEntry entry = node.getServerEntry();
    // Blocks for up to TIMEOUT ms, so this must not run on the Swing thread.
    node.getServerInfo().setStatus(isServerUp(entry.getHost(), entry.getPort()) ? "up" : "down");
    // Table models are only told of changes on the Swing thread.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        for (int i = 0; i < _models.size(); i++)
          ((ServerTableModel) _models.get(i)).statusChanged(node);
      }
    });
  }

  /**
   * Entries are matched by identity, so an equal but separate entry is not found.
   */
  private synchronized ServerNode findNode(ServerEntry entry)
  {
    for (int i = 0; i < _nodes.size(); i++)
      if (((ServerNode) _nodes.get(i)).getServerEntry() == entry)
        return (ServerNode) _nodes.get(i);
    return null;
  }

  /**
   * Keeps the list in the settings, then tells the tables.
   */
  private void serversChanged()
  {
    Vector nodes = getServers();
    String count = (String) _settings.get(COUNT_KEY);
    // Clears the keys beyond the new count. For example, with 5 stored and 3 now, servers.3 and
    // servers.4 are put to null.
    for (int i = nodes.size(); count != null && i < Integer.parseInt(count); i++)
      _settings.put(SERVERS_KEY + i, null);
    _settings.put(COUNT_KEY, String.valueOf(nodes.size()));
    for (int i = 0; i < nodes.size(); i++) {
      ServerNode node = (ServerNode) nodes.get(i);
      ServerEntry entry = node.getServerEntry();
      // Uses the same field order the constructor reads. The name goes last so that tabs in it
      // survive reading.
      _settings.put(SERVERS_KEY + i, entry.getServiceType() + "\t" + node.getServerInfo().isPreferred() + "\t"
                    + entry.getHost() + "\t" + entry.getPort() + "\t" + entry.getWebPort() + "\t" + entry.getName());
    }
    // A failed save is only printed, and the tables are still told.
    try {
      _settings.save();
    } catch (IOException e) {
      e.printStackTrace();
    }
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        for (int i = 0; i < _models.size(); i++)
          ((ServerTableModel) _models.get(i)).serversChanged();
      }
    });
  }

  private AppSettings _settings;
  private Vector _nodes = new Vector();
  private Vector _models = new Vector();
}
