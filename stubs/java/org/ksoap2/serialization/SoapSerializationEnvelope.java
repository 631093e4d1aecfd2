// Stand-in for the SOAP client library, written for this app: writes the SOAP 1.1 request from
// headerOut and the request SoapObject, and reads the answer into SoapObjects.
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.Base64;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {

	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	private static final String XSD = "http://www.w3.org/2001/XMLSchema";

	/** Parameters in the method's namespace, as a .NET service reads them. */
	public boolean dotNet;
	boolean base64;
	/** The XResponse element of the answer, or the fault. */
	private Object answer;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(SoapObject request) {
		bodyOut = request;
	}

	/** The one child of the XResponse element: a SoapObject, or a String for a text-only one. */
	public Object getResponse() throws SoapFault {
		if (answer instanceof SoapFault)
			throw (SoapFault) answer;
		return answer == null ? null : ((SoapObject) answer).getProperty(0);
	}

	public void write(XmlSerializer xw) throws IOException {
		SoapObject request = (SoapObject) bodyOut;
		String ns = dotNet ? request.namespace : "";
		xw.setPrefix("soap", ENV);
		xw.setPrefix("xsi", XSI);
		xw.setPrefix("xsd", XSD);
		xw.startTag(ENV, "Envelope");
		xw.startTag(ENV, "Header");
		if (headerOut != null)
			for (Element e : headerOut) {
				xw.setPrefix("", e.getNamespace());
				e.write(xw);
			}
		xw.endTag(ENV, "Header");
		xw.startTag(ENV, "Body");
		xw.setPrefix("", request.namespace);
		xw.startTag(request.namespace, request.name);
		for (int i = 0; i < request.getPropertyCount(); i++) {
			Object value = request.getProperty(i);
			xw.startTag(ns, request.names.get(i));
			if (value == null)
				xw.attribute(XSI, "nil", "true");
			else if (value instanceof Integer)
				xw.attribute(XSI, "type", "xsd:int").text(value.toString());
			else if (value instanceof byte[] && base64)
				xw.attribute(XSI, "type", "xsd:base64Binary").text(Base64.getEncoder().encodeToString((byte[]) value));
			else
				xw.text(value.toString());
			xw.endTag(ns, request.names.get(i));
		}
		xw.endTag(request.namespace, request.name);
		xw.endTag(ENV, "Body");
		xw.endTag(ENV, "Envelope");
	}

	/** Reads the answer; a soap:Fault is kept for getResponse and thrown. */
	public void parse(XmlPullParser p) throws IOException, XmlPullParserException {
		p.nextTag();
		p.require(XmlPullParser.START_TAG, ENV, "Envelope");
		if (p.nextTag() == XmlPullParser.START_TAG && "Header".equals(p.getName())) {
			skip(p);
			p.nextTag();
		}
		p.require(XmlPullParser.START_TAG, ENV, "Body");
		p.nextTag();
		boolean fault = ENV.equals(p.getNamespace()) && "Fault".equals(p.getName());
		answer = read(p);
		if (fault)
			throw (SoapFault) (answer = new SoapFault(answer.toString()));
	}

	private static Object read(XmlPullParser p) throws IOException, XmlPullParserException {
		SoapObject o = new SoapObject(p.getNamespace(), p.getName());
		StringBuilder text = new StringBuilder();
		while (p.next() != XmlPullParser.END_TAG) {
			if (p.getEventType() == XmlPullParser.START_TAG)
				o.addProperty(p.getName(), read(p));
			else
				text.append(p.getText());
		}
		return o.getPropertyCount() == 0 && text.length() > 0 ? text.toString() : o;
	}

	private static void skip(XmlPullParser p) throws IOException, XmlPullParserException {
		while (p.next() != XmlPullParser.END_TAG)
			if (p.getEventType() == XmlPullParser.START_TAG)
				skip(p);
	}
}
