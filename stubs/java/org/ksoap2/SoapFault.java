// Stand-in for the SOAP client library, written for this app: a soap:Fault in the answer.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {

	public SoapFault(String message) {
		super(message);
	}
}
