/*
 * Builds the settings from a folder and one ServerManager from those settings, then opens the main
 * window on the Swing thread while a separate thread checks every stored server once. The window's
 * two table models share that single ServerManager, so status results reach both. Closing the
 * window calls exit, which saves the settings and ends the program.
 */
package us.quadenia.admintool.client;

import java.io.File;
import java.io.IOException;

import javax.swing.SwingUtilities;

import edu.uwf.utils.AppSettings;

import us.quadenia.admintool.client.gui.AdminToolWnd;
import us.quadenia.admintool.client.model.DirPlacesTableModel;
import us.quadenia.admintool.client.model.PlaceTableModel;

/**
 * Starts the administration tool: java -jar security.jar [settings folder]
 */
public class AdminTool
{
  public AdminTool(File settingsFolder) throws IOException
  {
    _settings = new AppSettings(settingsFolder);
    // ServerManager reads the stored server list from these settings, so the settings must exist
    // first.
    _serverManager = new ServerManager(_settings);
  }

  public ServerManager getServerManager()
  {
    return _serverManager;
  }

  public AppSettings getSettings()
  {
    return _settings;
  }

  /**
   * Saves the settings and ends the program.
   */
  public void exit()
  {
    try {
      _settings.save();
    } catch (IOException e) {
      e.printStackTrace();
    }
    // Exits even when saving failed, because the IOException is only printed.
    System.exit(0);
  }

  public static void main(String[] args) throws IOException
  {
    // For example, "java -jar security.jar /tmp/s" uses /tmp/s; with no argument the folder is
    // ".security" in the user's home.
    File folder = args.length > 0 ? new File(args[0]) : new File(System.getProperty("user.home"), ".security");
    final AdminTool at = new AdminTool(folder);
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        new AdminToolWnd(at, new DirPlacesTableModel(at.getServerManager()),
                         new PlaceTableModel(at.getServerManager())).setVisible(true);
      }
    });
    // the servers listed at start are checked once
    new Thread()
    {
      public void run()
      {
        at.getServerManager().refreshAll();
      }
    }.start();
  }

  private AppSettings _settings;
  private ServerManager _serverManager;
}
