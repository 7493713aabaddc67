package us.quadenia.admintool.client.gui;

import static org.junit.jupiter.api.Assertions.*;

import edu.uwf.utils.AppSettings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.security.auth.x500.X500Principal;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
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
 * Issue 7, jobs 1, 2 (the Import dialogs, under Xvfb) and 5 to 7 (checkValues) against two
 * stand-ins: "ca", which issued the user certificates, and "other", a CA that did not.
 */
class PKIConfigPanelTest {

    @TempDir
    static File dir;
    static PKIStandIn ca, other;
    static File caCert, good, revoked, text;

    @BeforeAll
    static void start() throws Exception {
        ca = new PKIStandIn(new File(dir, "ca"), 0, 0, 0);
        ca.start();
        other = new PKIStandIn(new File(dir, "other"), 0, 0, 0);
        other.start();
        caCert = new File(dir, "ca/ca.der");
        good = request("CN=Good User, O=Test", "good.p12", "good-pw", false);
        revoked = request("CN=Revoked User, O=Test", "revoked.p12", "revoked-pw", true);
        text = file("text.p12", "not a key store\n".getBytes());
    }

    @AfterAll
    static void stop() {
        ca.stop();
        other.stop();
    }

    /** A user key store with a certificate requested from "ca", revoked if asked. */
    static File request(String subject, String name, String password, boolean revoke)
        throws Exception {
        KeyPair keys = CSRHelper.generateKeyPair();
        Certificate[] chain = CSRHelper.submitCSR(CSRHelper.generateCSR(subject, keys),
            new URL("http://localhost:" + ca.getHttpPort() + "/csr"), "").getCertificates();
        if (((X509Certificate) chain[0]).getBasicConstraints() >= 0) {
            chain = new Certificate[] {chain[1], chain[0]};
        }
        if (revoke) {
            file("ca/" + PKIStandIn.REVOKED_FILE,
                ((X509Certificate) chain[0]).getSerialNumber().toString(16).getBytes());
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("user", keys.getPrivate(), password.toCharArray(), chain);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, password.toCharArray());
        }
        return file;
    }

    static File file(String name, byte[] content) throws Exception {
        return Files.write(new File(dir, name).toPath(), content).toFile();
    }

    static PKIConfigPanel panel() throws Exception {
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

    static String check(File p12, String password, File caFile, int port, String mode)
        throws Exception {
        PKIConfigPanel panel = panel();
        panel.setParams(params(p12, password, caFile, port, mode));
        return panel.checkValues();
    }

    @Test
    void importUserCertificate() throws Exception {
        PKIConfigPanel panel = panel();
        JButton importBtn = buttons(panel, "Import File...").get(0);
        choose(importBtn, good);
        typePassword("wrong");
        assertEquals("The password is not correct, please try again.", message());
        typePassword("good-pw");
        until(() -> good.getPath().equals(panel.getPrivateCert()));
        assertTrue(labels(panel).contains("[CN=Good User, O=Test]"));

        choose(importBtn, text);
        typePassword("any");
        assertEquals("User certificate must be in PKCS12 format", message());
    }

    @Test
    void importCACertificate() throws Exception {
        File pem = file("ca.pem", ("-----BEGIN CERTIFICATE-----\n"
            + Base64.getMimeEncoder().encodeToString(Files.readAllBytes(caCert.toPath()))
            + "\n-----END CERTIFICATE-----\n").getBytes());
        PKIConfigPanel panel = panel();
        JButton importBtn = buttons(panel, "Import File...").get(1);
        for (File file : new File[] {caCert, pem}) {
            choose(importBtn, file);
            until(() -> file.getPath().equals(panel.getCACert()));
            assertTrue(labels(panel).contains("[CN=Security Stand-in CA, O=Stand-in]"));
        }
        choose(importBtn, good);
        assertEquals("CA certificate must be in X.509 format", message());
    }

    @Test
    void requestNewEndsInWorkingDirectory() throws Exception {
        AppSettings settings = new AppSettings(new File(dir, "request"));
        PKIConfigPanel panel = new PKIConfigPanel(settings);
        panel.setParams(params(good, "good-pw", caCert, ca.getLdapPort(), "tls"));
        SwingUtilities.invokeLater(buttons(panel, "Request New...").get(0)::doClick);
        JTextField url = shown(JTextField.class);
        Window dialog = SwingUtilities.getWindowAncestor(url);
        closing(url, () -> {
            List<Component> fields = all(dialog);
            fields.removeIf(c -> !(c instanceof JTextField));
            url.setText("http://localhost:" + ca.getHttpPort() + "/csr");
            ((JTextField) fields.get(1)).setText("user=dialog");
            ((JTextField) fields.get(2)).setText("CN=Dialog User, O=Test");
            buttons(dialog, "OK").get(0).doClick();
        });
        until(() -> labels(panel).contains("[CN=Dialog User, O=Test]"));
        // Only OK in the preferences dialog (finalize) moves it to the working directory, to
        // stay: the file first written is deleted when the program ends.
        File kept = new File(settings.getWorkingDirectory(), "userCert.p12");
        assertFalse(kept.exists());
        panel.finalize();
        assertEquals(kept.getPath(), panel.getPrivateCert());
        assertNull(panel.checkValues());
    }

    @Test
    void checkValuesAnswersEachProblem() throws Exception {
        File expired = file("expired.der", expiredCA());
        File swapped = new File(dir, "swapped.p12");
        Files.copy(good.toPath(), swapped.toPath(), StandardCopyOption.REPLACE_EXISTING);
        PKIConfigPanel panel = panel();
        panel.setParams(params(swapped, "good-pw", caCert, ca.getLdapPort(), "tls"));
        // The key store changes on disk after it was chosen.
        Files.copy(revoked.toPath(), swapped.toPath(), StandardCopyOption.REPLACE_EXISTING);
        String wrongPassword = panel.checkValues();
        Files.copy(text.toPath(), swapped.toPath(), StandardCopyOption.REPLACE_EXISTING);
        String notPKCS12 = panel.checkValues();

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
        for (int i = 0; i < 2; i++) {
            assertNull(check(good, "good-pw", caCert, ca.getLdapPort(), "tls"));
            assertNull(check(good, "good-pw", caCert, ca.getLdapsPort(), "ssl"));
        }
        assertTrue(check(revoked, "revoked-pw", caCert, ca.getLdapsPort(), "ssl")
            .startsWith("User certificate validation failed (Certificate has been revoked"));
    }

    @Test
    void deadLdapPortIsUnableToConnect() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        for (String mode : new String[] {"tls", "ssl"}) {
            assertEquals("Unable to connect to the LDAP server, please check LDAP settings",
                check(good, "good-pw", caCert, port, mode));
        }
    }

    /** Issue 6: the Preferences dialog checks and keeps valid settings over a restart. */
    @Test
    void preferencesKeepValidSettings() throws Exception {
        File folder = new File(dir, "prefs");
        for (int start = 0; start < 2; start++) {
            AdminToolWnd wnd = AdminToolWndTest.open(folder);
            SecurityPreferencePanel security =
                (SecurityPreferencePanel) wnd._gui._prefsDlg._prefsPane.getPreferencePanels()[1];
            SwingUtilities.invokeLater(wnd._gui._prefsMI::doClick);
            Window prefs = GuiTestUtil.waitForDialog("Preferences");
            if (start == 0) {
                GuiTestUtil.onEdt(() -> {
                    security._usePKIBox.doClick();
                    security._pkiPanel.setParams(params(good, "good-pw", caCert, ca.getLdapsPort(), "ssl"));
                    return null;
                });
                closing(prefs, buttons(prefs, "OK").get(0)::doClick);
            } else {
                assertTrue(security._usePKIBox.isSelected());
                assertTrue(labels(security).contains("[CN=Good User, O=Test]"));
                assertEquals(ca.getLdapsPort(), security._pkiPanel.getLDAPPort());
                assertEquals("ssl", security._pkiPanel.getLDAPMode());
            }
            prefs.dispose();
            wnd.dispose();
        }
    }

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
        return generator.generate(keys.getPrivate()).getEncoded();
    }

    // Driving the dialogs: each step waits for its window.

    static List<Component> all(Container parent) {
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
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static <T extends Component> T shown(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 200; i++, Thread.sleep(50)) {
            for (Window w : Window.getWindows()) {
                for (Component c : w.isShowing() ? all(w) : new ArrayList<Component>()) {
                    if (type.isInstance(c)) {
                        return type.cast(c);
                    }
                }
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /** Runs action on the event thread and waits until c's window has closed. */
    static void closing(Component c, Runnable action) throws InterruptedException {
        SwingUtilities.invokeLater(action);
        until(() -> !c.isShowing());
    }

    static void choose(JButton importBtn, File file) throws InterruptedException {
        SwingUtilities.invokeLater(importBtn::doClick);
        JFileChooser chooser = shown(JFileChooser.class);
        closing(chooser, () -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    static void typePassword(String password) throws InterruptedException {
        JPasswordField field = shown(JPasswordField.class);
        closing(field, () -> {
            field.setText(password);
            buttons(SwingUtilities.getWindowAncestor(field), "OK").get(0).doClick();
        });
    }

    static String message() throws InterruptedException {
        JOptionPane pane = shown(JOptionPane.class);
        closing(pane, () -> pane.setValue(JOptionPane.OK_OPTION));
        return String.valueOf(pane.getMessage());
    }
}
