/*
 * Computes the CORS response headers for a bucket request from the bucket's configured rules. The
 * factory turns a stored CORS configuration into a processor holding one CorsRule per configured
 * rule, or returns the shared rule-less DEFAULT instance. preflight and actualHeaders both funnel
 * into buildHeaders, which first classifies the request. PUT preflights and non-preflight GETs
 * only need their origin checked and get echo-style headers. Other preflights go through the
 * rules, where the first rule yielding a non-empty map wins, and requests without an Origin header
 * get an empty map.
 */
package com.peldavik.client.bucket;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.peldavik.proto.DIRBUCKETS$CORSConfiguration;
import com.peldavik.proto.DIRBUCKETS$CORSRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.http.HttpMethod;

public class CorsProcessor {
	
	/**
	 * Rules in configuration order, which decides which rule answers a preflight; the list is
	 * empty only in DEFAULT, since of() builds a processor from a non-empty rule list.
	 */
	private final List<CorsRule> rules;
	
	public static final CorsProcessor DEFAULT = new CorsProcessor();
	
	/**
	 * A rule-less processor answers preflights with these headers, allowing any origin and any
	 * method; defaultHeaders copies them because callers receive a mutable map.
	 */
	private static final Map DEFAULT_HEADERS = ImmutableMap.of(
			CorsRule.ALLOW_ORIGIN_HEADER, CorsRule.WILDCARD,
			CorsRule.ALLOW_METHODS_HEADER, CorsRule.WILDCARD);

	
	private CorsProcessor() {
		this.rules = Collections.emptyList();
	}

	private CorsProcessor(DIRBUCKETS$CORSConfiguration corsConfigurations) {
		// The assertion repeats the guard in of(), the only caller.
		assert corsConfigurations != null && !corsConfigurations.getCorsRuleList().isEmpty();
		List rules = new ArrayList<>();
		for (DIRBUCKETS$CORSRule corsRule : corsConfigurations.getCorsRuleList()) {
			// A missing max age becomes -1, which CorsRule treats as sending no Max-Age header.
			rules.add(new CorsRule(corsRule.getAllowedOrigin(), 
					corsRule.getAllowedMethodList(), 
					corsRule.hasMaxAgeSeconds() ? (corsRule.getMaxAgeSeconds()) : -1, 
					corsRule.getExposeHeaderList(), 
					corsRule.getAllowedHeaderList()));
		}
		this.rules = rules; 
	}

	
	/**
	 * Returns a new mutable map, empty when there is no Origin header, when a PUT preflight or GET
	 * comes from an origin no rule matches, or when no rule accepts a preflight. Example: a
	 * preflight with Access-Control-Request-Method PUT from an allowed origin gets that origin
	 * echoed, Allow-Methods PUT, Max-Age 0 and Vary, while the same preflight asking for GET is
	 * answered by the rules instead.
	 */
	public Map buildHeaders(String method, Map requestHeaders, boolean isPreflight, boolean isContainerRequest) {
		Map headers = new HashMap<>();
		if (requestHeaders.get(CorsRule.ORIGIN_HEADER) != null) {
			boolean isPutRequest = isPutRequest(method, requestHeaders, isPreflight, isContainerRequest);
			boolean isGetRequest = isGetRequest(method, requestHeaders, isPreflight, isContainerRequest);
			if (isPutRequest || isGetRequest) {
				if (isOriginAllowed((String) requestHeaders.get(CorsRule.ORIGIN_HEADER))) {
					headers = originOnlyHeaders(method, requestHeaders);
				}
			}
			else if (isPreflight) {
				headers = ruleHeaders(method, requestHeaders);
			}
		}
		
		return headers;
	}
	
 	public Map preflight(Map requestHeaders) {
		return buildHeaders(HttpMethod.OPTIONS.asString(), requestHeaders, true, false);
	}
	
 	public Map actualHeaders(Map requestHeaders) {
		return buildHeaders(HttpMethod.GET.asString(), requestHeaders, false, false);
	}
	
