/*
 * A preferences page with one text field for the working directory. loadValues fills the field
 * from the settings. checkValues accepts only the path of an existing folder. storeValues keeps
 * that path, made absolute, under WORKING_DIRECTORY_KEY.
 */
package us.quadenia.admintool.client.gui;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JTextField;

import edu.uwf.utils.AppSettings;

import us.quadenia.admintool.client.AdminTool;

/**
 * Location Settings: the working directory, where the program keeps the certificates it writes.
 */
public class LocationPreferencePanel extends PreferencePanel
{
  JTextField _workingDirFld;


  public LocationPreferencePanel(AdminTool at)
  {
    super(at.getSettings());

    JLabel lbl = new JLabel("Working Directory:");
    _workingDirFld = new JTextField(30);
    // Keeps GridBagLayout from shrinking the field to almost nothing when the dialog is narrow.
    _workingDirFld.setMinimumSize(_workingDirFld.getPreferredSize());

    GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.WEST;
    c.gridx = 0;
    c.gridy = 0;
    c.insets = new Insets(0, 0, 0, 5);
    add(lbl, c);

    c.gridx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weightx = 1.0;
    c.insets = new Insets(0, 5, 0, 0);
    add(_workingDirFld, c);
  }

  public void loadValues()
  {
    _workingDirFld.setText(_settings.getWorkingDirectory());
  }

  public String checkValues()
  {
    String path = _workingDirFld.getText().trim();

    if (path.length() == 0)
      return "Please specify the working directory";
    // A relative path is checked against the process's current directory.
    if (!new File(path).isDirectory())
      return "Working directory must be an existing folder";

    return null;
  }

  public void storeValues()
  {
    // For example, "certs" is stored as that folder's full path under the current directory, so a
    // later change of current directory does not move it.
    String path = new File(_workingDirFld.getText().trim()).getAbsolutePath();
    _settings.put(AppSettings.WORKING_DIRECTORY_KEY, path);
  }
}
