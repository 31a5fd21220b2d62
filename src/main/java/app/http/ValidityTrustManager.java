/*
 * Accepts any client chain, and accepts a server chain only when the chain and the auth type are
 * non-empty and the first certificate is within its validity dates.
 */
package app.http;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public final class ValidityTrustManager implements X509TrustManager {

	@Override
	public final void checkClientTrusted(X509Certificate[] chain, String authType) {
		
	}

	@Override
	public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Empty or null input throws IllegalArgumentException rather than CertificateException.
        if (chain == null || chain.length == 0) {
            throw new IllegalArgumentException("Certificate is null or empty");
        }

        if (authType == null || authType.length() == 0) {
            throw new IllegalArgumentException("Authtype is null or empty");
        }

        try {
        	// Only the first certificate's dates are checked against the current time; the cause
        	// is dropped when the CertificateException is thrown.
        	chain[0].checkValidity();
        } catch (Exception e) {
        	throw new CertificateException("Certificate not valid or trusted.");
        }
    }

	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		return null;
	}
}
