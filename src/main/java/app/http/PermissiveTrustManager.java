/*
 * X509 trust check that accepts any client chain. It accepts a server chain when the chain is
 * non-empty, an auth type is given and the first certificate is within its validity dates.
 */
package app.http;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public final class PermissiveTrustManager implements X509TrustManager {
    @Override
    public final void checkClientTrusted(X509Certificate[] certificateArray,
                                         String authType) {
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] certificateArray,
                                         String authType) throws CertificateException {
        // These argument checks throw the unchecked IllegalArgumentException rather than
        // CertificateException.
        if (certificateArray == null || certificateArray.length == 0) {
            throw new IllegalArgumentException("Certificate is null or empty");
        }

        if (authType == null || authType.length() == 0) {
            throw new IllegalArgumentException("Authtype is null or empty");
        }

        try {
            // Only the first certificate's dates are checked; any failure is rethrown as
            // CertificateException without its cause.
            certificateArray[0].checkValidity();
        } catch (Exception e) {
            throw new CertificateException("Certificate not valid or trusted.");
        }
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return null;
    }
}
