/*
 * Builds the admin tool's main Swing panel. It has two switchable server lists (directories of
 * places and places), a column of view buttons on the left and a bar of clickable labels
 * underneath. The bar labels, the option menu items and each table's popup menu all call the same
 * doAddAction, doEditAction, doDeleteAction, doOpenAction and refresh methods. Those methods act
 * on _currentView and the selected rows through ServerValidator, the ServerManager or the parent
 * window. changeView swaps the visible table pane and retargets menu texts, icons and tooltips,
 * while the selection and table-model listeners enable or disable edit, delete and open to match
 * the selected servers. getViewMenuItems must run before changeView or setIconsOnly is called,
 * because both update the items it creates.
 */
package us.quadenia.admintool.client.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import us.quadenia.admintool.client.AdminTool;
import us.quadenia.admintool.client.ServerManager;
import us.quadenia.admintool.client.ServerNode;
import us.quadenia.admintool.client.ServerValidator;
import us.quadenia.admintool.client.model.DirPlacesTableModel;
import us.quadenia.admintool.client.model.PlaceTableModel;
import us.quadenia.admintool.client.model.ServerTableModel;
import us.quadenia.admintool.util.SysUtils;
import us.quadenia.swing.TableSorter;

/**
 * The panel uses a two-row GridBagLayout: row 0 holds _pane (view buttons plus the current table
 * pane) and row 1 holds the buttons bar. Construction builds everything but never calls
 * changeView, so _currentView stays 0 until a caller does. Until then the view-dependent actions
 * fall through their if chains and do nothing.
 */
public class AdminToolGUI extends JPanel
{

  /**
   * CUSTOM_COLOR is the resting fill for the bar labels, pane headers and selected view buttons.
   * CUSTOM_COLOR_BACKGROUND is used only by MyLabelButton while a label is held down.
   */
  private static final Color CUSTOM_COLOR = new Color(225, 231, 237);
  private static final Color CUSTOM_COLOR_BACKGROUND = new Color(175, 181, 187);

  /**
   * View identifiers stored in _currentView and in each MyButton. They are separate from
   * PlaceTableModel's own view codes 1 and 2, which PlacesViewChooser uses for My Places and All
   * Places.
   */
  public static final int DIR_PLACES_VIEW = 1; public static final int PLACES_VIEW = 2;

  MyButton _bigDirPlacesBtn;
  MyButton _bigPlacesBtn;
  MyButton _smallDirPlacesBtn;
  MyButton _smallPlacesBtn;
  /**
   * _dirPlacesBtn and _placesBtn alias whichever button set is on screen: the big set by default,
   * the small set in icons-only mode. This way changeView always toggles the visible pair.
   */
  MyButton _dirPlacesBtn;
  MyButton _placesBtn;

  ImageIcon _bigDirPlacesIcon;
  ImageIcon _bigPlacesIcon;
  ImageIcon _smallDirPlacesIcon;
  ImageIcon _smallPlacesIcon;
  /**
   * Action icons come in place and directory variants, and changeView puts the pair matching the
   * view on the bar labels.
   */
  ImageIcon _addPlaceIcon;
  ImageIcon _editPlaceIcon;
  ImageIcon _deletePlaceIcon;
  ImageIcon _openPlaceIcon;
  ImageIcon _addDirIcon;
  ImageIcon _editDirIcon;
  ImageIcon _openDirIcon;
  ImageIcon _deleteDirIcon;
  /**
   * The two refresh frames are alternated on _refreshLbl while a full refresh runs.
   */
  ImageIcon _refresh1Icon;
  ImageIcon _refresh2Icon;
  ImageIcon _myPlacesIcon;
  ImageIcon _allPlacesIcon;

  /**
   * _pane holds the view button column at grid column 0 and the current table pane at column 1.
   */
  JPanel _bigBtnsPane;
  JPanel _smallBtnsPane;
  JPanel _pane;
  JPanel _dirPlacesPane;
  JPanel _placesPane;

  JTable _dirPlacesTable;
  JTable _placesTable;

  /**
   * The bar labels act as buttons through MyLabelButton. In icons-only mode their text is cleared,
   * and only in that mode do they carry tooltips.
   */
  JPanel _btnsBarPane;
  JLabel _addLbl;
  JLabel _editLbl;
  JLabel _deleteLbl;
  JLabel _refreshLbl;
  JLabel _openLbl;
  JCheckBox _iconsOnlyBox;

  AdminToolWnd _parent;
  AdminTool _at;
  /**
   * Holds the last value passed to changeView, and 0 before the first call.
   */
  int _currentView;
  // View and option menu items
  JCheckBoxMenuItem _iconsOnlyMI;
  /**
   * These items are created by getViewMenuItems, not by the constructor, so changeView and
   * setIconsOnly depend on that method having run.
   */
  JCheckBoxMenuItem _viewPlaceMI;
  JCheckBoxMenuItem _viewDirPlacesMI;
  /**
   * Created in initOptionsMenuItems during construction. Add, edit, delete and open start without
   * text until changeView names them for the view.
   */
  JMenuItem _addMI;
  JMenuItem _editMI;
  JMenuItem _deleteMI;
  JMenuItem _openMI;
  JMenuItem _refreshMI;
  JMenuItem _prefsMI;

  /**
   * Built once by initPreferences and reused by every Preferences menu action.
   */
  PreferencesDialog _prefsDlg;


  /**
   * The models are cast to ServerTableModel by the renderers, listeners and actions. The places
   * model is also cast to PlaceTableModel by the popup and the view chooser. _parent and _at are
   * assigned first because both init methods pass them on.
   */
  public AdminToolGUI(AdminTool atool, AdminToolWnd parent, TableModel dirsPlacesModel, TableModel placesModel)
  {
    super(new GridBagLayout());
    _parent = parent;
    _at = atool;
  	initComponents(dirsPlacesModel, placesModel);  
  	initPreferences();
  }


  /**
   * Swaps between the big captioned view buttons and the small icon-only ones, and between
   * captioned and text-less bar labels. The newly shown pair copies the selection state of the
   * pair being hidden, so the current view stays highlighted. The alias fields are repointed so
   * that later changeView calls act on what is visible.
   */
  public void setIconsOnly(boolean value)
  {
    // These are the same cell the view button pane gets in initComponents (column 0, row 0), so
    // the swapped pane takes the place of the one removed.
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;

    if (value) {
      // show small icons
      _pane.remove(_bigBtnsPane);
      _pane.add(_smallBtnsPane, gridBagConstraints);

      _iconsOnlyMI.setSelected(true);

      _dirPlacesBtn = _smallDirPlacesBtn;
      _placesBtn = _smallPlacesBtn;
      _dirPlacesBtn.setSelected(_bigDirPlacesBtn.isSelected());
      _placesBtn.setSelected(_bigPlacesBtn.isSelected());
      _addLbl.setText(null); _editLbl.setText(null); _deleteLbl.setText(null); _refreshLbl.setText(null); _openLbl.setText(null);

      // With the text gone, tooltips become the only label for each action.
      setToolTipTexts(true);
    }
    else {
      // show verbose
      _pane.remove(_smallBtnsPane);
      _pane.add(_bigBtnsPane, gridBagConstraints);

      _iconsOnlyMI.setSelected(false);

      _dirPlacesBtn = _bigDirPlacesBtn;
      _placesBtn = _bigPlacesBtn;
      _dirPlacesBtn.setSelected(_smallDirPlacesBtn.isSelected());
      _placesBtn.setSelected(_smallPlacesBtn.isSelected());

      _addLbl.setText("Add..."); _editLbl.setText("Edit..."); _deleteLbl.setText("Delete"); _refreshLbl.setText("Refresh"); _openLbl.setText("Open");

      setToolTipTexts(false);
    }
    // Removing and adding children needs revalidate to redo the layout and repaint to clear what
    // the old pane painted.
    _pane.revalidate();
    _pane.repaint();

    // When this method is called from the menu item, this change fires the checkbox's item
    // listener, which calls setIconsOnly again with the same value. In that second pass the box
    // already holds the value, so no further event follows.
    _iconsOnlyBox.setSelected(value);
  }

  /**
   * The checkbox is the single source of truth for the mode, and setIconsOnly keeps the menu item
   * and button sets in step with it.
   */
  public boolean isIconsOnly()
  {
    return _iconsOnlyBox.isSelected();
  }

  public int getCurrentView()
  {
    return _currentView;
  }

  /**
   * Returns the items built in initOptionsMenuItems in menu order, open first and preferences
   * last, with a new separator on each call. The items themselves are the same instances every
   * time, so a menu built from them picks up the enabling done by changeView and the selection
   * listener.
   */
  public Vector getOptionsMenuItems()
  {
    Vector optionsMenuItems = new Vector();

    optionsMenuItems.add(_openMI);
    optionsMenuItems.add(_addMI);
    optionsMenuItems.add(_editMI);
    optionsMenuItems.add(_deleteMI);
    optionsMenuItems.add(_refreshMI);
    optionsMenuItems.add(new JSeparator());
    optionsMenuItems.add(_prefsMI);

    return optionsMenuItems;
  }


