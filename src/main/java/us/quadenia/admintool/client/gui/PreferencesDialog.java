package us.quadenia.admintool.client.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import us.quadenia.admintool.util.SysUtils;

/**
 * The modal Preferences dialog: the preference tabs above OK and Cancel. OK stores the values of
 * every panel and saves the settings, but only when no panel finds a value that is not valid;
 * Cancel closes the dialog and stores nothing.
 */
public class PreferencesDialog extends JDialog
{
  PreferencesTabbedPane _prefsPane;


  public PreferencesDialog(PreferencesTabbedPane prefsPane, AdminToolWnd parent)
  {
    super(parent, "Preferences", true);
    _prefsPane = prefsPane;

    // the panels open their own dialogs (file choosers, passwords...) over this one
    PreferencePanel[] panels = _prefsPane.getPreferencePanels();
    for (int i = 0; i < panels.length; i++)
      panels[i].init(this);

    JButton okBtn = new JButton("OK");
    okBtn.addActionListener(new ActionListener()
    {public void actionPerformed(ActionEvent e) {doOKAction();}});
    JButton cancelBtn = new JButton("Cancel");
    cancelBtn.addActionListener(new ActionListener()
    {public void actionPerformed(ActionEvent e) {doCancelAction();}});

    JPanel btnPanel = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    btnPanel.add(okBtn, c);
    c.gridx = 1;
    c.insets = new Insets(0, 10, 0, 0);
    btnPanel.add(cancelBtn, c);

    getContentPane().setLayout(new GridBagLayout());
    c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.insets = new Insets(13, 13, 5, 13);
    getContentPane().add(_prefsPane, c);

    c.gridy = 1;
    c.anchor = GridBagConstraints.SOUTHEAST;
    c.fill = GridBagConstraints.NONE;
    c.weightx = 0.0;
    c.weighty = 0.0;
    c.insets = new Insets(5, 13, 13, 13);
    getContentPane().add(btnPanel, c);
    getRootPane().setDefaultButton(okBtn);

    pack();
  }

  /**
   * Fills the panels from the settings and shows the dialog; returns when it is closed.
   */
  public void showDlg()
  {
    // Reloaded on each show, so values left by a Cancel do not appear again.
    PreferencePanel[] panels = _prefsPane.getPreferencePanels();
    for (int i = 0; i < panels.length; i++)
      panels[i].loadValues();

    // Packed again because loaded values can change the panels' sizes.
    pack();
    SysUtils.centerDialog(this);
    // Blocks until OK or Cancel hides the modal dialog.
    setVisible(true);
  }

  private void doOKAction()
  {
    PreferencePanel[] panels = _prefsPane.getPreferencePanels();

    // Every page is checked before any is stored, so an invalid value leaves the settings as they
    // were. Only the first message is shown, and the dialog stays open.
    for (int i = 0; i < panels.length; i++) {
      String msg = panels[i].checkValues();
      if (msg != null) {
        JOptionPane.showMessageDialog(this, msg, "Invalid Parameters", JOptionPane.WARNING_MESSAGE);
        return;
      }
    }

    // Each page saves its own settings, so pages that share one AppSettings save it more than
    // once.
    for (int i = 0; i < panels.length; i++) {
      panels[i].storeValues();
      try {
        panels[i].getSettings().save();
      }
      catch (IOException e) {
        // A failed save is only printed; the other pages are still stored and the dialog closes.
        e.printStackTrace();
      }
    }

    setVisible(false);
  }

  private void doCancelAction()
  {
    // Nothing is stored, and the fields are reloaded next time.
    setVisible(false);
  }
}
