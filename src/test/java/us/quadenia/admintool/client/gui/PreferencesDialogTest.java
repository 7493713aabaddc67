/*
 * Opens Options > Preferences... before each test and checks OK: invalid settings are refused with
 * a warning that leaves the dialog open, while valid ones close it and are saved, as a fresh
 * AdminTool on the same folder shows.
 */
package us.quadenia.admintool.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static us.quadenia.admintool.client.GuiTestUtil.click;
import static us.quadenia.admintool.client.GuiTestUtil.message;
import static us.quadenia.admintool.client.GuiTestUtil.onEdt;
import static us.quadenia.admintool.client.GuiTestUtil.waitForDialog;

import java.awt.Dialog;
import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import us.quadenia.admintool.client.AdminTool;

public class PreferencesDialogTest
{
  @TempDir
  File _folder;
  AdminToolWnd _wnd;
  Dialog _dlg;
  LocationPreferencePanel _location;
  SecurityPreferencePanel _security;

  /** Options > Preferences... of the main window. */
  @BeforeEach
  public void open() throws Exception
  {
    _wnd = AdminToolWndTest.open(_folder);
    // Panel 0 holds the location settings, panel 1 the security settings.
    PreferencePanel[] panels = _wnd._gui._prefsDlg._prefsPane.getPreferencePanels();
    _location = (LocationPreferencePanel) panels[0];
    _security = (SecurityPreferencePanel) panels[1];
    // invokeLater, since the modal dialog would block this thread.
    SwingUtilities.invokeLater(() -> _wnd._gui._prefsMI.doClick());
    _dlg = waitForDialog("Preferences");
  }

  @AfterEach
  public void close() throws Exception
  {
    onEdt(() -> { _dlg.dispose(); _wnd.dispose(); return null; });
  }

  private void pressOK() throws Exception
  {
    click(_dlg, "OK");
    // Up to five seconds for the dialog to close after an accepted OK.
    for (int i = 0; i < 100 && _dlg.isShowing(); i++)
      Thread.sleep(50);
  }

  private void refused(String text) throws Exception
  {
    click(_dlg, "OK");
    Dialog warning = waitForDialog("Invalid Parameters");
    assertEquals(text, message(warning));
    click(warning, "OK");
    // A refused OK leaves the Preferences dialog open.
    assertTrue(_dlg.isShowing());
  }

  @Test
  public void keepsAnExistingWorkingDirectoryOnly() throws Exception
  {
    final File work = new File(_folder, "work");
    onEdt(() -> { _location._workingDirFld.setText(work.getPath()); return null; });
    refused("Working directory must be an existing folder");

    // Once the folder exists the same path is accepted.
    work.mkdir();
    pressOK();
    // The setting is stored as an absolute path.
    assertEquals(work.getAbsolutePath(), new AdminTool(_folder).getSettings().getWorkingDirectory());
  }

  @Test
  public void checksSecurityOnlyWhenTurnedOn() throws Exception
  {
    // Turning PKI on enables the PKI panel, and an empty user certificate is refused.
    onEdt(() -> { _security._usePKIBox.doClick(); return null; });
    assertTrue(_security._pkiPanel.isEnabled());
    refused("Please specify the user certificate");

    // With PKI off again, OK passes without the certificate checks and saves "false".
    onEdt(() -> { _security._usePKIBox.doClick(); return null; });
    pressOK();
    assertEquals("false", new AdminTool(_folder).getSettings().get(SecurityPreferencePanel.PKI_ENABLED_KEY));
  }
}
