package com.peldavik.s3.request2;

import static com.peldavik.s3.request2.SubResource.*;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.peldavik.s3.auth.SigningUtils;

import lombok.SneakyThrows;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses a raw query string into two views: every parameter by its name as received, and the
 * recognized sub-resources mapped to the spelling that was actually received.
 */
public class QueryString {
  /**
   * Only these sub-resources appear in canonicalResource. Other parameters such as prefix or
   * max-keys never do.
   */
  private static final ImmutableSet<SubResource> canonicalSubResources = ImmutableSet.of(
      ACL,
      TORRENT,
      LOGGING,
      LOCATION,
      POLICY,
      REQUESTPAYMENT,
      VERSIONING,
      VERSIONS,
      VERSION_ID,
      NOTIFICATION,
      UPLOAD_ID,
      UPLOADS,
      PART_NUMBER,
      WEBSITE,
      DELETE,
      LIFECYCLE,
      TAGGING,
      CORS,
      RESTORE,
      RESPONSE_HEADER_CACHE_CONTROL,
      RESPONSE_HEADER_CONTENT_DISPOSITION,
      RESPONSE_HEADER_CONTENT_ENCODING,
      RESPONSE_HEADER_CONTENT_LANGUAGE,
      RESPONSE_HEADER_CONTENT_TYPE,
      RESPONSE_HEADER_EXPIRES);

  private static final String QUESTION_MARK = "?";
  private static final String AMPERSAND = "&";
  private static final String EQUALS = "=";
  private static final String EMPTY = "";
  private static final char NEWLINE = '\n';

  /**
   * The name/value parameter pairs for this S3 message, stored as a multi-map of
   * strings. The keys are stored as received and they are case sensitive; the values are decoded.
   */
  private final Multimap<String, String> parameterValues = HashMultimap.create();

  /**
   * The sub-resources which were in the query string of this message.
   */
  private final Map<SubResource, String> subResources = new HashMap<>();

  /**
   * Extract the query parameters from the full request URL.
   *
   * @param query The optional query string of the uri, or null.
   */
  @SneakyThrows
  public QueryString(String query) {
    if (!Strings.isNullOrEmpty(query)) {
      // An empty segment, as in "a&&b", is stored as an empty name with an empty value.
      String[] paramPairs = query.split(AMPERSAND);
      for (String pair : paramPairs) {
        // Leave all parameter keys "as is". Decoding an already
        // decoded key can produce the wrong results. For
        // example, "x+amz+meta+test1" becomes "x amz meta test1"
        // which is wrong in the case of processing metadata.

        final String[] entry = pair.split(EQUALS, 2);
        // With limit 2, any further '=' stays in the value, so "a=b=c" gives name "a" and value
        // "b=c".
        Preconditions.checkArgument(entry.length == 1 || entry.length == 2);

        // Store the sub-resources separately, just as parameters
        SubResource subResource = SubResource.parseFrom(entry[0]);
        // Lookups go through the received spelling, because parameterValues is case sensitive. If
        // a sub-resource repeats in different case, the later spelling wins.
        if (subResource != null)
          subResources.put(subResource, entry[0]);

        // a plain query parameter without value, e.g. "?web" becomes entry ["web"]
        // the correct interpretation is that the implicit value is empty.
        if (entry.length != 2 || Strings.isNullOrEmpty(entry[1])) {
          // "?acl" and "?acl=" both store a single empty value.
          parameterValues.put(entry[0], EMPTY);
          continue;
        }

        // Invariant: entry has exactly 2 parts
        Preconditions.checkArgument(!Strings.isNullOrEmpty(entry[0]));

        // The value part is decoded with UTF-8 encoding.
        final String valueDecoded = URLDecoder.decode(entry[1], StandardCharsets.UTF_8.name());

        // HashMultimap keeps each distinct value once, so "a=1&a=1" stores one value, and value
        // order is not kept.
        parameterValues.put(entry[0], valueDecoded);
      }
    }
  }

  /**
   * @return <tt>true</tt> if the query parameter is used (i.e. is present in the query string)
   */
  public boolean hasParameter(SubResource subResource) {
    return subResources.containsKey(subResource);
  }

  /**
   * @return the first parameter value as a string; an empty string for valueless
   * parameters such as "?acl".
   */
  public String getParameter(SubResource subResource) {
    // Call this only when hasParameter is true. An absent parameter fails the assertion, or throws
    // NoSuchElementException when assertions are off. With several values, which one comes first
    // is not defined.
    return firstValue(subResources.get(subResource));
  }

  /**
   * @return all values for the given parameter (never <tt>null</tt>)
   */
  public Collection<String> getParameterValues(SubResource subResource) {
    // An absent sub-resource yields an empty list.
    return valuesOf(subResources.get(subResource));
  }

  /**
   * @return the 'canonicalized resources' portion used in each of the S3 authentication scheme messages.
   * If any sub-resource is present, the result <b>starts with a '?' character</b>.
   * See also the AWS documentation.
   */
  public StringBuilder canonicalResource() {
    StringBuilder ret = new StringBuilder();
    final List<String> names = new ArrayList<>();
    for (SubResource name : Sets.intersection(subResources.keySet(), canonicalSubResources)) {
      names.add(subResources.get(name));
    }

    // The sub-resources are added in sorted order.
    Collections.sort(names);
    String separator = QUESTION_MARK;
    for (String name : names) {
      ret.append(separator).append(name);
      String firstValue = firstValue(name);
      // An empty value emits only the name, as in "?acl".
      if (!Strings.isNullOrEmpty(firstValue)) {
        ret.append(EQUALS).append(firstValue);
      }
      separator = AMPERSAND;
    }
    return ret;
  }

  /**
   * Builds the sorted query string with names and values URI-encoded, ending in a newline. The
   * signature parameter is excluded, so "b=2&a=1&X-Amz-Signature=s" gives "a=1&b=2\n". Valueless
   * parameters come out as "acl=".
   */
  public StringBuilder canonicalQueryString() {
    StringBuilder result = new StringBuilder();

    final List<String> names = Lists.newArrayList(parameterValues.keySet());
    Collections.sort(names);

    for (String name : names) {
      // Compared without regard to case, so any spelling of the signature name is skipped.
      if (SubResource.X_AMZ_SIGNATURE.toString().equalsIgnoreCase(name)) {
        // Leave out the signature itself
        continue;
      }
      final List<String> valuesForName = Lists.newArrayList(valuesOf(name));
      if (valuesForName.isEmpty()) {
        if (result.length() > 0) {
          result.append(AMPERSAND);
        }
        result.append(SigningUtils.uriEncode(name, false));
      } else {
        // Fixes the order of repeated values, which HashMultimap iteration does not guarantee.
        Collections.sort(valuesForName);
        for (String value : valuesForName) {
          if (result.length() > 0) {
            result.append(AMPERSAND);
          }
          result.append(SigningUtils.uriEncode(name, false)).append(EQUALS).append(SigningUtils.uriEncode(value, false));
        }
      }
    }
    result.append(NEWLINE);
    return result;
  }

  /**
   * A null name, meaning an absent sub-resource, yields an empty list rather than a multimap
   * lookup.
   */
  private Collection<String> valuesOf(String name) {
    if (name == null)
      return ImmutableList.of();
    else
      return parameterValues.get(name);
  }

  private String firstValue(String name) {
    assert name != null;
    // Throws NoSuchElementException if the name has no values.
    return valuesOf(name).iterator().next();
  }
}
