/*
 * Writes settings that name a Directory of Places on a local listening socket, checks its status,
 * and polls the model's status column until it reads "up".
 */
package us.quadenia.admintool.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static us.quadenia.admintool.client.GuiTestUtil.onEdt;
import static us.quadenia.admintool.client.GuiTestUtil.settings;

import java.io.File;
import java.net.ServerSocket;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import edu.uwf.utils.AppSettings;

import us.quadenia.admintool.client.model.DirPlacesTableModel;

public class ServerManagerTest
{
  @TempDir
  File _folder;

  private static String status(final DirPlacesTableModel model, final int row) throws Exception
  {
    // Runs through onEdt so the status label is read on the Swing thread.
    return onEdt(() -> ((JLabel) model.getValueAt(row, 0)).getText());
  }

  @Test
  public void checksStatus() throws Exception
  {
    ServerSocket live = new ServerSocket(0);
    settings(_folder, ServerManager.DIR_PLACES + "\tfalse\tlocalhost\t" + live.getLocalPort() + "\t80\t");
    ServerManager manager = new ServerManager(new AppSettings(_folder));
    DirPlacesTableModel model = new DirPlacesTableModel(manager);

    manager.checkStatus(model.getRow(0).getServerEntry());
    // Tries up to 100 times, 50 ms apart (about 5 s), because the status can change after
    // checkStatus returns.
    for (int i = 0; i < 100 && !status(model, 0).equals("up"); i++)
      Thread.sleep(50);
    assertEquals("up", status(model, 0));
    live.close();
  }
}
