package us.quadenia.admintool.client;

/**
 * What is known of a listed server: its entry, its status ("up" or "down") and whether it is one
 * of "My Places".
 */
public class ServerInfo
{
  public ServerInfo(ServerEntry entry, String status, boolean preferred)
  {
    _entry = entry;
    _status = status;
    _preferred = preferred;
  }

  public ServerEntry getServerEntry() { return _entry; }
  public String getStatus() { return _status; }
  public boolean isPreferred() { return _preferred; }

  /**
   * Only classes of this package can change a listed server.
   */
  void setServerEntry(ServerEntry entry) { _entry = entry; }
  void setStatus(String status) { _status = status; }
  void setPreferred(boolean preferred) { _preferred = preferred; }

  private ServerEntry _entry;
  /**
   * Volatile because status checks write it off the Swing thread while windows read it on the
   * Swing thread.
   */
  private volatile String _status;
  private boolean _preferred;
}
