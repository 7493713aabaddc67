package us.quadenia.net.ssl;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.LDAPCertStoreParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.InitialContextFactoryBuilder;
import javax.naming.spi.NamingManager;

/**
 * Checks PKI settings: the constructor loads the user's key store and the CA
 * certificate, installs an SSLInitialContextFactory for the LDAP server as
 * JNDI's initial context factory, and validates the user's certificate chain
 * against the CA with revocation checking from the CA's revocation list on that
 * server. Its exceptions are what PKIConfigPanel.checkValues tells apart: the
 * key store's IOException (a wrong password: caused by
 * UnrecoverableKeyException), CACertificateXcp, InvalidAlgorithmParameterException
 * caused by a NamingException (LDAP server not reached), or CertificateException
 * caused by the CertPathValidatorException (e.g. revoked).
 */
public class AuthenticatedSocketFactory {

    public AuthenticatedSocketFactory(PKIParams params)
        throws IOException, GeneralSecurityException, NamingException, CACertificateXcp {

        KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
        FileInputStream in = new FileInputStream(params._privateCert);
        try {
            // The stream is closed even when the load fails.
            keyStore.load(in, params._privateCertPassword.toCharArray());
        } finally {
            in.close();
        }

        X509Certificate caCert;
        try {
            in = new FileInputStream(params._caCert);
            try {
                caCert = (X509Certificate)
                    CertificateFactory.getInstance("X.509").generateCertificate(in);
            } finally {
                in.close();
            }
            // Expired or not-yet-valid certificates and unreadable certificate files become
            // CACertificateXcp below. A missing file stays a plain IOException
            // (FileNotFoundException).
            caCert.checkValidity();
        } catch (CertificateException e) {
            throw new CACertificateXcp(e);
        }

        SSLInitialContextFactory factory =
            new SSLInitialContextFactory(
                params._privateCert,
                params._privateCertPassword,
                KEY_STORE_TYPE,
                params._ldapMode);
        // The same text as the URL that the JDK's LDAP CertStore builds.
        String url = "ldap://" + params._ldapHost + ":" + params._ldapPort;
        factory.addProviderURL(url);
        // The factory must be installed before CertStore.getInstance, which opens the LDAP context
        // through JNDI under this URL.
        install(factory, url);

        // Named provider: with BouncyCastle registered, the plain call would
        // fall back to its LDAP store and hide the real error. In "tls" mode the
        // connection and StartTLS happen here.
        CertStore crlStore =
            CertStore.getInstance(
                "LDAP",
                new LDAPCertStoreParameters(params._ldapHost, params._ldapPort),
                "JdkLDAP");

        // The user's chain, up to (without) the trusted CA.
        List path = new ArrayList();
        Certificate[] chain = keyStore.getCertificateChain(keyAlias(keyStore));
        // The walk stops at the CA certificate if the chain holds it, and takes the whole chain if
        // not. Example: [user, intermediate, CA] gives [user, intermediate].
        for (int i = 0; i < chain.length && !chain[i].equals(caCert); i++) {
            path.add(chain[i]);
        }

        PKIXParameters validation =
            new PKIXParameters(Collections.singleton(new TrustAnchor(caCert, null)));
        validation.setRevocationEnabled(true);
        validation.addCertStore(crlStore);
        try {
            CertPathValidator.getInstance("PKIX").validate(
                CertificateFactory.getInstance("X.509").generateCertPath(path),
                validation);
        } catch (CertPathValidatorException e) {
            // The validator's exception is kept as the cause, so the panel can tell a revocation
            // from other certificate errors.
            throw new CertificateException(e.getMessage(), e);
        }
    }

    /**
     * Returns the first alias holding a key, in the store's enumeration order; a store with
     * several keys uses whichever comes first.
     */
    private static String keyAlias(KeyStore keyStore) throws KeyStoreException {
        for (Enumeration e = keyStore.aliases(); e.hasMoreElements(); ) {
            String alias = (String) e.nextElement();
            if (keyStore.isKeyEntry(alias)) {
                return alias;
            }
        }
        throw new KeyStoreException("The user certificate file holds no key");
    }

    /**
     * JNDI accepts an initial context factory builder once per JVM: the one
     * installed hands out the factory of the latest check for its LDAP URL, and
     * for any other URL the factory named in the environment, as JNDI does
     * without a builder.
     */
    private static synchronized void install(SSLInitialContextFactory factory, String url)
        throws NamingException {

        // These are replaced on every check, so the builder installed once always serves the
        // latest settings.
        _factory = factory;
        _url = url;
        // NamingManager throws IllegalStateException when a builder is set a second time, so the
        // flag keeps it to one.
        if (!_installed) {
            NamingManager.setInitialContextFactoryBuilder(new InitialContextFactoryBuilder() {
                public InitialContextFactory createInitialContextFactory(Hashtable environment)
                    throws NamingException {
                    return factoryFor(environment);
                }
            });
            _installed = true;
        }
    }

    private static synchronized InitialContextFactory factoryFor(Hashtable environment)
        throws NamingException {

        // _url is assigned before the builder is installed, so it is never null here.
        if (environment != null && _url.equals(environment.get(Context.PROVIDER_URL))) {
            return _factory;
        }
        // A missing environment or factory name leaves name null. Class.forName then fails and
        // ends as NoInitialContextException below.
        String name = (environment != null)
            ? (String) environment.get(Context.INITIAL_CONTEXT_FACTORY)
            : null;
        try {
            return (InitialContextFactory)
                Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            NoInitialContextException ne =
                new NoInitialContextException("Cannot instantiate class: " + name);
            ne.setRootCause(e);
            throw ne;
        }
    }

    private static final String KEY_STORE_TYPE = "PKCS12";
    private static boolean _installed = false;
    private static SSLInitialContextFactory _factory;
    private static String _url;
}
