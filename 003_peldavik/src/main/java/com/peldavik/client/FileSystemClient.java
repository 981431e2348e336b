/*
 * Declares a client for volumes whose path operations cover directories, links, files, extended
 * attributes and ACLs, each throwing IOException, plus with-methods that return a FileSystemClient
 * for given credentials, volume, tenant or user. close is narrowed so it throws no checked
 * exception. Three static helpers prepare paths: splitPath trims one separator from each end with
 * trimSeparators, removes dot segments with normalizePath, then splits on the platform separator
 * and drops empty parts.
 */
package com.peldavik.client;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.GlobalTypes$AccessControlList;
import com.peldavik.proto.MRCLOWLEVEL$XATTR_FLAGS;
import com.peldavik.proto.RPC$UserCredentials;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public interface FileSystemClient extends Closeable {

  /**
   * Credentials with only the username set; the one static instance is shared by every user of the
   * interface.
   */
  public static final RPC$UserCredentials PRIVILEGED_CREDENTIALS =
      RPC$UserCredentials.newBuilder().setUsername("#PRIVILEGED_USER_FOR_SERVICES#").build();

  public static final int ATTR_NONE = 0;

  public static final int ATTR_ONE = 1;

  public static final int ATTR_TWO = 2;

  public static final int SIZE_64 = 64;

  public static final int SIZE_512 = 512;

  public static final int SIZE_128 = 128;

  public FileStatus openVolume(String volumeUUID) throws IOException;

  public FileSystemClient withCredentials(RPC$UserCredentials credentials);

  public RPC$UserCredentials getUserCredentials();

  public FileSystemClient withVolume(String volume);

  public FileSystemClient withTenant(String organization);

  public String getPath();

  public FileSystemClient withUser(String username);

  public boolean isConnected();

  public FileSystemClient copy();

  public void setXattrs(String path, int flags, Map<String, String> xattrs) throws IOException;

  public void updateXattrs(String path, int flags, Map<String, String> xattrs) throws IOException;

  public void removeXattrs(String path) throws IOException;

  public Iterator<FileStatus> listDirectory(
      String path, Predicate<FileStatus> filter, String attributeQuery, int flags, boolean r, boolean w) throws IOException;

  public void createSymlink(String linkDestination, String linkPath) throws IOException;

  public void createLink(String oldPath, String newPath) throws IOException;

  public void removeDirectory(String path) throws IOException;

  public void renameEntry(String path, String newPath) throws IOException;

  public FileHandle openFile(String path, int flags, long fileSize, int attributes, long acl) throws IOException;

  public ReadableFile truncateFile(String path, long acl, long feature) throws IOException;

  public void removeFile(String path) throws IOException;

  public FileStatus openVolumeWithOptions(
      String volumeUUID, boolean overlayName, boolean ignoreDefaultPolicy) throws IOException;

  public void moveEntry(String oldPath, String newPath) throws IOException;

  public void setAttributes(String path, Map<String, String> attribute) throws IOException;

  public ReusableBuffer readXattr(String path, String name) throws IOException;

  public void setXattr(String path, String name, String value, MRCLOWLEVEL$XATTR_FLAGS xattrFlags) throws IOException;

  public void setXattrConditional(String path, String name, String value, boolean create) throws IOException;

  public String getClientUuid();

  public void setAcl(String path, GlobalTypes$AccessControlList acl) throws IOException;

  public GlobalTypes$AccessControlList getAcl(String path) throws IOException;

  /**
   * Narrows Closeable.close by dropping throws IOException, so callers need not catch a checked
   * exception.
   */
  @Override
  public void close();

  /**
   * Split a path into its components
   *
   * @param path the path to split
   * @return the path components. Returns <code>null</code> if nothing is left after trimming and
   *     normalizing the path
   */
  static String[] splitPath(String path) {
    // Trimming must come first so a leading "./" becomes visible to normalizePath; with "/",
    // "/./a//b/" trims to "./a//b" and normalizes to "a//b".
    String normalizedPath = normalizePath(trimSeparators(path));
    // Covers input that is null, empty or only one separator: "/" trims to "" and normalizePath
    // turns that into null.
    if (Strings.isNullOrEmpty(normalizedPath)) {
      return null;
    }

    // split takes a regex, so a backslash separator must be escaped to a two-character pattern,
    // while "/" needs no escaping.
    List<String> result =
        Lists.newArrayList(
            normalizedPath.split(
                (File.separatorChar == '\\') ? "\\\\" : File.separator));
    // Doubled separators leave empty parts: "a//b" splits to "a", "" and "b", and this loop keeps
    // "a" and "b".
    Iterator<String> it = result.iterator();
    // remove empty strings arising from the split
    while (it.hasNext()) {
      if (Strings.isNullOrEmpty(it.next())) {
        it.remove();
      }
    }

    return result.toArray(new String[result.size()]);
  }

  /**
   * Removes './' and '/.' from the input string.
   *
   * @param path inputpath
   * @return input path without dot directories
   */
  static String normalizePath(String path) {
    // Returns null instead of the input for null or empty paths.
    if (Strings.isNullOrEmpty(path)) {
      return null;
    }
    String normalizedPath = path;
    // substring(2) assumes a one-character separator; "./a" becomes "a".
    if (normalizedPath.startsWith("." + File.separator)) {
      normalizedPath = normalizedPath.substring(2);
    }
    // Cuts the last two characters, so "a/." becomes "a".
    if (normalizedPath.endsWith(File.separator + ".")) {
      normalizedPath = normalizedPath.substring(0, normalizedPath.length() - 2);
    }
    // The pattern is quoted, so the dot is literal. Matches do not overlap, so with "/" "a/././b"
    // becomes "a/./b".
    return normalizedPath.replaceAll(
        Pattern.quote(File.separator + "." + File.separator),
        Matcher.quoteReplacement(File.separator));
  }

  /**
   * Removes one leading and one trailing path separator from a path
   *
   * @param path the path to check
   * @return the input string with a leading and a trailing path separator removed
   */
  static String trimSeparators(String path) {
    // Null or empty input gives null.
    if (Strings.isNullOrEmpty(path)) {
      return null;
    }

    // Only one separator is removed from each end, so "//a//" becomes "/a/".
    String tmpPath =
        path.startsWith(File.separator) ? path.substring(File.separator.length()) : path;
    return tmpPath.endsWith(File.separator)
        ? tmpPath.substring(0, tmpPath.length() - File.separator.length())
        : tmpPath;
  }
}
