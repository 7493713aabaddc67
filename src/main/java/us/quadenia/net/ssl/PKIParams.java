package us.quadenia.net.ssl;

/**
 * The security settings: the user's PKCS12 key store and its password, the
 * trusted CA certificate file, and the LDAP server that holds the CA's
 * revocation list, reached in mode "tls" (StartTLS) or "ssl".
 */
public class PKIParams {

    /**
     * A file path to the PKCS12 key store.
     */
    public String _privateCert;
    public String _privateCertPassword;
    public String _caCert;
    public String _ldapHost;
    public int _ldapPort;
    /**
     * Either "tls" or "ssl", handed to SSLInitialContextFactory.
     */
    public String _ldapMode;
}
