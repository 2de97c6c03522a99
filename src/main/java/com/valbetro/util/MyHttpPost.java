/*
 * Posts a request's parameters to another server as a UTF-8 form, or as multipart with one file,
 * and decodes the reply body through ReplyXml into a response. Every sending path ends in send,
 * which runs the post on this instance's client and rejects any status other than 200. send
 * releases the connection whether the post succeeds or fails.
 */
package com.valbetro.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.log4j.Logger;

import com.valbetro.v.web.ReplyXml;

/**
 * 以表单 POST 把 CRequest 发给本框架的其它服务器，按应答格式读回 CResponse
 */
public class MyHttpPost {
	static Logger log = Logger.getLogger(MyHttpPost.class.getName());
	/**
	 * One client per instance, reused by every post this object sends.
	 */
	HttpClient client = new HttpClient();

	public CResponse sendRequest(CRequest req, String url) throws Exception {
		PostMethod post = new PostMethod(url);
		post.getParams().setContentCharset("UTF-8");
		for (Iterator it = req.getParameters().entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			// Each value is sent through toString, and a null value is sent as an empty string.
			post.addParameter(new NameValuePair((String) e.getKey(), e.getValue() == null ? "" : e.getValue().toString()));
		}
		return send(post, url);
	}

	/**
	 * The three versioned variants only delegate to the plain form post.
	 */
	public CResponse sendRequest_XML_V1(CRequest req, String url) throws Exception {
		return sendRequest(req, url);
	}

	public CResponse sendRequest_XML_V3(CRequest req, String url) throws Exception {
		return sendRequest(req, url);
	}

	public CResponse sendRequest_XML_V4(CRequest req, String url) throws Exception {
		return sendRequest(req, url);
	}

	/** 上传 req 的 _filename_ 文件（字段 file0），两个请求的参数作为表单字段 */
	public CResponse sendFileRequest_XML_V1(CRequest req, CRequest fileReq, String url) throws Exception {
		PostMethod post = new PostMethod(url);
		ArrayList parts = new ArrayList();
		addParts(parts, req);
		addParts(parts, fileReq);
		// The file path comes from req's _filename_ parameter, which is also sent as an ordinary
		// field. fileReq only adds more fields.
		File f = new File((String) req.getParameter("_filename_"));
		parts.add(new FilePart("file0", f.getName(), f));
		// The parts go in this order: req fields, then fileReq fields, then the file as field
		// file0.
		post.setRequestEntity(new MultipartRequestEntity((Part[]) parts.toArray(new Part[0]), post.getParams()));
		return send(post, url);
	}

	static void addParts(ArrayList parts, CRequest req) {
		for (Iterator it = req.getParameters().entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			parts.add(new StringPart((String) e.getKey(), e.getValue() == null ? "" : e.getValue().toString(), "UTF-8"));
		}
	}

	CResponse send(PostMethod post, String url) throws Exception {
		try {
			int status = client.executeMethod(post);
			byte[] body = post.getResponseBody();
			// Any status other than 200 raises an exception naming the status and url, e.g. "http
			// 500 from" followed by the url.
			if (status != HttpStatus.SC_OK)
				throw new Exception("http " + status + " from " + url);
			return new CResponse(ReplyXml.read(body));
		} finally {
			// Runs on success and on failure, so the connection always goes back to the client.
			post.releaseConnection();
		}
	}
}