  /**
   * Wires each option item to the same action methods the bar labels and popups use. Refresh here
   * always refreshes every server, unlike the popup refresh, which checks only the selected rows
   * when there are any.
   */
  public void initOptionsMenuItems()
  {
    _addMI = new JMenuItem();
    _editMI = new JMenuItem();
    _deleteMI = new JMenuItem();
    _openMI = new JMenuItem();
    _refreshMI = new JMenuItem("Refresh");
    _prefsMI = new JMenuItem("Preferences...");

    _addMI.addActionListener(new java.awt.event.ActionListener()
    {public void actionPerformed(ActionEvent e) {doAddAction();}});
    _editMI.addActionListener(new java.awt.event.ActionListener()
    {public void actionPerformed(ActionEvent e) {doEditAction();}});
    _deleteMI.addActionListener(new java.awt.event.ActionListener()
    {public void actionPerformed(ActionEvent e) {doDeleteAction();}});
    _openMI.addActionListener(new java.awt.event.ActionListener()
    {public void actionPerformed(ActionEvent e) {doOpenAction();}});
    _refreshMI.addActionListener(new java.awt.event.ActionListener()
    {public void actionPerformed(ActionEvent e){doRefreshAllAction();}});
    _prefsMI.addActionListener(new java.awt.event.ActionListener()
    {public void actionPerformed(ActionEvent e){doPreferencesAction();}});
  }

  /**
   * Creates new view items on each call and stores them in fields, so only the items from the
   * latest call are kept in sync by changeView and setIconsOnly.
   */
  public Vector getViewMenuItems()
  {
    _viewPlaceMI = new JCheckBoxMenuItem("Places");
    // Clicking a checked JCheckBoxMenuItem unchecks it. When the view is already current, the
    // listener therefore checks it again instead of switching.
    _viewPlaceMI.addActionListener(new java.awt.event.ActionListener() 
    {public void actionPerformed(ActionEvent e) {if (getCurrentView() != PLACES_VIEW) changeView(PLACES_VIEW); else _viewPlaceMI.setSelected(true);}});
    _viewDirPlacesMI = new JCheckBoxMenuItem("Directories of Places");
    _viewDirPlacesMI.addActionListener(new java.awt.event.ActionListener()
    {public void actionPerformed(ActionEvent e) {if (getCurrentView() != DIR_PLACES_VIEW) changeView(DIR_PLACES_VIEW); else _viewDirPlacesMI.setSelected(true);}});

    JSeparator separator = new JSeparator();

    _iconsOnlyMI = new JCheckBoxMenuItem("Show Icons Only");
    // Toggles from the checkbox state rather than from this item's own state, and setIconsOnly
    // then brings the item back in line.
    _iconsOnlyMI.addActionListener(new java.awt.event.ActionListener()
    {public void actionPerformed(ActionEvent e)
    {setIconsOnly(!isIconsOnly());}});

    Vector viewMenuItems = new Vector();

    viewMenuItems.add(_viewPlaceMI);
    viewMenuItems.add(_viewDirPlacesMI);
    viewMenuItems.add(separator);
    viewMenuItems.add(_iconsOnlyMI);

    return viewMenuItems;
  }

  /**
   * With show true, the tooltips name each action for the current view, and refresh always reads
   * Refresh All. For a view other than the two known ones, only the refresh tooltip is set. With
   * show false, every bar tooltip is removed.
   */
  private void setToolTipTexts(boolean show)
  {
    int currentView = getCurrentView();
    
    if (show) {
      if (currentView == DIR_PLACES_VIEW) {
        _addLbl.setToolTipText("Add Directory of Places"); _editLbl.setToolTipText("Edit Directory of Places");
        _deleteLbl.setToolTipText("Delete Directory of Places"); _openLbl.setToolTipText("Open Directory of Places");
      } else
        if (currentView == PLACES_VIEW) {
          _addLbl.setToolTipText("Add Place"); _editLbl.setToolTipText("Edit Place");
          _deleteLbl.setToolTipText("Delete Place(s)"); _openLbl.setToolTipText("Open Place");
         }          
      _refreshLbl.setToolTipText("Refresh All");
    } 
    else {
      _addLbl.setToolTipText(null); _editLbl.setToolTipText(null); _deleteLbl.setToolTipText(null);
      _refreshLbl.setToolTipText(null); _openLbl.setToolTipText(null);
    }
  }


  private void doAddAction()
  {
    // The string passed to ServerValidator selects the server kind: ServerManager.DIR_PLACES for
    // directories of places and ServerManager.PLACE for places. Any other view value does nothing.
    if (_currentView == DIR_PLACES_VIEW)
      new ServerValidator(_parent, "Add Directory of Places", ServerManager.DIR_PLACES, null, _at).start();
    else
      if (_currentView == PLACES_VIEW)
        new ServerValidator(_parent, "Add Place", ServerManager.PLACE, null, _at).start();      
  }

  /**
   * Edits only the row returned by getSelectedRow, the lowest selected index, even when several
   * rows are selected. Its ServerNode is passed so ServerValidator starts from the existing entry,
   * whereas the add path passes null. With no selection nothing happens.
   */
  private void doEditAction()
  {
    if (_currentView == PLACES_VIEW) {
      int index = _placesTable.getSelectedRow();
      if (index >= 0) {
        ServerNode serverNode = ((ServerTableModel) _placesTable.getModel()).getRow(index);
        new ServerValidator(_parent, "Edit Place", ServerManager.PLACE, serverNode, _at).start();
      }
    } else
      if (_currentView == DIR_PLACES_VIEW) {
        int index = _dirPlacesTable.getSelectedRow();
        if (index >= 0) {
          ServerNode serverNode = ((ServerTableModel) _dirPlacesTable.getModel()).getRow(index);
          new ServerValidator(_parent, "Edit Directory of Places", ServerManager.DIR_PLACES, serverNode, _at).start();
        }
      }
  }

  /**
   * Opens one server in the parent window. In the places view, a server that is neither up nor
   * preferred gets a status check instead and the method returns. A preferred server that is down
   * falls through with isUp false, so nothing opens. Directories open only when up and are never
   * checked here. The title passed on is column 1 of the row, the name column in both tables.
   */
  private void doOpenAction()
  {
    boolean isUp = false;
    ServerNode serverNode = null;
    int index = -1, viewType = 0;
    String title = "";

    if (_currentView == PLACES_VIEW) {
      index = _placesTable.getSelectedRow();
      if (index >= 0) {
        ServerTableModel model = ((ServerTableModel) _placesTable.getModel());
        serverNode = model.getRow(index);

        // Status is compared with the exact string "up", and any other value counts as not up.
        isUp = serverNode.getServerInfo().getStatus().equals("up");
        if (!isUp && !serverNode.getServerInfo().isPreferred()) {
          _at.getServerManager().checkStatus(serverNode.getServerEntry());
          return;
        }
        viewType = PLACES_VIEW;
        title = (String) model.getValueAt(index, 1);
      }
    } else if (_currentView == DIR_PLACES_VIEW) {
        index = _dirPlacesTable.getSelectedRow();
        if (index >= 0) {
          ServerTableModel model = ((ServerTableModel) _dirPlacesTable.getModel());
          serverNode = model.getRow(index);

          isUp = serverNode.getServerInfo().getStatus().equals("up");
          viewType = DIR_PLACES_VIEW;
          title = (String) model.getValueAt(index, 1);
        }
      }

    // isUp stays false for an empty selection or an unknown view, so doOpen is reached only after
    // a node and title were taken from a row.
    if (isUp)
      _parent.doOpen(serverNode, title, viewType);
  }

  /**
   * Asks for confirmation, then hands each chosen server's info to ServerManager.removeServer
   * instead of editing the table model. More than one selected row gets a generic prompt; a single
   * row gets a prompt naming it.
   */
  private void doDeleteAction()
  {  
    if (_currentView == DIR_PLACES_VIEW) {
      // get the table model
      ServerTableModel model = ((ServerTableModel) _dirPlacesTable.getModel());
      if (_dirPlacesTable.getSelectedRowCount() > 1) {
        int result = JOptionPane.showConfirmDialog(_parent,"Do you want to delete all selected Directories of Places?","Delete Directories of Places",JOptionPane.YES_NO_OPTION);
        if ( result == JOptionPane.YES_OPTION ) {
          // multiselection
          int[] rows = _dirPlacesTable.getSelectedRows();
          // Nodes are taken from all indices before any removal, so rows shifting during a removal
          // cannot change which servers the remaining indices pick.
          ServerNode[] serverNodes = new ServerNode[rows.length];

          // prepare the list of selected rows to be deleted
          for(int i = 0; i < rows.length; i++)
            serverNodes[i] = model.getRow(rows[i]);

          // delete the rows from the model
          for(int i = 0; i < serverNodes.length; i++) {
        	 _at.getServerManager().removeServer(serverNodes[i].getServerInfo());
          }
        }
      }
      else {
        // single row
        int row = _dirPlacesTable.getSelectedRow();
        // The prompt names the server by column 1 of the selected row.
        int result = JOptionPane.showConfirmDialog(_parent,"Do you want to delete the Directory of Places " + model.getValueAt(row, 1) + "?","Delete Directory of Places",JOptionPane.YES_NO_OPTION);
        if (result == JOptionPane.YES_OPTION ) {
          ServerNode serverNode = model.getRow(row);
          _at.getServerManager().removeServer(serverNode.getServerInfo());
        }
      }
    }
    else
      if (_currentView == PLACES_VIEW) {
        // get the table model
        ServerTableModel model = ((ServerTableModel) _placesTable.getModel());
        if (_placesTable.getSelectedRowCount() > 1) {
          int result = JOptionPane.showConfirmDialog(_parent,"Do you want to delete all selected Places?","Delete Places",JOptionPane.YES_NO_OPTION);
          if ( result == JOptionPane.YES_OPTION ) {
            // multiselection
            int[] rows = _placesTable.getSelectedRows();
            ServerNode[] serverNodes = new ServerNode[rows.length];

            // prepare the list of selected rows to be deleted
            for(int i = 0; i < rows.length; i++)
              serverNodes[i] = model.getRow(rows[i]);

            // delete the rows from the model
            for(int i = 0; i < serverNodes.length; i++) {
        	  _at.getServerManager().removeServer(serverNodes[i].getServerInfo());
            }
          }
        }
        else {
          // single row
          int row = _placesTable.getSelectedRow();
          int result = JOptionPane.showConfirmDialog(_parent,"Do you want to delete the Place " + model.getValueAt(row, 1) + "?","Delete Place",JOptionPane.YES_NO_OPTION);
          if (result == JOptionPane.YES_OPTION) {
            ServerNode serverNode = model.getRow(row);
            _at.getServerManager().removeServer(serverNode.getServerInfo());
          }
        }
      }
  }

