package com.peldavik.api;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reads user name and password from an HTTP "Authorization: Basic ..." header.
 */
class BasicAuthDecoder {
	private static final String BASIC_PREFIX = "basic ";

	/**
	 * Returns name and password, or null when the header is not Basic, is not valid base64 or has
	 * no ':' between name and password. The password may contain ':'.
	 */
	NameValuePair parseAuthorizationHeader(String header) {
		if (header == null || header.length() <= BASIC_PREFIX.length()
				|| !header.substring(0, BASIC_PREFIX.length()).equalsIgnoreCase(BASIC_PREFIX)) {
			return null;
		}
		String decoded;
		try {
			decoded = new String(Base64.getDecoder().decode(header.substring(BASIC_PREFIX.length()).trim()),
					StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int separator = decoded.indexOf(':');
		if (separator < 0) {
			return null;
		}
		return new NameValuePair(decoded.substring(0, separator), decoded.substring(separator + 1));
	}
}
