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
   * Stays empty for a null URI or an empty query, so getParam then returns null.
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
      try {
        // UTF-8 is always supported, so this catch never runs.
        query = URLDecoder.decode(query, UTF8.name());
      } catch (UnsupportedEncodingException e) {
      }
      // Guava's MapSplitter throws IllegalArgumentException on a pair without '=' or on a repeated
      // key.
      params = Splitter.on("&").trimResults().withKeyValueSeparator("=").split(query);
    }
  }
}
