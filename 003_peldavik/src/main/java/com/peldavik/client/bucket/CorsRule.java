/*
 * Holds one bucket CORS rule, decides whether a preflight's method and origin satisfy it, and
 * builds the Access-Control response headers when they do. The constructor compiles the origin
 * into a regex once. headersFor checks method and origin, then adds the max age, the subset of
 * requested headers the rule allows, and the exposed headers. In origin and header patterns, one
 * '*' stands for a run of word characters, while method names are compared exactly.
 */
package com.peldavik.client.bucket;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

class CorsRule {

	public static final String ORIGIN_HEADER = "Origin";
	public static final String REQUEST_METHOD_HEADER = "Access-Control-Request-Method";
	public static final String REQUEST_HEADERS_HEADER = "Access-Control-Request-Headers";
	public static final String ALLOW_ORIGIN_HEADER = "Access-Control-Allow-Origin";
	public static final String ALLOW_METHODS_HEADER = "Access-Control-Allow-Methods";
	public static final String ALLOW_HEADERS_HEADER = "Access-Control-Allow-Headers";
	public static final String EXPOSE_HEADERS_HEADER = "Access-Control-Expose-Headers";
	public static final String MAX_AGE_HEADER = "Access-Control-Max-Age";
	public static final String VARY_HEADER = "Vary";
	public static final String VARY_VALUE = "Origin, Access-Control-Allow-Methods";
	public static final String WILDCARD = "*";

	/**
	 * \w+ matches letters, digits and underscore only, so a '*' never spans a dot or a hyphen.
	 */
	private static final String WORD_REGEX = "\\w+";
	private static final String HEADER_SEPARATOR = ", ";

	private final String origin;
	private final Pattern originPattern;
	private final List<String> allowedMethods;
	private final int maxAgeSeconds;
	private final List exposedHeaders;
	private final List allowedHeaders;

	
	public CorsRule(String origin, List allowedMethods, int maxAgeSeconds, 
			List exposedHeaders, List allowedHeaders) {
		
		// A rule without an origin or without any method is rejected; the two header lists may be
		// null.
		Preconditions.checkArgument(origin != null && allowedMethods != null 
				&& origin.trim().length() > 0 && allowedMethods.size() > 0, 
				"CORSRule must at least contain allowed origin and allowed methods");
		
		// The pattern is compiled before the fields are set, so a bad origin pattern makes
		// construction fail with IllegalArgumentException.
		this.originPattern = Pattern.compile(toOriginRegex(origin));
		this.origin = origin;
		this.allowedMethods = allowedMethods;
		this.maxAgeSeconds = maxAgeSeconds;
		this.exposedHeaders = exposedHeaders;
		this.allowedHeaders = allowedHeaders;
	}
	
	public Map headersFor(String requestMethod, String originHeader, Map requestHeaders) 
	{
		// An empty map tells CorsProcessor to try the next rule.
		if (!isAllowedMethod(requestMethod) || !matchesOrigin(originHeader)) {
			return Collections.emptyMap();
		}
		
		Map matched = new HashMap<>();

		matched.put(ALLOW_METHODS_HEADER, requestMethod);
		// Echoes the caller's origin rather than the rule's pattern, so a wildcard rule still
		// names one concrete origin.
		matched.put(ALLOW_ORIGIN_HEADER, originHeader);

		// -1 stands for no configured max age.
		if (maxAgeSeconds != -1) {
			matched.put(MAX_AGE_HEADER, String.valueOf(maxAgeSeconds));
		}

		if (allowedHeaders != null && allowedHeaders.size() > 0) {
			// The result is null when the request lists no headers, so no Allow-Headers is sent;
			// an empty match list still sets the header, to an empty string.
			List headers = requestedHeaders((String) requestHeaders.get(REQUEST_HEADERS_HEADER), allowedHeaders);
			if (headers != null) {
				matched.put(ALLOW_HEADERS_HEADER, String.join(HEADER_SEPARATOR, headers));
			}
		}

		if (exposedHeaders != null && exposedHeaders.size() > 0) {
			matched.put(EXPOSE_HEADERS_HEADER, String.join(HEADER_SEPARATOR, exposedHeaders));
		}
		return matched;
	}

