package us.quadenia.admintool.client.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * The tabs of the preferences dialog, one preference panel in each.
 */
public class PreferencesTabbedPane extends JTabbedPane
{
  Vector<PreferencePanel> _panels = new Vector<PreferencePanel>();


  /**
   * Shows the panel in a tab of its own, placed in it with the given constraints.
   */
  public void addPreferencePanel(PreferencePanel panel, String title, GridBagConstraints cons)
  {
    // Wrapped in its own panel so that the constraints place the page inside its tab.
    JPanel tabPane = new JPanel(new GridBagLayout());
    tabPane.add(panel, cons);
    addTab(title, tabPane);
    _panels.add(panel);
  }

  /**
   * The panels in the order of their tabs.
   */
  public PreferencePanel[] getPreferencePanels()
  {
    // Returns a copy, so changing the array does not change the tabs.
    PreferencePanel[] panels = new PreferencePanel[_panels.size()];
    _panels.copyInto(panels);
    return panels;
  }
}