	/**
	 * True only for preflights whose method is PUT, or whose method is OPTIONS with
	 * Access-Control-Request-Method PUT, compared case-insensitively; a container request is never
	 * classed as a PUT.
	 */
	private static boolean isPutRequest(String method, Map requestHeaders, boolean isPreflight,
			boolean isContainerRequest) {
		if (isContainerRequest) {
			return false;
		}

		boolean isPutRequest = false;
		if (isPreflight && method.equalsIgnoreCase(HttpMethod.PUT.asString())) {
			isPutRequest = true;
		}
		else if (isPreflight && method.equalsIgnoreCase(HttpMethod.OPTIONS.asString()) && 
				requestHeaders.get(CorsRule.REQUEST_METHOD_HEADER) != null && 
				((String) requestHeaders.get(CorsRule.REQUEST_METHOD_HEADER)).equalsIgnoreCase(HttpMethod.PUT.asString())) {
			isPutRequest = true;
		}
		return isPutRequest;
	}

	/**
	 * Mirrors isPutRequest for non-preflight requests: either GET itself, or OPTIONS asking for
	 * GET.
	 */
	private boolean isGetRequest(String method, Map requestHeaders, boolean isPreflight,
			boolean isContainerRequest) {
		if (isContainerRequest) {
			return false;
		}

		boolean isGetRequest = false;
		if (!isPreflight && method.equalsIgnoreCase(HttpMethod.GET.asString())) {
			isGetRequest = true;
		}
		else if (!isPreflight && method.equalsIgnoreCase(HttpMethod.OPTIONS.asString()) && 
				requestHeaders.get(CorsRule.REQUEST_METHOD_HEADER) != null && 
				((String) requestHeaders.get(CorsRule.REQUEST_METHOD_HEADER)).equalsIgnoreCase(HttpMethod.GET.asString())) {
			isGetRequest = true;
		}
		return isGetRequest;
	}

	private Map ruleHeaders(String method, Map requestHeaders) {
		Map headers = new HashMap<>();
		// With no rules, every preflight is allowed with wildcards.
		if (rules.isEmpty()) {
			headers.putAll(defaultHeaders());
		} else {
			// only reached for preflight requests
			String requestMethod = requestedMethod(requestHeaders, method);
			String origin = (String) requestHeaders.get(CorsRule.ORIGIN_HEADER);
			// An empty Origin value can reach this point and is rejected with
			// IllegalArgumentException, because buildHeaders only checks the Origin for null.
			Preconditions.checkArgument(!Strings.isNullOrEmpty(requestMethod));
			Preconditions.checkArgument(!Strings.isNullOrEmpty(origin));

			// The first matching rule wins; if no rule accepts both the method and the origin, the
			// map stays empty.
			for (CorsRule rule : rules) {
				Map rh = rule.headersFor(requestMethod, origin, requestHeaders);
				if (!rh.isEmpty()) {
					headers = rh;
					break;
				}
			}
		}
		return headers;
	}

	private boolean isOriginAllowed(String origin) {
		// With no rules, every origin passes.
		if (rules.isEmpty()) {
			return true;
		}
		for (CorsRule rule : rules) {
			if (rule.matchesOrigin(origin)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Prefers the method a preflight asks for over the request's own method, so an OPTIONS request
	 * asking for PUT reports PUT.
	 */
	private static String requestedMethod(Map requestHeaders, String method) {
		return requestHeaders.get(CorsRule.REQUEST_METHOD_HEADER) != null 
				? (String) requestHeaders.get(CorsRule.REQUEST_METHOD_HEADER)
				: method;
	}

	static Map defaultHeaders() {
		Map headers = new HashMap<>();
		headers.putAll(DEFAULT_HEADERS);
		return headers;
	}

	private static Map originOnlyHeaders(String requestMethod, Map requestHeaders) {
		Map headers = new HashMap<>();

		headers.put(CorsRule.ALLOW_ORIGIN_HEADER, requestHeaders.get(CorsRule.ORIGIN_HEADER));
		headers.put(CorsRule.ALLOW_METHODS_HEADER, requestedMethod(requestHeaders, requestMethod));
		// A Max-Age of 0 asks clients not to cache this answer, and Vary marks the response as
		// depending on Origin.
		headers.put(CorsRule.MAX_AGE_HEADER, String.valueOf(0));
		headers.put(CorsRule.VARY_HEADER, CorsRule.VARY_VALUE);
		return headers;
	}
	
	/**
	 * Null or rule-less configurations share the single DEFAULT instance instead of building a new
	 * processor.
	 */
	public static CorsProcessor of(DIRBUCKETS$CORSConfiguration corsConfigurations) {
		return (corsConfigurations != null && !corsConfigurations.getCorsRuleList().isEmpty()) 
				? new CorsProcessor(corsConfigurations) 
				: CorsProcessor.DEFAULT;
	}

}
