package us.quadenia.admintool.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static us.quadenia.admintool.client.GuiTestUtil.deadPort;
import static us.quadenia.admintool.client.GuiTestUtil.onEdt;
import static us.quadenia.admintool.client.GuiTestUtil.settings;

import java.io.File;
import java.net.ServerSocket;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import edu.uwf.utils.AppSettings;

import us.quadenia.admintool.client.model.DirPlacesTableModel;
import us.quadenia.admintool.client.model.PlaceTableModel;

public class ServerManagerTest
{
  @TempDir
  File _folder;

  private static String status(final DirPlacesTableModel model, final int row) throws Exception
  {
    return onEdt(() -> ((JLabel) model.getValueAt(row, 0)).getText());
  }

  @Test
  public void checksStatusOneByOneAndAll() throws Exception
  {
    ServerSocket live = new ServerSocket(0);
    settings(_folder, "dop\tfalse\tlocalhost\t" + live.getLocalPort() + "\t80\t",
                      "dop\tfalse\tlocalhost\t" + deadPort() + "\t80\t");
    ServerManager manager = new ServerManager(new AppSettings(_folder));
    DirPlacesTableModel model = new DirPlacesTableModel(manager);

    manager.checkStatus(model.getRow(0).getServerEntry());
    for (int i = 0; i < 100 && !status(model, 0).equals("up"); i++)
      Thread.sleep(50);
    assertEquals("up", status(model, 0));

    live.close();
    manager.refreshAll();
    assertEquals("down", status(model, 0));
    assertEquals("down", status(model, 1));
  }

  @Test
  public void deletesMovesAndKeepsServers() throws Exception
  {
    settings(_folder, "cmapV3\ttrue\thost-a\t1\t2\tA", "cmapV3\tfalse\thost-b\t3\t4\tB");
    final ServerManager manager = new ServerManager(new AppSettings(_folder));
    final PlaceTableModel model = new PlaceTableModel(manager);
    assertEquals(1, model.getRowCount());

    manager.setPreferred("cmapV3", ((ServerNode) manager.getServers().get(1)).getServerEntry(), true);
    manager.removeServer(((ServerNode) manager.getServers().get(0)).getServerInfo());
    manager.addServer(new ServerEntry("cmapV3", "C", "host-c", 5, 6, new SourceInfoRef(true)));
    onEdt(() -> null);
    assertEquals("B", model.getValueAt(0, 1));
    assertEquals("C", model.getValueAt(1, 1));

    PlaceTableModel reloaded = new PlaceTableModel(new ServerManager(new AppSettings(_folder)));
    assertEquals(2, reloaded.getRowCount());
    assertEquals("host-b", reloaded.getValueAt(0, 3));
    assertEquals(Integer.valueOf(6), reloaded.getValueAt(1, 5));
  }
}
