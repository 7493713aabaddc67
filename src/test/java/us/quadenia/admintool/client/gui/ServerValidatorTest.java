/*
 * Drives the Add and Edit dialogs for directories and places, filling their text fields in order,
 * and checks what OK does. A server that answers is stored, an empty host is refused, and a port
 * where nothing listens is refused. Open listening sockets on system-chosen ports serve as servers
 * that answer, and deadPort gives one where nothing does.
 */
package us.quadenia.admintool.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static us.quadenia.admintool.client.GuiTestUtil.click;
import static us.quadenia.admintool.client.GuiTestUtil.deadPort;
import static us.quadenia.admintool.client.GuiTestUtil.find;
import static us.quadenia.admintool.client.GuiTestUtil.message;
import static us.quadenia.admintool.client.GuiTestUtil.onEdt;
import static us.quadenia.admintool.client.GuiTestUtil.waitForDialog;

import java.awt.Component;
import java.awt.Dialog;
import java.io.File;
import java.net.ServerSocket;

import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import us.quadenia.admintool.client.ServerNode;

public class ServerValidatorTest
{
  @TempDir
  File _folder;
  AdminToolWnd _wnd;
  AdminToolGUI _gui;

  @BeforeEach
  public void open() throws Exception
  {
    _wnd = AdminToolWndTest.open(_folder);
    _gui = _wnd._gui;
  }

  @AfterEach
  public void close() throws Exception
  {
    onEdt(() -> { _wnd.dispose(); return null; });
  }

  /** Fills the dialog's fields in order and presses OK. */
  private static void fill(Dialog dlg, String... values) throws Exception
  {
    // Only the content pane's direct children are scanned; values are given in the order the text
    // fields appear.
    Component[] fields = ((JDialog) dlg).getContentPane().getComponents();
    int field = 0;
    for (Component c : fields)
      if (c instanceof JTextField)
        ((JTextField) c).setText(values[field++]);
    click(dlg, "OK");
  }

  @Test
  public void addsAndEditsPlacesAndDirectories() throws Exception
  {
    // Listening sockets accept connections, so both servers count as up.
    ServerSocket dir = new ServerSocket(0);
    ServerSocket place = new ServerSocket(0);

    onEdt(() -> { _gui._addMI.doClick(); return null; });
    // The directory dialog takes host, port and second port.
    fill(waitForDialog("Add Directory of Places"), "localhost", "" + dir.getLocalPort(), "8080");
    for (int i = 0; i < 100 && _gui._dirPlacesTable.getRowCount() == 0; i++)
      Thread.sleep(50);
    assertEquals("up", ((ServerNode) _gui._at.getServerManager().getServers().get(0)).getServerInfo().getStatus());
    // Column 2 holds the directory's port.
    assertEquals(dir.getLocalPort(), _gui._dirPlacesTable.getModel().getValueAt(0, 2));

    // Switching view and clicking Add in one task makes Add open the place dialog.
    onEdt(() -> { _gui.changeView(AdminToolGUI.PLACES_VIEW); _gui._addMI.doClick(); return null; });
    // The place dialog takes the name first, then host, port and second port.
    fill(waitForDialog("Add Place"), "First", "localhost", "" + place.getLocalPort(), "8081");
    for (int i = 0; i < 100 && _gui._placesTable.getRowCount() == 0; i++)
      Thread.sleep(50);

    onEdt(() -> { _gui._placesTable.setRowSelectionInterval(0, 0); _gui._editMI.doClick(); return null; });
    Dialog edit = waitForDialog("Edit Place");
    // The edit dialog opens filled in; its first text field is the name.
    assertEquals("First", ((JTextField) find(((JDialog) edit).getContentPane(), JTextField.class, null)).getText());
    fill(edit, "Renamed", "localhost", "" + place.getLocalPort(), "8082");
    // Each poll reads the model on the event thread.
    for (int i = 0; i < 100 && !"Renamed".equals(onEdt(() -> _gui._placesTable.getModel().getValueAt(0, 1))); i++)
      Thread.sleep(50);
    // Column 5 holds the second port, now 8082.
    assertEquals(8082, onEdt(() -> _gui._placesTable.getModel().getValueAt(0, 5)));
    // Editing replaced the row rather than adding one.
    assertEquals(1, _gui._placesTable.getRowCount());
  }

  @Test
  public void refusesMissingHostAndSilentServer() throws Exception
  {
    onEdt(() -> { _gui._addMI.doClick(); return null; });
    Dialog dlg = waitForDialog("Add Directory of Places");
    // The empty host is refused before any connection is tried.
    fill(dlg, "", "389", "80");
    Dialog warning = waitForDialog("Invalid Parameters");
    assertEquals("Please enter the host name", message(warning));
    click(warning, "OK");

    int port = deadPort();
    // The same dialog is filled again after the warning.
    fill(dlg, "localhost", "" + port, "80");
    warning = waitForDialog("Server Not Found");
    assertEquals("The server localhost:" + port + " does not answer, please check its host and port.", message(warning));
    click(warning, "OK");
    // After Server Not Found the add dialog returns; Cancel leaves it.
    click(waitForDialog("Add Directory of Places"), "Cancel");
    // A short wait so a late add would show up in the count.
    Thread.sleep(200);
    assertEquals(0, _gui._at.getServerManager().getServers().size());
  }
}
