// SKELETON: fill in
// Stand-in for the jspSmartUpload library (com.jspsmart.upload), which no registry serves.
package com.jspsmart.upload;

public class File {
	public String getFileName() {
		throw new UnsupportedOperationException("TODO");
	}

	public int getSize() {
		throw new UnsupportedOperationException("TODO");
	}

	public boolean isMissing() {
		throw new UnsupportedOperationException("TODO");
	}
}
