/*
 * Stand-in for a real certificate authority's web site and the LDAP directory that publishes its
 * revocation list, which cannot be reached from here. It does the real work, on localhost only:
 *
 *   java -cp target/security.jar standin.PKIStandIn <folder> <httpPort> <ldapPort> <ldapsPort>
 *
 * (a port of 0 takes any free port). On its first start it makes in <folder> the CA's key and
 * self-signed certificate (ca.p12, and the certificate alone in ca.der) and the directory's key and
 * certificate issued by the CA, with subject alternative names DNS:localhost and IP:127.0.0.1
 * (directory.p12); both PKCS12 files have the password "standin". Later starts reuse them.
 *
 * HTTP:  GET  /ca.der  the CA certificate (DER).
 *        POST /csr     a form whose field pkcs10 is a PKCS#10 request (DER, base64, URL-encoded;
 *                      other fields may come first): answers application/x-pkcs7-certificates, a
 *                      PKCS7SignedData signed with the CA's key over [CA certificate, new
 *                      certificate]; a missing or bad request answers an HTML page (status 400).
 * LDAP:  StartTLS on <ldapPort>, LDAPS on <ldapsPort>, one entry whose DN is the CA's subject DN
 *        with certificateRevocationList;binary: a CRL signed by the CA listing the serial numbers
 *        in <folder>/revoked.txt, written in HEX (as openssl x509 -serial and keytool print them;
 *        colons allowed), one per line; blank lines and lines starting with # are skipped. The
 *        file is read again at every search, so a revocation takes effect at once.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;

import javax.net.ssl.KeyManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.PKCS7SignedData;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchEntry;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.util.ssl.SSLUtil;

public class PKIStandIn
{
    public static final String CA_DN = "CN=Security Stand-in CA, O=Stand-in";
    public static final String DIRECTORY_DN = "CN=localhost, O=Stand-in";
    public static final String REVOKED_FILE = "revoked.txt";
    private static final String CRL_ATTRIBUTE = "certificateRevocationList;binary";
    private static final char[] PASSWORD = "standin".toCharArray();
    private static final long DAY = 24L * 60 * 60 * 1000;

    static
    {
        // PKCS10CertificationRequest and PKCS7SignedData need it; appended, after the JDK's own.
        Security.addProvider(new BouncyCastleProvider());
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length != 4)
        {
            System.err.println("usage: standin.PKIStandIn <folder> <httpPort> <ldapPort> <ldapsPort>");
            System.exit(2);
        }
        PKIStandIn standIn = new PKIStandIn(new File(args[0]), Integer.parseInt(args[1]),
            Integer.parseInt(args[2]), Integer.parseInt(args[3]));
        standIn.start();
        String web = "http://localhost:" + standIn.getHttpPort();
        System.out.println("Stand-in CA and LDAP directory ready (folder " + args[0] + ")");
        System.out.println("  CA certificate:       " + web + "/ca.der");
        System.out.println("  certificate requests: " + web + "/csr");
        System.out.println("  LDAP (StartTLS):      localhost:" + standIn.getLdapPort());
        System.out.println("  LDAPS:                localhost:" + standIn.getLdapsPort());
        System.out.println("  revocation list of " + CA_DN + " from the hex serials in "
            + new File(args[0], REVOKED_FILE));
        Thread.currentThread().join();
    }

    public PKIStandIn(File folder, int httpPort, int ldapPort, int ldapsPort)
    {
        _folder = folder;
        _httpPort = httpPort;
        _ldapPort = ldapPort;
        _ldapsPort = ldapsPort;
    }

    public void start() throws Exception
    {
        File caFile = new File(_folder, "ca.p12");
        File directoryFile = new File(_folder, "directory.p12");
        // Both files are made again when either is missing, so deleting only directory.p12 also
        // replaces the CA key and ca.der, and certificates issued earlier no longer chain to the
        // new CA.
        if (!caFile.exists() || !directoryFile.exists())
            createKeys(caFile, directoryFile);
        KeyStore ca = load(caFile);
        _caKey = (PrivateKey) ca.getKey("ca", PASSWORD);
        _caCert = (X509Certificate) ca.getCertificate("ca");

        InetAddress loopback = InetAddress.getLoopbackAddress();
        _http = HttpServer.create(new InetSocketAddress(loopback, _httpPort), 0);
        _http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                try {
                    if (path.equals("/ca.der"))
                        send(exchange, 200, "application/x-x509-ca-cert", _caCert.getEncoded());
                    else if (path.equals("/csr"))
                        answerRequest(exchange);
                    else
                        refuse(exchange, 404, "Nothing here: GET /ca.der or POST /csr.");
                } catch (Exception e) {
                    e.printStackTrace();
                    refuse(exchange, 500, "The stand-in failed: see its output.");
                }
            }
        });
        _http.start();

        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(load(directoryFile), PASSWORD);
        SSLUtil ssl = new SSLUtil(keys.getKeyManagers(), null);
        String dn = _caCert.getSubjectX500Principal().getName();
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(dn);
        // With no schema the in-memory directory does not check the entry's object class or
        // attributes, so the cRLDistributionPoint entry with its binary attribute is stored as
        // given.
        config.setSchema(null);
        config.setListenerConfigs(
            InMemoryListenerConfig.createLDAPConfig("StartTLS", loopback, _ldapPort,
                ssl.createSSLSocketFactory()),
            InMemoryListenerConfig.createLDAPSConfig("LDAPS", loopback, _ldapsPort,
                ssl.createSSLServerSocketFactory(), ssl.createSSLSocketFactory()));
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            public void processSearchEntry(InMemoryInterceptedSearchEntry result) {
                // Only results that carry the CRL attribute get a freshly built list. If building
                // fails, the exception is printed and the entry keeps the list made at start, so
                // the client gets an older CRL and no error.
                if (result.getSearchEntry().hasAttribute(CRL_ATTRIBUTE))
                {
                    try {
                        Entry entry = result.getSearchEntry().duplicate();
                        entry.setAttribute(CRL_ATTRIBUTE, crl());
                        result.setSearchEntry(entry);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        _ldap = new InMemoryDirectoryServer(config);
        Entry entry = new Entry(dn);
        entry.addAttribute("objectClass", "top", "cRLDistributionPoint");
        entry.addAttribute(CRL_ATTRIBUTE, crl());
        _ldap.add(entry);
        _ldap.startListening();
    }

    public void stop()
    {
        _http.stop(0);
        _ldap.shutDown(true);
    }

    public int getHttpPort()
    {
        return _http.getAddress().getPort();
    }

    public int getLdapPort()
    {
        return _ldap.getListenPort("StartTLS");
    }

    public int getLdapsPort()
    {
        return _ldap.getListenPort("LDAPS");
    }

    private void answerRequest(HttpExchange exchange) throws Exception
    {
        String pkcs10 = null;
        String body = new String(exchange.getRequestBody().readAllBytes(), "US-ASCII");
        String[] fields = body.split("&");
        for (int i = 0; i < fields.length; i++)
        {
            if (fields[i].startsWith("pkcs10="))
                pkcs10 = URLDecoder.decode(fields[i].substring(7), "UTF-8");
        }
        if (!exchange.getRequestMethod().equals("POST") || pkcs10 == null)
        {
            refuse(exchange, 400, "Send a POST form whose field pkcs10 holds a PKCS#10 certificate "
                + "request (DER, base64).");
            return;
        }
        PKCS10CertificationRequest request;
        try {
            request = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(pkcs10));
            request.getCertificationRequestInfo().getSubject();
        } catch (Exception e) {
            refuse(exchange, 400, "The field pkcs10 is not a PKCS#10 certificate request "
                + "(DER, base64).");
            return;
        }
        boolean verified;
        try {
            verified = request.verify();
        } catch (Exception e) {
            verified = false;
        }
        if (!verified)
        {
            refuse(exchange, 400, "The signature of the certificate request does not verify "
                + "with its public key.");
            return;
        }

        // Any request whose signature verifies is granted, with no check of who sent it, unlike a
        // CA that vets applicants. The subject is copied as asked and extensions in the request
        // are ignored: each certificate gets only non-CA basic constraints and digitalSignature
        // plus keyEncipherment, for 365 days.
        X500Principal subject = new X500Principal(
            request.getCertificationRequestInfo().getSubject().getEncoded());
        X509V3CertificateGenerator generator =
            generator(_caCert.getSubjectX500Principal(), subject, request.getPublicKey(), 365);
        generator.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(false));
        generator.addExtension(X509Extensions.KeyUsage, true,
            new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        X509Certificate cert = reparse(generator.generate(_caKey));
        PKCS7SignedData answer =
            new PKCS7SignedData(_caKey, new Certificate[] {_caCert, cert}, "SHA1");
        send(exchange, 200, "application/x-pkcs7-certificates", answer.getEncoded());
        System.out.println("Issued serial " + cert.getSerialNumber().toString(16) + " (hex) to "
            + subject.getName());
    }

    /**
     * A CRL signed by the CA listing the serials of revoked.txt.
     */
    private byte[] crl() throws Exception
    {
        X509V2CRLGenerator generator = new X509V2CRLGenerator();
        Date now = new Date();
        generator.setIssuerDN(_caCert.getSubjectX500Principal());
        // The dates are taken at each search, an hour back and a day ahead, so they move with
        // every fetch instead of following a publication schedule.
        generator.setThisUpdate(new Date(now.getTime() - 60 * 60 * 1000));
        generator.setNextUpdate(new Date(now.getTime() + DAY));
        generator.setSignatureAlgorithm("SHA256WithRSAEncryption");
        File revoked = new File(_folder, REVOKED_FILE);
        if (revoked.exists())
        {
            Iterator lines = Files.readAllLines(revoked.toPath()).iterator();
            while (lines.hasNext())
            {
                // Colons are dropped before the checks, so "1A:2B" gives serial 0x1A2B = 6699; a
                // line that is not hex throws NumberFormatException out of this method.
                String serial = ((String) lines.next()).replace(":", "").trim();
                // Every entry takes the file's modification time as its revocation date and reason
                // unspecified, so any edit to the file moves the date of all serials listed in it.
                if (serial.length() > 0 && !serial.startsWith("#"))
                    generator.addCRLEntry(new BigInteger(serial, 16),
                        new Date(revoked.lastModified()), CRLReason.unspecified);
            }
        }
        return generator.generate(_caKey).getEncoded();
    }

    private void createKeys(File caFile, File directoryFile) throws Exception
    {
        _folder.mkdirs();
        X500Principal caName = new X500Principal(CA_DN);
        KeyPair caKeys = newKeyPair();
        X509V3CertificateGenerator generator =
            generator(caName, caName, caKeys.getPublic(), 10 * 365);
        generator.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
        generator.addExtension(X509Extensions.KeyUsage, true,
            new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        X509Certificate caCert = reparse(generator.generate(caKeys.getPrivate()));

        KeyPair directoryKeys = newKeyPair();
        generator = generator(caName, new X500Principal(DIRECTORY_DN),
            directoryKeys.getPublic(), 10 * 365);
        generator.addExtension(X509Extensions.KeyUsage, true,
            new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        generator.addExtension(X509Extensions.SubjectAlternativeName, false,
            new GeneralNames(new DERSequence(new ASN1Encodable[] {
                new GeneralName(GeneralName.dNSName, "localhost"),
                new GeneralName(GeneralName.iPAddress, "127.0.0.1")})));
        X509Certificate directoryCert = reparse(generator.generate(caKeys.getPrivate()));

        save(caFile, "ca", caKeys.getPrivate(), new Certificate[] {caCert});
        save(directoryFile, "directory", directoryKeys.getPrivate(),
            new Certificate[] {directoryCert, caCert});
        Files.write(new File(_folder, "ca.der").toPath(), caCert.getEncoded());
    }

    private X509V3CertificateGenerator generator(
        X500Principal issuer, X500Principal subject, PublicKey key, int days)
    {
        long now = System.currentTimeMillis();
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        generator.setSerialNumber(new BigInteger(63, _random).add(BigInteger.ONE));
        generator.setIssuerDN(issuer);
        generator.setSubjectDN(subject);
        generator.setNotBefore(new Date(now - DAY));
        generator.setNotAfter(new Date(now + days * DAY));
        generator.setPublicKey(key);
        generator.setSignatureAlgorithm("SHA256WithRSAEncryption");
        return generator;
    }

    private static KeyPair newKeyPair() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * BouncyCastle's own certificate objects upset the JDK's validator: hand out the JDK's.
     */
    private static X509Certificate reparse(X509Certificate cert) throws Exception
    {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
            new ByteArrayInputStream(cert.getEncoded()));
    }

    private static KeyStore load(File file) throws Exception
    {
        KeyStore store = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(file);
        store.load(in, PASSWORD);
        in.close();
        return store;
    }

    private static void save(File file, String alias, PrivateKey key, Certificate[] chain)
        throws Exception
    {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry(alias, key, PASSWORD, chain);
        FileOutputStream out = new FileOutputStream(file);
        store.store(out, PASSWORD);
        out.close();
    }

    private static void refuse(HttpExchange exchange, int status, String why) throws IOException
    {
        String page = "<html><head><title>Stand-in CA</title></head><body>"
            + "<h2>Stand-in CA: request refused</h2><p>" + why + "</p></body></html>";
        send(exchange, status, "text/html; charset=UTF-8", page.getBytes("UTF-8"));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
        throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private File _folder;
    private int _httpPort;
    private int _ldapPort;
    private int _ldapsPort;
    private PrivateKey _caKey;
    private X509Certificate _caCert;
    private HttpServer _http;
    private InMemoryDirectoryServer _ldap;
    private SecureRandom _random = new SecureRandom();
}
