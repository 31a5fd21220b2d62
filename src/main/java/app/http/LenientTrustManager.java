/*
 * Trust manager that accepts any client chain. It accepts a server chain once the first
 * certificate lies within its validity dates.
 */
package app.http;

import javax.net.ssl.X509TrustManager;

public final class LenientTrustManager implements X509TrustManager {

    @Override
    public final void checkClientTrusted(final java.security.cert.X509Certificate[] certs, final String authType) {
    }

    @Override
    public final void checkServerTrusted(final java.security.cert.X509Certificate[] certs, final String authType) throws java.security.cert.CertificateException {
        if (certs == null || certs.length == 0) {
            // Null or empty input raises an unchecked IllegalArgumentException, not a
            // CertificateException.
            throw new java.lang.IllegalArgumentException("Certificate is null or empty");
        }
        if (authType == null || authType.length() == 0) {
            throw new java.lang.IllegalArgumentException("Authtype is null or empty");
        }
        try {
            // Only the first certificate's dates are checked. Any failure becomes a
            // CertificateException with a fixed message and no cause attached.
            certs[0].checkValidity();
        } catch (Exception ex) {
            throw new java.security.cert.CertificateException("Certificate not valid or trusted.");
        }
    }

    @Override
    public final java.security.cert.X509Certificate[] getAcceptedIssuers() {
        return null;
    }

}
