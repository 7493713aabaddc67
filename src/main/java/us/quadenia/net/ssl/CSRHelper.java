package us.quadenia.net.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.Base64;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.PKCS7SignedData;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Certificate requests to a CA's web site, and downloads of its certificate.
 */
public class CSRHelper {

    static {
        // PKCS10CertificationRequest and PKCS7SignedData work through the "BC"
        // provider. Appended, not first, so that the JDK's own providers still
        // serve "PKCS12", "X.509" and the rest.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * The web server did not answer what was asked for; the message is its
     * answer's text (usually an HTML page that says why).
     */
    public static class InvalidResponseException extends IOException {

        public InvalidResponseException(String answer) {
            super(answer);
        }
    }

    public static KeyPair generateKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(KEY_SIZE);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            // Every Java platform must offer RSA key pair generation, so this is not expected to
            // happen.
            throw new IllegalStateException("RSA is missing", e);
        }
    }

    /**
     * A PKCS#10 request for <code>subjectDN</code> (e.g. "CN=Name, O=Org")
     * signed with the key pair's private key. A malformed DN throws
     * IllegalArgumentException.
     */
    public static PKCS10CertificationRequest generateCSR(String subjectDN, KeyPair keyPair) {
        try {
            return new PKCS10CertificationRequest(
                SIGNATURE_ALGORITHM,
                new X500Principal(subjectDN),
                keyPair.getPublic(),
                null,
                keyPair.getPrivate());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot sign the certificate request", e);
        }
    }

    /**
     * POSTs to <code>url</code> a form: <code>urlParams</code> as typed, then
     * pkcs10=the request (DER, base64, URL-encoded). A PKCS#7 answer is the new
     * certificate and its chain; any other answer throws
     * InvalidResponseException.
     */
    public static PKCS7SignedData submitCSR(
        PKCS10CertificationRequest request,
        URL url,
        String urlParams)
        throws IOException, GeneralSecurityException {

        // Base64 output can hold '+', '/' and '=', which would be misread in a form body unless
        // encoded.
        String body = "pkcs10="
            + URLEncoder.encode(Base64.getEncoder().encodeToString(request.getEncoded()), "UTF-8");
        if (urlParams != null && urlParams.length() > 0) {
            // Exactly one '&' joins the parts: "a=1" and "a=1&" both give "a=1&pkcs10=...".
            body = urlParams + (urlParams.endsWith("&") ? "" : "&") + body;
        }

        URLConnection connection = url.openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = connection.getOutputStream();
        // After URL encoding, the request part is plain ASCII.
        out.write(body.getBytes("US-ASCII"));
        out.close();

        byte[] answer = readAnswer(connection);
        // readAnswer has already rejected a null type, so the content type is set here.
        // Lower-casing lets "Application/X-PKCS7-Certificates" match, and a trailing "; charset"
        // still passes.
        if (!connection.getContentType().toLowerCase().startsWith(PKCS7_TYPE)) {
            throw new InvalidResponseException(new String(answer, "UTF-8"));
        }
        return new PKCS7SignedData(answer);
    }

    /**
     * GETs <code>url</code> and returns what it answers; a text (HTML) answer
     * throws InvalidResponseException.
     */
    public static byte[] downloadCertificates(String url) throws IOException {
        // Only a text or missing content type is refused; any other type is returned as raw bytes.
        return readAnswer(new URL(url).openConnection());
    }

    /**
     * The answer's bytes; an HTTP error status or a text answer throws
     * InvalidResponseException with its text.
     */
    private static byte[] readAnswer(URLConnection connection) throws IOException {
        boolean failed = false;
        InputStream in;
        try {
            in = connection.getInputStream();
        } catch (IOException e) {
            in = (connection instanceof HttpURLConnection)
                ? ((HttpURLConnection) connection).getErrorStream()
                : null;
            if (in == null) {
                // With no error body, the original exception stands, e.g. a refused connection.
                throw e;
            }
            failed = true;
        }
        byte[] answer;
        try {
            answer = in.readAllBytes();
        } finally {
            in.close();
        }
        String type = connection.getContentType();
        // A missing content type is refused like a text one.
        if (failed || type == null || type.toLowerCase().startsWith("text/")) {
            throw new InvalidResponseException(new String(answer, "UTF-8"));
        }
        return answer;
    }

    private static final int KEY_SIZE = 2048;
    private static final String SIGNATURE_ALGORITHM = "SHA256WithRSA";
    private static final String PKCS7_TYPE = "application/x-pkcs7-certificates";
}
