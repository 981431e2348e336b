/*
 * Parses the raw query string of a URI into a map from decoded parameter name to decoded value,
 * which getParam reads back. A null URI or an empty query leaves the map empty, so every lookup
 * then returns null.
 */
package com.peldavik.statuspage;

import com.google.common.base.Charsets;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Map;

public class QueryParams {

  private static final Charset UTF8 = Charsets.UTF_8;
  /**
   * Maps decoded names to decoded values and is filled only in the constructor.
   */
  private Map params = Maps.newHashMap();

  public QueryParams(URI uri) {
    if (uri == null) {
      return;
    }
    if (!Strings.isNullOrEmpty(uri.getRawQuery())) {
      parseQuery(uri.getRawQuery());
    }
  }

  public String getParam(String name) {
    return (String) params.get(name);
  }

  private void parseQuery(String query) {
    if (query != null) {
      // Pairs are split before decoding; a pair without '=' gets an empty value and a repeated
      // key keeps its last value.
      for (String pair : Splitter.on("&").trimResults().omitEmptyStrings().split(query)) {
        int eq = pair.indexOf('=');
        String key = eq < 0 ? pair : pair.substring(0, eq);
        // For example, a=1&b&a=%20x ends with a mapped to " x" and b mapped to "", since the later
        // a overwrites "1".
        String value = eq < 0 ? "" : pair.substring(eq + 1);
        params.put(decode(key), decode(value));
      }
    }
  }

  private static String decode(String s) {
    try {
      // URLDecoder also turns + into a space; a malformed percent escape throws
      // IllegalArgumentException, which is not caught here.
      return URLDecoder.decode(s, UTF8.name());
    } catch (UnsupportedEncodingException e) {
      // Java guarantees UTF-8 support, so this fallback to the raw text is not reached in
      // practice.
      return s;
    }
  }
}
