// Stand-in for the jspSmartUpload library (com.jspsmart.upload), which no registry serves.
package com.jspsmart.upload;

import org.apache.commons.fileupload.FileItem;

public class File {
	FileItem item;

	File(FileItem item) {
		this.item = item;
	}

	/** the file's name without the client's folders */
	public String getFileName() {
		String name = item.getName() == null ? "" : item.getName();
		return name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
	}

	public int getSize() {
		return (int) item.getSize();
	}

	/** no file was chosen for the field */
	public boolean isMissing() {
		return getFileName().length() == 0;
	}

	public void saveAs(String path) throws Exception {
		item.write(new java.io.File(path));
	}
}
