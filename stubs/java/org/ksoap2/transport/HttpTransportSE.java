// Stand-in for the SOAP client library, written for this app: POSTs an envelope to a URL and
// reads the answer back into it.
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class HttpTransportSE {

	private final String url;
	private final int timeout;

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		XmlSerializer xw = new KXmlSerializer();
		xw.setOutput(body, "UTF-8");
		envelope.write(xw);
		xw.flush();

		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(timeout);
		c.setReadTimeout(timeout);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		// Quotes the action, whereas the library's transport sends it as given; it also sets no
		// User-Agent or gzip Accept-Encoding header, which the library's transport adds.
		c.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		c.setFixedLengthStreamingMode(body.size());
		try (OutputStream out = c.getOutputStream()) {
			body.writeTo(out);
		}
		// A fault comes with status 500, its envelope in the error stream.
		InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
		if (in == null)
			throw new IOException("HTTP " + c.getResponseCode());
		try {
			XmlPullParser p = new KXmlParser();
			p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			p.setInput(in, null);
			envelope.parse(p);
		} finally {
			in.close();
		}
	}
}
