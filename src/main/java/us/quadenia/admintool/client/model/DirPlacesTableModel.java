/*
 * Shows only the servers whose service type is Directory of Places, with four columns per row.
 * ServerTableModel builds the rows through shows, and TableSorter asks getModelValueAt for values
 * by row in the manager's order.
 */
package us.quadenia.admintool.client.model;

import us.quadenia.admintool.client.ServerEntry;
import us.quadenia.admintool.client.ServerManager;
import us.quadenia.admintool.client.ServerNode;

/**
 * The Directories of Places: status, host name, port, web server port.
 */
public class DirPlacesTableModel extends ServerTableModel
{
  public DirPlacesTableModel(ServerManager manager)
  {
    super(manager);
  }

  protected boolean shows(ServerNode node)
  {
    // ServerTableModel.serversChanged calls this, which also happens inside the super constructor,
    // so the test relies only on the node.
    return node.getServerEntry().getServiceType().equals(ServerManager.DIR_PLACES);
  }

  public int getColumnCount()
  {
    return 4;
  }

  protected Object getModelValueAt(int modelRow, int column)
  {
    ServerNode node = getModelRow(modelRow);
    ServerEntry entry = node.getServerEntry();
    switch (column) {
      case 0: return getStatusLabel(node);
      case 1: return entry.getHost();
      case 2: return Integer.valueOf(entry.getPort());
      default: return Integer.valueOf(entry.getWebPort());
    }
  }
}
