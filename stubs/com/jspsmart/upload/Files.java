// SKELETON: fill in
// Stand-in for the jspSmartUpload library (com.jspsmart.upload), which no registry serves.
package com.jspsmart.upload;

public class Files {
	public File getFile(int index) {
		throw new UnsupportedOperationException("TODO");
	}

	public int getCount() {
		throw new UnsupportedOperationException("TODO");
	}
}
