package com.peldavik.s3;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class S3UrlEncoder {

  /**
   * Letters, digits and "/-._~" stay as they are, and null gives "". For example, "a b/c+d"
   * becomes "a%20b/c%2Bd", and "é" becomes its UTF-8 bytes, "%C3%A9".
   */
  public static String encodeObjectKey(String objectKey) throws UnsupportedEncodingException {
    if (objectKey == null) return "";
    // URLEncoder encodes " " as "+", but we want it as %20.
    // URLEncoder is not applied to the whole key because "/" would get encoded to %2F.
    StringBuilder sb = new StringBuilder(objectKey.length());
    int lastEscapePos = 0;
    final String UNESCAPED_CHARACTERS = "/-._~";
    for (int i = 0; i < objectKey.length(); i++) {
      char c = objectKey.charAt(i);
      if (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z'))
          || ((c >= '0') && (c <= '9')) || (UNESCAPED_CHARACTERS.indexOf(c) >= 0))
        continue;
      // Flushes the run of plain characters before this one.
      if (lastEscapePos <= i) {
        // copy the unescaped part before this character
        sb.append(objectKey, lastEscapePos, i);
        lastEscapePos = i + 1;
      }
      if (c == ' ') {
        sb.append("%20");
        continue;
      }
      int codePoint = objectKey.codePointAt(i);
      i += Character.charCount(codePoint) - 1;
      lastEscapePos = i + 1;
      sb.append(URLEncoder.encode(new String(Character.toChars(codePoint)), StandardCharsets.UTF_8.toString())
          .replace("*", "%2A"));
    }
    // Copies the trailing run of plain characters.
    if (lastEscapePos < objectKey.length()) {
      sb.append(objectKey, lastEscapePos, objectKey.length());
    }
    return sb.toString();
  }
}
