package us.quadenia.admintool.client.model;

import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.event.TableModelEvent;

import us.quadenia.admintool.client.ServerManager;
import us.quadenia.admintool.client.ServerNode;
import us.quadenia.swing.TableSorter;

/**
 * A table of the ServerManager's servers that it shows; each row is a ServerNode. A status change
 * reaches the tables as an update of column 0.
 */
public abstract class ServerTableModel extends TableSorter
{
  public ServerTableModel(ServerManager manager)
  {
    _manager = manager;
    manager.addTableModel(this);
    // This runs before the subclass' field initializers, so shows() still sees their default
    // values on this first fill.
    serversChanged();
  }

  protected abstract boolean shows(ServerNode node);

  /**
   * The row is in the shown (sorted) order; modelIndex maps it back to _rows.
   */
  public ServerNode getRow(int row)
  {
    return (ServerNode) _rows.get(modelIndex(row));
  }

  protected ServerNode getModelRow(int modelRow)
  {
    return (ServerNode) _rows.get(modelRow);
  }

  public int getRowCount()
  {
    return _rows.size();
  }

  public void serversChanged()
  {
    Vector servers = _manager.getServers();
    // A fresh Vector in the manager's order; the sort is applied when the change is fired.
    _rows = new Vector();
    for (int i = 0; i < servers.size(); i++)
      if (shows((ServerNode) servers.get(i)))
        _rows.add(servers.get(i));
    fireTableDataChanged();
  }

  public void statusChanged(ServerNode node)
  {
    // A node that this table does not show is ignored.
    int row = _rows.indexOf(node);
    if (row < 0)
      return;
    // sorted by status, the rows may change places
    if (getSortColumn() == 0)
      fireTableDataChanged();
    else
      fireTableChanged(new TableModelEvent(this, viewIndex(row), viewIndex(row), 0));
  }

  protected JLabel getStatusLabel(ServerNode node)
  {
    return new JLabel(node.getServerInfo().getStatus(), JLabel.CENTER);
  }

  private ServerManager _manager;
  private Vector _rows = new Vector();
}
