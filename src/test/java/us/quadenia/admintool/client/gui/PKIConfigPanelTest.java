/*
 * Tests PKIConfigPanel by opening its real dialogs from the test thread and answering them, and by
 * calling checkValues directly on set parameters. start brings up two PKIStandIn servers once for
 * the class. It also writes the user key stores: a good one, a revoked one whose serial goes into
 * ca's revoked file, and a text file named like a key store. The dialog helpers open a modal
 * dialog with invokeLater, wait for it by title, set fields on the event thread and press OK.
 * java.io.tmpdir is redirected for the whole run and restored in stop.
 */
package us.quadenia.admintool.client.gui;

import static org.junit.jupiter.api.Assertions.*;
import static us.quadenia.admintool.client.GuiTestUtil.click;
import static us.quadenia.admintool.client.GuiTestUtil.deadPort;
import static us.quadenia.admintool.client.GuiTestUtil.find;
import static us.quadenia.admintool.client.GuiTestUtil.onEdt;
import static us.quadenia.admintool.client.GuiTestUtil.waitForDialog;

import edu.uwf.utils.AppSettings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.security.auth.x500.X500Principal;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.PKIStandIn;
import us.quadenia.admintool.client.GuiTestUtil;
import us.quadenia.net.ssl.CSRHelper;
import us.quadenia.net.ssl.PKIParams;

/**
 * The PKI settings: the panel's Import, Request New and Download dialogs (under Xvfb) and its
 * checks, against two stand-ins: "ca", which issued the user certificates, and "other", a CA
 * that did not.
 */
class PKIConfigPanelTest {

    /**
     * Static, so one folder is created for the whole class and shared by every test and both
     * servers.
     */
    @TempDir
    static File dir;
    static PKIStandIn ca, other;
    static File caCert, good, revoked, text;
    /**
     * Read before start overrides the property, so stop can put it back.
     */
    static String tmpdir = System.getProperty("java.io.tmpdir");

    @BeforeAll
    static void start() throws Exception {
        // The temporary folder is the panels' working directory, as with the settings folder /tmp.
        System.setProperty("java.io.tmpdir", new File(dir, "settings").getPath());
        // Each server keeps its files in its own folder under dir; tests later read its ports back
        // with getHttpPort, getLdapPort and getLdapsPort.
        ca = new PKIStandIn(new File(dir, "ca"), 0, 0, 0);
        ca.start();
        other = new PKIStandIn(new File(dir, "other"), 0, 0, 0);
        other.start();
        // ca's certificate in DER form, read from its folder.
        caCert = new File(dir, "ca/ca.der");
        // good is requested before revoked; each request with revoke set rewrites the revoked
        // file, so only revoked's serial ends up listed.
        good = request("CN=Good User, O=Test", "good.p12", "good-pw", false);
        revoked = request("CN=Revoked User, O=Test", "revoked.p12", "revoked-pw", true);
        // Plain text under a .p12 name, used to reach the format errors.
        text = file("text.p12", "not a key store\n".getBytes());
    }

    @AfterAll
    static void stop() {
        // Restored before the servers stop so later test classes see the original folder.
        System.setProperty("java.io.tmpdir", tmpdir);
        ca.stop();
        other.stop();
    }