  /**
   * Moves the selected places into or out of My Places, with the direction taken from the places
   * model's view. In view 2 (All Places) setPreferred is true, so the places are added. In view 1
   * (My Places) it is false, so they are removed. Example: in All Places with rows 0 and 3
   * selected, both nodes get setPreferred(..., true). Both popup move commands call this, and the
   * popup shows only the item that fits the view.
   */
  private void doMoveAction()
  {
    PlaceTableModel model = (PlaceTableModel) _placesTable.getModel();
    boolean setPreferred = model.getView() == 2;

    // moves selected places to the other view
    if (_placesTable.getSelectedRowCount() > 0) {
      // multiselection
      int[] rows = _placesTable.getSelectedRows();
      // As in doDeleteAction, indices are turned into nodes first, so later calls still reach the
      // servers that were selected.
      ServerNode[] serverNodes = new ServerNode[rows.length];

      // prepare the list of selected rows to be moved
      for(int i = 0; i < rows.length; i++)
        serverNodes[i] = model.getRow(rows[i]);

      // move rows
      for(int i = 0; i < serverNodes.length; i++)
        _at.getServerManager().setPreferred(serverNodes[i].getServerEntry().getServiceType(), serverNodes[i].getServerEntry(),setPreferred);
    }
  }

  /**
   * Re-checks the status of only the selected rows in the current view's table. With no selection
   * it does nothing, which is why the popups call doRefreshAllAction in that case.
   */
  private void doRefreshAction()
  {
    JTable table;
    if(_currentView==DIR_PLACES_VIEW)
      table = _dirPlacesTable;
    else if(_currentView==PLACES_VIEW)
      table = _placesTable;
    else
      return;

  	ServerTableModel model = ((ServerTableModel) table.getModel());
  	if (table.getSelectedRowCount() > 0) {
      // multiselection
      int[] rows = table.getSelectedRows();
      ServerNode serverNode;
  	  for(int i = 0; i < rows.length; i++) {
   	    serverNode = model.getRow(rows[i]);
        _at.getServerManager().checkStatus(serverNode.getServerEntry());
      }
    }
  }

  /**
   * Refreshes every server on a new thread, leaving the event dispatch thread free to repaint
   * _refreshLbl while the two icons alternate. The animation is stopped once refreshAll returns.
   * Each call starts its own thread and animator.
   */
  private void doRefreshAllAction()
  {
    // create a refresh1/refresh2 image rotation
    Vector v=new Vector();
    v.add(_refresh2Icon);
    v.add(_refresh1Icon);
    Runnable r=new Runnable()
    {
      public void run()
      {
        Animator a=new Animator(_refreshLbl, v, null);
        a.startAnimation(250);
        _at.getServerManager().refreshAll();
        a.stopAnimation();
      }
    };
    Thread t=new Thread(r);
    t.start();
  }

  /**
   * Reuses the single dialog built in initPreferences.
   */
  private void doPreferencesAction()
  {
    _prefsDlg.showDlg();    
  }


  /**
   * The build order matters. Icons must exist before the buttons and panes that show them, and the
   * option menu items before the table listeners that enable them. Both button panes must exist
   * before the alias fields point at the big pair. Only the big button pane and the directories
   * pane are placed in _pane here.
   */
  private void initComponents(TableModel dirsPlacesModel, TableModel placesModel)
  {
    GridBagConstraints gridBagConstraints;

    // first load the icons
  	loadIcons();
    initOptionsMenuItems();

  	// then big and small button panes
    createBtnsPanes();
    _dirPlacesBtn = _bigDirPlacesBtn;
    _placesBtn = _bigPlacesBtn;

    // then the panels
    createPanes(dirsPlacesModel, placesModel);

    // then the buttons bar
    createBtnsBarPane();

  	_pane = new JPanel(new GridBagLayout());

  	// first put the view buttons pane on the left
    // gridBag Constraints for _bigBtnsPane
  	gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = GridBagConstraints.NONE;
    gridBagConstraints.weightx = 0;
    gridBagConstraints.weighty = 0;
    gridBagConstraints.insets = new Insets(0,0,0,0); // space around component
    // Column 0 holds the view buttons at their natural size with no weight, so all extra space
    // goes to the table pane.
    _pane.add(_bigBtnsPane, gridBagConstraints);

    // gridBag Constraints for _dirPlacePane
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 1;
    gridBagConstraints.weighty = 1;
    gridBagConstraints.insets = new Insets(0,0,0,0); // space around component
    // Column 1 takes all spare width and height, and changeView later replaces this pane using the
    // same cell.
    _pane.add(_dirPlacesPane, gridBagConstraints);

    // gridBag Constraints for _pane
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.insets = new Insets(5,5,0,5); // space around component
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    // Row 0 of the panel grows with the window in both directions.
    gridBagConstraints.weightx = 1;
    gridBagConstraints.weighty = 1;
    // set properties of top panel
    add(_pane, gridBagConstraints);

    // gridBag Constraints for buttons pane
    gridBagConstraints = new GridBagConstraints();
    // The bar sits in row 1 with weighty 0, so it keeps its height and only stretches
    // horizontally.
    gridBagConstraints.insets = new Insets(0,5,5,5); // space around component
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1;
    gridBagConstraints.weighty = 0;
    add(_btnsBarPane, gridBagConstraints);

    // select the apprpriate button
    _dirPlacesBtn.setSelected(true);
  }


  /**
   * Creates the two preference panels, each given _at, and the dialog parented to the window. The
   * same constraints object is passed for both panels.
   */
  private void initPreferences()
  {   
    // create the preferences tabbed pane
    PreferencesTabbedPane prefsPane = new PreferencesTabbedPane();

    // some gridbag constraints
    GridBagConstraints cons = new GridBagConstraints();
    cons.gridy = 0;
    cons.gridx = 0;
    cons.anchor = GridBagConstraints.NORTHWEST;
    cons.weightx = 1.0;
    cons.weighty = 1.0;
    cons.insets = new Insets(13, 13, 13, 13);

    // add two preferences panels to it
    prefsPane.addPreferencePanel(new LocationPreferencePanel(_at), "Location Settings", cons);
    prefsPane.addPreferencePanel(new SecurityPreferencePanel(_at), "Security Settings", cons);

    // preferences dialog
    _prefsDlg = new PreferencesDialog(prefsPane, _parent);
  }

  /**
   * Loads every icon once by file name through AdminToolGUIHelper.getIcon, so the fields are ready
   * before any component uses them.
   */
  private void loadIcons()
  {
    _smallDirPlacesIcon = AdminToolGUIHelper.getIcon("smallDirectoriesIcon.gif");
    _smallPlacesIcon = AdminToolGUIHelper.getIcon("smallPlacesIcon.gif");
    _bigDirPlacesIcon = AdminToolGUIHelper.getIcon("bigDirectoriesIcon.gif");
    _bigPlacesIcon = AdminToolGUIHelper.getIcon("bigPlacesIcon.gif");

    _addPlaceIcon = AdminToolGUIHelper.getIcon("AddPlace.gif");
    _editPlaceIcon = AdminToolGUIHelper.getIcon("upPlace.gif");
    _openPlaceIcon = AdminToolGUIHelper.getIcon("OpenPlace.gif");

    _addDirIcon = AdminToolGUIHelper.getIcon("AddDirectory.gif");
    _editDirIcon = AdminToolGUIHelper.getIcon("upDirectory.gif");
    _openDirIcon = AdminToolGUIHelper.getIcon("OpenDirectory.gif");

    _deletePlaceIcon = AdminToolGUIHelper.getIcon("RemovePlace.gif");
    _deleteDirIcon = AdminToolGUIHelper.getIcon("RemoveDirectory.gif");

    _refresh1Icon = AdminToolGUIHelper.getIcon("Refresh1.gif");
    _refresh2Icon = AdminToolGUIHelper.getIcon("Refresh2.gif");

    _myPlacesIcon = AdminToolGUIHelper.getIcon("myPlaces.gif");
    _allPlacesIcon = AdminToolGUIHelper.getIcon("allPlaces.gif");
  }

