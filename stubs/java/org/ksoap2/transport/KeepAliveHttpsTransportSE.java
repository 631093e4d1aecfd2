// Stand-in for the SOAP client library, written for this app: the transport to
// https://host:port/file (HttpsURLConnection, which keeps connections alive).
package org.ksoap2.transport;

public class KeepAliveHttpsTransportSE extends HttpTransportSE {

	public KeepAliveHttpsTransportSE(String host, int port, String file, int timeout) {
		super("https://" + host + ":" + port + file, timeout);
	}
}
