// Stand-in for the SOAP client library, written for this app: an element with named properties.
// A request holds its parameters; in an answer a property is the text of a text-only element, or
// a nested SoapObject for an element with children or an empty one.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

	final String namespace;
	final String name;
	final List<String> names = new ArrayList<String>();
	final List<Object> values = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public void addProperty(String name, Object value) {
		names.add(name);
		values.add(value);
	}

	public int getPropertyCount() {
		return values.size();
	}

	public Object getProperty(int index) {
		return values.get(index);
	}

	public Object getProperty(String name) {
		int i = names.indexOf(name);
		if (i < 0)
			throw new RuntimeException("illegal property: " + name);
		return values.get(i);
	}

	public String getPropertyAsString(String name) {
		return getProperty(name).toString();
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder("anyType{");
		for (int i = 0; i < values.size(); i++)
			s.append(names.get(i)).append('=').append(values.get(i)).append("; ");
		return s.append('}').toString();
	}
}