  /**
   * Builds the two view button sets: big with icon and caption, small with icon only. Each pair
   * goes into its own pane, and only one pane is on screen at a time.
   */
  private void createBtnsPanes()
  {
    // create the big and the small view buttons, each set in its own pane
    Vector btnsList = new Vector(2);

    _bigDirPlacesBtn = new MyButton("Directories", "of Places", _bigDirPlacesIcon, DIR_PLACES_VIEW);
    _bigPlacesBtn = new MyButton("Places", null, _bigPlacesIcon, PLACES_VIEW);
    btnsList.add(_bigDirPlacesBtn); btnsList.add(_bigPlacesBtn);
    _bigBtnsPane = createBtnPane(btnsList);

    _smallDirPlacesBtn = new MyButton(null, null, _smallDirPlacesIcon, DIR_PLACES_VIEW);
    _smallPlacesBtn = new MyButton(null, null, _smallPlacesIcon, PLACES_VIEW);
    btnsList = new Vector(2);
    btnsList.add(_smallDirPlacesBtn); btnsList.add(_smallPlacesBtn);
    _smallBtnsPane = createBtnPane(btnsList);
  }

  /**
   * Sizes every button to the same square, whose side is the largest preferred width or height
   * among them, then stacks them in a column. Example: preferred sizes 80x60 and 50x70 give
   * maxSize 80, so both become 80x80. Setting the minimum as well stops GridBagLayout from
   * shrinking a button below that square when space is short.
   */
  private JPanel createBtnPane(Vector buttons)
  {
    // preferred size is computed automatically to fit all of the
    // buttons' text & icon

    Dimension prefSize;
    Dimension commonPreferredSize;
    int maxSize = 0;

    // compute the biggest preferredSize of the buttons
    MyButton button;
    Iterator it = buttons.iterator();
    while (it.hasNext()) {
      button = (MyButton) it.next();

      prefSize = button.getPreferredSize();
      if(prefSize.width > maxSize)
        maxSize = prefSize.width;
      if(prefSize.height > maxSize)
        maxSize = prefSize.height;
    }

    JPanel btnsPanel = new JPanel(new GridBagLayout());
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.weightx = 1;

    // set the preferredSize of all buttons to be maxSize
    it = buttons.iterator();
    commonPreferredSize = new Dimension(maxSize, maxSize);
    while (it.hasNext()) {
      button = (MyButton) it.next();
      button.setPreferredSize(commonPreferredSize);
      button.setMinimumSize(commonPreferredSize);
      btnsPanel.add(button, gridBagConstraints);
      gridBagConstraints.gridy += 1;
      // The insets are set after the first add, so the first button sits flush at the top and each
      // later one gets a 5 pixel gap above it.
      gridBagConstraints.insets = new Insets(5,0,0,0);
    }

    return btnsPanel;
  }

