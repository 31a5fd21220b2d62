package app.http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public final class AcceptAllHostnameVerifier implements HostnameVerifier {
	@Override
	public final boolean verify(String arg0, SSLSession arg1){
		return true;
	}
}
