/*
 * Builds an HttpURLConnection step by step. Query parameters and header properties are gathered
 * first. The first body, response or status call then opens the connection with the collected
 * method, headers and 30 second timeouts. Later calls reuse that connection, and query or property
 * throw once it is open. Body methods write straight into the request stream, and the response
 * methods read the success or the error stream.
 */
package com.bi.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest {

	private static final boolean DEBUG = false;

	private static final int CONNECT_TIMEOUT = 30000;

	private static final int READ_TIMEOUT = 30000;

	private static final String UTF8 = "UTF-8";

	private HttpURLConnection conn = null;

	private StringBuilder url;

	private Map<String, String> properties = null;
	
	private String method;
	
	/**
	 * True once the URL holds a '?', so any further parameters are joined with '&'.
	 */
	private boolean hasQuery = false;

	public HttpRequest(String method, String url) {
		this.method = method;
		this.url = new StringBuilder(url);
		
		this.hasQuery = url.contains("?");
	}

	public HttpRequest(String url) {
		this("GET", url);
	}

	public HttpRequest query(String key, String value) throws IllegalStateException {
		if (conn != null) throw new IllegalStateException("Connection has been opened");
		if(hasQuery) {
			url.append("&");
		} else {
			url.append("?");
			this.hasQuery = true;
		}
		// A URL "/p" followed by query("a","1") and query("b","x&y") gives "/p?a=1&b=x%26y"; the
		// key is appended without encoding.
		url.append(key).append("=").append(urlEncode(value));
		return this;
	}
	
	public HttpRequest property(String key, String value) throws IllegalStateException {
		if (conn != null) throw new IllegalStateException("Connection has been opened");
		if (properties == null) {
			properties = new HashMap<String, String>();
		}
		// Headers are kept in a map, so setting the same key again replaces the earlier value.
		properties.put(key, value);
		return this;
	}
	
	public HttpRequest contentType(String mime) throws IllegalStateException {
		return property("Content-type", mime);
	} 

	public HttpRequest body(byte[] data) throws MalformedURLException, IOException {
		// Opening with output enabled lets the request carry a body; the stream is not closed
		// here, so several body calls append in order.
		ensureConnectionOpened(true);
		conn.getOutputStream().write(data);
		return this;
	}
	
	public HttpRequest body(String string) throws MalformedURLException, IOException {
		body(string.getBytes(UTF8));
		return this;
	}

	public HttpRequest body(InputStream stream, StreamUtil.ProgressListener l) throws IOException {
		ensureConnectionOpened(true);
		StreamUtil.copy(stream, conn.getOutputStream(), l, -1);
		return this;
	}
	
	public HttpRequest body(File inFile, StreamUtil.ProgressListener l) throws FileNotFoundException, IOException {
		ensureConnectionOpened(true);
		StreamUtil.copy(inFile, conn.getOutputStream(), l);
		return this;
	}

	public InputStream responseStream() throws IOException {
		// Opens without output if nothing has opened the connection yet; HttpURLConnection throws
		// an IOException from getInputStream for error status codes, which is when errorString or
		// errorBytes return the server's message.
		ensureConnectionOpened(false);
		return conn.getInputStream();
	}

	public HttpRequest responseStream(OutputStream outStream, StreamUtil.ProgressListener l) throws IOException {
		StreamUtil.copy(responseStream(), outStream, l, -1);
		return this;
	}

	public HttpRequest responseFile(File outFile, StreamUtil.ProgressListener l) throws FileNotFoundException, IOException {
		StreamUtil.copy(responseStream(), outFile, l, -1);
		return this;
	}

	public String responseString() throws IOException {
		return StreamUtil.toString(new InputStreamReader(responseStream()), null, -1);
	}

	public byte[] responseBytes() throws IOException {
		ByteArrayOutputStream ostream = new ByteArrayOutputStream();
		StreamUtil.copy(responseStream(), ostream, null, -1);
		return ostream.toByteArray();
	}

	private InputStream errorStream() throws IOException {
		ensureConnectionOpened(false);
		InputStream err = conn.getErrorStream();
		// There is no error stream after a successful response, for example; errorString and
		// errorBytes log this and return an empty result.
		if(err == null){
			throw new IOException("Null stream");
		}
		return err;
	}
	
	public String errorString() {
		String s;
		try {
			s = StreamUtil.toString(new InputStreamReader(errorStream()), null, -1);
		} catch (IOException e) {
			Log.e(HttpRequest.class.getSimpleName(), "Exception when getting error stream: " + e.toString());
			s = "";
		}
		return s;
	}

	public byte[] errorBytes() {
		ByteArrayOutputStream ostream;
		byte[] bs;
		try {
			ostream = new ByteArrayOutputStream();
			StreamUtil.copy(errorStream(), ostream, null, -1);
			bs = ostream.toByteArray();
		} catch (IOException e) {
			Log.e(HttpRequest.class.getSimpleName(), "Exception when getting error stream: " + e.toString());
			bs = new byte[0];
		}
		return bs;
	}
	
	public int responseCode() throws IOException {
		ensureConnectionOpened(false);
		return conn.getResponseCode();
	}

	public void close() {
		if (conn != null) {
			conn.disconnect();
		}
	}
	
	/**
	 * With open false this returns null if no call has opened the connection yet.
	 */
	public HttpURLConnection getConnection(boolean open, boolean doOutput) throws MalformedURLException, IOException{
		if (open) ensureConnectionOpened(doOutput);
		return this.conn;
	}

	public static String urlEncode(String s) {
		try {
			// A null value becomes an empty string; spaces are encoded as '+', as in form
			// encoding.
			return s == null ? "" : URLEncoder.encode(s, UTF8);
		} catch (UnsupportedEncodingException e) {
			// all android support UTF-8
			throw new RuntimeException(e);
		}
	}

	public void ensureConnectionOpened(boolean doOutput) throws MalformedURLException, IOException {
		
		// Only the first opening call configures the connection, so its doOutput flag is the one
		// applied; body methods have to run before any response or status call.
		if (conn != null) return;
		
		String finalUrl = url.toString();
		
		conn = (HttpURLConnection) new URL(finalUrl).openConnection();

		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		
		if (doOutput) {
			conn.setDoOutput(true);
		}
		
		// A null method leaves HttpURLConnection's default, GET.
		if (method != null) {
			conn.setRequestMethod(method);
		}
		
		if (properties != null) {
			for (Map.Entry<String, String> e : properties.entrySet()) {
				conn.setRequestProperty(e.getKey(), e.getValue());
			}
		}
	}

}
