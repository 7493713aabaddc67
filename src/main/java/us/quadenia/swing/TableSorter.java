package us.quadenia.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JLabel;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;

/**
 * A table model that shows its rows sorted. A click on a column header sorts the rows by that
 * column, a second click on the same header reverses them. Subclasses give their values in their
 * own order through getModelValueAt; every row index that a table passes in is in the shown order,
 * and modelIndex turns it into the subclass' order.
 */
public abstract class TableSorter extends AbstractTableModel
{
  protected abstract Object getModelValueAt(int modelRow, int column);

  public Object getValueAt(int row, int column)
  {
    return getModelValueAt(modelIndex(row), column);
  }

  public int modelIndex(int row)
  {
    // With no sort built yet, or for a row past the last sort, the index passes through unchanged.
    return _viewToModel != null && row < _viewToModel.length ? _viewToModel[row].intValue() : row;
  }

  /**
   * A linear search; a model row missing from the mapping comes back as it is.
   */
  public int viewIndex(int modelRow)
  {
    for (int i = 0; _viewToModel != null && i < _viewToModel.length; i++)
      if (_viewToModel[i].intValue() == modelRow)
        return i;
    return modelRow;
  }

  public int getSortColumn()
  {
    return _sortColumn;
  }

  public void setTableHeader(final JTableHeader header)
  {
    header.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent e)
      {
        // columnAtPoint gives -1 outside any column. The header index is then turned into a model
        // index, so a moved column still sorts its own data.
        int column = header.columnAtPoint(e.getPoint());
        if (column < 0)
          return;
        column = header.getColumnModel().getColumn(column).getModelIndex();
        // A new column starts ascending and the same column flips. Example: column 2 sorts
        // ascending, again descending, then column 3 ascending.
        _ascending = column != _sortColumn || !_ascending;
        _sortColumn = column;
        fireTableDataChanged();
      }
    });
  }

  /**
   * Sorts the rows again before the tables hear of any change.
   */
  public void fireTableChanged(TableModelEvent e)
  {
    // Every change, even a one-cell update, rebuilds the whole mapping, so it always matches
    // getRowCount.
    Integer[] rows = new Integer[getRowCount()];
    for (int i = 0; i < rows.length; i++)
      rows[i] = Integer.valueOf(i);
    // Unsorted (-1) keeps the model order. Arrays.sort on objects is stable, so equal rows also
    // keep model order.
    if (_sortColumn >= 0)
      Arrays.sort(rows, new Comparator()
      {
        public int compare(Object row1, Object row2)
        {
          int result = compareValues(getModelValueAt(((Integer) row1).intValue(), _sortColumn),
                                     getModelValueAt(((Integer) row2).intValue(), _sortColumn));
          return _ascending ? result : -result;
        }
      });
    _viewToModel = rows;
    super.fireTableChanged(e);
  }

  private static int compareValues(Object value1, Object value2)
  {
    // Labels compare by their text, so status cells sort by their words.
    if (value1 instanceof JLabel)
      value1 = ((JLabel) value1).getText();
    if (value2 instanceof JLabel)
      value2 = ((JLabel) value2).getText();
    if (value1 == null || value2 == null)
      return value1 == null ? (value2 == null ? 0 : -1) : 1;
    if (value1 instanceof Comparable && value1.getClass() == value2.getClass())
      return ((Comparable) value1).compareTo(value2);
    // Mixed or non-comparable types compare as text, so Integer 10 against String "9" puts "10"
    // first.
    return value1.toString().compareTo(value2.toString());
  }

  private Integer[] _viewToModel;
  private int _sortColumn = -1;
  private boolean _ascending = true;
}
