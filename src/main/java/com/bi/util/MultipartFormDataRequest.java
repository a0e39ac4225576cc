/*
 * Writes a multipart form body part by part with a fixed boundary. Plain fields use bodyField;
 * other parts use bodyFieldStart, then raw content through the inherited body methods, then
 * bodyFieldEnd. bodyEnd goes once after the last part.
 */
package com.bi.util;

import java.io.IOException;
import java.net.MalformedURLException;

public class MultipartFormDataRequest extends HttpRequest {

	private static final String FORM_BOUNDARY = "*****";
	
	private static final String TWO_HYPHENS = "--";
	
	private static final String CONTENT_TYPE = "multipart/form-data; boundary=" + FORM_BOUNDARY;
	
	private static final String CRLF = "\r\n";

	public MultipartFormDataRequest(String method, String url) {
		super(method, url);
		contentType(CONTENT_TYPE);
	}

	public MultipartFormDataRequest(String url) {
		super(url);
		contentType(CONTENT_TYPE);
	}

	public HttpRequest bodyField(String name, String value) throws MalformedURLException, IOException {
		// bodyField("n","1") writes --*****, a Content-disposition line naming n, an empty line
		// and then 1, each ending in CRLF.
		return super.body(TWO_HYPHENS + FORM_BOUNDARY + CRLF
				+ "Content-disposition: form-data; name=\"" + name + "\"" + CRLF
				+ CRLF
				+ value
				+ CRLF);
	}
	
	public HttpRequest bodyFieldStart(String name, String filename, String contentType) throws MalformedURLException, IOException {
		String ff = "";
		// The filename and content type are left out when they are null.
		if (filename != null) {
			ff = "; filename=\"" + filename + "\"";
		}
		
		return super.body(TWO_HYPHENS + FORM_BOUNDARY + CRLF
				+ "Content-disposition: form-data; name=\"" + name + "\"" + ff + CRLF
				+ (contentType != null ? "Content-type: " + contentType + CRLF : "")
				+ CRLF);
	}

	public HttpRequest bodyFieldEnd()  throws MalformedURLException, IOException {
		return super.body(CRLF);
	}
	
	public HttpRequest bodyEnd() throws MalformedURLException, IOException {
		return super.body(TWO_HYPHENS + FORM_BOUNDARY + TWO_HYPHENS + CRLF);
	}
}
