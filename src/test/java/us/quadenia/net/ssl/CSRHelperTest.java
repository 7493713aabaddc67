/*
 * Checks CSRHelper.submitCSR against a local HTTP server that echoes each posted body back as
 * text/html. The call must throw InvalidResponseException carrying that body as its message, so
 * one run proves both that HTML is refused and exactly which form was posted.
 */
package us.quadenia.net.ssl;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Base64;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** The form that submitCSR posts, and what it makes of an HTML answer. */
class CSRHelperTest {

    @Test
    void submitPostsParamsThenRequestAndRefusesHtml() throws Exception {
        PKCS10CertificationRequest request =
            CSRHelper.generateCSR("CN=Alice, O=Test", CSRHelper.generateKeyPair());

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
            // substring(15) drops "a=1&b=2&" (8 characters) and "pkcs10=" (7); URL-decoding and
            // then base64-decoding the rest must give the request's DER bytes.
            assertArrayEquals(request.getEncoded(),
                Base64.getDecoder().decode(URLDecoder.decode(form.substring(15), "UTF-8")));
        } finally {
            // Runs in finally, so the port is freed even when an assertion fails.
            echo.stop(0);
        }
    }
}