  /**
   * Builds the white bar with the icons-only checkbox on the left and five MyLabelButtons on the
   * right. Clicks go through mouseClicked listeners that check isEnabled first, because a disabled
   * JLabel still receives mouse events.
   */
  private void createBtnsBarPane()
  {
    GridBagConstraints gridBagConstraints = new GridBagConstraints();

    _btnsBarPane = new JPanel(new GridBagLayout());
    _btnsBarPane.setBackground(Color.white);
    _btnsBarPane.setBorder(BorderFactory.createLineBorder(Color.white));
    
    // set the tooltip initial delay to 1000ms
    ToolTipManager ttm = ToolTipManager.sharedInstance();
    // The ToolTipManager is shared, so this delay applies to every tooltip in the application, not
    // just this bar.
    ttm.setInitialDelay(1000);

    _iconsOnlyBox = new JCheckBox("Icons only");
    _addLbl = new MyLabelButton("Add..."); _editLbl = new MyLabelButton("Edit...");
    _deleteLbl = new MyLabelButton("Delete"); _refreshLbl = new MyLabelButton("Refresh");
    _openLbl = new MyLabelButton("Open");

    // Edit, delete and open wait for a row selection, and the selection listener turns them on.
    _editLbl.setEnabled(false); _deleteLbl.setEnabled(false); _openLbl.setEnabled(false);

    _iconsOnlyBox.setBackground(AdminToolGUI.CUSTOM_COLOR);
    _iconsOnlyBox.setOpaque(true);
    // The matte borders paint in the bar colour and act as padding. MyLabelButton casts each
    // label's border to MatteBorder and recolours it while pressed, so these must stay
    // MatteBorders.
    _addLbl.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 10, CUSTOM_COLOR));
    _editLbl.setBorder(BorderFactory.createMatteBorder(0, 10, 0, 10, CUSTOM_COLOR));
    _deleteLbl.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 10, CUSTOM_COLOR));
    _refreshLbl.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 10, CUSTOM_COLOR));
    _openLbl.setBorder(BorderFactory.createMatteBorder(0, 10, 0, 10, CUSTOM_COLOR));
    _iconsOnlyBox.setFocusPainted(false); // get rid of an ugly focus
    // The initial icons are the directory variants, matching the directories pane that is shown
    // first.
    _addLbl.setIcon(_addDirIcon); _editLbl.setIcon(_editDirIcon); _deleteLbl.setIcon(_deleteDirIcon); _refreshLbl.setIcon(_refresh1Icon); _openLbl.setIcon(_openDirIcon);


    JPanel btnsPanel = new JPanel(new GridBagLayout());
    btnsPanel.setBackground(AdminToolGUI.CUSTOM_COLOR);

    // first add the icons only box to its own panel
    gridBagConstraints.weightx = 1;
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    // weightx 1 on the checkbox panel in column 0 takes the spare width and pushes the five labels
    // to the right end of the bar.
    btnsPanel.add(_iconsOnlyBox, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.weightx = 1;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.gridx = 0;
    _btnsBarPane.add(btnsPanel, gridBagConstraints);
    // add the rest
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 0; gridBagConstraints.gridx++;
    // A 1 pixel right inset lets the white bar show through as a divider between labels. The last
    // label, open, gets none.
    gridBagConstraints.insets = new Insets(0,0,0,1);
    _btnsBarPane.add(_addLbl, gridBagConstraints); gridBagConstraints.gridx++;
    _btnsBarPane.add(_editLbl, gridBagConstraints); gridBagConstraints.gridx++;
    _btnsBarPane.add(_deleteLbl, gridBagConstraints); gridBagConstraints.gridx++;
    _btnsBarPane.add(_refreshLbl, gridBagConstraints); gridBagConstraints.gridx++;
    gridBagConstraints.insets = new Insets(0,0,0,0);
    _btnsBarPane.add(_openLbl, gridBagConstraints);

     // add a listener to allow buttons single click 
    _addLbl.addMouseListener(new MouseAdapter()
    { public void mouseClicked(MouseEvent e) {
        if (_addLbl.isEnabled())
          doAddAction();
        }
    });
    _editLbl.addMouseListener(new MouseAdapter()
    { public void mouseClicked(MouseEvent e) {
        if (_editLbl.isEnabled())
          doEditAction();
        }
    });
    _deleteLbl.addMouseListener(new MouseAdapter()
    { public void mouseClicked(MouseEvent e)
        {if (_deleteLbl.isEnabled())
          doDeleteAction();
        }
    });
    _refreshLbl.addMouseListener(new MouseAdapter()
    { public void mouseClicked(MouseEvent e) {
        if (_refreshLbl.isEnabled())
          doRefreshAllAction();
        }
    });
    _openLbl.addMouseListener(new MouseAdapter()
    { public void mouseClicked(MouseEvent e) {
        if (_openLbl.isEnabled())
          doOpenAction();
        }
    });
    // A click on the box passes its new state straight to setIconsOnly. Item listeners fire only
    // on real state changes, which keeps the call from setIconsOnly's own setSelected from
    // looping.
    _iconsOnlyBox.addItemListener(new ItemListener()
    {public void itemStateChanged(ItemEvent e)
    {setIconsOnly(_iconsOnlyBox.isSelected());
    }});
  }

  /**
   * Builds both table panes, though only the directories pane is placed on screen by
   * initComponents. Each pane has a header in row 0 (a label for directories, the My/All Places
   * chooser for places) and a scrolling table in row 1. Both tables get a selection listener for
   * action enabling, but only the places model gets a table-model listener.
   */
  private void createPanes(TableModel dirsPlacesModel, TableModel placesModel)
  {
    GridBagConstraints gridBagConstraints;

    // create the panel & header pane
    _dirPlacesPane = new JPanel(new GridBagLayout());
    _placesPane = new JPanel(new GridBagLayout());
    _dirPlacesPane.setBorder(BorderFactory.createLineBorder(Color.white));
    _placesPane.setBorder(BorderFactory.createLineBorder(Color.white));
    _dirPlacesPane.setBackground(Color.white);
    _placesPane.setBackground(Color.white);

    JLabel dirPlacesLbl = new JLabel("Directories of Places");
    PlacesViewChooser placesViewChooser = new PlacesViewChooser();

    dirPlacesLbl.setBackground(AdminToolGUI.CUSTOM_COLOR);
    placesViewChooser.setBackground(AdminToolGUI.CUSTOM_COLOR);
    dirPlacesLbl.setIcon(_smallDirPlacesIcon);
    dirPlacesLbl.setOpaque(true);
    dirPlacesLbl.setBorder(BorderFactory.createMatteBorder(3, 3, 3, 3, CUSTOM_COLOR));

    // configure the placesPane
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    _placesPane.add(placesViewChooser, gridBagConstraints);
    
    // configure the dirPlacesPane
    gridBagConstraints.weightx = 1;
    gridBagConstraints.insets = new Insets(0,0,0,0); // space around component
    _dirPlacesPane.add(dirPlacesLbl, gridBagConstraints);

    // create the tables
    _placesTable = createPlacesTable(placesModel);
    _placesTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    _placesTable.setBorder(null);
    _placesTable.setShowGrid(false);
    _placesTable.getTableHeader().setDefaultRenderer(new AdminToolGUIHelper.MyTableHeaderRenderer());

    // A double click opens the row. The popup is checked on both press and release because
    // platforms differ on which of the two is the popup trigger.
    _placesTable.addMouseListener(new MouseAdapter()
    {
      // One popup per table, created with the listener and reused for every right click.
      JPopupMenu _popupMenu = new PlacesPopupMenu();

      public void mouseClicked(MouseEvent e)
      {
        if (e.getClickCount() == 2)
          doOpenAction();    
      }

      public void mousePressed(MouseEvent e)
      {
        if (e.isPopupTrigger()) {
          doPopupAction(e);
        }
      }
      public void mouseReleased(MouseEvent e)
      {
        if (e.isPopupTrigger()) {
          doPopupAction(e);
        }
      }

      // A right click on a row that is already selected keeps the whole selection, so popup
      // actions apply to all of it. A right click on an unselected row selects only that row, and
      // a click below the rows clears the selection. Example: with rows 1 to 3 selected, a click
      // on row 2 keeps 1 to 3, while a click on row 5 leaves only 5 selected.
      private void doPopupAction(MouseEvent e)
      {
          int index = _placesTable.rowAtPoint(new Point(e.getX(), e.getY()));              
          // edit the popup if right-clicked in the body of the table
          if (index >= 0) {
            if (_placesTable.getSelectedRowCount() > 0) {
              boolean clickedRowSelected = false;
              for (int i=0;i<_placesTable.getSelectedRowCount();i++)
                if (index == _placesTable.getSelectedRows()[i])
                  clickedRowSelected = true;
              if (!clickedRowSelected)
                _placesTable.getSelectionModel().setSelectionInterval(index, index);
            }
            else
              _placesTable.getSelectionModel().setSelectionInterval(index, index);
          }
          else
            _placesTable.clearSelection();
          _popupMenu.show(e.getComponent(), e.getX(), e.getY());
      }
    });

    // Selection changes re-enable the actions, and model changes re-check whether the selected
    // place is up, so open follows live status updates.
    _placesTable.getSelectionModel().addListSelectionListener(new MyListModelSelectionListener(_placesTable));
    placesModel.addTableModelListener(new MyTableModelListener(_placesTable));
    JPanel placesPanelCtr = new JPanel(new BorderLayout());
    // The table sits in a BorderLayout panel that becomes the viewport view, so JTable does not
    // install its header by itself; the header is set as the column header view explicitly below.
    placesPanelCtr.add(_placesTable, BorderLayout.CENTER);
    JScrollPane placesSP = new JScrollPane();
    placesSP.setViewportView(placesPanelCtr); // wrap up the table in a viewPort
    placesSP.setBorder(null);
    placesSP.setViewportBorder(null);    
    // add the column header above the table
    placesSP.setColumnHeaderView(_placesTable.getTableHeader());
    // set scroll increments
    placesSP.getHorizontalScrollBar().setUnitIncrement(18);
    placesSP.getVerticalScrollBar().setUnitIncrement(18);

    // The directories table gets the same setup as the places table, except that no table-model
    // listener is added.
    _dirPlacesTable = createDirPlacesTable(dirsPlacesModel);
    _dirPlacesTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    _dirPlacesTable.setBorder(null);
    _dirPlacesTable.setShowGrid(false);
    _dirPlacesTable.getTableHeader().setDefaultRenderer(new AdminToolGUIHelper.MyTableHeaderRenderer());
    _dirPlacesTable.addMouseListener(new MouseAdapter()
    {
      JPopupMenu _popupMenu = new DirPlacesPopupMenu();

      public void mouseClicked(MouseEvent e) 
      {
        if (e.getClickCount() == 2)
          doOpenAction();    
      }

      public void mousePressed(MouseEvent e)
      {
        // Applies the same selection rule as the places table's doPopupAction, written inline.
        if (e.isPopupTrigger()) {
          // edit the popup if right-clicked in the body of the table
          int index = _dirPlacesTable.rowAtPoint(new Point(e.getX(), e.getY()));
          if (index >= 0) {
            if (_dirPlacesTable.getSelectedRowCount() > 0) {
              boolean clickedRowSelected = false;
              for (int i=0;i<_dirPlacesTable.getSelectedRowCount();i++)
                if (index == _dirPlacesTable.getSelectedRows()[i])
                  clickedRowSelected = true;
              if (!clickedRowSelected)
                _dirPlacesTable.getSelectionModel().setSelectionInterval(index, index);
            }
            else
              _dirPlacesTable.getSelectionModel().setSelectionInterval(index, index);
          }
          else
            _dirPlacesTable.clearSelection();
          _popupMenu.show(e.getComponent(), e.getX(), e.getY());
        }
      }
      // Where the popup trigger comes on release, the press path's selection logic runs here.
      public void mouseReleased(MouseEvent e)
      {
        mousePressed(e);
      }
    });
    _dirPlacesTable.getSelectionModel().addListSelectionListener(new MyListModelSelectionListener(_dirPlacesTable));
    JPanel dirPlacesPanelCtr = new JPanel(new BorderLayout());
    dirPlacesPanelCtr.add(_dirPlacesTable, BorderLayout.CENTER);
    JScrollPane dirPlacesSP = new JScrollPane();
    dirPlacesSP.setViewportView(dirPlacesPanelCtr); // wrap up the table in a viewPort
    dirPlacesSP.setBorder(null);
    dirPlacesSP.setViewportBorder(null);
    // add the column header above the table
    dirPlacesSP.setColumnHeaderView(_dirPlacesTable.getTableHeader());
    // set scroll increments
    dirPlacesSP.getHorizontalScrollBar().setUnitIncrement(18);
    dirPlacesSP.getVerticalScrollBar().setUnitIncrement(18);

    // add the scrollPanels to the panes
    gridBagConstraints.gridy = 1;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.weighty = 1;
    gridBagConstraints.insets = new Insets(0,0,0,0); // space around component
    _dirPlacesPane.add(dirPlacesSP, gridBagConstraints);
    _placesPane.add(placesSP, gridBagConstraints);
  }

  /**
   * Column indexes 0 to 3 are looked up directly, so the model must have at least four columns or
   * getColumn throws. Status, port and web port get fixed widths (preferred equals max, not
   * resizable); only the host name column can be resized.
   */
  private JTable createDirPlacesTable(TableModel tableModel)
  {
    JTable table = new JTable();
    table.setModel(tableModel); // set the model
    // Hands the header to a TableSorter model so sorting can be driven from the column titles.
    if(tableModel instanceof TableSorter) {
      ((TableSorter) tableModel).setTableHeader(table.getTableHeader());
    }
    TableColumn statusColumn;

    statusColumn = table.getColumnModel().getColumn(0);
    statusColumn.setCellRenderer(new AdminToolGUIHelper.JLabelTableCellRenderer());
    statusColumn.setHeaderValue("Status");
    statusColumn.setPreferredWidth(60);
    statusColumn.setMaxWidth(60); // non changable width
    statusColumn.setResizable(false);

    TableColumn nameColumn = table.getColumnModel().getColumn(1);
    nameColumn.setCellRenderer(new MyDefaultTableCellRenderer(0, 5, 0, 5));
    nameColumn.setHeaderValue("Host Name");
    nameColumn.setPreferredWidth(250);

    TableColumn portColumn = table.getColumnModel().getColumn(2);
    portColumn.setCellRenderer(new MyDefaultTableCellRenderer(0, 5, 0, 5));
    portColumn.setHeaderValue("Port");
    portColumn.setPreferredWidth(60);
    portColumn.setMaxWidth(60); // non changable width
    portColumn.setResizable(false);

    TableColumn webPortColumn = table.getColumnModel().getColumn(3);
    webPortColumn.setCellRenderer(new MyDefaultTableCellRenderer(0, 5, 0, 5));
    webPortColumn.setHeaderValue("Web Server Port");
    webPortColumn.setPreferredWidth(110);
    webPortColumn.setMaxWidth(110); // non changable width
    webPortColumn.setResizable(false);

    // adjust rowHeight to accomodate non default icon size
    table.setRowHeight(21);
    
    // turn off reordering
    table.getTableHeader().setReorderingAllowed(false);

    // turn off autoResize, allow horizontal scroll bar
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    return table;
  }


  /**
   * Same pattern as the directories table, for six columns, 0 to 5. Place name, version and host
   * name can be resized, while status, port and web port have fixed widths. Row height is 18 here,
   * against 21 in the directories table.
   */
  private JTable createPlacesTable(TableModel tableModel)
  {
    JTable table = new JTable();
    table.setModel(tableModel); // set the model
    if(tableModel instanceof TableSorter) {
      ((TableSorter) tableModel).setTableHeader(table.getTableHeader());
    }
    TableColumn statusColumn;


    statusColumn = table.getColumnModel().getColumn(0);
	statusColumn.setCellRenderer(new AdminToolGUIHelper.JLabelTableCellRenderer());
    statusColumn.setHeaderValue("Status");
    statusColumn.setPreferredWidth(60);
    statusColumn.setMaxWidth(60); // non changable width
    statusColumn.setResizable(false);

    TableColumn placeNameColumn = table.getColumnModel().getColumn(1);
    placeNameColumn.setCellRenderer(new MyDefaultTableCellRenderer(0, 5, 0, 5));
    placeNameColumn.setHeaderValue("Place Name");
    placeNameColumn.setPreferredWidth(250);

    TableColumn versionColumn = table.getColumnModel().getColumn(2);
    versionColumn.setCellRenderer(new MyDefaultTableCellRenderer(0, 5, 0, 5));
    versionColumn.setHeaderValue("Version");
    versionColumn.setPreferredWidth(60);

    TableColumn hostNameColumn = table.getColumnModel().getColumn(3);
    hostNameColumn.setCellRenderer(new MyDefaultTableCellRenderer(0, 5, 0, 5));
    hostNameColumn.setHeaderValue("Internet Host Name");
    hostNameColumn.setPreferredWidth(140);

    TableColumn portColumn = table.getColumnModel().getColumn(4);
    portColumn.setCellRenderer(new MyDefaultTableCellRenderer(0, 5, 0, 5));
    portColumn.setHeaderValue("Port");
    portColumn.setPreferredWidth(60);
    portColumn.setMaxWidth(60); // non changable width
    portColumn.setResizable(false);

    TableColumn webPortColumn = table.getColumnModel().getColumn(5);
    webPortColumn.setCellRenderer(new MyDefaultTableCellRenderer(0, 5, 0, 5));
    webPortColumn.setHeaderValue("Web Server Port");
    webPortColumn.setPreferredWidth(110);
    webPortColumn.setMaxWidth(110); // non changable width
    webPortColumn.setResizable(false);

    // turn off reordering
    table.getTableHeader().setReorderingAllowed(false);

    // adjust rowHeight to accomodate non default icon size
    table.setRowHeight(18);

    // turn off autoResize, allow horizontal scroll bar
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);    
    return table;
  }

  /**
   * Switches the visible table pane and retargets the shared controls. Both selections are cleared
   * and edit, delete and open are disabled, since a selection from the other table no longer
   * applies. Menu texts, bar icons and tooltips (the tooltips only in icons-only mode) are then
   * set for the new view, and the matching view button and menu item are checked. Calling it with
   * the current view changes nothing on screen, but _currentView is still assigned.
   */
  protected void changeView(int newView)
  {
    if (_currentView != newView) {
      GridBagConstraints gridBagConstraints = new GridBagConstraints();
      // Column 1 of _pane, the same cell initComponents gave the directories pane.
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.fill = GridBagConstraints.BOTH;
      gridBagConstraints.weightx = 1;
      gridBagConstraints.weighty = 1;
      gridBagConstraints.insets = new Insets(0,0,0,0); // space around component

      // unselect items
      _dirPlacesTable.clearSelection();
      _placesTable.clearSelection();

      // disable edit/open/delete actions
      _editLbl.setEnabled(false); _editMI.setEnabled(false);
      _deleteLbl.setEnabled(false); _deleteMI.setEnabled(false);
      _openLbl.setEnabled(false); _openMI.setEnabled(false);

      if (newView == DIR_PLACES_VIEW) {
         _placesBtn.setSelected(false);
         _viewPlaceMI.setSelected(false);

         _addMI.setText("Add Directory of Places...");
         _editMI.setText("Edit Directory of Places...");
         _deleteMI.setText("Delete Directory of Places");
         _openMI.setText("Open Directory of Places");

         // Removing a pane that is not a child, as on the first call, has no effect.
         _pane.remove(_placesPane);
    
         _addLbl.setIcon(_addDirIcon);
         _addLbl.setToolTipText(isIconsOnly() ? "Add Directory of Places" : null);
         _editLbl.setIcon(_editDirIcon);
         _editLbl.setToolTipText(isIconsOnly() ? "Edit Directory of Places" : null);
         _openLbl.setIcon(_openDirIcon);
         _openLbl.setToolTipText(isIconsOnly() ? "Open Directory of Places" : null);
         _deleteLbl.setIcon(_deleteDirIcon);
         _deleteLbl.setToolTipText(isIconsOnly() ? "Delete Directory of Places" : null);

         _dirPlacesBtn.setSelected(true);
         _viewDirPlacesMI.setSelected(true);

         _pane.add(_dirPlacesPane, gridBagConstraints);
         _pane.revalidate();
         _pane.repaint();
      } else
        if (newView == PLACES_VIEW) {
          _dirPlacesBtn.setSelected(false);
          _viewDirPlacesMI.setSelected(false);

          _addMI.setText("Add Place...");
          _editMI.setText("Edit Place...");
          _deleteMI.setText("Delete Place(s)");
          _openMI.setText("Open Place");

          _pane.remove(_dirPlacesPane);

          _addLbl.setIcon(_addPlaceIcon);
          _addLbl.setToolTipText(isIconsOnly() ? "Add Place" : null);
          _editLbl.setIcon(_editPlaceIcon);
          _editLbl.setToolTipText(isIconsOnly() ? "Edit Place" : null);
          _deleteLbl.setIcon(_deletePlaceIcon);
          _deleteLbl.setToolTipText(isIconsOnly() ? "Delete Place(s)" : null);          
          _openLbl.setIcon(_openPlaceIcon);
          _openLbl.setToolTipText(isIconsOnly() ? "Open Place" : null);
          
          _placesBtn.setSelected(true);
          _viewPlaceMI.setSelected(true);

          _pane.add(_placesPane, gridBagConstraints);
          _pane.revalidate();
          _pane.repaint();
       }
    }    
    _currentView = newView;
  }

  /**
   * Shared renderer for the text columns. Every call sets the foreground to gray when the row's
   * status is "down" and to black otherwise, because one component paints all cells and would
   * otherwise keep the last colour. InetAddress values are shown through getHostAddress. The empty
   * border replaces whatever border the superclass chose, including the focus outline, so every
   * cell gets the same padding. The table model must be a ServerTableModel.
   */
  class MyDefaultTableCellRenderer extends DefaultTableCellRenderer
  {
    private Border _emptyBorder;

    public MyDefaultTableCellRenderer(int top, int left, int bottom, int right) {
      _emptyBorder = new EmptyBorder(top, left, bottom, right);
    }
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      ServerNode serverNode = ((ServerTableModel) table.getModel()).getRow(row);
      if (serverNode.getServerInfo().getStatus().equals("down"))
        this.setForeground(Color.gray);
      else
        this.setForeground(Color.black);
      if(value instanceof InetAddress) // show addresses as plain IP text
        this.setText(((InetAddress)value).getHostAddress());
      this.setBorder(_emptyBorder);
      return this;
    }

  }

  /**
   * Recomputes the action states from one table's selection. Edit and delete need at least one
   * selected row, with every selected node user-added. Open needs exactly one selected row that is
   * up. isUp ends as the status of the last row visited, which with a single selection is that
   * row. Example: two selected rows, one user-added and one not, disable edit and delete, and open
   * as well because the count is 2.
   */
  class MyListModelSelectionListener implements ListSelectionListener
  {
    JTable _table;

    MyListModelSelectionListener(JTable table) {
      _table = table;
    }

    public void valueChanged(ListSelectionEvent ev)
    {
      // ignore extra messages
      if (ev.getValueIsAdjusting())
        return;

      boolean hasSelection = (_table.getSelectedRow() >= 0);
      boolean isUp = false;
      boolean canBeModified = true;

      if (hasSelection) {
        ServerNode serverNode;
        ServerTableModel model = (ServerTableModel) _table.getModel();
        int[] rows = _table.getSelectedRows();
        for(int i = 0; i < rows.length; i++) {
          serverNode = model.getRow(rows[i]);
          isUp = serverNode.getServerInfo().getStatus().equals("up");
          canBeModified &= serverNode.isUserAdded();
        }
      }
      _editLbl.setEnabled(hasSelection && canBeModified);
      _editMI.setEnabled(hasSelection && canBeModified);
      _deleteLbl.setEnabled(hasSelection && canBeModified);
      _deleteMI.setEnabled(hasSelection && canBeModified);
      // From here on, hasSelection means exactly one selected row.
      hasSelection = _table.getSelectedRowCount() == 1;
      _openLbl.setEnabled(hasSelection && isUp);
      _openMI.setEnabled(hasSelection && isUp);
    }
  }

  /**
   * Listens to the places model. When a change covers column 0, the status column, and a row range
   * inside the table, the open controls follow the new status of the selected row if it lies in
   * that range. Events for all columns report column -1 and are skipped, as are ranges reaching
   * past the current row count.
   */
  class MyTableModelListener implements TableModelListener
  {
    JTable _table;

    MyTableModelListener(JTable table) {
      _table = table;
    }

    public void tableChanged(TableModelEvent ev)
    {
      ServerTableModel model = (ServerTableModel) _table.getModel();
      int firstRow = ev.getFirstRow();
      int lastRow = ev.getLastRow();

      // status changed
      if ( ev.getColumn() == 0 &&
           firstRow >= 0 && lastRow < _table.getRowCount() ) {
        // Compares against the places table's selected row, the table whose model this listener is
        // registered on.
        for(int i = firstRow; i <= lastRow; i++)
          if (i == _placesTable.getSelectedRow()) {
            boolean isUp = model.getRow(i).getServerInfo().getStatus().equals("up");
            _openLbl.setEnabled(isUp);
            _openMI.setEnabled(isUp);
          }
      }
    }
  }

  /**
   * A JLabel that acts as a push button. While the left button is held, the fill and the matte
   * border switch to the darker colour, and the release restores them. It listens to itself only
   * for this look; the click action comes from the listeners added in createBtnsBarPane. The
   * border must be a MatteBorder or the casts throw.
   */
  class MyLabelButton extends JLabel implements MouseListener
  {
    public MyLabelButton(String text)
    {
      super(text);
      this.setBackground(AdminToolGUI.CUSTOM_COLOR);
      this.setOpaque(true);
      addMouseListener(this);
    }

    private boolean _isPressed = false;

    public void mouseClicked(MouseEvent e) {}

    public void mousePressed(MouseEvent e)
    {
      if (this.isEnabled() && SysUtils.isLeftClick(e)) {
        this.setBackground(AdminToolGUI.CUSTOM_COLOR_BACKGROUND);
        // The new border copies the old insets, so only its colour changes and the label does not
        // shift.
        MatteBorder b = (MatteBorder)this.getBorder();
        this.setBorder(BorderFactory.createMatteBorder(b.getBorderInsets().top, b.getBorderInsets().left,
                                                       b.getBorderInsets().bottom,b.getBorderInsets().right,
                                                       AdminToolGUI.CUSTOM_COLOR_BACKGROUND));
        _isPressed = true;
      }
    }
    public void mouseReleased(MouseEvent e)
    {
      // Restores the look only after a recorded press, so a release after a press while disabled
      // or with another button leaves it alone.
      if (_isPressed) {
        this.setBackground(AdminToolGUI.CUSTOM_COLOR);
        MatteBorder b = (MatteBorder)this.getBorder();
        this.setBorder(BorderFactory.createMatteBorder(b.getBorderInsets().top, b.getBorderInsets().left,
                                                       b.getBorderInsets().bottom,b.getBorderInsets().right,
                                                       AdminToolGUI.CUSTOM_COLOR));
      }
      _isPressed = false;
    }
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}
  }

  /**
   * A panel with an icon and up to two caption lines that acts as the toggle for one view. A left
   * press shows the white selection border at once, and the release marks the button selected and
   * calls changeView, which clears the other view button.
   */
  class MyButton extends JPanel implements MouseListener
  {

    public MyButton(String title1, String title2, Icon icon, int view)
    {
      super(new GridBagLayout());

      _icon = icon;
      _view = view;

      GridBagConstraints gridBagConstraints = new GridBagConstraints();

      _iconLbl = new JLabel(_icon);
      gridBagConstraints.anchor = GridBagConstraints.CENTER;
      gridBagConstraints.insets = new Insets(3,3,1,3); // space around component
      this.add(_iconLbl, gridBagConstraints);

      JLabel label;
      if (title1!=null) {
        label = new JLabel(title1);
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new Insets(0,3,0,3); // space around component
        this.add(label, gridBagConstraints);
      }
      if (title2!=null) {
        label = new JLabel(title2);
        gridBagConstraints.insets = new Insets(0,3,1,3); // space around component
        gridBagConstraints.gridy = 2;
        this.add(label, gridBagConstraints);
      }

      // the empty border takes the insets of the selected border so the size stays the same
      _selectedBorder = new LineBorder(Color.white);
      _emptyBorder = new EmptyBorder(_selectedBorder.getBorderInsets(this));
      addMouseListener(this);
    }

    /**
     * Selected shows a white line border on the bar colour. Unselected uses an empty border of
     * equal insets and a null background, which makes the panel take its parent's background.
     */
    public void setSelected(boolean select) {

      if (select) {
        this.setBorder(_selectedBorder);
        this.setBackground(CUSTOM_COLOR);
      }
      else {
        this.setBorder(_emptyBorder);
        this.setBackground(null);
      }
      _isSelected = select;
    }

    public boolean isSelected()
    {
      return _isSelected;
    }

    public void mousePressed(MouseEvent e)
    {
      if (SysUtils.isLeftClick(e)) {
        this.setBorder(_selectedBorder);
        _isPressed = true;
      }
    }

    public void mouseReleased(MouseEvent e)
    {
      if(_isPressed) {
        setSelected(true);
        // changeView clears the other button and updates the menus. The press flag keeps a
        // release without a press from switching views.
        changeView(_view);
      }
      _isPressed = false;
    }

    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}
    public void mouseClicked(MouseEvent e) {}


    protected boolean _isSelected = false;
    protected Border _emptyBorder;
    protected Border _selectedBorder;

    private int _view;
    private boolean _isPressed = false;
    private JLabel _iconLbl;
    private Icon _icon;
  }


  /**
   * Context menu for the directories table. actionPerformed dispatches on the command string set
   * on each item. Refresh checks only the selected rows when there is a selection and otherwise
   * refreshes every server.
   */
  private class DirPlacesPopupMenu extends JPopupMenu implements ActionListener
  {
    private JMenuItem _openItem, _addItem, _deleteItem, _refreshItem;
    public DirPlacesPopupMenu()
    {
      _openItem = new JMenuItem("Open Directory of Places");
      _openItem.addActionListener(this);
      _openItem.setActionCommand("open");
      this.add(_openItem);

      _addItem = new JMenuItem("Add Directory of Places...");
      _addItem.addActionListener(this);
      _addItem.setActionCommand("add");
      this.add(_addItem);

      _deleteItem = new JMenuItem("Delete Directory of Places");
      _deleteItem.addActionListener(this);
      _deleteItem.setActionCommand("delete");
      this.add(_deleteItem);

      this.add(new JSeparator());

      _refreshItem = new JMenuItem("Refresh");
      _refreshItem.addActionListener(this);
      _refreshItem.setActionCommand("refresh");
      this.add(_refreshItem);
    }

    public void actionPerformed(ActionEvent ae)
    {
      if (ae.getActionCommand().equals("open"))
        doOpenAction();
      else
        if (ae.getActionCommand().equals("add"))
          doAddAction();
        else
          if (ae.getActionCommand().equals("delete"))
            doDeleteAction();
          else
            if (ae.getActionCommand().equals("refresh"))
              if (_dirPlacesTable.getSelectedRowCount()>0)
                doRefreshAction();
              else
                doRefreshAllAction();
    }

  
    /**
     * The menu appears only for the directories table; for any other invoker nothing is shown. On
     * a row with a selection, open is enabled only for a single up server, and delete only when
     * every selected server was found via user-added; add and refresh keep their current state.
     * Otherwise open and delete are disabled. Example: two selected rows, both user-added and up,
     * give open disabled and delete enabled.
     */
    public void show(Component invoker, int x, int y)
    {
      if (invoker == _dirPlacesTable) {
        JTable targetTable = (JTable) invoker;
        DirPlacesTableModel model = (DirPlacesTableModel) targetTable.getModel();
       
        boolean isUp = false;
        boolean canBeModified = true;
        boolean hasSelection = false;
  
        if (targetTable.rowAtPoint(new Point(x, y)) >= 0) {
          hasSelection = true;
          if (targetTable.getSelectedRowCount() == 0) {
            hasSelection = false;
          }
          else
            if (targetTable.getSelectedRowCount() == 1) {
              ServerNode serverNode = model.getRow(targetTable.getSelectedRow());
              isUp = serverNode.getServerInfo().getStatus().equals("up");
            }
            else  // multiple selection
              isUp = false;
          canBeModified = true;
          for(int i = 0; i < targetTable.getSelectedRowCount(); i++) {
            ServerNode serverNode = model.getRow(targetTable.getSelectedRows()[i]);
            if (!serverNode.getServerEntry().getSourceInfoRef().isFoundViaUserAdded()) {
              canBeModified = false;
              break;
            }
          }                  
        }
        if (hasSelection) {
          _openItem.setEnabled(isUp);
          _deleteItem.setEnabled(canBeModified);
        }
        else {
          _openItem.setEnabled(false);
          _addItem.setEnabled(true);
          _deleteItem.setEnabled(false);
          _refreshItem.setEnabled(true);
        }

        super.show(invoker, x, y);
      }
    }
  }


  /**
   * Context menu for the places table. It adds two move items, of which only the one fitting the
   * model's My Places or All Places view is shown.
   */
  private class PlacesPopupMenu extends JPopupMenu implements ActionListener
  {
    private JMenuItem _openItem, _addItem, _deleteItem, _moveAllPlacesItem, _moveMyPlacesItem, _refreshItem;

    public PlacesPopupMenu()
    {
      _openItem = new JMenuItem("Open Place");
      _openItem.addActionListener(this);
      _openItem.setActionCommand("open");
      this.add(_openItem);

      _addItem = new JMenuItem("Add Place...");
      _addItem.addActionListener(this);
      _addItem.setActionCommand("add");
      this.add(_addItem);

      _deleteItem = new JMenuItem("Delete Place(s)");
      _deleteItem.addActionListener(this);
      _deleteItem.setActionCommand("delete");
      this.add(_deleteItem);

      this.add(new JSeparator());

      _moveAllPlacesItem = new JMenuItem("Remove Place(s) from \"My Places\"");
      _moveAllPlacesItem.addActionListener(this);
      _moveAllPlacesItem.setActionCommand("moveToAllPlaces");
      this.add(_moveAllPlacesItem);

      _moveMyPlacesItem = new JMenuItem("Add Place(s) to \"My Places\"");
      _moveMyPlacesItem.addActionListener(this);
      _moveMyPlacesItem.setActionCommand("moveToMyPlaces");
      this.add(_moveMyPlacesItem);

      this.add(new JSeparator());

      _refreshItem = new JMenuItem("Refresh");
      _refreshItem.addActionListener(this);
      _refreshItem.setActionCommand("refresh");
      this.add(_refreshItem);
    }


    public void actionPerformed(ActionEvent ae)
    {
      if (ae.getActionCommand().equals("open"))
        doOpenAction();
      else
        if (ae.getActionCommand().equals("add"))
          doAddAction();
        else
          if (ae.getActionCommand().equals("delete"))
            doDeleteAction();
          else
            if (ae.getActionCommand().equals("moveToAllPlaces"))
              doMoveAction();
            else
              if (ae.getActionCommand().equals("moveToMyPlaces"))
                doMoveAction();
              else
                if (ae.getActionCommand().equals("refresh"))
                  if (_placesTable.getSelectedRowCount()>0)
                    doRefreshAction();
                  else
                    doRefreshAllAction();
    }


    /**
     * On a click over a row, view 1 shows the remove-from-My-Places item and view 2 the add item.
     * With a selection, delete needs every selected place found via user-added, add-to-My-Places
     * needs any selected place not preferred, remove is always enabled, and open needs one up
     * place. A click below the rows, or with nothing selected, leaves only add and refresh
     * enabled.
     */
    public void show(Component invoker, int x, int y)
    {
      if (invoker == _placesTable) {
        JTable targetTable = (JTable) invoker;
        PlaceTableModel model = (PlaceTableModel) targetTable.getModel();
 
        boolean allUserAddedEntriesSelected = true;
        boolean notPreferredSelected = false;
        boolean isUp = false;
        boolean hasSelection = false;

        if (targetTable.rowAtPoint(new Point(x, y)) >= 0) {

          // adjust the moveMenuItem name depending on the view type
          if (model.getView() == 1) {
            _moveAllPlacesItem.setVisible(true);
            _moveMyPlacesItem.setVisible(false);
          } else if (model.getView() == 2) {
                     _moveAllPlacesItem.setVisible(false);
                     _moveMyPlacesItem.setVisible(true);
                 }
  
          if (targetTable.getSelectedRowCount() == 0) {
            hasSelection = false;
            _openItem.setEnabled(false);
            _deleteItem.setEnabled(false);
            _moveAllPlacesItem.setEnabled(false);
            _moveMyPlacesItem.setEnabled(false);
          }
          else {
            hasSelection = true;
            if (targetTable.getSelectedRowCount() == 1) {
              ServerNode serverNode = model.getRow(targetTable.getSelectedRow());
              isUp = serverNode.getServerInfo().getStatus().equals("up");
              _moveMyPlacesItem.setEnabled(!serverNode.getServerInfo().isPreferred());
            }
            else {  // multiple selection
              isUp = false;
            }
            ServerNode serverNode;
            for(int i = 0; i < targetTable.getSelectedRowCount(); i++) {
              serverNode = model.getRow(targetTable.getSelectedRows()[i]);
              if ( !(serverNode.getServerEntry().getSourceInfoRef().isFoundViaUserAdded()) &&
                   allUserAddedEntriesSelected)
                allUserAddedEntriesSelected = false;
              // notPreferredSelected becomes true as soon as any selected row is not preferred. The
              // add-to-"My Places" item is then enabled even if other selected rows are preferred.
              if ((!serverNode.getServerInfo().isPreferred()) && !notPreferredSelected)
                notPreferredSelected = true;
            }
            _deleteItem.setEnabled(allUserAddedEntriesSelected);
            _moveMyPlacesItem.setEnabled(notPreferredSelected);
            _moveAllPlacesItem.setEnabled(true);
          }                  
        }
        if (hasSelection) {
          _openItem.setEnabled(isUp);
        }
        else {
          _openItem.setEnabled(false);
          _addItem.setEnabled(true);
          _deleteItem.setEnabled(false);
          _moveAllPlacesItem.setEnabled(false);
          _moveMyPlacesItem.setEnabled(false);
          _refreshItem.setEnabled(true);
        }
        super.show(invoker, x, y);
      }
    }
  }


  /**
   * Header of the places pane: a label and an arrow button that open a two-item menu. The menu
   * switches the places model between My Places (view 1) and All Places (view 2), and the label's
   * text and icon follow the choice.
   */
  private class PlacesViewChooser extends JPanel implements ActionListener
  {
    private JPopupMenu _popupMenu;
    private JLabel _placesLabel;
    public PlacesViewChooser()
    {
      super(new GridBagLayout());
      this.setOpaque(true);
      _placesLabel = new JLabel("All Places");
      _placesLabel.setIcon(_myPlacesIcon);
      _placesLabel.setOpaque(true);
      _placesLabel.setBackground(AdminToolGUI.CUSTOM_COLOR);
      MatteBorder b = new MatteBorder(3, 3, 3, 3, AdminToolGUI.CUSTOM_COLOR);
      _placesLabel.setBorder(b);

      // set minimum size
      Dimension prefSize1;
      Dimension prefSize2;
      // Measures the label with both texts and pins its preferred and minimum size to the wider
      // one, so its width stays fixed when the text changes. Example: 70 for All Places and 65 for
      // My Places pins 70. Equal widths leave the size unpinned. The label ends up showing "My
      // Places".
      prefSize1 = _placesLabel.getPreferredSize();
      _placesLabel.setText("My Places");
      prefSize2 = _placesLabel.getPreferredSize();
      if (prefSize1.width > prefSize2.width) {
        _placesLabel.setMinimumSize(new Dimension(prefSize1.width, prefSize1.height));
        _placesLabel.setPreferredSize(new Dimension(prefSize1.width, prefSize1.height));          
      }
      else 
        if (prefSize2.width > prefSize1.width) {
          _placesLabel.setMinimumSize(new Dimension(prefSize2.width, prefSize2.height));
          _placesLabel.setPreferredSize(new Dimension(prefSize2.width, prefSize2.height));          
        }

      JButton placesBtn = new JButton();

      _placesLabel.addMouseListener(new MouseInputAdapter()
      {
        public void mouseClicked(MouseEvent e)
        {
          // A click on the label sends the same showMenu command as the arrow button, so both open
          // the menu.
          actionPerformed(new ActionEvent(_placesLabel, 100, "showMenu"));
        }
      });

      placesBtn.setIcon(AdminToolGUIHelper.getIcon("downArrow.gif"));
      placesBtn.setRolloverEnabled(true);
      placesBtn.setMargin(new Insets(0, 0, 0, 0));
      placesBtn.setBorderPainted(false);
      placesBtn.setContentAreaFilled(false);
      placesBtn.setActionCommand("showMenu");
      placesBtn.addActionListener(this);

      // create the menu
      _popupMenu = new JPopupMenu();

      // Item order matters, because actionPerformed highlights by index: 0 for My Places and 1 for
      // All Places.
      JMenuItem myPlacesItem = new JMenuItem("My Places", _myPlacesIcon);
      myPlacesItem.setActionCommand("myPlacesSelected"); myPlacesItem.addActionListener(this);
      JMenuItem allPlacesItem = new JMenuItem("All Places", _allPlacesIcon);
      allPlacesItem.setActionCommand("allPlacesSelected"); allPlacesItem.addActionListener(this);

      _popupMenu.add(myPlacesItem); _popupMenu.add(allPlacesItem);

      GridBagConstraints gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.anchor = GridBagConstraints.WEST;
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 0;

      this.add(_placesLabel, gridBagConstraints);
 
      placesBtn.setBorder(new EmptyBorder(2, 3, 0, 0));
      gridBagConstraints.insets = new Insets(0, 0, 0, 0);
      gridBagConstraints.weightx = 1;
      gridBagConstraints.gridx = 1;
      this.add(placesBtn, gridBagConstraints);
    }


    /**
     * showMenu opens the menu under the chooser and highlights the item for the current view
     * through MenuSelectionManager: item 0 for view 1, item 1 otherwise. The other two commands
     * update the label and set the model view, which is the value doMoveAction and the places
     * popup read.
     */
    public void actionPerformed(ActionEvent ev)
    {
      if (ev.getActionCommand().equals("showMenu")) {
        _popupMenu.show(this, this.getLocation().x, this.getLocation().y + this.getSize().height);

        if (((PlaceTableModel) _placesTable.getModel()).getView() == 1)
          MenuSelectionManager.defaultManager().setSelectedPath(new MenuElement[] {_popupMenu, (JMenuItem) _popupMenu.getComponent(0)});
        else
          MenuSelectionManager.defaultManager().setSelectedPath(new MenuElement[] {_popupMenu, (JMenuItem) _popupMenu.getComponent(1)});
      } else if (ev.getActionCommand().equals("myPlacesSelected")) {
                 _placesLabel.setText("My Places"); _placesLabel.setIcon(_myPlacesIcon);
                 ((PlaceTableModel) _placesTable.getModel()).setView(1);
               } else if (ev.getActionCommand().equals("allPlacesSelected")) {
                          _placesLabel.setText("All Places"); _placesLabel.setIcon(_allPlacesIcon);
                          ((PlaceTableModel) _placesTable.getModel()).setView(2);
                      }
    }
  }
}
