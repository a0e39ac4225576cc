/*
 * An immutable image location with an optional remote scheme and host plus a path. fromString and
 * the static toString convert to and from one string, and equals and hashCode compare all three
 * fields with nulls allowed.
 */
package com.bi.giantlm.content.model;

public class Media {
	private final String scheme, host, path;
	
	private Media() {
		scheme = host = path = null;
	}
	
	public Media(String remoteScheme, String remoteHost, String path) {
		if (path == null || path.length() == 0)
			throw new IllegalArgumentException("Path cannot be null nor empty");
		
		this.scheme = remoteScheme;
		this.host = remoteHost;
		// One leading slash is dropped so the "/" that toString puts between host and path is not
		// doubled.
		this.path = path.charAt(0) == '/' ? path.substring(1) : path;
	}
	
	public String getPath() {
		return path;
	}
	
	public String getRemoteHost() {
		return host;
	}
	
	public String getRemoteScheme() {
		return scheme;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof Media) {
			Media m = (Media) o;
			return equals(scheme, m.scheme) &&
					equals(host, m.host) && equals(path, m.path);
		}
		return false;
	}
	
	private static boolean equals(Object a, Object b) {
		return a != null ? a.equals(b) : b == null;
	}
	
	@Override
	public int hashCode() {
		int h = 0;
		if (scheme != null)
			h = scheme.hashCode();
		if (host != null)
			h = 31 * h + host.hashCode();
		if (path != null)
			h = 31 * h + path.hashCode();
		return h;
	}
	
	@Override
	public String toString() {
		return toString(this);
	}
	
	public static Media fromString(String s) {
		if (s == null || s.length() == 0)
			return null;
		
		int hostSep, schemeSep;
		String scheme, host, path;
		schemeSep = s.indexOf("://");
		
		if (schemeSep != -1) {
			hostSep = s.indexOf("/", schemeSep + 3);
			scheme = s.substring(0, schemeSep);
			host = s.substring(schemeSep + 3, hostSep);
			path = s.substring(hostSep + 1);
		} else {
			scheme = host = null;
			path = s;
		}
		
		return new Media(scheme, host, path);
	}
	
	public static String toString(Media m) {
		// If either host or scheme is null, only the path is returned.
		return m == null ? null :
				(m.getRemoteHost() == null || m.getRemoteScheme() == null ?
						m.path : m.scheme + "://" + m.host + "/" + m.path);
	}
}
