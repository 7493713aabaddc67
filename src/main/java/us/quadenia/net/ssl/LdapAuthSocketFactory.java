package us.quadenia.net.ssl;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Enumeration;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * An SSLSocketFactory that presents the key of a key store and trusts the
 * certificates that the key store holds (the user's chain up to its CA), so
 * that only a directory whose certificate comes from that CA is accepted.
 */
public class LdapAuthSocketFactory extends CustomSSLSocketFactory {

    public LdapAuthSocketFactory(
        String keyStorePath,
        String keyStorePassword,
        String keyStoreType)
        throws IOException, GeneralSecurityException {

        super(createContext(keyStorePath, keyStorePassword, keyStoreType).getSocketFactory());
        // Set only after a successful build; a failed build leaves the previous factory in place.
        _latest = this;
    }

    /**
     * Called by JNDI in "ssl" mode, which creates the socket factory from its
     * class name: the one built last.
     */
    public static SocketFactory getDefault() {
        // Null until a factory has been built. Static methods hide rather than override, so JNDI
        // given this class's name gets this one.
        return _latest;
    }

    private static SSLContext createContext(String path, String password, String type)
        throws IOException, GeneralSecurityException {

        // The same password opens the store and its private key.
        char[] passwordChars = password.toCharArray();
        KeyStore keyStore = KeyStore.getInstance(type);
        FileInputStream in = new FileInputStream(path);
        try {
            keyStore.load(in, passwordChars);
        } finally {
            in.close();
        }

        // A key entry's own certificates are not trusted by the JDK, only
        // certificate entries: copy every certificate of the store into one.
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty store; a key store must be loaded before entries are
        // set.
        trusted.load(null, null);
        for (Enumeration e = keyStore.aliases(); e.hasMoreElements(); ) {
            String alias = (String) e.nextElement();
            Certificate[] chain = keyStore.getCertificateChain(alias);
            // A certificate entry has no chain, so it is taken alone.
            if (chain == null) {
                chain = new Certificate[] {keyStore.getCertificate(alias)};
            }
            for (int i = 0; i < chain.length; i++) {
                // Alias plus index keeps the entries apart: alias "key" with a chain of three
                // gives key.0, key.1 and key.2.
                trusted.setCertificateEntry(alias + "." + i, chain[i]);
            }
        }

        KeyManagerFactory keyManagers =
            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, passwordChars);
        TrustManagerFactory trustManagers =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Only these certificates are trusted, not the JVM's default CAs.
        trustManagers.init(trusted);

        SSLContext context = SSLContext.getInstance("TLS");
        // A null SecureRandom makes the context use its default source.
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    private static volatile LdapAuthSocketFactory _latest;
}
