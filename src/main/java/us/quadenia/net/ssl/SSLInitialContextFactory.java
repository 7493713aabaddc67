package us.quadenia.net.ssl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;
import javax.naming.spi.InitialContextFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * A SSLInitialContextFactory creates an InitialContext that <i>dynamically</i>
 * uses SSL for any LDAP JNDI context that has provider-url matching a URL
 * specified using <code>addProviderURL</code>.
 * <p>
 * When a key store path is given, the socket factory is an
 * LdapAuthSocketFactory; otherwise it is a CustomSSLSocketFactory.
 * 
 */

public class SSLInitialContextFactory
    implements InitialContextFactory {

    public SSLInitialContextFactory (
        String keyStorePath,
        String keyStorePassword,
        String keyStoreType,
        String mode)
        throws IOException, GeneralSecurityException {

        _urls = new Vector();
        _mode = mode;
        // With a key store path the socket factory loads those keys. Without one it uses
        // CustomSSLSocketFactory, and the password and type are ignored.
        if (keyStorePath != null) {
            _ldapSocketFactory =
                new LdapAuthSocketFactory(
                    keyStorePath,
                    keyStorePassword,
                    keyStoreType);
        } else {
            _ldapSocketFactory = new CustomSSLSocketFactory();
        }

    }

    //////// InitialContextFactory

    /**
     * Creates an InitialContext for <code>environment</code>.
     * If the provider-url matches an added URL and the mode is "ssl",
     * the environment is set up for an SSL LDAP context.
     */
    @Override
    public Context getInitialContext(Hashtable environment)
        throws NamingException {

        if (environment != null) {
            if (_debug) {
                System.out.println("InitialContext Environment:");
                Enumeration names = environment.keys();
                while (names.hasMoreElements()) {
                    Object name = names.nextElement();
                    // A null value in the environment would throw here, but only while debugging
                    // is on.
                    System.out.println(
                        name.toString() + ":" + environment.get(name).toString());
                }
            }

            String url = (String) environment.get(Context.PROVIDER_URL);
            // Only "ssl" mode changes the environment here. The mode must not be null, because
            // equals is called on it for every non-null environment that has a matching URL.
            if (url != null && matches(url) && _mode.equals("ssl")) {
                if (_debug) {
                    System.out.println("Creating SSL context for: " + url);
                }
                // This changes the caller's Hashtable in place, so the added entries stay for
                // later uses of it.
                environment.put(
                    Context.SECURITY_PROTOCOL,
                    "ssl");
                // JNDI creates its own socket factory from this class name, so the instance built
                // in the constructor is not the one used for "ssl" connections.
                environment.put(
                    "java.naming.ldap.factory.socket",
                    _ldapSocketFactory.getClass().getName());
            }
        } else if (_debug) {
            System.out.println("Environment is null.");
        }

        return getContext(environment);
    }

    /**
     * Add a URL whose matching LDAP provider-url should always use SSL.
     */
    public void addProviderURL(String url) {
        // Each URL is kept only once, so one removeProviderURL call fully removes it.
        if (!_urls.contains(url)) {
            _urls.addElement(url);
        }
    }

    /**
     * Remove a URL whose matching LDAP provider-url should always use SSL.
     */
    public void removeProviderURL(String url) {
        _urls.remove(url);
    }

    /**
     * Remove all URLs whose matching LDAP provider-url should always use SSL.
     */
    public void removeAll() {
        _urls.clear();
    }

    /**
     * Creates the LDAP context using the factory named in
     * <code>environment</code>. In "tls" mode, the security properties are
     * applied only after StartTLS has been negotiated.
     */
    private Context getContext(Hashtable environment)
        throws NamingException {

        String javaClass =
            (environment != null)
                ? (String) environment.get(Context.INITIAL_CONTEXT_FACTORY)
                : null;
        if (javaClass == null) {
            throw new NoInitialContextException(
                "Need to specify class name in environment or system property, or "
                    + "as an applet parameter, or in an application resource file:  "
                    + Context.INITIAL_CONTEXT_FACTORY);
        } else {
            try {
                // A new factory is loaded and created on every call, so the class must be public
                // and have a no-argument constructor.
                Class c = Class.forName(javaClass);
                InitialContextFactory factory =
                    (InitialContextFactory) c.newInstance();

                Hashtable startTlsEnvironment = new Hashtable();
                // The environment cannot be null here, because a null environment already led to
                // the NoInitialContextException above.
                if (_mode.equals("tls")) {

                    // In "tls" mode the authentication settings are taken out before the context
                    // is created, so the first bind does not send credentials before TLS is up.
                    // They are put back only after negotiate succeeds. This also removes them from
                    // the caller's Hashtable.
                    Object authentication =
                        environment.remove(Context.SECURITY_AUTHENTICATION);
                    if (authentication != null) {
                        startTlsEnvironment.put(
                            Context.SECURITY_AUTHENTICATION,
                            authentication);
                    }

                    Object principal =
                        environment.remove(Context.SECURITY_PRINCIPAL);
                    if (principal != null) {
                        startTlsEnvironment.put(
                            Context.SECURITY_PRINCIPAL,
                            principal);
                    }

                    Object credentials =
                        environment.remove(Context.SECURITY_CREDENTIALS);
                    if (credentials != null) {
                        startTlsEnvironment.put(
                            Context.SECURITY_CREDENTIALS,
                            credentials);
                    }

                    // Turn off JNDI connection pooling so this context gets its own connection for
                    // StartTLS to upgrade, rather than one shared from the pool.
                    environment.put("com.sun.jndi.ldap.connect.pool", "false");
                }

                LdapContext context =
                    (LdapContext) factory.getInitialContext(environment);

                if (_mode.equals("tls")) {

                    StartTlsResponse response =
                        (StartTlsResponse)
                            context.extendedOperation(new StartTlsRequest());
                    response.setHostnameVerifier(new CustomHostnameVerifier());

                    // This step uses the socket factory instance itself. In "ssl" mode only its
                    // class name is passed to JNDI.
                    response.negotiate(_ldapSocketFactory);

                    Iterator iterator = startTlsEnvironment.keySet().iterator();
                    while (iterator.hasNext()) {
                        String property = (String) iterator.next();
                        context.addToEnvironment(
                            property, startTlsEnvironment.get(property));
                    }

                    // Rebinding with the restored security properties makes authentication happen
                    // over the negotiated TLS session.
                    context.reconnect(null);
                }

                return context;
            } catch (Exception e) {
                // Any failure, such as a NamingException, a failed cast to LdapContext or a StartTLS
                // I/O error, is reported as "Cannot instantiate class", and the cause is kept.
                NoInitialContextException ne =
                    new NoInitialContextException(
                        "Cannot instantiate class: " + javaClass);
                ne.setRootCause(e);
                throw ne;
            }
        }
    }

    /**
     * Determines if <code>url</code> starts with one of the URLs added to
     * this factory using <code>addProviderURL</code>.
     */
    private boolean matches(String url) {
        for (Enumeration e = _urls.elements(); e.hasMoreElements(); ) {
            String force = (String) e.nextElement();
            if (url.startsWith(force)) {
                return true;
            }
        }
        return false;
    }

    private boolean _debug = false;
    private Vector _urls;
    private String _mode;
    private SSLSocketFactory _ldapSocketFactory;
}
