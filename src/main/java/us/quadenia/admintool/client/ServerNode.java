/*
 * Wraps one ServerInfo as a table row; getServerEntry reads the info's current entry, so an entry
 * set by changeServer shows without a new node.
 */
package us.quadenia.admintool.client;

/**
 * One row of the server tables.
 */
public class ServerNode
{
  public ServerNode(ServerInfo info)
  {
    _info = info;
  }

  public ServerInfo getServerInfo()
  {
    return _info;
  }

  public ServerEntry getServerEntry()
  {
    return _info.getServerEntry();
  }

  public boolean isUserAdded()
  {
    return getServerEntry().getSourceInfoRef().isFoundViaUserAdded();
  }

  private ServerInfo _info;
}
