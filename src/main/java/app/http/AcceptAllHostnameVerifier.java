/*
 * Hostname check that accepts every host name, so TLS connections never fail on a name mismatch.
 */
package app.http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public final class AcceptAllHostnameVerifier implements HostnameVerifier {
    @Override
    public final boolean verify(String hostname, SSLSession sslSession) {
        return true;
    }
}
