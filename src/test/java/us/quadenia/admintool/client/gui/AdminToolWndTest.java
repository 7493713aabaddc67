/*
 * Drives the main window through Swing events and checks the state they leave. It covers view
 * switching and the icons-only label mode, header sorting, the Open, Refresh and Delete actions
 * that follow a server's reachability, moving places into and out of "My Places", and the popup
 * selection in the directories table. Tests that need servers write a settings file into the
 * per-test folder before open builds the window, and close disposes it afterwards. Work that
 * finishes off the test thread is awaited by polling with short sleeps, and an empty onEdt call
 * lets queued events run before the assertions.
 */
package us.quadenia.admintool.client.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static us.quadenia.admintool.client.GuiTestUtil.click;
import static us.quadenia.admintool.client.GuiTestUtil.deadPort;
import static us.quadenia.admintool.client.GuiTestUtil.find;
import static us.quadenia.admintool.client.GuiTestUtil.onEdt;
import static us.quadenia.admintool.client.GuiTestUtil.settings;
import static us.quadenia.admintool.client.GuiTestUtil.waitForDialog;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import us.quadenia.admintool.client.AdminTool;
import us.quadenia.admintool.client.ServerManager;
import us.quadenia.admintool.client.model.DirPlacesTableModel;
import us.quadenia.admintool.client.model.PlaceTableModel;
import us.quadenia.admintool.client.model.ServerTableModel;

public class AdminToolWndTest
{
  /**
   * JUnit creates a fresh folder for each test; it serves as AdminTool's settings folder, so no
   * test sees another's servers.
   */
  @TempDir
  File _folder;
  AdminToolWnd _wnd;

  /** The window as AdminTool.main builds it. */
  static AdminToolWnd open(File folder) throws Exception
  {
    // Only the window's construction and setVisible run on the event dispatch thread; the
    // AdminTool and its ServerManager are built on the test thread.
    final AdminTool at = new AdminTool(folder);
    final ServerManager manager = at.getServerManager();
    return onEdt(() -> {
      // Both table models are built on the one ServerManager of this AdminTool.
      AdminToolWnd wnd = new AdminToolWnd(at, new DirPlacesTableModel(manager), new PlaceTableModel(manager));
      wnd.setVisible(true);
      return wnd;
    });
  }

  @AfterEach
  public void close() throws Exception
  {
    // Disposal also goes through the event dispatch thread, like every other touch of Swing state
    // here.
    onEdt(() -> { _wnd.dispose(); return null; });
  }

  @Test
  public void startsAndSwitchesViewsAndIcons() throws Exception
  {
    _wnd = open(_folder);
    final AdminToolGUI gui = _wnd._gui;
    // The directories view is the one shown at start.
    assertEquals(AdminToolGUI.DIR_PLACES_VIEW, gui.getCurrentView());
    assertEquals("View", _wnd.getJMenuBar().getMenu(0).getText());
    assertEquals("Options", _wnd.getJMenuBar().getMenu(1).getText());
    assertEquals("Add Directory of Places...", gui._addMI.getText());

    // Both clicks run in one event-thread task, so the asserts see Places view with icons-only on:
    // the Add label loses its text and carries it as a tooltip instead.
    onEdt(() -> { gui._viewPlaceMI.doClick(); gui._iconsOnlyBox.doClick(); return null; });
    assertEquals(AdminToolGUI.PLACES_VIEW, gui.getCurrentView());
    assertEquals("Add Place...", gui._addMI.getText());
    assertTrue(gui._placesBtn.isSelected());
    assertNull(gui._addLbl.getText());
    assertEquals("Add Place", gui._addLbl.getToolTipText());
    assertTrue(gui._iconsOnlyMI.isSelected());

    // Turning icons-only off restores the label text; the button's own mousePressed and
    // mouseReleased are called directly rather than dispatched, and that pair switches back to the
    // directories view.
    onEdt(() -> { gui._iconsOnlyMI.doClick(); gui._bigDirPlacesBtn.mousePressed(press(gui._bigDirPlacesBtn)); gui._bigDirPlacesBtn.mouseReleased(press(gui._bigDirPlacesBtn)); return null; });
    assertEquals("Add...", gui._addLbl.getText());
    assertNull(gui._addLbl.getToolTipText());
    assertEquals(AdminToolGUI.DIR_PLACES_VIEW, gui.getCurrentView());
    assertTrue(gui._viewDirPlacesMI.isSelected());
  }

