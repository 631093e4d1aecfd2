// Stand-in for the SOAP client library, written for this app: lets an envelope send byte[]
// property values as base64 text.
package org.ksoap2.serialization;

public class MarshalBase64 {

	public void register(SoapSerializationEnvelope envelope) {
		envelope.base64 = true;
	}
}
