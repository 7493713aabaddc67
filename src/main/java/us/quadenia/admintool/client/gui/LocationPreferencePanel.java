package us.quadenia.admintool.client.gui;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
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
    _workingDirFld.setMinimumSize(_workingDirFld.getPreferredSize());
    JButton browseBtn = new JButton("Browse...");
    browseBtn.addActionListener(new ActionListener()
    {public void actionPerformed(ActionEvent e) {doBrowseAction();}});

    GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.WEST;
    c.gridx = 0;
    c.gridy = 0;
    c.insets = new Insets(0, 0, 0, 5);
    add(lbl, c);

    c.gridx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weightx = 1.0;
    c.insets = new Insets(0, 5, 0, 5);
    add(_workingDirFld, c);

    c.gridx = 2;
    c.fill = GridBagConstraints.NONE;
    c.weightx = 0.0;
    c.insets = new Insets(0, 5, 0, 0);
    add(browseBtn, c);
  }

  private void doBrowseAction()
  {
    JFileChooser fileChooser = new JFileChooser(_workingDirFld.getText().trim());
    fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    fileChooser.setDialogTitle("Working Directory");

    if (fileChooser.showDialog(this, "OK") == JFileChooser.APPROVE_OPTION)
      _workingDirFld.setText(fileChooser.getSelectedFile().getPath());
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
    if (!new File(path).isDirectory())
      return "Working directory must be an existing folder";

    return null;
  }

  public void storeValues()
  {
    String path = new File(_workingDirFld.getText().trim()).getAbsolutePath();
    _settings.put(AppSettings.WORKING_DIRECTORY_KEY, path);
  }
}
