package us.quadenia.admintool.client.gui;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class AdminToolGUIHelper
{
  /**
   * Loads an icon shipped in the images folder beside this class.
   */
  public static ImageIcon getIcon(String name)
  {
    // The path is relative to this class's package, so the images must ship in that package
    // folder.
    return new ImageIcon(AdminToolGUIHelper.class.getResource("images/" + name));
  }

  /**
   * Draws a column header: its name on the header color, with the look's header border.
   */
  public static class MyTableHeaderRenderer extends DefaultTableCellRenderer
  {
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      // Passes false for selection and focus so a header never draws as selected.
      super.getTableCellRendererComponent(table, value, false, false, row, column);
      setBackground(UIManager.getColor("TableHeader.background"));
      setBorder(UIManager.getBorder("TableHeader.cellBorder"));
      return this;
    }
  }

  /**
   * Draws a cell whose value is a JLabel (the status column) with the table's selection colors.
   */
  public static class JLabelTableCellRenderer implements TableCellRenderer
  {
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      // Every value in this column must be a JLabel.
      JLabel label = (JLabel) value;
      // Made opaque so the background set below is painted.
      label.setOpaque(true);
      label.setFont(table.getFont());
      label.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
      label.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
      // Returns the label itself, so its text and icon come from the model.
      return label;
    }
  }
}
