// Stand-in for the jspSmartUpload library (com.jspsmart.upload), which no registry serves.
package com.jspsmart.upload;

import java.util.ArrayList;

public class Files {
	ArrayList files = new ArrayList();

	void add(File f) {
		files.add(f);
	}

	public File getFile(int index) {
		return (File) files.get(index);
	}

	public int getCount() {
		return files.size();
	}
}
