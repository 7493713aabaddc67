package us.quadenia.admintool.client.gui;

import java.awt.GridBagLayout;

import javax.swing.JDialog;
import javax.swing.JPanel;

import edu.uwf.utils.AppSettings;

/**
 * One page of the preferences dialog. The dialog fills it from the settings each time it is shown
 * (loadValues), asks it to check its values when OK is pressed (checkValues), and only when every
 * page answers null asks it to put them into the settings (storeValues) and saves the settings.
 */
public abstract class PreferencePanel extends JPanel
{
  protected AppSettings _settings;


  public PreferencePanel(AppSettings settings)
  {
    super(new GridBagLayout());
    _settings = settings;
  }

  /**
   * The settings this page reads and writes; the dialog saves them after storeValues.
   */
  public AppSettings getSettings()
  {
    return _settings;
  }

  /**
   * Called once by the dialog that holds the page, with itself as owner of the page's own dialogs.
   */
  public void init(JDialog owner)
  {
  }

  /**
   * Called each time the dialog is shown, so edits left by Cancel are replaced.
   */
  public abstract void loadValues();

  /**
   * @return the message to show when a value is not valid, or null when all are
   */
  public abstract String checkValues();

  /**
   * Called only after checkValues of every page has returned null.
   */
  public abstract void storeValues();
}
