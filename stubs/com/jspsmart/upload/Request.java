// Stand-in for the jspSmartUpload library (com.jspsmart.upload), which no registry serves.
package com.jspsmart.upload;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;

/** the form fields of a multipart request */
public class Request {
	LinkedHashMap values = new LinkedHashMap();

	void add(String name, String value) {
		if (!values.containsKey(name))
			values.put(name, value);
	}

	public String getParameter(String name) {
		return (String) values.get(name);
	}

	public Enumeration getParameterNames() {
		return Collections.enumeration(values.keySet());
	}
}
