/*
 * Runs on its own thread so the connection test cannot hold up the caller. It shows a modal dialog
 * and tries to connect to the typed host and port. If the server answers, it adds it or changes
 * the given node's entry through the ServerManager. If the server does not answer, it warns and
 * shows the same dialog again, with the typed values kept. With a null node the dialog starts
 * empty; otherwise it starts from the node's entry.
 */
package us.quadenia.admintool.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import us.quadenia.admintool.client.gui.AdminToolWnd;
import us.quadenia.admintool.util.SysUtils;

/**
 * Asks for a server, a Place (ServerManager.PLACE) or a Directory of Places
 * (ServerManager.DIR_PLACES), checks that it answers, then adds it, or changes the given node's
 * server.
 */
public class ServerValidator extends Thread
{
  public ServerValidator(AdminToolWnd parent, String title, String serviceType, ServerNode node, AdminTool at)
  {
    _parent = parent;
    _title = title;
    _serviceType = serviceType;
    _node = node;
    _at = at;
  }

  public void run()
  {
    MyServerDialog dlg = new MyServerDialog();
    SysUtils.centerDialog(dlg);
    // Repeats until a reachable server is given or the user cancels; cancelling or closing the
    // dialog leaves the loop with nothing changed.
    while (dlg.showDlg() == MyServerDialog.OK_SELECTED) {
      ServerEntry entry = dlg.getEntry();
      // Can block for up to ServerManager.TIMEOUT (3000 ms) per try.
      if (!ServerManager.isServerUp(entry.getHost(), entry.getPort())) {
        JOptionPane.showMessageDialog(dlg,
                                      "The server " + entry.getHost() + ":" + entry.getPort() + " does not answer, please check its host and port.",
                                      "Server Not Found",
                                      JOptionPane.WARNING_MESSAGE);
        continue;
      }
      // A null node means a new server; otherwise the node's info gets the new entry and status
      // "up".
      if (_node == null)
        _at.getServerManager().addServer(entry);
      else
        _at.getServerManager().changeServer(_node.getServerInfo(), entry);
      break;
    }
    // Reached on both success and cancel, so the dialog is always released.
    dlg.dispose();
  }

  private class MyServerDialog extends JDialog
  {
    public static final int OK_SELECTED = 1;
    public static final int CANCEL_SELECTED = 0;

    public MyServerDialog()
    {
      // Modal, so setVisible(true) in showDlg returns only after OK or Cancel hides the dialog.
      super(_parent, _title, true);
      getContentPane().setLayout(new GridBagLayout());

      ServerEntry entry = _node != null ? _node.getServerEntry() : null;
      _nameFld = new JTextField(entry != null ? entry.getName() : "", 20);
      _hostFld = new JTextField(entry != null ? entry.getHost() : "", 20);
      _portFld = new JTextField(entry != null ? String.valueOf(entry.getPort()) : "", 6);
      _webPortFld = new JTextField(entry != null ? String.valueOf(entry.getWebPort()) : "", 6);

      GridBagConstraints c = new GridBagConstraints();
      c.gridy = 0;
      // Only a Place asks for a name; for a Directory of Places, getEntry gives an empty name.
      if (isPlace())
        addField("Place Name:", _nameFld, c);
      addField("Host Name:", _hostFld, c);
      addField("Port:", _portFld, c);
      addField("Web Server Port:", _webPortFld, c);

      JButton okBtn = new JButton("OK");
      okBtn.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          doOKAction();
        }
      });
      JButton cancelBtn = new JButton("Cancel");
      cancelBtn.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          _selection = CANCEL_SELECTED;
          setVisible(false);
        }
      });
      JPanel btnPanel = new JPanel(new GridBagLayout());
      GridBagConstraints btnCons = new GridBagConstraints();
      btnPanel.add(okBtn, btnCons);
      btnCons.gridx = 1;
      btnCons.insets = new Insets(0, 10, 0, 0);
      btnPanel.add(cancelBtn, btnCons);

      // Here gridy equals the number of field rows (4 for a Place, 3 for a Directory of Places),
      // so the buttons go below the last field.
      c.gridx = 0;
      c.gridwidth = 2;
      c.anchor = GridBagConstraints.SOUTHEAST;
      c.insets = new Insets(5, 13, 13, 13);
      getContentPane().add(btnPanel, c);
      // Enter in any field acts like OK.
      getRootPane().setDefaultButton(okBtn);
      pack();
    }

    private void addField(String name, JTextField field, GridBagConstraints c)
    {
      c.gridx = 0;
      c.anchor = GridBagConstraints.EAST;
      // The first row gets a top margin of 13 and later rows 5; the field on the same row reuses
      // that top margin.
      c.insets = new Insets(c.gridy == 0 ? 13 : 5, 13, 0, 5);
      getContentPane().add(new JLabel(name), c);
      c.gridx = 1;
      c.anchor = GridBagConstraints.WEST;
      c.insets = new Insets(c.insets.top, 5, 0, 13);
      getContentPane().add(field, c);
      // Moves to the next row, so calls must be made in display order.
      c.gridy++;
    }

    private void doOKAction()
    {
      String errTxt = null;
      // Checks the host, then the port, then the web port, and reports only the first problem; the
      // dialog stays open until all three are valid.
      if (_hostFld.getText().trim().length() == 0)
        errTxt = "Please enter the host name";
      else if (getPort(_portFld) < 0)
        errTxt = "Please enter a port from 1 to 65535";
      else if (getPort(_webPortFld) < 0)
        errTxt = "Please enter a web server port from 1 to 65535";

      if (errTxt != null) {
        JOptionPane.showMessageDialog(this, errTxt, "Invalid Parameters", JOptionPane.WARNING_MESSAGE);
        return;
      }
      _selection = OK_SELECTED;
      setVisible(false);
    }

    /**
     * The field's port, or -1 when it is not a whole number from 1 to 65535.
     */
    private int getPort(JTextField field)
    {
      try {
        int port = Integer.parseInt(field.getText().trim());
        // For example, "8080" gives 8080, while "0", "70000" and "abc" all give -1.
        return port >= 1 && port <= 65535 ? port : -1;
      } catch (NumberFormatException e) {
        return -1;
      }
    }

    public int showDlg()
    {
      // Reset before each showing, so closing by the window frame counts as Cancel even after an
      // earlier OK.
      _selection = CANCEL_SELECTED;
      setVisible(true);
      return _selection;
    }

    public ServerEntry getEntry()
    {
      // The ports are parsed again here; doOKAction has already ensured they are in range.
      return new ServerEntry(_serviceType, isPlace() ? _nameFld.getText().trim() : "", _hostFld.getText().trim(),
                             getPort(_portFld), getPort(_webPortFld), new SourceInfoRef(true));
    }

    private int _selection = CANCEL_SELECTED;
    private JTextField _nameFld;
    private JTextField _hostFld;
    private JTextField _portFld;
    private JTextField _webPortFld;
  }

  private boolean isPlace()
  {
    return _serviceType.equals(ServerManager.PLACE);
  }

  private AdminToolWnd _parent;
  private String _title;
  private String _serviceType;
  private ServerNode _node;
  private AdminTool _at;
}
