/*
 * Builds a Swing panel that gathers PKI settings: a PKCS12 user certificate with its password, an
 * X.509 trusted CA certificate, and an LDAP host, port and TLS/SSL mode, which getParams returns
 * as a PKIParams. Certificates come from files the user picks, from a CA certificate downloaded
 * from a web address, or from a new key pair whose PKCS10 request is submitted and whose returned
 * chain is saved as PKCS12. The two network actions run their dialog loops on their own threads
 * and write results to fixed-name temporary files, which finalize later copies into the working
 * directory of _atConfig. init supplies the owner for every child dialog, setParams loads existing
 * settings into the widgets, and checkValues validates them by building an
 * AuthenticatedSocketFactory. Nested classes provide the modal OK/Cancel prompt, the request form,
 * the progress window and its wrapping labels.
 */
package us.quadenia.admintool.client.gui;

import com.symantec.itools.javax.swing.JWrappingLabel;

import edu.uwf.utils.AppSettings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyVetoException;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

import javax.crypto.BadPaddingException;
import javax.naming.CommunicationException;
import javax.naming.NoInitialContextException;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.PKCS7SignedData;

import us.quadenia.admintool.util.SysUtils;
import us.quadenia.net.ssl.AuthenticatedSocketFactory;
import us.quadenia.net.ssl.CACertificateXcp;
import us.quadenia.net.ssl.CSRHelper;
import us.quadenia.net.ssl.PKIParams;
import us.quadenia.net.ssl.SSLSetupHelper;

public class PKIConfigPanel extends JPanel
{
    /**
     * These names are used twice: behind TEMP_FILE_PREFIX in the temporary directory, and as the
     * destination names that finalize writes into the working directory.
     */
    public static final String USER_CERT_FILE = "userCert.p12";
    public static final String CA_CERT_FILE = "caCert.der";
    // keeps a temporary file apart from the kept one when the working directory is the temporary one
    private static final String TEMP_FILE_PREFIX = "new.";
    /**
     * Keys under which _atConfig keeps the last successful request address, its extra parameters,
     * its subject and the last CA download address; the next dialog is prefilled from them.
     */
    public static final String CSR_URL_KEY = "pki.csr.url";
    public static final String CSR_URL_PARAMS_KEY = "pki.csr.url.params";
    public static final String CSR_SUBJECT_KEY = "pki.csr.subject";
    public static final String CA_CERT_URL_KEY = "pki.ca.cert.url";
    