  private static MouseEvent press(Component c)
  {
    // The one MOUSE_CLICKED event at (5, 5) with button 1 is handed to both listener methods,
    // which are called directly, so its event type is never checked by AWT dispatch.
    return new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, MouseEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1);
  }

  @Test
  public void sortsOpensAndFollowsStatus() throws Exception
  {
    // Port 0 lets the system pick a free port; the open listening socket makes Beta reachable,
    // while deadPort gives Alpha and Gamma ports where nothing listens.
    ServerSocket live = new ServerSocket(0);
    // Each entry is tab-separated: kind, a flag, host, port, second port, name; with Gamma's flag
    // false the view starts with two rows, Beta and Alpha.
    settings(_folder, ServerManager.PLACE + "\ttrue\tlocalhost\t" + live.getLocalPort() + "\t8080\tBeta",
                      ServerManager.PLACE + "\ttrue\tlocalhost\t" + deadPort() + "\t8080\tAlpha",
                      ServerManager.PLACE + "\tfalse\tlocalhost\t" + deadPort() + "\t8080\tGamma");
    _wnd = open(_folder);
    final AdminToolGUI gui = _wnd._gui;
    final ServerTableModel model = (ServerTableModel) gui._placesTable.getModel();
    onEdt(() -> { gui.changeView(AdminToolGUI.PLACES_VIEW); return null; });
    assertEquals(2, model.getRowCount());

    // a click on the "Place Name" header sorts, a second click reverses
    final JTableHeader header = gui._placesTable.getTableHeader();
    // Column 1 is "Place Name"; the clicks land 5 pixels inside its header rectangle.
    final Rectangle rect = header.getHeaderRect(1);
    onEdt(() -> { header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, rect.x + 5, rect.y + 5, 1, false, MouseEvent.BUTTON1)); return null; });
    // First click sorts ascending, so Alpha leads; the second reverses and Beta leads.
    assertEquals("Alpha", model.getRow(0).getServerEntry().getName());
    onEdt(() -> { header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, rect.x + 5, rect.y + 5, 1, false, MouseEvent.BUTTON1)); return null; });
    assertEquals("Beta", model.getRow(0).getServerEntry().getName());

    // Open: a selected row that is "up"
    _wnd._gui._at.getServerManager().refreshAll();
    onEdt(() -> { gui._placesTable.setRowSelectionInterval(0, 0); return null; });
    assertTrue(gui._openMI.isEnabled());
    onEdt(() -> { gui._openMI.doClick(); return null; });
    // Open shows a dialog titled with the place name whose content pane holds label pairs; only
    // the first three pairs are checked.
    JDialog dlg = (JDialog) waitForDialog("Beta");
    List<String> texts = new ArrayList<String>();
    for (Component c : dlg.getContentPane().getComponents())
      texts.add(((JLabel) c).getText());
    assertEquals(Arrays.asList("Kind:", "Place", "Host:", "localhost", "Port:", String.valueOf(live.getLocalPort())), texts.subList(0, 6));
    dlg.dispose();

    // the selected place goes down: Refresh (all) turns its label, Open follows
    live.close();
    onEdt(() -> { gui._refreshMI.doClick(); return null; });
    // Up to 100 polls of 50 ms, five seconds in all, for the refresh to disable the Open label.
    for (int i = 0; i < 100 && gui._openLbl.isEnabled(); i++)
      Thread.sleep(50);
    // An empty task on the event thread waits out events still queued by the refresh.
    onEdt(() -> null);
    assertEquals(gui._refresh1Icon, gui._refreshLbl.getIcon());
    assertFalse(gui._openLbl.isEnabled());
    assertFalse(gui._openMI.isEnabled());

    // Delete, after its confirmation
    SwingUtilities.invokeLater(() -> gui._deleteMI.doClick());
    click(waitForDialog("Delete Place"), "Yes");
    // Polls until the deleted row (Beta) is gone, leaving Alpha.
    for (int i = 0; i < 100 && model.getRowCount() == 2; i++)
      Thread.sleep(50);
    assertEquals("Alpha", model.getRow(0).getServerEntry().getName());
  }

  @Test
  public void movesPlacesToAndFromMyPlaces() throws Exception
  {
    // A is flagged true and B false, so the default list starts with A alone.
    settings(_folder, ServerManager.PLACE + "\ttrue\thost-a\t1\t2\tA", ServerManager.PLACE + "\tfalse\thost-b\t3\t4\tB");
    _wnd = open(_folder);
    final AdminToolGUI gui = _wnd._gui;
    final ServerTableModel model = (ServerTableModel) gui._placesTable.getModel();
    onEdt(() -> { gui.changeView(AdminToolGUI.PLACES_VIEW); return null; });
    assertEquals(1, model.getRowCount());

    // The first JLabel in the places pane opens the list chooser on a left click.
    final Component chooser = find(gui._placesPane, JLabel.class, null);
    final int rowHeight = gui._placesTable.getRowHeight();
    // "All Places" lists both entries, A then B.
    menu(chooser, 5, 5, false, "All Places");
    assertEquals(2, model.getRowCount());
    // A right-click at rowHeight + 5 hits the second row, B, and adds it to "My Places".
    menu(gui._placesTable, 5, rowHeight + 5, true, "Add Place(s) to \"My Places\"");
    menu(chooser, 5, 5, false, "My Places");
    assertEquals(2, model.getRowCount());
    // Removing row 0, A, from "My Places" leaves B alone.
    menu(gui._placesTable, 5, 5, true, "Remove Place(s) from \"My Places\"");
    assertEquals(1, model.getRowCount());
    assertEquals("B", model.getValueAt(0, 1));

    // A fresh AdminTool on the same folder reads what was saved, so this proves the change was
    // written to disk.
    PlaceTableModel reloaded = new PlaceTableModel(new AdminTool(_folder).getServerManager());
    assertEquals(1, reloaded.getRowCount());
    assertEquals("B", reloaded.getValueAt(0, 1));
  }

  @Test
  public void popupOnReleaseSelectsTheClickedDirectory() throws Exception
  {
    settings(_folder, ServerManager.DIR_PLACES + "\ttrue\thost-a\t1\t2\t", ServerManager.DIR_PLACES + "\ttrue\thost-b\t3\t4\t");
    _wnd = open(_folder);
    final JTable table = _wnd._gui._dirPlacesTable;
    onEdt(() -> {
      // Row 0 is selected first so the assert shows the popup moved the selection.
      table.setRowSelectionInterval(0, 0);
      // a right-click on the second row where the popup trigger comes on release
      table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_RELEASED, 0, 0, 5, table.getRowHeight() + 5, 1, true, MouseEvent.BUTTON3));
      // Clearing the selected path closes the popup so it does not outlive the task.
      MenuSelectionManager.defaultManager().clearSelectedPath();
      return null;
    });
    // The selection is replaced by row 1, not extended.
    assertArrayEquals(new int[] {1}, table.getSelectedRows());
  }

  /** Clicks the item of the menu that the click on c (at x, y, right button if popup) opens. */
  private static void menu(final Component c, final int x, final int y, final boolean popup, final String item) throws Exception
  {
    onEdt(() -> {
      // A popup comes from a right-button MOUSE_PRESSED flagged as a popup trigger; otherwise a
      // plain left MOUSE_CLICKED.
      c.dispatchEvent(new MouseEvent(c, popup ? MouseEvent.MOUSE_PRESSED : MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, popup, popup ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1));
      // The open popup is the first element of the menu selection path.
      JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
      ((AbstractButton) find(menu, JMenuItem.class, item)).doClick();
      // Clearing the path closes the menu so the next call starts from none.
      MenuSelectionManager.defaultManager().clearSelectedPath();
      return null;
    });
    // Lets the events raised by the item's action run before the caller asserts.
    onEdt(() -> null);
  }
}
