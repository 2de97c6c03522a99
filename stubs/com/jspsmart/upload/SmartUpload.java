// Stand-in for the jspSmartUpload library (com.jspsmart.upload), which no registry serves:
// the multipart parsing is handed on to commons-fileupload.
package com.jspsmart.upload;

import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class SmartUpload {
	HttpServletRequest request;
	long maxFileSize = -1;
	Files files = new Files();
	Request form = new Request();

	public SmartUpload() {
	}

	public void initialize(ServletConfig config, HttpServletRequest request, HttpServletResponse response) throws Exception {
		this.request = request;
	}

	public void setMaxFileSize(long size) {
		this.maxFileSize = size;
	}

	/** parses the multipart request: form fields into getRequest(), uploads into getFiles() */
	public void upload() throws Exception {
		ServletFileUpload parser = new ServletFileUpload(new DiskFileItemFactory());
		parser.setFileSizeMax(maxFileSize);
		parser.setHeaderEncoding("UTF-8");
		List items = parser.parseRequest(request);
		for (Iterator it = items.iterator(); it.hasNext();) {
			FileItem item = (FileItem) it.next();
			if (item.isFormField())
				form.add(item.getFieldName(), item.getString("UTF-8"));
			else
				files.add(new File(item));
		}
	}

	public Files getFiles() {
		return files;
	}

	public Request getRequest() {
		return form;
	}

	/** writes every uploaded file into the folder path; answers how many were written */
	public int save(String path) throws Exception {
		int count = 0;
		if (!path.endsWith("/") && !path.endsWith("\\"))
			path += java.io.File.separator;
		for (int i = 0; i < files.getCount(); i++) {
			File f = files.getFile(i);
			if (f.isMissing())
				continue;
			f.saveAs(path + f.getFileName());
			count++;
		}
		return count;
	}
}
