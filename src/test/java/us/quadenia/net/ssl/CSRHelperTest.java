package us.quadenia.net.ssl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import standin.PKIStandIn;

/** Issue 7, jobs 3 and 4, against the stand-in CA. */
class CSRHelperTest {

    @TempDir
    static File dir;
    static PKIStandIn ca;
    static String web;

    @BeforeAll
    static void start() throws Exception {
        ca = new PKIStandIn(dir, 0, 0, 0);
        ca.start();
        web = "http://localhost:" + ca.getHttpPort();
    }

    @AfterAll
    static void stop() {
        ca.stop();
    }

    static X509Certificate parse(byte[] der) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(der));
    }

    @Test
    void requestNewCertificate() throws Exception {
        KeyPair keys = CSRHelper.generateKeyPair();
        PKCS10CertificationRequest request = CSRHelper.generateCSR("CN=Alice, O=Test", keys);
        assertTrue(request.verify());

        Certificate[] certs =
            CSRHelper.submitCSR(request, new URL(web + "/csr"), "user=alice").getCertificates();
        assertEquals(2, certs.length);
        X509Certificate caCert = parse(CSRHelper.downloadCertificates(web + "/ca.der"));
        X509Certificate user = parse(certs[certs[0].equals(caCert) ? 1 : 0].getEncoded());
        assertEquals(new X500Principal("CN=Alice, O=Test"), user.getSubjectX500Principal());
        assertArrayEquals(keys.getPublic().getEncoded(), user.getPublicKey().getEncoded());
        user.verify(caCert.getPublicKey());

        // A server that answers HTML (here: the form it was sent) gives InvalidResponseException.
        HttpServer echo = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        echo.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        echo.start();
        try {
            URL url = new URL("http://localhost:" + echo.getAddress().getPort() + "/csr");
            String form = assertThrows(CSRHelper.InvalidResponseException.class,
                () -> CSRHelper.submitCSR(request, url, "a=1&b=2")).getMessage();
            assertTrue(form.startsWith("a=1&b=2&pkcs10="), form);
            assertArrayEquals(request.getEncoded(),
                Base64.getDecoder().decode(URLDecoder.decode(form.substring(15), "UTF-8")));
        } finally {
            echo.stop(0);
        }

        assertEquals(24, SSLSetupHelper.generateRandomPassword().length);
        assertNotEquals(new String(SSLSetupHelper.generateRandomPassword()),
            new String(SSLSetupHelper.generateRandomPassword()));
    }

    @Test
    void downloadCertificates() throws Exception {
        X509Certificate cert = parse(CSRHelper.downloadCertificates(web + "/ca.der"));
        assertEquals(new X500Principal(PKIStandIn.CA_DN), cert.getSubjectX500Principal());

        // GET /csr answers an HTML page that says why (status 400).
        String page = assertThrows(CSRHelper.InvalidResponseException.class,
            () -> CSRHelper.downloadCertificates(web + "/csr")).getMessage();
        assertTrue(page.startsWith("<html>") && page.contains("pkcs10"), page);
    }
}