	private String toOriginRegex(String origin) {
		origin = origin.trim();
		if (origin.equals(WILDCARD)) {
			// For a rule origin of exactly '*', matchesOrigin answers before this pattern is
			// consulted.
			return "";
		}
		else if (origin.contains(WILDCARD)) {
			int dotAt = origin.indexOf(".");
			int starAt = origin.indexOf(WILDCARD);
			if (dotAt < starAt) {
				throw new IllegalArgumentException("Invalid origin matcher "
						+ origin + ". Only http[s]://*<.domain> is allowed.");
			}
			String regex = Pattern.quote(origin.substring(0, starAt)) + WORD_REGEX;
			if (origin.length() > starAt) {
				regex += Pattern.quote(origin.substring(starAt + 1));
			}
			return regex;
		}
		else {
			return Pattern.quote(origin);
		}
	}
	
	boolean matchesOrigin(String origin) {

		if (origin == null || this.origin == null) {
			return false;
		}
		
		// Only the request origin is trimmed, and matches() requires the whole string to fit the
		// pattern.
		origin = origin.trim();

		if (origin.length() == 0 || this.origin.length() == 0) {
			return false;
		}
		else if (this.origin.equals(WILDCARD)) {
			return true;
		}
		else {
			return originPattern.matcher(origin).matches();
		}
	}

	private boolean isAllowedMethod(String requestMethod) {
		if (requestMethod == null) {
			return false;
		}
		else if (requestMethod.equals(WILDCARD)) {
			return true;
		} 
		else {
			// The comparison is case-sensitive, so 'get' does not match an allowed 'GET'.
			for (String method : allowedMethods) {
				if (method.equals(requestMethod)) {
					return true;
				}
			}
			return false;
		}
	}

	private List matchHeaders(List<String> allowedHeaders, List<String> requestHeaders) {
		List<String> externalAllowedHeaders = toHeaderRegexes(allowedHeaders);
		List matched = new ArrayList<>();
		// Keeps requested headers in request order; the break stops one requested header from
		// being added once per matching pattern.
		for (String head : requestHeaders) {
			for (String allowed : externalAllowedHeaders) {
				if (allowed.equals(WILDCARD) || head.matches(allowed)) {
					matched.add(head);
					break;
				}
			}
		}
		return matched;
	}

	private List requestedHeaders(String headerValues, List allowedHeaders) {
		List allHeaders = null;
		if (!Strings.isNullOrEmpty(headerValues) && allowedHeaders.size() > 0) {
			// Splits on ', ' exactly, so 'a,b' stays a single header name.
			allHeaders = matchHeaders(allowedHeaders, Arrays.asList(headerValues.split(HEADER_SEPARATOR)));
		}
		return allHeaders;
	}

	/**
	 * Example: 'x-amz-*' becomes quote('x-amz-') + \w+, which matches 'x-amz-date' but not
	 * 'x-amz-meta-foo'. A lone '*' is kept as is, and matchHeaders treats it as match-all.
	 */
	private List toHeaderRegexes(List<String> headers) {
		List regexes = new ArrayList<>();
		for (String head : headers) {
			if (head.contains(WILDCARD)) {
				if (head.length() == 1) {
					regexes.add(head);
				} else {
					int at = head.indexOf(WILDCARD);
					String regex = Pattern.quote(head.substring(0, at)) + WORD_REGEX;
					if (head.length() > at) {
						regex += Pattern.quote(head.substring(at + 1));
					}
					regexes.add(regex);
				}
			} else {
				regexes.add(Pattern.quote(head));
			}
		}
		return regexes;
	}

}
