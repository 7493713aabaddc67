package us.quadenia.net.ssl;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Consulted by StartTLS only when the directory's certificate does not name
 * the host that was dialled. The certificate has already been checked against
 * the trusted CA during the handshake; this accepts the directory when it was
 * reached under another name of the same machine: a DNS name or address in the
 * certificate's subject alternative names resolves to an address of the host.
 */
public class CustomHostnameVerifier implements HostnameVerifier {

    public boolean verify(String hostname, SSLSession session) {
        try {
            // All addresses of the dialled name are collected, so a host with several addresses
            // matches through any of them.
            List hostAddresses = Arrays.asList(InetAddress.getAllByName(hostname));
            Collection names =
                ((X509Certificate) session.getPeerCertificates()[0])
                    .getSubjectAlternativeNames();
            if (names == null) {
                return false;
            }
            for (Iterator i = names.iterator(); i.hasNext(); ) {
                List name = (List) i.next();
                // Each entry is [type, value]. Types 2 and 7 are X.509's dNSName and iPAddress,
                // whose values come as Strings.
                int type = ((Integer) name.get(0)).intValue();
                if (type == DNS_NAME || type == IP_ADDRESS) {
                    try {
                        // An IP address string resolves to itself without a DNS lookup.
                        InetAddress[] addresses = InetAddress.getAllByName((String) name.get(1));
                        for (int j = 0; j < addresses.length; j++) {
                            if (hostAddresses.contains(addresses[j])) {
                                return true;
                            }
                        }
                    } catch (UnknownHostException e) {
                        // e.g. a wildcard name: try the next one
                    }
                }
            }
        } catch (Exception e) {
            // an unknown name or an unreadable certificate: not verified
        }
        return false;
    }

    private static final int DNS_NAME = 2;
    private static final int IP_ADDRESS = 7;
}
