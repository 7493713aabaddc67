package us.quadenia.admintool.client.gui;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JDialog;

import us.quadenia.admintool.client.AdminTool;
import us.quadenia.net.ssl.PKIParams;

/**
 * Security Settings: whether PKI certificates are used and, when they are, the PKI parameters of
 * a PKIConfigPanel. The parameters are kept in the settings under the "pki." keys below; when the
 * box is off only PKI_ENABLED_KEY is stored and the parameters stored before are kept.
 */
public class SecurityPreferencePanel extends PreferencePanel
{
  public static final String PKI_ENABLED_KEY = "pki.enabled";
  public static final String USER_CERT_KEY = "pki.user.cert";
  public static final String USER_CERT_PASSWORD_KEY = "pki.user.cert.password";
  public static final String CA_CERT_KEY = "pki.ca.cert";
  public static final String LDAP_HOST_KEY = "pki.ldap.host";
  public static final String LDAP_PORT_KEY = "pki.ldap.port";
  public static final String LDAP_MODE_KEY = "pki.ldap.mode";

  JCheckBox _usePKIBox;
  PKIConfigPanel _pkiPanel;


  public SecurityPreferencePanel(AdminTool at)
  {
    super(at.getSettings());

    _usePKIBox = new JCheckBox("Use PKI Certificates");
    // The listener runs only when the box changes, which happens after _pkiPanel is set below.
    _usePKIBox.addItemListener(new ItemListener()
    {public void itemStateChanged(ItemEvent e) {_pkiPanel.setEnabled(_usePKIBox.isSelected());}});
    _pkiPanel = new PKIConfigPanel(_settings);

    GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.NORTHWEST;
    c.gridx = 0;
    c.gridy = 0;
    add(_usePKIBox, c);

    c.gridy = 1;
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.insets = new Insets(10, 0, 0, 0);
    add(_pkiPanel, c);
  }

  public void init(JDialog owner)
  {
    _pkiPanel.init(owner);
  }

  public void loadValues()
  {
    // Only the string "true" turns the box on, so a missing key leaves it off.
    _usePKIBox.setSelected("true".equals(_settings.get(PKI_ENABLED_KEY)));
    // setParams gets null when no user certificate is stored.
    _pkiPanel.setParams(loadParams());
    // Set again here because setSelected fires no change when the box already has that state.
    _pkiPanel.setEnabled(_usePKIBox.isSelected());
  }

  public String checkValues()
  {
    // With the box off the PKI values are not checked, so they cannot block OK.
    if (!_usePKIBox.isSelected())
      return null;

    return _pkiPanel.checkValues();
  }

  public void storeValues()
  {
    // The parameters stored before stay, so turning the box on again shows them.
    if (!_usePKIBox.isSelected()) {
      _settings.put(PKI_ENABLED_KEY, "false");
      return;
    }

    // copies a downloaded CA certificate into the working directory
    _pkiPanel.finalize();

    PKIParams params;
    try {
      params = _pkiPanel.getParams();
    }
    catch (Exception e) {
      // checkValues has already read every value
      e.printStackTrace();
      // In this case nothing is stored, not even PKI_ENABLED_KEY.
      return;
    }

    // The enabled flag is stored as "true" only together with the parameters.
    _settings.put(PKI_ENABLED_KEY, "true");
    _settings.put(USER_CERT_KEY, params._privateCert);
    _settings.put(USER_CERT_PASSWORD_KEY, params._privateCertPassword);
    _settings.put(CA_CERT_KEY, params._caCert);
    _settings.put(LDAP_HOST_KEY, params._ldapHost);
    // Kept as text, because loadParams reads it back with Integer.parseInt.
    _settings.put(LDAP_PORT_KEY, String.valueOf(params._ldapPort));
    _settings.put(LDAP_MODE_KEY, params._ldapMode);
  }

  /**
   * @return the stored PKI parameters, or null when none are stored
   */
  private PKIParams loadParams()
  {
    String privateCert = (String) _settings.get(USER_CERT_KEY);
    // The user certificate key tells whether parameters were stored; the other keys are read only
    // then.
    if (privateCert == null)
      return null;

    PKIParams params = new PKIParams();
    params._privateCert = privateCert;
    params._privateCertPassword = (String) _settings.get(USER_CERT_PASSWORD_KEY);
    params._caCert = (String) _settings.get(CA_CERT_KEY);
    params._ldapHost = (String) _settings.get(LDAP_HOST_KEY);
    params._ldapPort = Integer.parseInt((String) _settings.get(LDAP_PORT_KEY));
    params._ldapMode = (String) _settings.get(LDAP_MODE_KEY);
    return params;
  }
}