    /** A user key store with a certificate requested from "ca", revoked if asked. */
    static File request(String subject, String name, String password, boolean revoke)
        throws Exception {
        // The CSR is posted over HTTP to ca's /csr endpoint and the answer's certificates form the
        // chain.
        KeyPair keys = CSRHelper.generateKeyPair();
        Certificate[] chain = CSRHelper.submitCSR(CSRHelper.generateCSR(subject, keys),
            new URL("http://localhost:" + ca.getHttpPort() + "/csr"), "").getCertificates();
        // getBasicConstraints is -1 for a non-CA certificate, so a value of 0 or more means the CA
        // came first; the swap puts the user certificate first, as setKeyEntry needs the key's own
        // certificate at index 0.
        if (((X509Certificate) chain[0]).getBasicConstraints() >= 0) {
            chain = new Certificate[] {chain[1], chain[0]};
        }
        if (revoke) {
            // The serial is written as lower-case hex, and Files.write replaces any earlier
            // content.
            file("ca/" + PKIStandIn.REVOKED_FILE,
                ((X509Certificate) chain[0]).getSerialNumber().toString(16).getBytes());
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading from null initialises an empty key store.
        store.load(null, null);
        // The key is protected with the same password as the store itself.
        store.setKeyEntry("user", keys.getPrivate(), password.toCharArray(), chain);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, password.toCharArray());
        }
        return file;
    }

    static File file(String name, byte[] content) throws Exception {
        // Creates the file or truncates an existing one.
        return Files.write(new File(dir, name).toPath(), content).toFile();
    }

    static PKIConfigPanel panel() throws Exception {
        // This settings folder is the same path java.io.tmpdir points at during the run.
        return new PKIConfigPanel(new AppSettings(new File(dir, "settings")));
    }

    static PKIParams params(File p12, String password, File caFile, int port, String mode) {
        PKIParams params = new PKIParams();
        params._privateCert = p12.getPath();
        params._privateCertPassword = password;
        params._caCert = caFile.getPath();
        params._ldapHost = "localhost";
        params._ldapPort = port;
        params._ldapMode = mode;
        return params;
    }

    /**
     * checkValues gives null when every check passes, else the message for the first problem
     * found.
     */
    static String check(File p12, String password, File caFile, int port, String mode)
        throws Exception {
        PKIConfigPanel panel = panel();
        panel.setParams(params(p12, password, caFile, port, mode));
        return panel.checkValues();
    }

    @Test
    void importUserCertificate() throws Exception {
        PKIConfigPanel panel = panel();
        // Buttons are found depth-first in layout order: index 0 imports the user certificate,
        // index 1 the CA certificate.
        JButton importBtn = buttons(panel, "Import File...").get(0);
        choose(importBtn, "Import User Certificate", good);
        // A wrong password is reported, then the password dialog comes back for a second try.
        type("Enter Password", "wrong");
        assertEquals("The password is not correct, please try again.", message("Wrong Password"));
        type("Enter Password", "good-pw");
        // The panel records the path only after the right password, so this polls for it.
        until(() -> good.getPath().equals(panel.getPrivateCert()));
        assertTrue(labels(panel).contains("[CN=Good User, O=Test]"));

        // Even a text file gets a password prompt before the format error is shown.
        choose(importBtn, "Import User Certificate", text);
        type("Enter Password", "any");
        assertEquals("User certificate must be in PKCS12 format", message("Invalid Parameters"));
    }

    @Test
    void importCACertificate() throws Exception {
        PKIConfigPanel panel = panel();
        JButton importBtn = buttons(panel, "Import File...").get(1);
        choose(importBtn, "Import Trusted CA Certificate", caCert);
        until(() -> caCert.getPath().equals(panel.getCACert()));
        assertTrue(labels(panel).contains("[CN=Security Stand-in CA, O=Stand-in]"));

        choose(importBtn, "Import Trusted CA Certificate", good);
        assertEquals("CA certificate must be in X.509 format", message("Invalid Parameters"));
    }

    @Test
    void downloadCACertificate() throws Exception {
        PKIConfigPanel panel = panel();
        // The CA file is first the text file; a successful download replaces it.
        panel.setParams(params(good, "good-pw", text, ca.getLdapPort(), "tls"));
        click(panel, "Download From Website...");
        // GET /csr answers an HTML page that says why; it is shown, then the dialog comes back.
        type("Certificate Download", "localhost:" + ca.getHttpPort() + "/csr");
        Dialog error = waitForDialog("Certificate Request Error");
        // The error page's text mentions the pkcs10 format it expects.
        assertTrue(((JEditorPane) find(error, JEditorPane.class, null)).getText().contains("pkcs10"));
        click(error, "OK");

        type("Certificate Download", "localhost:" + ca.getHttpPort() + "/ca.der");
        until(() -> labels(panel).contains("[CN=Security Stand-in CA, O=Stand-in]"));
        // finalize copies the downloaded certificate into the settings folder as caCert.der, and
        // the panel then points there.
        panel.finalize();
        assertEquals(new File(dir, "settings/caCert.der").getPath(), panel.getCACert());
        assertNull(panel.checkValues());
    }

    @Test
    void requestNewEndsInWorkingDirectory() throws Exception {
        PKIConfigPanel panel = panel();
        panel.setParams(params(good, "good-pw", caCert, ca.getLdapPort(), "tls"));
        click(panel, "Request New...");
        Dialog dialog = waitForDialog("Request New Certificate");
        List<Component> fields = all(dialog);
        // Only text fields remain, in depth-first order: request URL, a parameter string, subject.
        fields.removeIf(c -> !(c instanceof JTextField));
        String[] typed = {"http://localhost:" + ca.getHttpPort() + "/csr", "user=dialog", "Alice"};
        for (int i = 0; i < typed.length; i++) {
            ((JTextField) fields.get(i)).setText(typed[i]);
        }
        click(dialog, "OK");
        // A subject that is not a distinguished name: a warning, then the dialog as it was typed.
        assertEquals("There was a problem when requesting a new certificate. "
            + "Please verify that the parameters are correct.", message("Certificate Request Error"));
        // The same dialog instance is shown again after the warning, with the typed values kept.
        assertSame(dialog, waitForDialog("Request New Certificate"));
        assertEquals("Alice", ((JTextField) fields.get(2)).getText());

        ((JTextField) fields.get(2)).setText("CN=Dialog User, O=Test");
        click(dialog, "OK");
        until(() -> labels(panel).contains("[CN=Dialog User, O=Test]"));
        // Only OK in the preferences dialog (finalize) moves it to the working directory, to
        // stay: the file first written is deleted when the program ends.
        File kept = new File(dir, "settings/userCert.p12");
        assertFalse(kept.exists());
        panel.finalize();
        assertEquals(kept.getPath(), panel.getPrivateCert());
        assertNull(panel.checkValues());
    }

    @Test
    void checkValuesAnswersEachProblem() throws Exception {
        // The expired CA is written as DER next to the key stores.
        File expired = file("expired.der", expiredCA());
        File swapped = new File(dir, "swapped.p12");
        // A copy of good, so the file can be replaced after the panel has been given its path.
        Files.copy(good.toPath(), swapped.toPath(), StandardCopyOption.REPLACE_EXISTING);
        PKIConfigPanel panel = panel();
        panel.setParams(params(swapped, "good-pw", caCert, ca.getLdapPort(), "tls"));
        // The key store changes on disk after it was chosen.
        Files.copy(revoked.toPath(), swapped.toPath(), StandardCopyOption.REPLACE_EXISTING);
        String wrongPassword = panel.checkValues();
        Files.copy(text.toPath(), swapped.toPath(), StandardCopyOption.REPLACE_EXISTING);
        String notPKCS12 = panel.checkValues();

        // assertAll runs every check and reports all failures together; the last one fails because
        // other's LDAP certificate was not issued by ca.
        assertAll(
            () -> assertEquals("Password is not correct", wrongPassword),
            () -> assertEquals("User certificate must be in PKCS12 format", notPKCS12),
            () -> assertTrue(check(revoked, "revoked-pw", caCert, ca.getLdapPort(), "tls")
                .startsWith("User certificate validation failed (Certificate has been revoked")),
            () -> assertEquals("CA certificate validation failed (certificate has expired)",
                check(good, "good-pw", expired, ca.getLdapPort(), "tls")),
            () -> assertTrue(check(good, "good-pw", caCert, other.getLdapPort(), "tls")
                .startsWith("Could not connect to LDAP server: certificate validation failed (")));
    }

    @Test
    void bothLdapModesReachTheDirectory() throws Exception {
        // Twice: a second check in the same run still reaches the directory.
        for (int i = 0; i < 2; i++) {
            // "tls" uses the plain LDAP port and "ssl" the LDAPS port; null means every check
            // passed.
            assertNull(check(good, "good-pw", caCert, ca.getLdapPort(), "tls"));
            assertNull(check(good, "good-pw", caCert, ca.getLdapsPort(), "ssl"));
        }
        assertTrue(check(revoked, "revoked-pw", caCert, ca.getLdapsPort(), "ssl")
            .startsWith("User certificate validation failed (Certificate has been revoked"));
    }

    @Test
    void deadLdapPortIsUnableToConnect() throws Exception {
        // Nothing listens on a dead port, so the connection fails before any certificate is
        // checked.
        assertEquals("Unable to connect to the LDAP server, please check LDAP settings",
            check(good, "good-pw", caCert, deadPort(), "tls"));
    }

    /** The Preferences dialog checks and keeps valid settings over a restart. */
    @Test
    void preferencesKeepValidSettings() throws Exception {
        // The same folder across both passes, so the second start reads what the first saved.
        File folder = new File(dir, "prefs");
        for (int start = 0; start < 2; start++) {
            AdminToolWnd wnd = AdminToolWndTest.open(folder);
            // Index 1 of the preference panels is the security panel.
            SecurityPreferencePanel security =
                (SecurityPreferencePanel) wnd._gui._prefsDlg._prefsPane.getPreferencePanels()[1];
            // invokeLater, since the menu item opens the modal Preferences dialog.
            SwingUtilities.invokeLater(wnd._gui._prefsMI::doClick);
            Dialog prefs = waitForDialog("Preferences");
            if (start == 0) {
                // PKI is turned on and the panel filled on the event thread before OK.
                onEdt(() -> {
                    security._usePKIBox.doClick();
                    security._pkiPanel.setParams(params(good, "good-pw", caCert, ca.getLdapsPort(), "ssl"));
                    return null;
                });
                click(prefs, "OK");
                // The dialog hides only once the checks pass, so it closing means the values were
                // accepted.
                until(() -> !prefs.isShowing());
            } else {
                assertTrue(security._usePKIBox.isSelected());
                assertTrue(labels(security).contains("[CN=Good User, O=Test]"));
                assertEquals(ca.getLdapsPort(), security._pkiPanel.getLDAPPort());
                assertEquals("ssl", security._pkiPanel.getLDAPMode());
            }
            // Both windows are disposed before the second pass opens new ones on the same folder.
            prefs.dispose();
            wnd.dispose();
        }
    }

    /**
     * A self-signed certificate valid from two days ago until one day ago, 86400000 ms being one
     * day.
     */
    static byte[] expiredCA() throws Exception {
        KeyPair keys = CSRHelper.generateKeyPair();
        X500Principal name = new X500Principal("CN=Expired CA");
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        generator.setSerialNumber(BigInteger.ONE);
        generator.setIssuerDN(name);
        generator.setSubjectDN(name);
        generator.setNotBefore(new Date(System.currentTimeMillis() - 2 * 86400000L));
        generator.setNotAfter(new Date(System.currentTimeMillis() - 86400000L));
        generator.setPublicKey(keys.getPublic());
        generator.setSignatureAlgorithm("SHA256WithRSAEncryption");
        // Signed with the key pair's own private key and returned in DER encoding.
        return generator.generate(keys.getPrivate()).getEncoded();
    }

    // Driving the dialogs: each step waits for its window.

    static List<Component> all(Container parent) {
        // Depth-first: each component is followed by everything it contains.
        List<Component> list = new ArrayList<>();
        for (Component c : parent.getComponents()) {
            list.add(c);
            if (c instanceof Container) {
                list.addAll(all((Container) c));
            }
        }
        return list;
    }

    static List<JButton> buttons(Container parent, String text) {
        List<JButton> list = new ArrayList<>();
        for (Component c : all(parent)) {
            if (c instanceof JButton && text.equals(((JButton) c).getText())) {
                list.add((JButton) c);
            }
        }
        return list;
    }

    /**
     * Label texts joined with newlines, so callers test for a subject with contains.
     */
    static String labels(Container parent) {
        StringBuilder texts = new StringBuilder();
        for (Component c : all(parent)) {
            if (c instanceof JLabel) {
                texts.append(((JLabel) c).getText()).append('\n');
            }
        }
        return texts.toString();
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 polls of 50 ms, ten seconds in all; the assert then evaluates the condition
        // once more.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Picks the file in the chooser that the button opens. */
    static void choose(JButton importBtn, String title, File file) throws Exception {
        // invokeLater, since the file chooser is modal and would block this thread.
        SwingUtilities.invokeLater(importBtn::doClick);
        JFileChooser chooser = (JFileChooser) find(waitForDialog(title), JFileChooser.class, null);
        onEdt(() -> {
            // approveSelection closes the chooser as if its approve button were pressed.
            chooser.setSelectedFile(file);
            chooser.approveSelection();
            return null;
        });
    }

    /** Types the text in the first field of the dialog with that title, then OK. */
    static void type(String title, String text) throws Exception {
        Dialog dialog = waitForDialog(title);
        onEdt(() -> {
            ((JTextField) find(dialog, JTextField.class, null)).setText(text);
            return null;
        });
        click(dialog, "OK");
    }

    /** The text of the message dialog with that title, closed with OK. */
    static String message(String title) throws Exception {
        Dialog dialog = waitForDialog(title);
        Object message = GuiTestUtil.message(dialog);
        click(dialog, "OK");
        // String.valueOf turns a missing message into "null" instead of throwing.
        return String.valueOf(message);
    }
}
