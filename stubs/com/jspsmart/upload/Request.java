// SKELETON: fill in
// Stand-in for the jspSmartUpload library (com.jspsmart.upload), which no registry serves.
package com.jspsmart.upload;

public class Request {
	public String getParameter(String name) {
		throw new UnsupportedOperationException("TODO");
	}
}
