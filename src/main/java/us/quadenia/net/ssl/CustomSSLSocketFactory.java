/*
 * Passes every SSLSocketFactory call to a wrapped factory. Subclasses such as
 * LdapAuthSocketFactory hand their own context's factory to the protected constructor and inherit
 * all the delegating methods. The no-argument constructor and getDefault wrap the JVM's default
 * factory instead.
 */
package us.quadenia.net.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * An SSLSocketFactory that hands every call to another one: without a key
 * store, the JVM's default (its default trust and no client key).
 */
public class CustomSSLSocketFactory extends SSLSocketFactory {

    public CustomSSLSocketFactory() {
        // SSLSocketFactory.getDefault is declared to return a SocketFactory, hence the cast to
        // reach the SSL-specific methods.
        this((SSLSocketFactory) SSLSocketFactory.getDefault());
    }

    protected CustomSSLSocketFactory(SSLSocketFactory factory) {
        // The wrapped factory is set only here and is used by every method below.
        _factory = factory;
    }

    /**
     * Called by JNDI in "ssl" mode, which creates the socket factory from its
     * class name.
     */
    public static SocketFactory getDefault() {
        // Each call builds a new wrapper over the JVM default. LdapAuthSocketFactory hides this
        // static method so that it returns its latest instance.
        return new CustomSSLSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return _factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return _factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return _factory.createSocket();
    }

    /**
     * Layers TLS over a socket that is already connected; autoClose decides whether closing the
     * TLS socket also closes that socket.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
        throws IOException {
        return _factory.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return _factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
        throws IOException {
        return _factory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return _factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort)
        throws IOException {
        return _factory.createSocket(host, port, localHost, localPort);
    }

    private SSLSocketFactory _factory;
}
