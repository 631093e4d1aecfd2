// Stand-in for the SOAP client library, written for this app: the SOAP version constant and the
// header and body the app hands to an envelope.
package org.ksoap2;

import org.kxml2.kdom.Element;

public class SoapEnvelope {

	public static final int VER11 = 110;

	/** Elements written, in order, inside soap:Header. */
	public Element[] headerOut;
	/** The request, written inside soap:Body. */
	public Object bodyOut;

	public SoapEnvelope(int version) {
	}
}
