/*
 * Runs the file operation named by the request's action parameter and answers with a one-element
 * list under the response key "ArrayList". For batchRead, settings come from the fo definition in
 * SysPara.qc whose id the request carries, and the list element is the list of rows read from a
 * text file. For uploadFile, the first uploaded file is saved under the attach path, and the
 * element is the single row that echoes the form fields. uploadFile reads the servlet
 * configuration, request and response fields of a FoRequestHttp, so only that request type can
 * reach it.
 */
package com.valbetro.qo.fo;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import org.apache.log4j.Logger;

import com.jspsmart.upload.File;
import com.jspsmart.upload.Request;
import com.jspsmart.upload.SmartUpload;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.SysPara;

/**
 * 文件服务。app_config.xml 中的定义：&lt;fo id=".." fields="a,b,c" split="," charset="UTF-8"/&gt;。
 * action：batchRead 把 _filename_ 的每一非空行按 split 拆成一行（字段依 fields，另有原行 _oldstr_）；
 * uploadFile 把上传的文件存为 attachPath\_module_\_id_file_，应答一行：表单字段与 _filename_、_id_file_。
 */
public class FoService {
	static Logger log = Logger.getLogger(FoService.class.getName());

	public FoService() {
	}

	/**
	 * Any other action, including a missing one, throws. The uploadFile branch casts, so a request
	 * of another type fails with ClassCastException.
	 */
	public void execute(FoRequestI request, FoResponseI response) throws Exception {
		String action = request.getParameter("action");
		if ("batchRead".equals(action))
			batchRead(request, response);
		else if ("uploadFile".equals(action))
			uploadFile((FoRequestHttp) request, response);
		else
			throw new Exception("action=" + action + " 无效");
	}

	void batchRead(FoRequestI request, FoResponseI response) throws Exception {
		// Finds the <fo> element whose id attribute equals the request's fo id; if several
		// configuration files define it, the first match wins.
		HashMap def = SysPara.qc.getSpecificRow(request.getFoId(), "fo", "id");
		if (def == null)
			throw new Exception("fo_id=" + request.getFoId() + " 未定义");
		// Field names come from the comma list. The separator defaults to a comma and the charset
		// to UTF-8 when those attributes are absent.
		String[] fields = ((String) def.get("fields")).split(",");
		String split = def.get("split") == null ? "," : (String) def.get("split");
		String charset = def.get("charset") == null ? "UTF-8" : (String) def.get("charset");
		ArrayList rows = new ArrayList();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(request
				.getParameter("_filename_")), charset));
		try {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				// Lines that are empty or all whitespace produce no row.
				if (line.trim().length() == 0)
					continue;
				String[] values = line.split(java.util.regex.Pattern.quote(split), -1);
				MyHashMap row = new MyHashMap();
				for (int i = 0; i < fields.length && i < values.length; i++)
					row.put(fields[i].trim(), values[i].trim());
				// The untrimmed original line is kept beside the parsed fields.
				row.put("_oldstr_", line);
				rows.add(row);
			}
		} finally {
			in.close();
		}
		log.debug("batchRead " + request.getParameter("_filename_") + " rows=" + rows.size());
		ArrayList al = new ArrayList();
		// Callers expect a list of result sets, so the row list is wrapped as its single element.
		al.add(rows);
		response.setParameter("ArrayList", al);
	}

	void uploadFile(FoRequestHttp request, FoResponseI response) throws Exception {
		SmartUpload su = new SmartUpload();
		// The multipart body is parsed by initialize and upload here, before the form fields and
		// files below are read.
		su.initialize(request.servletConfig, request.req, request.res);
		su.upload();
		// The _id_module_ parameter names the stored file. Without it, a 17-digit
		// yyyyMMddHHmmssSSS timestamp is used.
		String idFile = request.getParameter("_id_module_");
		if (idFile == null)
			idFile = DateHelper.getCurDateLongestString();
		String path = SysPara.attachPath;
		// Paths are joined with backslashes, giving attachPath\module\ once the trailing separator
		// is ensured.
		if (!path.endsWith("\\"))
			path += "\\";
		path += request.getParameter("_module_") + "\\";
		MyHashMap row = new MyHashMap();
		Request form = su.getRequest();
		// Every multipart form field is copied into the reply row as given.
		for (Enumeration e = form.getParameterNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			row.put(name, form.getParameter(name));
		}
		// _filename_ stays empty when no file part has content.
		row.put("_filename_", "");
		// Only the first non-missing file is saved, as path plus id, with its parent directories
		// created first. The loop then breaks, so any later files are ignored.
		for (int i = 0; i < su.getFiles().getCount(); i++) {
			File file = su.getFiles().getFile(i);
			if (file.isMissing())
				continue;
			java.io.File to = new java.io.File(path + idFile);
			if (to.getAbsoluteFile().getParentFile() != null)
				to.getAbsoluteFile().getParentFile().mkdirs();
			file.saveAs(to.getPath());
			// The row reports the uploaded part's file name, while the stored file is named by
			// _id_file_.
			row.put("_filename_", file.getFileName());
			break;
		}
		row.put("_id_file_", idFile);
		log.debug("uploadFile " + path + idFile + " " + row);
		ArrayList al = new ArrayList();
		al.add(row);
		response.setParameter("ArrayList", al);
	}
}
