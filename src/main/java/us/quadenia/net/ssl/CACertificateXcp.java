package us.quadenia.net.ssl;

/**
 * The trusted CA certificate cannot be used; the cause tells why, e.g. a
 * CertificateExpiredException or CertificateNotYetValidException.
 */
public class CACertificateXcp extends Exception {

    /**
     * The cause must not be null, since its message becomes part of this one.
     */
    public CACertificateXcp(Throwable cause) {
        super("CA certificate is not valid: " + cause.getMessage(), cause);
    }
}
