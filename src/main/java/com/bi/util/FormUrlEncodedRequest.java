/*
 * HTTP request that sends form fields as a URL-encoded body and sets that content type on
 * construction.
 */
package com.bi.util;

import java.io.IOException;
import java.net.MalformedURLException;

public class FormUrlEncodedRequest extends HttpRequest {
	
	private static final String CONTENT_TYPE = "application/x-www-form-urlencoded";

	private boolean hasField = false;
	
	public FormUrlEncodedRequest(String method, String url) {
		super(method, url);
		contentType(CONTENT_TYPE);
	}

	public FormUrlEncodedRequest(String url) {
		super(url);
		contentType(CONTENT_TYPE);
	}

	public FormUrlEncodedRequest bodyField(String key, String value) throws MalformedURLException, IOException {
		StringBuilder s = new StringBuilder();
		if (!hasField) {
			hasField = true;
		} else {
			s.append("&");
		}
		// Each field is written straight to the open connection, so ("a","1") followed by ("b","x
		// y") sends a=1&b=x+y; the key is not encoded.
		s.append(key).append("=").append(urlEncode(value));
		super.body(s.toString());
		return this;
	}

}
