/*
 * The main window holds the AdminToolGUI and builds its View and Options menus from the items the
 * GUI supplies. Once those items exist, the window selects the Directory of Places view. Closing
 * the window goes through AdminTool.exit, so the settings are saved first. doOpen shows a small
 * window with a server's details as they are at the moment it opens.
 */
package us.quadenia.admintool.client.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.table.TableModel;

import us.quadenia.admintool.client.AdminTool;
import us.quadenia.admintool.client.ServerEntry;
import us.quadenia.admintool.client.ServerNode;

/**
 * The main window: the AdminToolGUI with its "View" and "Options" menus. Closing it ends the
 * program.
 */
public class AdminToolWnd extends JFrame
{
  public AdminToolWnd(final AdminTool at, TableModel dirPlacesModel, TableModel placesModel)
  {
    super("Administration Tool");
    // The GUI gets this window as its parent for the dialogs it opens.
    _gui = new AdminToolGUI(at, this, dirPlacesModel, placesModel);
    getContentPane().add(_gui);

    JMenuBar menuBar = new JMenuBar();
    menuBar.add(createMenu("View", _gui.getViewMenuItems()));
    menuBar.add(createMenu("Options", _gui.getOptionsMenuItems()));
    setJMenuBar(menuBar);
    // the menu items exist now, so the first view can be shown
    _gui.changeView(AdminToolGUI.DIR_PLACES_VIEW);

    // Closing is handled only by the listener below, so the program does not end before the
    // settings are saved.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        at.exit();
      }
    });
    setSize(760, 420);
    setLocationRelativeTo(null);
  }

  /**
   * Opens a window that shows the server of the node.
   */
  public void doOpen(ServerNode node, String title, int viewType)
  {
    ServerEntry entry = node.getServerEntry();
    // This window is not modal, so several server windows can be open together.
    JDialog dlg = new JDialog(this, title);
    dlg.getContentPane().setLayout(new GridBagLayout());
    String[] names = {"Kind:", "Host:", "Port:", "Web Server Port:", "Status:"};
    // PLACES_VIEW gives "Place" and any other view gives "Directory of Places"; the status is read
    // once and is not refreshed while the window is open.
    String[] values = {viewType == AdminToolGUI.PLACES_VIEW ? "Place" : "Directory of Places", entry.getHost(),
                       String.valueOf(entry.getPort()), String.valueOf(entry.getWebPort()),
                       node.getServerInfo().getStatus()};
    GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.WEST;
    for (int i = 0; i < names.length; i++) {
      c.gridy = i;
      c.gridx = 0;
      // Row 0 gets a top margin of 13 and other rows 5; only the last row (row 4) gets a bottom
      // margin of 13.
      c.insets = new Insets(i == 0 ? 13 : 5, 13, i == names.length - 1 ? 13 : 0, 5);
      dlg.getContentPane().add(new JLabel(names[i]), c);
      c.gridx = 1;
      c.insets = new Insets(c.insets.top, 5, c.insets.bottom, 13);
      dlg.getContentPane().add(new JLabel(values[i]), c);
    }
    dlg.pack();
    dlg.setLocationRelativeTo(this);
    dlg.setVisible(true);
  }

  private static JMenu createMenu(String name, Vector items)
  {
    JMenu menu = new JMenu(name);
    for (int i = 0; i < items.size(); i++)
      menu.add((Component) items.get(i));
    return menu;
  }

  AdminToolGUI _gui;
}
