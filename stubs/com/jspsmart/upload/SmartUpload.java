// SKELETON: fill in
// Stand-in for the jspSmartUpload library (com.jspsmart.upload), which no registry serves.
package com.jspsmart.upload;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SmartUpload {
	public SmartUpload() {
	}

	public void initialize(ServletConfig config, HttpServletRequest request, HttpServletResponse response) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public void setMaxFileSize(long size) {
		throw new UnsupportedOperationException("TODO");
	}

	public void upload() throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public Files getFiles() {
		throw new UnsupportedOperationException("TODO");
	}

	public Request getRequest() {
		throw new UnsupportedOperationException("TODO");
	}

	public int save(String path) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}
}
