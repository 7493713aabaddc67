package us.quadenia.admintool.client.model;

import us.quadenia.admintool.client.ServerEntry;
import us.quadenia.admintool.client.ServerManager;
import us.quadenia.admintool.client.ServerNode;

/**
 * The Places: status, place name, version, host, port, web server port. View 1 shows "My Places"
 * (the preferred places), view 2 "All Places".
 */
public class PlaceTableModel extends ServerTableModel
{
  public PlaceTableModel(ServerManager manager)
  {
    super(manager);
  }

  public int getView()
  {
    return _view;
  }

  /**
   * The rows are rebuilt at once, because the view decides which servers show.
   */
  public void setView(int view)
  {
    _view = view;
    serversChanged();
  }

  protected boolean shows(ServerNode node)
  {
    // View 2 shows every place; any other view value shows only the preferred ones.
    return node.getServerEntry().getServiceType().equals(ServerManager.PLACE)
           && (_view == 2 || node.getServerInfo().isPreferred());
  }

  public int getColumnCount()
  {
    return 6;
  }

  protected Object getModelValueAt(int modelRow, int column)
  {
    ServerNode node = getModelRow(modelRow);
    ServerEntry entry = node.getServerEntry();
    switch (column) {
      case 0: return getStatusLabel(node);
      case 1: return entry.getName();
      case 2: return ""; // the status check learns no version
      case 3: return entry.getHost();
      case 4: return Integer.valueOf(entry.getPort());
      default: return Integer.valueOf(entry.getWebPort());
    }
  }

  /**
   * The table starts on view 1, "My Places".
   */
  private int _view = 1;
}