    private JTextField	_ldapHostFld;
    private JTextField  _ldapPortFld;
    private JRadioButton _ldapTLSBtn;
    private JRadioButton _ldapSSLBtn;
    /**
     * Each place that sets _privateCertFile also sets _privateCertPassword, and only after that
     * pair has opened the PKCS12 file, so getParams hands out a file and password that belong
     * together.
     */
    private String      _privateCertFile;
    private String      _privateCertPassword;
    /**
     * Null until a CA certificate has been imported, downloaded or loaded by setParams; the CA
     * import chooser starts here, or at the user certificate path when this is null.
     */
    private String      _caCertFile;
    private JLabel      _privateCertValueLbl;
    private JLabel      _caCertValueLbl;
    /**
     * Settings store that supplies default values for the dialogs, receives them back after a
     * successful download or request, and names the working directory used by finalize.
     */
    private AppSettings        _atConfig;
    /**
     * Owner of every child dialog this panel creates; it stays null until init is called.
     */
    private JDialog        _parent;

    
    public PKIConfigPanel(AppSettings atConfig)
    {
        // GridBagLayout only orders rows by their gridy values and gives empty rows no height, so
        // the spaced row numbers used below (10, 15, 20, 25, 30...) only fix the order of the
        // rows.
        super(new GridBagLayout());
        
        _atConfig = atConfig;
        
        //build GUI
        JLabel userCertLbl = new JLabel("User Certificate:");
        _privateCertValueLbl = new JLabel();
        
        JButton privateImportBtn = new JButton("Import File...");
        // Imports a PKCS12 file: the user picks the file, then types its password until it opens,
        // cancels, or a non-password error ends the attempt.
        privateImportBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // With no earlier choice the path is null and JFileChooser opens in the user's
                // default directory.
                JFileChooser fileChooser = 
                    new JFileChooser(_privateCertFile);
                fileChooser.addChoosableFileFilter(new PrivateCertFilter());
                fileChooser.setDialogTitle("Import User Certificate");
                
                int ret = fileChooser.showDialog(PKIConfigPanel.this, "OK");
                
                if (ret == JFileChooser.APPROVE_OPTION)
                {                
                    //gather information on import target
                    JLabel passPrompt =
                        new JLabel("Please enter your password to open the file:");
                    final JPasswordField passFld =
                        new JPasswordField();
                    JPanel dlgContent =
                        new JPanel(new GridBagLayout());

                    GridBagConstraints c =
                        new GridBagConstraints();
                    c.insets = new Insets(0, 0, 5, 0);
                    c.gridy = 0;
                    dlgContent.add(passPrompt, c);

                    c.insets = new Insets(5, 0, 0, 0);
                    c.fill = GridBagConstraints.HORIZONTAL;
                    c.weightx = 1.0;
                    c.gridy = 1;
                    dlgContent.add(passFld, c);
                    
                    // One dialog and one password field serve every retry, so after a wrong
                    // password the field still holds what was typed.
                    OKCancelDialog dlg =
                        new OKCancelDialog(
                            "Enter Password",
                            dlgContent,
                            _parent);
                    
                    SysUtils.centerDialog(dlg);

                    // The loop repeats only after the wrong-password warning; success and any
                    // other error leave through return, and Cancel ends it.
                    while (dlg.showDlg() == OKCancelDialog.OK_SELECTED)
                    {
                        char[] passChars = passFld.getPassword();
                        
                        String filePath =
                            fileChooser.getSelectedFile().getPath();
                        String password =
                            String.valueOf(passChars);
                        
                        try
                        {
                            // Reading the subject is also the check that file and password work;
                            // the fields change only after it succeeds, so a failed attempt keeps
                            // the previous certificate.
                            String text =
                                getPrivateCertText(filePath, password);
                            
                            _privateCertValueLbl.setText(text);
                            _privateCertFile =
                                fileChooser.getSelectedFile().getPath();
                            _privateCertPassword =
                                password;
                            
                            return;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            
                            String err = 
                               "User certificate must be in PKCS12 format";
                            
                            // An IOException caused by BadPaddingException or
                            // UnrecoverableKeyException is treated as a wrong password and
                            // re-prompts; every other failure is reported as a format problem.
                            if (ex instanceof IOException &&
                                    (ex.getCause() instanceof BadPaddingException ||
                                    ex.getCause() instanceof UnrecoverableKeyException))
                            {
                                JOptionPane.showMessageDialog(
                                    PKIConfigPanel.this,
                                    "The password is not correct, please try again.",
                                    "Wrong Password",
                                    JOptionPane.WARNING_MESSAGE);
                                continue;
                            }
                            
                            JOptionPane.showMessageDialog(
                                    PKIConfigPanel.this,
                                    err,
                                    "Invalid Parameters",
                                    JOptionPane.WARNING_MESSAGE);
                            return;
                        }
                    }
                }
            }
        });

        JButton privateRequestBtn = new JButton("Request New...");
        privateRequestBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doCertRequest();
            }
        });
        
        JLabel caCertLbl = new JLabel("Trusted CA Certificate:");
        _caCertValueLbl = new JLabel();
        
        JButton publicImportBtn = new JButton("Import File...");
        publicImportBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Imports an X.509 CA certificate file; the chooser starts at the last CA file,
                // falling back to the user certificate path.
                String startingPath = _caCertFile;
                
                if (startingPath == null)
                {
                    startingPath = _privateCertFile;
                }
                
                JFileChooser fileChooser = 
                    new JFileChooser(startingPath);
                
                fileChooser.setDialogTitle("Import Trusted CA Certificate");
                fileChooser.addChoosableFileFilter(new PublicCertFilter());
                
                int ret = fileChooser.showDialog(PKIConfigPanel.this, "OK");
                
                if (ret == JFileChooser.APPROVE_OPTION)
                {
                    String filePath = 
                        fileChooser.getSelectedFile().getPath();
                    
                    try
                    {
                        // Parsing the file both checks its format and gives the subject for the
                        // label; _caCertFile changes only when parsing succeeds.
                        String text = 
                            getPublicCertText(filePath);
                        
                        _caCertValueLbl.setText(text);
                        _caCertFile = filePath;
                    } catch (Exception ex) {
                            JOptionPane.showMessageDialog(
                                PKIConfigPanel.this,
                                "CA certificate must be in X.509 format",
                                "Invalid Parameters",
                                JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                }
            }
        });
        
        JButton publicRequestBtn = new JButton("Download From Website...");
        publicRequestBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doCertDownload();
            }
        });
        
        JLabel ldapHostLbl = new JLabel("LDAP Server Address:");
        _ldapHostFld = new JTextField(20);
        JLabel ldapPortLbl = new JLabel("Port:");
        _ldapPortFld = new JTextField(4);
        // Making the minimum size equal to the preferred one keeps the four-column port field from
        // collapsing when the panel is too narrow and GridBagLayout falls back to minimum sizes.
        _ldapPortFld.setMinimumSize(_ldapPortFld.getPreferredSize());
        
        JLabel hostTipLbl =
            new JLabel("hostname of LDAP server which stores CRLs");
        
        // The tip uses the label font two points smaller, for example 12 becomes 10.
        Font smallFont = hostTipLbl.getFont();
        smallFont =
            new Font(smallFont.getName(), smallFont.getStyle(), smallFont.getSize() - 2);
        hostTipLbl.setFont(smallFont);
        
        JPanel ldapLocationPnl = 
            new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(0, 0, 0, 5);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        ldapLocationPnl.add(_ldapHostFld, c);
        
        c.weightx = 0.0;
        c.fill = GridBagConstraints.NONE;
        c.gridy = 0;
        c.gridx = 1;
        c.insets = new Insets(0, 5, 0, 0);
        ldapLocationPnl.add(ldapPortLbl, c);
        
        c.gridx = 2;
        ldapLocationPnl.add(_ldapPortFld, c);
        
        JPanel ldapModePnl =
            new JPanel(new GridBagLayout());
        
        JLabel ldapModeLbl = new JLabel("Connection Mode:");
        _ldapTLSBtn = new JRadioButton("TLS");
        // Item events fire on both selection and deselection, hence the isSelected check;
        // selecting TLS puts the usual LDAP port 389 in the field, replacing whatever was typed
        // there.
        _ldapTLSBtn.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (_ldapTLSBtn.isSelected())
                {
                    _ldapPortFld.setText("389");
                }
            }
        });
        _ldapSSLBtn = new JRadioButton("SSL");
        // Selecting SSL puts the usual LDAPS port 636 in the field, replacing whatever was typed
        // there.
        _ldapSSLBtn.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (_ldapSSLBtn.isSelected())
                {
                    _ldapPortFld.setText("636");
                }
            }
        });
        // The group keeps exactly one mode selected; selecting TLS only after its listener is
        // attached is what fills the port field with 389 from the start.
        ButtonGroup modeGrp = new ButtonGroup();
        modeGrp.add(_ldapTLSBtn);
        modeGrp.add(_ldapSSLBtn);
        _ldapTLSBtn.setSelected(true);
        
        c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        c.gridy = 0;
        ldapModePnl.add(ldapModeLbl, c);
        
        c.gridx = 1;
        c.insets = new Insets(0, 5, 0, 0);
        ldapModePnl.add(_ldapTLSBtn, c);
        
        c.gridx = 2;
        ldapModePnl.add(_ldapSSLBtn, c);
        
        
        //add components
        c = new GridBagConstraints();
        c.anchor = GridBagConstraints.EAST;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 3;
        c.insets = new Insets(13, 13, 5, 13);
        
        c.gridwidth = 1;
        
        // Column 0 holds the three caption labels at rows 10, 20 and 30, anchored east so they
        // line up against the values.
        c.gridy = 10;
        c.insets = new Insets(0, 0, 0, 5);
        add(userCertLbl, c);
        
        c.gridy = 20;
        c.insets = new Insets(5, 0, 0, 5);
        add(caCertLbl, c);
        
        c.insets = new Insets(5, 0, 5, 5);
        c.gridy = 30;
        add(ldapHostLbl, c);
        
        
        // The value column spans columns 1 and 2 so it sits above both buttons of each pair added
        // at rows 15 and 25.
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 1;
        
        c.gridy = 10;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets = new Insets(0, 5, 0, 0);
        add(_privateCertValueLbl, c);
        
        c.insets = new Insets(5, 5, 0, 0);
        c.gridy = 20;
        add(_caCertValueLbl, c);
        
        c.gridy = 30;
        c.insets = new Insets(5, 5, 0, 0);
        add(ldapLocationPnl, c);
        
        // Import buttons go in column 1 and the request or download buttons in column 2, at rows
        // 15 and 25, under the certificate they change.
        c.gridwidth = 1;
        c.gridx = 1;
        c.gridy = 15;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        c.insets = new Insets(3, 5, 5, 5);
        add(privateImportBtn, c);
        
        c.gridy = 25;
        add(publicImportBtn, c);
        
        c.gridy = 15;
        c.gridx = 2;
        add(privateRequestBtn, c);
        
        c.gridy = 25;
        add(publicRequestBtn, c);
        
        // Rows 31 and 32 put the host tip and the connection mode under the LDAP address row.
        c.gridx = 1;
        c.gridwidth = 2;
        c.insets = new Insets(2, 5, 5, 0);
        c.gridy = 31;
        add(hostTipLbl, c);
        
        c.gridy = 32;
        c.insets = new Insets(0, 5, 5, 0);
        add(ldapModePnl, c);
    }
    
    /**
     * Must be called before any child dialog is opened for that dialog to have an owner; until
     * then _parent is null.
     */
    public void init(JDialog owner)
    {
        _parent = owner;
    }
    
    /**
     * Asks for a web address, downloads a CA certificate from it into a temporary file and shows
     * it as the CA certificate; the address is remembered only after a successful download.
     */
    private void doCertDownload()
    {
        JLabel webAddrLbl =
            new JLabel("Please enter the web address from which the certificate can be downloaded:");
        final JTextField webAddrFld =
            new JTextField();
        
        // Prefills the address used by the last successful download, if any.
        String lastWebAddr = (String)_atConfig.get(PKIConfigPanel.CA_CERT_URL_KEY);
        
        if (lastWebAddr != null)
        {
            webAddrFld.setText(lastWebAddr);
        }
        
        JPanel dlgContent =
            new JPanel(new GridBagLayout());

        GridBagConstraints c =
            new GridBagConstraints();
        c.insets = new Insets(0, 0, 5, 0);
        c.gridy = 0;
        dlgContent.add(webAddrLbl, c);

        c.insets = new Insets(5, 0, 0, 0);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.gridy = 1;
        dlgContent.add(webAddrFld, c);
        
        final OKCancelDialog dlg =
            new OKCancelDialog(
                "Certificate Download",
                dlgContent,
                _parent);

        SysUtils.centerDialog(dlg);

        // The loop runs on its own thread so the download does not run on the Swing event thread,
        // which stays free to paint the progress dialog.
        Thread webRequestThread = new Thread() {
            public void run() {
                // OK starts an attempt and Cancel ends the thread; after any error the same dialog
                // opens again with the typed address still in it.
                while (dlg.showDlg() == OKCancelDialog.OK_SELECTED)
                {
                    String errMsg = null;
                    String webAddr = webAddrFld.getText().trim();

                    if (webAddr.length() == 0)
                    {
                        errMsg = "Please enter a web address";
                    }
                    else
                    {
                        if (webAddr.indexOf("://") < 0)
                        {
                            webAddr = "http://" + webAddr;
                        }

                        try
                        {
                            // The URL is built only to throw MalformedURLException for bad input;
                            // the object itself is discarded.
                            new URL(webAddr);
                        }
                        catch (Exception e)
                        {
                            errMsg = "Please enter a valid web address";
                        }
                        
                        if (errMsg == null)
                        {
                            //display progress dialog
                            final JProgressDialog cpd = 
                                new JProgressDialog(
                                    "Downloading Certificate",
                                    "Downloading certificate from website...",
                                    null,
                                    true,
                                    true,
                                    _parent);
                            
                            // The progress dialog is modal, so its setVisible blocks; handing that
                            // call to the event thread lets this worker thread carry on with the
                            // download.
                            SysUtils.centerDialog(cpd);
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    cpd.setVisible(true);
                                }
                            });
                            
                            try
                            {
                                //download data
                                byte[] val = CSRHelper.downloadCertificates(webAddr);
                                
                                //save certificates to file
                                String caCertFilePath = getTempDir() + TEMP_FILE_PREFIX + CA_CERT_FILE;
                                // The name is fixed, so each download overwrites the previous
                                // temporary file, and finalize can recognise the path; for a temp
                                // directory of /tmp/ it is /tmp/new.caCert.der.
                                File certFile = new File(caCertFilePath);
                                // The temporary file is removed when the JVM exits, so only the
                                // copy finalize makes into the working directory lasts.
                                certFile.deleteOnExit();
                                
                                // The finally block closes the stream even when writing fails.
                                FileOutputStream fdes = new FileOutputStream(certFile);
                                try
                                {
                                    fdes.write(val);
                                }
                                finally
                                {
                                    fdes.close();
                                }
                                
                                //set certificate path
                                _caCertFile = caCertFilePath;
                                // Parsing the saved bytes fills the label and throws for data that
                                // is not X.509, which sends control to the catch and skips
                                // remembering the address.
                                _caCertValueLbl.setText(getPublicCertText(caCertFilePath));
                                
                                _atConfig.put(PKIConfigPanel.CA_CERT_URL_KEY, webAddr);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                
                                // A server response the helper rejects is shown with its HTML
                                // text; the progress dialog is disposed first, and continue skips
                                // the generic message and reopens the address dialog.
                                if (e instanceof CSRHelper.InvalidResponseException)
                                {
                                    cpd.dispose();
                                    
                                    CSRHelper.InvalidResponseException irx =
                                        (CSRHelper.InvalidResponseException)e;
                                    
                                    showInvalidResponseException(irx);
                                    continue;
                                }
                                
                                errMsg = 
                                    "There was a problem when downloading the certificate. " +
                                    "Please verify that the web address is correct.";
                            }
                            
                            // Reached on success and after a generic error alike, so the progress
                            // dialog never stays open.
                            cpd.dispose();
                        }
                    }

                    // No error means success, and break ends the thread; otherwise the warning
                    // below is shown and the loop asks again.
                    if (errMsg == null)
                    {
                        break;
                    }

                    JOptionPane.showMessageDialog(
                        PKIConfigPanel.this,
                        errMsg,
                        "Certificate Download Error",
                        JOptionPane.WARNING_MESSAGE);
                }
            }
        };

        webRequestThread.start();
    }
    
    /**
     * Generates a key pair, sends a PKCS10 request for it to the address in the form, and saves
     * the returned chain with the private key as a PKCS12 file that becomes the user certificate.
     */
    private void doCertRequest()
    {
        // Any of these may be null; the form then starts with that field empty.
        String url = (String)_atConfig.get(PKIConfigPanel.CSR_URL_KEY);
        String urlParams = (String)_atConfig.get(PKIConfigPanel.CSR_URL_PARAMS_KEY);
        String defsubj = (String)_atConfig.get(PKIConfigPanel.CSR_SUBJECT_KEY);
        
        final CertRequestDialog dlg =
            new CertRequestDialog(
                url,
                urlParams,
                defsubj);

        SysUtils.centerDialog(dlg);

        // The request runs on its own thread for the same reason as the download: network work
        // stays off the Swing event thread while the progress dialog is painted.
        Thread csrThread = new Thread() {
            public void run() {
                // Cancel ends the thread, success returns, and an error reopens the same form with
                // its values kept.
                while (dlg.showDlg() == CertRequestDialog.OK_SELECTED)
                {
                    final JProgressDialog cpd =
                        new JProgressDialog(
                            "Certificate Request",
                            "Requesting new certificate",
                            "Generating request",
                            true,
                            true,
                            _parent);
                    
                    SysUtils.centerDialog(cpd);
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            cpd.setVisible(true);
                        }
                    });
                    
                    try
                    {
                        //generate key pair
                        KeyPair keyPair =
                            CSRHelper.generateKeyPair();
                        // The private key stays only in memory until it is written into the
                        // keystore below, so any failure before that point loses it.
                        PKCS10CertificationRequest req = 
                            CSRHelper.generateCSR(dlg.getSubject(), keyPair);
                        
                        cpd.updateLowerMessage("Submitting request");
                        URL url = new URL(dlg.getUrl());
                        String urlParams = dlg.getUrlParams();
                        // The server's answer is PKCS7 signed data, used here only as a carrier
                        // for the certificate chain.
                        PKCS7SignedData signedData = CSRHelper.submitCSR(req, url, urlParams);
                        
                        cpd.updateLowerMessage("Saving certificate");
                        Certificate[] cArr = signedData.getCertificates();
                        
                        //listing certificate chain
                        for (int i=0; i<cArr.length; i++)
                        {
                            // Each certificate of the chain is printed to standard output.
                            System.out.println("Certificate [" + i +"]:\n" + cArr[i]);
                        }
                        
                        //making sure certificate chain is correctly ordered
                        if (cArr.length > 1 &&
                                !((X509Certificate)cArr[0]).getIssuerX500Principal().equals(
                                    ((X509Certificate)cArr[1]).getSubjectX500Principal()) &&
                                ((X509Certificate)cArr[1]).getIssuerX500Principal().equals(
                                    ((X509Certificate)cArr[0]).getSubjectX500Principal()))
                        {
                            // Reached when entry 0 is not issued by entry 1 while entry 1 is
                            // issued by entry 0, meaning the chain starts at the CA: [CA, user]
                            // becomes [user, CA]. KeyStore key entries expect the key's own
                            // certificate first. A single certificate, or a chain already in
                            // user-first order, is kept as it is.
                            Certificate[] reverse = new Certificate[cArr.length];
                            for (int i=0; i<cArr.length; i++)
                            {
                                reverse[reverse.length - i -1] = cArr[i];
                            }
                            cArr = reverse;
                        }
                        
                        //creating keystore in memory
                        KeyStore ks = KeyStore.getInstance("PKCS12");
                        // Loading with null creates an empty keystore; a KeyStore must be loaded
                        // before entries can be added.
                        ks.load(null, null);
                        
                        // The store gets a random password, and it is kept as a string in
                        // _privateCertPassword because no user ever types it.
                        char[] pass = SSLSetupHelper.generateRandomPassword();
                        String passStr = new String(pass);
                        
                        // The store holds only this entry under a fixed alias, so
                        // getPrivateCertText, which takes the first alias, reads this certificate.
                        ks.setKeyEntry("CmaptoolsCertReq", keyPair.getPrivate(), pass, cArr);

                        // Fixed name as for the CA download, so finalize can recognise it; for a
                        // temp directory of /tmp/ it is /tmp/new.userCert.p12.
                        String privateCertFilePath = 
                            getTempDir() + TEMP_FILE_PREFIX + USER_CERT_FILE;
                        File privateCertFile = 
                            new File(privateCertFilePath);
                        // Deleted when the JVM exits unless finalize has copied it into the
                        // working directory.
                        privateCertFile.deleteOnExit();
                        
                        //saving keystore
                        FileOutputStream fdes = new FileOutputStream(privateCertFile);
                        try
                        {
                            ks.store(fdes, pass);
                        }
                        finally
                        {
                            fdes.close();
                        }
                        
                        // The fields change only after the keystore has been written, and reading
                        // it back for the label checks the file with its password.
                        _privateCertFile = privateCertFilePath;
                        _privateCertPassword = passStr;
                        _privateCertValueLbl.setText(
                            getPrivateCertText(privateCertFilePath, passStr));
                        
                        cpd.dispose();
                        
                        // Form values are saved only after a successful request, so the next form
                        // starts from values that worked.
                        _atConfig.put(PKIConfigPanel.CSR_URL_KEY, dlg.getUrl());
                        _atConfig.put(PKIConfigPanel.CSR_URL_PARAMS_KEY, dlg.getUrlParams());
                        _atConfig.put(PKIConfigPanel.CSR_SUBJECT_KEY, dlg.getSubject());
                        
                        return;
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        // The progress dialog goes away before any message dialog so the message
                        // is not hidden behind it.
                        cpd.dispose();
                        
                        if (e instanceof CSRHelper.InvalidResponseException)
                        {
                            CSRHelper.InvalidResponseException irx =
                                (CSRHelper.InvalidResponseException)e;
                            
                            showInvalidResponseException(irx);
                            // continue skips the generic message, since the server response has
                            // already been shown.
                            continue;
                        }
                        
                        JOptionPane.showMessageDialog(
                            PKIConfigPanel.this,
                            "There was a problem when requesting a new certificate. " +
                            "Please verify that the parameters are correct.",
                            "Certificate Request Error",
                            JOptionPane.WARNING_MESSAGE);
                    }
                }
            }
        };

        //begin request
        csrThread.start();
    }
    
    /**
     * Shows a fixed explanation above the web server's response, which the exception's message
     * carries as HTML.
     */
    private void showInvalidResponseException(CSRHelper.InvalidResponseException irx)
    {
        JPanel dlgPanel =
            new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;
        
        JLabel baseTxt =
            new JLabel(
                "There was a problem when requesting a new " +
                "certificate. Please verify that the parameters are " +
                "correct.");
        
        JLabel respTxt =
            new JLabel(
                "Webserver response:");
        
        // A read-only HTML pane keeps the markup of the server response rendered rather than shown
        // as raw tags.
        JEditorPane jepRespTxt =
            new JEditorPane(
                "text/html",
                irx.getMessage());
        jepRespTxt.setEditable(false);
        JScrollPane jspRespTxt =
            new JScrollPane(jepRespTxt);
        
        // The scroll pane keeps its natural height but takes the width of the explanation line, so
        // a wide response scrolls instead of widening the dialog.
        Dimension dScrlPnl = jspRespTxt.getPreferredSize(),
            dFullHoriz = baseTxt.getPreferredSize();
        
        jspRespTxt.setPreferredSize(
            new Dimension(dFullHoriz.width, dScrlPnl.height));
        
        dlgPanel.add(baseTxt, c);
        c.gridy = 1;
        c.insets = new Insets(10, 0, 0, 0);
        dlgPanel.add(respTxt, c);
        c.gridy = 2;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        dlgPanel.add(jspRespTxt, c);
        
        JOptionPane.showMessageDialog(
            PKIConfigPanel.this,
            dlgPanel,
            "Certificate Request Error",
            JOptionPane.WARNING_MESSAGE);
    }
    
    /**
     * Modal form for the request address, optional extra parameters and subject DN; OK closes it
     * only when the address parses and the subject is not blank.
     */
    private class CertRequestDialog extends JDialog
    {
        public static final int OK_SELECTED = 1;
        public static final int CANCEL_SELECTED = 0;
        
        public CertRequestDialog(
            String defURL,
            String defURLParams,
            String defSubject)
        {
            // Modal, so showDlg blocks the calling worker thread until OK or Cancel hides the
            // dialog.
            super(_parent);
            setModal(true);
            setTitle("Request New Certificate");
            
            final JLabel requestUrlLbl =
                new JLabel("Web address:");
            // These fields are declared at the end of the class; the listeners and getters below
            // read them.
            requestUrlFld =
                new JTextField(defURL);
            final JLabel requestUrlParamsLbl =
                new JLabel("Additional Parameters:");
            requestUrlParamsFld =
                new JTextField(defURLParams);
            final JLabel subjectLbl =
                new JLabel("Subject DN:");
            subjectFld = 
                new JTextField(defSubject);
            
            JLabel urlTipLbl =
                new JLabel("URL to which the PKCS10 certificate request should be sent");
            JLabel urlParamsTipLbl =
                new JLabel("optional parameters to post before sending the certificate request");
            
            //adjust fonts for extra labels
            Font regFont = urlTipLbl.getFont();
            Font smallFont =
                new Font(
                    regFont.getName(),
                    regFont.getStyle(),
                    regFont.getSize() - 2);
            
            urlTipLbl.setFont(smallFont);
            urlParamsTipLbl.setFont(smallFont);
            
            JLabel subjectTipLbl =
                new JLabel("distinguished name of the subject of the certificate request");
            subjectTipLbl.setFont(smallFont);
            
            GridBagConstraints c = new GridBagConstraints();
            c.anchor = GridBagConstraints.NORTHWEST;
            c.gridx = 0;
            c.gridy = 0;
            
            JPanel btnPanel =
                new JPanel(new GridBagLayout());

            JButton okBtn =
                new JButton("OK");
            okBtn.setDefaultCapable(true);
            okBtn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Checks run in order: empty address, then malformed address, then blank
                    // subject; only the first failure is reported.
                    String errTxt = null;
                    
                    String url = requestUrlFld.getText().trim();
                    
                    if (url.length() == 0)
                    {
                        errTxt = "Please enter a web address";
                    }
                    else
                    {
                        if (url.indexOf("://") < 0)
                        {
                            url = "http://" + url;
                        }
                        
                        try
                        {
                            new URL(url);
                            // The field receives the address with its scheme, so getUrl returns
                            // the same string that passed the check.
                            requestUrlFld.setText(url);
                        }
                        catch (Exception ex)
                        {
                            errTxt =
                                "Please enter a valid web address";
                        }
                    }
                    
                    // The subject is checked only once the address is valid; the extra parameters
                    // may stay empty.
                    if (errTxt == null && subjectFld.getText().trim().length() == 0)
                    {
                        errTxt =
                            "Please enter the subject DN";
                    }
                    
                    if (errTxt != null)
                    {
                        JOptionPane.showMessageDialog(
                            CertRequestDialog.this,
                            errTxt,
                            "Invalid Parameters",
                            JOptionPane.WARNING_MESSAGE);
                        // Returning here keeps the form open with the user's input so it can be
                        // corrected.
                        return;
                    }
                    
                    // Setting the selection before hiding matters: hiding returns control to
                    // showDlg, which then reads it.
                    _selection = OK_SELECTED;
                    CertRequestDialog.this.setVisible(false);
                }
            });

            JButton cancelBtn =
                new JButton("Cancel");
            cancelBtn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    _selection = CANCEL_SELECTED;
                    CertRequestDialog.this.setVisible(false);
                }
            });

            btnPanel.add(okBtn, c);
            c.gridx = 1;
            c.insets = new Insets(0, 10, 0, 0);
            btnPanel.add(cancelBtn, c);

            getContentPane().setLayout(new GridBagLayout());

            c = new GridBagConstraints();
            c.anchor = GridBagConstraints.EAST;
            c.gridx = 0;
            c.gridy = 0;
            
            c.insets = new Insets(13, 13, 5, 5);
            getContentPane().add(requestUrlLbl, c);

            c.insets = new Insets(5, 13, 5, 5);
            c.gridy = 10;
            getContentPane().add(requestUrlParamsLbl, c);
            
            c.gridy = 20;
            getContentPane().add(subjectLbl, c);

            c.anchor = GridBagConstraints.WEST;
            c.gridx = 1;
            c.gridy = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1.0;
            c.insets = new Insets(13, 5, 0, 13);
            getContentPane().add(requestUrlFld, c);
            
            c.insets = new Insets(5, 5, 0, 13);
            c.gridy = 10;
            getContentPane().add(requestUrlParamsFld, c);
            
            c.gridy = 20;
            getContentPane().add(subjectFld, c);
            
            c.weightx = 0.0;
            c.fill = GridBagConstraints.NONE;
            c.gridy = 1;
            c.insets = new Insets(2, 5, 5, 13);
            getContentPane().add(urlTipLbl, c);
            
            c.gridy = 11;
            getContentPane().add(urlParamsTipLbl, c);
            
            c.gridy = 21;
            getContentPane().add(subjectTipLbl, c);

            c.anchor = GridBagConstraints.SOUTHEAST;
            c.gridwidth = 2;
            c.gridy = 30;
            c.gridx = 0;
            c.insets = new Insets(5, 5, 13, 13);
            getContentPane().add(btnPanel, c);
            getRootPane().setDefaultButton(okBtn);

            pack();
        }

        /**
         * Resetting to CANCEL_SELECTED first means that closing the window by its frame returns
         * cancel, as only the OK handler sets OK_SELECTED.
         */
        public int showDlg()
        {
            _selection = CANCEL_SELECTED;
            setVisible(true);
            return _selection;
        }

        public String getUrl()
        {
            return requestUrlFld.getText().trim();
        }
        
        public String getSubject()
        {
            return subjectFld.getText().trim();
        }
        
        public String getUrlParams()
        {
            return requestUrlParamsFld.getText().trim();
        }

        /**
         * Written by the button handlers and read by showDlg once the modal dialog has been
         * hidden.
         */
        private int _selection = CANCEL_SELECTED;
        private JTextField requestUrlFld;
        private JTextField requestUrlParamsFld;
        private JTextField subjectFld;
    }

    
    /**
     * General modal dialog that wraps any content above OK and Cancel buttons; static, so its
     * owner is passed in rather than taken from the panel.
     */
    public static class OKCancelDialog extends JDialog
    {
        public static final int OK_SELECTED = 1;
        public static final int CANCEL_SELECTED = 0;
        
        /**
         * The content fills row 0 and takes all extra space, while the buttons stay at their own
         * size in the lower right corner of row 1.
         */
        public OKCancelDialog(
            String title,
            Component content,
            Dialog parent)
        {
            super(parent);
            setModal(true);
            setTitle(title);
            
            getContentPane().setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.anchor = GridBagConstraints.NORTHWEST;
            c.gridx = 0;
            c.gridy = 0;
            
            JPanel btnPanel =
                new JPanel(new GridBagLayout());

            JButton okBtn =
                new JButton("OK");
            okBtn.setDefaultCapable(true);
            okBtn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    _selection = OK_SELECTED;
                    OKCancelDialog.this.setVisible(false);
                }
            });

            JButton cancelBtn =
                new JButton("Cancel");
            cancelBtn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    _selection = CANCEL_SELECTED;
                    OKCancelDialog.this.setVisible(false);
                }
            });

            btnPanel.add(okBtn, c);
            c.gridx = 1;
            c.insets = new Insets(0, 10, 0, 0);
            btnPanel.add(cancelBtn, c);
            
            c.gridx = 0;
            c.gridy = 0;
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1.0;
            c.weighty = 1.0;
            c.insets = new Insets(13, 13, 5, 13);
            getContentPane().add(content, c);
            
            c.anchor = GridBagConstraints.SOUTHEAST;
            c.gridy = 1;
            c.fill = GridBagConstraints.NONE;
            c.weightx = 0.0;
            c.weighty = 0.0;
            c.insets = new Insets(5, 13, 13, 13);
            getContentPane().add(btnPanel, c);
            getRootPane().setDefaultButton(okBtn);

            pack();
        }

        /**
         * Same pattern as CertRequestDialog: blocks while the dialog is shown, and a frame close
         * counts as cancel.
         */
        public int showDlg()
        {
            _selection = CANCEL_SELECTED;
            setVisible(true);
            return _selection;
        }

        private int _selection = CANCEL_SELECTED;
    }

    /**
     * Returns the JVM temporary directory ending in a separator, so a file name can be appended
     * directly: /tmp becomes /tmp/. With no such property it returns an empty string, which leaves
     * paths relative to the current directory.
     */
    private String getTempDir()
    {
        String tempdir = System.getProperty("java.io.tmpdir");
        if (tempdir == null) {
            System.err.println("could not find temporary directory, will use current");
            return "";
        }
        if (tempdir.endsWith(File.separator) == false) {
            tempdir = tempdir + File.separator;
        }
        return tempdir;
    }
    
    /**
     * Opens the file as a PKCS12 keystore with the given password and returns the subject of the
     * certificate under its first alias in brackets. A wrong password or a non-PKCS12 file makes
     * load throw; a store with no aliases makes nextElement throw NoSuchElementException.
     */
    private String getPrivateCertText(String filePath, String password) throws Exception
    {
        FileInputStream certStream = new FileInputStream(filePath);
        KeyStore ks =
            KeyStore.getInstance("PKCS12");
        // The stream is closed in finally whether or not loading succeeds.
        try
        {
            ks.load(certStream, password.toCharArray());
        }
        finally
        {
            certStream.close();
        }
        
        X509Certificate cert =
            (X509Certificate) ks.getCertificate(
                ks.aliases().nextElement());
        
        return "[" + cert.getSubjectDN().getName() + "]";
    }
        
    /**
     * Parses every certificate in the file and returns the bracketed subject of the first one; a
     * file with no certificates makes next throw NoSuchElementException.
     */
    private String getPublicCertText(String filePath) throws Exception
    {
        FileInputStream certStream = new FileInputStream(filePath);
        
        CertificateFactory cf = CertificateFactory.getInstance("X509");
        Collection col;
        try
        {
            col = cf.generateCertificates(certStream);
        }
        finally
        {
            certStream.close();
        }
        
        X509Certificate cert =
            (X509Certificate) col.iterator().next();
            
        return "[" + cert.getSubjectDN().getName() + "]";
    }
    
    /**
     * Enables or disables every component below parent, depth-first, since setEnabled on a
     * container does not pass the state to its children.
     */
    public static void setChildrenEnabled(
        Container parent,
        boolean enabled)
    {
        for (int i=0; i<parent.getComponentCount(); i++)
        {
            Component comp = parent.getComponent(i);
            comp.setEnabled(enabled);
            
            if (comp instanceof Container)
            {
                setChildrenEnabled((Container)comp, enabled);
            }
        }
    }
    
    /**
     * Disabling the panel also disables every field, button and nested panel in it.
     */
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        setChildrenEnabled(this, enabled);
    }
    
    /**
     * getLDAPPort throws NumberFormatException when the port text is not an integer, so callers
     * should run checkValues first.
     */
    public PKIParams getParams() throws Exception
    {
        PKIParams params = new PKIParams();
        params._privateCert = getPrivateCert();
        params._privateCertPassword = getPrivateCertPassword();
        params._caCert = getCACert();
        params._ldapHost = getLDAPHost();
        params._ldapPort = getLDAPPort();
        params._ldapMode = getLDAPMode();
        
        return params;
    }
    
    /**
     * Null clears the panel; otherwise each certificate path is opened before it is accepted, and
     * one that cannot be opened shows [Unable to open] while the previous path and password stay.
     */
    public void setParams(PKIParams params)
    {
        if (params == null)
        {
            _privateCertValueLbl.setText("[None]");
            _caCertValueLbl.setText("[None]");
            _privateCertFile = null;
            _caCertFile = null;
            
            _ldapHostFld.setText("");
            // setSelected fires the listener only when the state changes, so 389 is written to the
            // port field only if SSL was selected before.
            _ldapTLSBtn.setSelected(true);
        }
        else
        {
            try
            {
                String text =
                    getPrivateCertText(params._privateCert, params._privateCertPassword);
                _privateCertValueLbl.setText(text);
                _privateCertPassword = params._privateCertPassword;
                _privateCertFile =params._privateCert;
            } catch (Exception ex) {
                ex.printStackTrace();
                _privateCertValueLbl.setText("[Unable to open]");
            }
            
            try
            {
                String text =
                    getPublicCertText(params._caCert);
                _caCertValueLbl.setText(text);
                _caCertFile = params._caCert;
            } catch (Exception ex) {
                ex.printStackTrace();
                _caCertValueLbl.setText("[Unable to open]");
            }
            
            _ldapHostFld.setText(params._ldapHost);
            // Selecting the mode first lets its listener write the default port, which the stored
            // port then overwrites below.
            if (params._ldapMode.equals("ssl"))
            {
                _ldapSSLBtn.setSelected(true);
            } else {
                _ldapTLSBtn.setSelected(true);
            }
            _ldapPortFld.setText(String.valueOf(params._ldapPort));
        }
    }
    
    public String getPrivateCert()
    {
        return _privateCertFile;
    }
    
    public String getPrivateCertPassword() throws Exception
    {
        return _privateCertPassword;
    }
    
    public String getCACert()
    {
        return _caCertFile;
    }
    
    /**
     * Blank or whitespace-only input counts as no host and gives null.
     */
    public String getLDAPHost()
    {
        String host = _ldapHostFld.getText().trim();
        if (host.length() == 0)
            return null;
        else
            return host;
    }
    
    /**
     * Surrounding spaces are ignored; empty or non-numeric text throws NumberFormatException.
     */
    public int getLDAPPort() throws NumberFormatException
    {
        return Integer.parseInt(_ldapPortFld.getText().trim());
    }
    
    /**
     * Returns the strings that setParams compares against: ssl selects the SSL button, anything
     * else TLS.
     */
    public String getLDAPMode()
    {
        if (_ldapTLSBtn.isSelected())
            return "tls";
        else
            return "ssl";
    }
    
    /**
     * Promotes certificates created by download or request from their temporary files to the
     * working directory, so they outlive the temporary files removed at JVM exit. A path is copied
     * only when it equals the fixed temporary name; imported files stay where they are. With no
     * user certificate set, neither file is copied.
     */
    public void finalize()
    {
        if (_privateCertFile == null)
        {
            return;
        }
        
        String tempFileName = getTempDir() + TEMP_FILE_PREFIX + USER_CERT_FILE;
        // For example a working directory /home/u gives /home/u/userCert.p12, the name a later
        // request would again be copied to.
        String workingFileName = _atConfig.getWorkingDirectory() + File.separator + USER_CERT_FILE;
        
        if (_privateCertFile.equals(tempFileName))
        {
            try
            {
                // The path is switched only after the copy succeeds; on failure it keeps pointing
                // at the temporary file.
                copyFile(tempFileName, workingFileName);
                _privateCertFile = workingFileName;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        
        tempFileName = getTempDir() + TEMP_FILE_PREFIX + CA_CERT_FILE;
        workingFileName = _atConfig.getWorkingDirectory() + File.separator + CA_CERT_FILE;
        
        // Comparing from the non-null side keeps a null _caCertFile from throwing here.
        if (tempFileName.equals(_caCertFile))
        {
            try
            {
                copyFile(tempFileName, workingFileName);
                _caCertFile = workingFileName;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Returns null when the settings are usable, otherwise a message for the first problem found:
     * user certificate, CA certificate, LDAP host, LDAP port, then a full trial with the socket
     * factory.
     */
    public String checkValues()
    {
        if (getPrivateCert() == null)
        {
            return "Please specify the user certificate";
        }
        else
        {
            File privateCertFile = new File(getPrivateCert());

            // A path that no longer exists, or that names a directory, is rejected before any
            // attempt to open it.
            if (!privateCertFile.exists() || privateCertFile.isDirectory())
            {
                return "User certificate cannot be found";
            }
        }
            
        if (getCACert() == null)
        {
            return "Please specify the CA certificate";
        }
        else
        {
            File caCertFile = new File(getCACert());

            if (!caCertFile.exists() || caCertFile.isDirectory())
            {
                return "CA certificate cannot be found";
            }
        }
        
        if (getLDAPHost() == null)
        {
            return "Please specify the LDAP Host";
        }
        
        try
        {
            getLDAPPort();
        }
        catch (NumberFormatException e)
        {
            return "Please specify a valid LDAP Port";
        }
        
        //test certificates
        try
        {
            // Building the factory from getParams opens both certificates and uses the LDAP
            // settings; the instance is discarded, and only the exception it may throw is used.
            new AuthenticatedSocketFactory(getParams());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            
            // EOFException is an IOException, so it must be tested before the general IOException
            // branch or that branch would take it.
            if (e instanceof EOFException)
            {
                return
                    "User certificate must be in PKCS12 format";
            }
            // An IOException caused by BadPaddingException or UnrecoverableKeyException is read as
            // a wrong user certificate password; any other IOException falls through to the
            // generic message.
            if (e instanceof IOException)
            {
                if (e.getCause() instanceof BadPaddingException ||
                        e.getCause() instanceof UnrecoverableKeyException)
                {
                    return
                        "Password is not correct";
                }
            }
            else if (e instanceof CACertificateXcp)
            {
                if (e.getCause() instanceof CertificateExpiredException)
                {
                    return "CA certificate validation failed (certificate has expired)";
                }
            }
            else if (e instanceof CertificateException)
            {
                String cause = getReasonForCertException((CertificateException)e);
                return "User certificate validation failed (" + cause + ")";
            }
            else if (e instanceof InvalidAlgorithmParameterException)
            {
                // The LDAP failure is read from two levels of causes: a CommunicationException
                // under the naming exception means the server was not reached, and a
                // CertificateException under its root cause means the server's certificate failed
                // validation.
                if (e.getCause() instanceof NoInitialContextException)
                {
                    NoInitialContextException x =
                        (NoInitialContextException)e.getCause();
                    
                    if (x.getCause() instanceof CommunicationException)
                    {
                        return "Unable to connect to the LDAP server, please check LDAP settings";
                    }
                    if (x.getRootCause() != null &&
                            x.getRootCause().getCause() instanceof CertificateException)
                    {
                        String cause = getReasonForCertException(
                            (CertificateException)x.getRootCause().getCause());
                        return "Could not connect to LDAP server: certificate validation failed (" +
                            cause + ")";
                    }
                    
                    return "LDAP settings are not valid";
                }
            }
            
            // Every exception not matched above ends here, including matched types whose causes
            // did not fit.
            return "Settings are not valid";
        }
        
        return null;
    }
    
    /**
     * Walks the cause chain from certX and stops at the first CertPathValidatorException or
     * CertPathBuilderException. A validator exception gives its own localized message, or
     * certificate has expired when its direct cause is CertificateExpiredException; a builder
     * exception gives a fixed text. With neither in the chain the result is unknown reason.
     */
    public static String getReasonForCertException(CertificateException certX)
    {
        String result = null;
        
        Throwable currEx = certX;
        while (currEx != null)
        {
            if (currEx instanceof CertPathValidatorException)
            {
                result = currEx.getLocalizedMessage();
                
                if (currEx.getCause() instanceof CertificateExpiredException)
                {
                    result = "certificate has expired";
                }
                break;
            }
            else if (currEx instanceof CertPathBuilderException)
            {
                result = "unable to find path to CA certificate";
                break;
            }
            
            currEx = currEx.getCause();
        }
        
        if (result == null)
        {
            result = "unknown reason";
        }
        
        return result;
    }
    
    /**
     * Shows directories, so the user can navigate, and files whose last four characters are a
     * public certificate extension in any case.
     */
    private class PublicCertFilter extends FileFilter
    {
        public boolean accept(File f) {
            if (f.isDirectory()) {
                return true;
            }
            
            try
            {
                // Takes the last four characters, so ca.PEM gives .PEM and matches; a name shorter
                // than four characters makes substring throw, and the file is hidden.
                String s = f.getName().substring(f.getName().length()-4, f.getName().length());
                return s.equalsIgnoreCase(".der") || s.equalsIgnoreCase(".pem") ||
                        s.equalsIgnoreCase(".cer") || s.equalsIgnoreCase(".crt");
            }
            catch (IndexOutOfBoundsException e)
            {
                return false;
            }
        }
        
        public String getDescription() {
            return "Public Certificates (*.cer, *.crt, *.der, *.pem)";
        }
    }
    
    /**
     * Same check as PublicCertFilter, for PKCS12 extensions: user.PFX gives .PFX and matches.
     */
    private class PrivateCertFilter extends FileFilter
    {
        public boolean accept(File f) {
            if (f.isDirectory()) {
                return true;
            }
            
            try
            {
                String s = f.getName().substring(f.getName().length()-4, f.getName().length());
                return s.equalsIgnoreCase(".p12") ||
                    s.equalsIgnoreCase(".pfx");
            }
            catch (IndexOutOfBoundsException e)
            {
                return false;
            }
        }
        
        public String getDescription() {
            return "PKCS12 Certificates (*.p12, *.pfx)";
        }
    }
    
    /**
     * Copies src to dst through file channels, creating or overwriting dst; both channels are
     * closed in finally, the output one first.
     */
    private static void copyFile(
        String src,
        String dst)
    throws IOException
    {
        FileChannel in = new FileInputStream(src).getChannel();
        try
        {
            FileChannel out = new FileOutputStream(dst).getChannel();
            try
            {
                out.transferFrom(in, 0L, in.size());
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }
    }
    
    /**
     * Progress window with a message above and below the bar and a Cancel button.
     */
    public static class JProgressDialog extends JDialog
    {
        public JProgressDialog(String title, String aboveTxt, String belowTxt, boolean indeterminate, boolean modal, JDialog owner)
        {
            super(owner);
            setModal(modal);
            setTitle(title);
            
            // Passing 0 lines makes each label work out its line count from its text the first
            // time its size is asked for.
            _aboveLbl = new ExtendedJWrappingLabel(0);
            _belowLbl = new ExtendedJWrappingLabel(0);
            JButton cancelBtn = new JButton("Cancel");
            // These UIManager entries are global and apply to progress bars created from now on
            // anywhere in the application, not only this one.
            UIManager.put("ProgressBar.repaintInterval", new Integer(100));
            UIManager.put("ProgressBar.cycleTime", new Integer(3000));
            _progressBar = new JProgressBar();
            
            // Indeterminate bars animate without a percentage; determinate ones paint their value
            // as text.
            if (indeterminate)
            {
                _progressBar.setIndeterminate(true);
                _progressBar.setStringPainted(false);
            } else {
                _progressBar.setStringPainted(true);
            }            
            
            _aboveLbl.setText(aboveTxt);
            _belowLbl.setText(belowTxt);
            
            GridBagLayout gb = new GridBagLayout();
            getContentPane().setLayout(gb);
            
            GridBagConstraints gridBagCons = new GridBagConstraints();
            gridBagCons.weightx = 1.0;
            gridBagCons.weighty = 1.0;
            gridBagCons.gridx = 0;
            gridBagCons.anchor = GridBagConstraints.WEST;
            gridBagCons.insets = new Insets(13, 13, 11, 13);
            
            getContentPane().add(_aboveLbl, gridBagCons);
            
            gridBagCons.fill = GridBagConstraints.HORIZONTAL;
            gridBagCons.insets = new Insets(0, 13, 11, 13);
            getContentPane().add(_progressBar, gridBagCons);
            
            gridBagCons.fill = GridBagConstraints.NONE;
            gridBagCons.insets = new Insets(0, 13, 11, 13);
            getContentPane().add(_belowLbl, gridBagCons);
            
            gridBagCons.anchor = GridBagConstraints.EAST;
            gridBagCons.insets = new Insets(0, 13, 13, 13);
            getContentPane().add(cancelBtn, gridBagCons);
            
            // Cancel only hides the dialog.
            cancelBtn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setVisible(false);
                }
            });
            
            // The frame's close button does nothing, so Cancel or dispose are the only ways to
            // take the dialog down.
            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
            pack();
        }
        
        public void updateUpperMessage(String msg)
        {
            _aboveLbl.setText(msg);
        }
        
        public void updateLowerMessage(String msg)
        {
            _belowLbl.setText(msg);
        }
        
        private ExtendedJWrappingLabel _aboveLbl;
        private ExtendedJWrappingLabel _belowLbl;
        private JProgressBar _progressBar;
    }
    
    /**
     * Wrapping label with a fixed width of 250 pixels and a height of 16 pixels per line.
     */
    private static class ExtendedJWrappingLabel extends JWrappingLabel
    {
        public ExtendedJWrappingLabel()
        {
            super();
        }
        
        public ExtendedJWrappingLabel(int lines)
        {
            super();
            _numLines = lines;
        }
        
        /**
         * With no line count yet, it takes the text width divided by 250, plus one: text 600
         * pixels wide gives 600/250 + 1 = 3 lines, 48 pixels high. The count is stored, so later
         * text changes keep that height.
         */
        public Dimension getPreferredSize()
        {
            if (_numLines == 0)
            {
                FontMetrics fm = super.getFontMetrics(super.getFont());
                String txt = getText();
                _numLines = (fm.stringWidth(txt == null ? "" : txt) / _horzSize) + 1;
            }
            
            return new Dimension(_horzSize, _numLines*16);
        }
        
        /**
         * The catch is needed because the parent setText declares the checked
         * PropertyVetoException; a vetoed change is ignored and the text stays as it was.
         */
        public void setText(String txt)
        {
            try
            {
                super.setText(txt);
            } catch (PropertyVetoException e) {
            }
        }
        
        /**
         * Width in pixels used both as the preferred width and as the divisor for the line count.
         */
        int _horzSize = 250;
        int _numLines = 0;
    }
}
