/*
 * Registry of the queryable file properties: each descriptor ties a user-facing name to its proto
 * property, value type, optional unit and category. A static block indexes the fixed list by name
 * and by proto enum. With assertions enabled, it also checks that every proto property has a
 * descriptor. findProperty resolves names typed by users and lists all known names on failure,
 * while getType, getUnit and getCategory look up by proto enum. Names starting with the
 * extended-attribute prefix are split by separate helpers.
 */
package com.peldavik.common.queryengine;

import com.google.common.collect.Sets;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.MRCQUERYRUNNER$QueryProperty;
import com.peldavik.proto.RPC$ErrorType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class QueryProperties {
  /**
   * Private constructor: only static members are meant to be used.
   */
  private QueryProperties() {
  }

  /**
   * The static table derives the extended-attribute entry's name from this by dropping the
   * trailing dot.
   */
  public static String EXTENDED_ATTRIBUTE_PREFIX = "xattr.";

  public static boolean isExtendedAttribute(String property) {
    // The dot is required: "xattr.owner" matches, "xattr" alone does not.
    return property.startsWith(EXTENDED_ATTRIBUTE_PREFIX);
  }

  public static String extendedAttributeName(String property)
      throws ErrorResponseException {
    // The limit of 2 splits only at the first dot, so "xattr.user.tag" yields "user.tag" with its
    // later dots kept.
    String[] parts = property.split("\\.", 2);
    // A property without any dot, or with nothing after the first dot, reaches this error.
    if (parts.length != 2 || parts[1].isEmpty()) {
      throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
          "Found extended attribute property '%s' that does have a name after it", property);
    }
    // Runs only with assertions enabled; FileMetadataQuery calls this method only after
    // isExtendedAttribute.
    assert parts[0].equals("xattr");
    return parts[1];
  }

  /**
   * Fixed descriptor list whose order is the order of names in the error message. Names and proto
   * properties should each appear once, because the maps keep only the last entry for a repeated
   * key. Only LONG entries carry a unit, and the extended-attribute entry is named "xattr" with a
   * null type.
   */
  private final static List<PropertyDescriptor> PROPERTIES = Arrays.asList(
      new PropertyDescriptor("id", 1, PropertyType.LONG, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_ID) ,
      new PropertyDescriptor("name",   1, PropertyType.STRING, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_NAME),
      new PropertyDescriptor("name_extension", 1, PropertyType.STRING, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_NAME_EXTENSION),
      new PropertyDescriptor("name_raw",   1, PropertyType.BYTE_STRING, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_NAME_RAW),
      new PropertyDescriptor("size",   2, PropertyType.LONG, PropertyUnit.SIZE, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_SIZE),
      new PropertyDescriptor("atime",  2, PropertyType.LONG, PropertyUnit.TIME, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_ATIME),
      new PropertyDescriptor("mtime",  2, PropertyType.LONG, PropertyUnit.TIME, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_MTIME),
      new PropertyDescriptor("ctime",  2, PropertyType.LONG, PropertyUnit.TIME, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_CTIME),
      new PropertyDescriptor("crtime", 2, PropertyType.LONG, PropertyUnit.TIME, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_CRTIME),
      new PropertyDescriptor("atime_age", 3, PropertyType.LONG, PropertyUnit.AGE, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_ATIME_AGE),
      new PropertyDescriptor("mtime_age", 3, PropertyType.LONG, PropertyUnit.AGE, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_MTIME_AGE),
      new PropertyDescriptor("ctime_age", 3, PropertyType.LONG, PropertyUnit.AGE, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_CTIME_AGE),
      new PropertyDescriptor("crtime_age", 3, PropertyType.LONG, PropertyUnit.AGE, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_CRTIME_AGE),
      new PropertyDescriptor("type",   3, PropertyType.STRING, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_TYPE),
      new PropertyDescriptor("mode",   2, PropertyType.LONG, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_MODE),
      new PropertyDescriptor("mode_octal", 3, PropertyType.STRING, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_MODE_OCTAL),
      new PropertyDescriptor("parentid", 2, PropertyType.LONG, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_PARENTID),
      new PropertyDescriptor("user",   4, PropertyType.STRING, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_USER),
      new PropertyDescriptor("group",  4, PropertyType.STRING, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_GROUP),
      new PropertyDescriptor("nlinks", 2, PropertyType.LONG, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_NLINKS),
      new PropertyDescriptor("symlink", 4, PropertyType.STRING, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_SYMLINK_TARGET),
      new PropertyDescriptor("allocated_size", 2, PropertyType.LONG, PropertyUnit.SIZE, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_ALLOCATED_SIZE),
      new PropertyDescriptor("physical_size", 2, PropertyType.LONG, PropertyUnit.SIZE, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_PHYSICAL_SIZE),
      new PropertyDescriptor("windows_attributes", 2, PropertyType.LONG, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_WINDOWS_ATTRIBUTES),
      new PropertyDescriptor("is_immutable", 2, PropertyType.BOOLEAN, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_IS_IMMUTABLE),
      new PropertyDescriptor("volume_uuid_path", 10, PropertyType.STRING, MRCQUERYRUNNER$QueryProperty.VOLUME_UUID_PATH),
      new PropertyDescriptor("path", 10, PropertyType.STRING, MRCQUERYRUNNER$QueryProperty.PATH_IN_VOLUME),
      new PropertyDescriptor("path_raw", 10, PropertyType.BYTE_STRING, MRCQUERYRUNNER$QueryProperty.PATH_IN_VOLUME_RAW),
      new PropertyDescriptor("directory", 10, PropertyType.STRING, MRCQUERYRUNNER$QueryProperty.DIRECTORY_IN_VOLUME),
      new PropertyDescriptor("directory_raw", 10, PropertyType.BYTE_STRING, MRCQUERYRUNNER$QueryProperty.DIRECTORY_IN_VOLUME_RAW),
      new PropertyDescriptor("global_file_id", 5, PropertyType.STRING, MRCQUERYRUNNER$QueryProperty.GLOBAL_FILE_ID),
      new PropertyDescriptor("effective_failure_domain", 3, PropertyType.STRING, MRCQUERYRUNNER$QueryProperty.EFFECTIVE_FAILURE_DOMAIN),
      new PropertyDescriptor("minority_repaired_time", 3, PropertyType.LONG, PropertyUnit.TIME, MRCQUERYRUNNER$QueryProperty.MINORITY_REPAIRED_TIME),
      new PropertyDescriptor("minority_repaired_time_age", 3, PropertyType.LONG, PropertyUnit.AGE, MRCQUERYRUNNER$QueryProperty.MINORITY_REPAIRED_TIME_AGE),
      new PropertyDescriptor("device_class", 5, PropertyType.STRING, MRCQUERYRUNNER$QueryProperty.DEVICE_CLASS),
      new PropertyDescriptor("redundancy_type", 8, PropertyType.STRING, MRCQUERYRUNNER$QueryProperty.REDUNDANCY_TYPE),
      new PropertyDescriptor("is_encrypted", 2, PropertyType.BOOLEAN, MRCQUERYRUNNER$QueryProperty.IS_ENCRYPTED),
      new PropertyDescriptor("data_stripes", 8, PropertyType.LONG, MRCQUERYRUNNER$QueryProperty.DATA_STRIPES),
      new PropertyDescriptor("coding_stripes", 8, PropertyType.LONG, MRCQUERYRUNNER$QueryProperty.CODING_STRIPES),
      new PropertyDescriptor("replication_factor", 8, PropertyType.LONG, MRCQUERYRUNNER$QueryProperty.REPLICATION_FACTOR),
      new PropertyDescriptor("has_acl", 2, PropertyType.BOOLEAN, MRCQUERYRUNNER$QueryProperty.HAS_ACL),
      new PropertyDescriptor("has_xattr", 2, PropertyType.BOOLEAN, MRCQUERYRUNNER$QueryProperty.HAS_XATTR),
      new PropertyDescriptor("volume_uuid", 3, PropertyType.STRING, MRCQUERYRUNNER$QueryProperty.VOLUME_UUID),
      new PropertyDescriptor("tenant_uuid", 3, PropertyType.STRING, MRCQUERYRUNNER$QueryProperty.TENANT_UUID),
      new PropertyDescriptor("file_error_code", 3, PropertyType.STRING, MRCQUERYRUNNER$QueryProperty.FILE_ERROR_CODE),
      new PropertyDescriptor("file_error_details", 3, PropertyType.STRING, MRCQUERYRUNNER$QueryProperty.FILE_ERROR_DETAILS),
      new PropertyDescriptor("file_error_time", 3, PropertyType.LONG, PropertyUnit.TIME, MRCQUERYRUNNER$QueryProperty.FILE_ERROR_TIME),
      new PropertyDescriptor("file_error_time_age", 3, PropertyType.LONG, PropertyUnit.AGE, MRCQUERYRUNNER$QueryProperty.FILE_ERROR_TIME_AGE),
      new PropertyDescriptor(EXTENDED_ATTRIBUTE_PREFIX.substring(0, EXTENDED_ATTRIBUTE_PREFIX.length() - 1),
          5, null,  MRCQUERYRUNNER$QueryProperty.EXTENDED_ATTRIBUTE),
      new PropertyDescriptor("device_references", 3, PropertyType.LONG_LIST,  MRCQUERYRUNNER$QueryProperty.DEVICE_REFERENCES)
  );

  /**
   * Keyed by proto enum for getType, getUnit and getCategory.
   */
  private static final Map<MRCQUERYRUNNER$QueryProperty, PropertyDescriptor> propertiesByProto =
      new HashMap<MRCQUERYRUNNER$QueryProperty, PropertyDescriptor>();
  /**
   * Keyed by exact, case-sensitive name, so "Size" does not find "size".
   */
  private static final Map<String, PropertyDescriptor> propertiesByName =
      new HashMap<String, PropertyDescriptor>();

  static {
    for (PropertyDescriptor desc : PROPERTIES) {
      propertiesByProto.put(desc.protoProperty, desc);
      propertiesByName.put(desc.name, desc);
    }
    // With assertions enabled, class initialisation fails if any QueryProperty value lacks a
    // descriptor. The message is the set of missing values, which TreeSet sorts in enum order.
    assert Sets.difference(new TreeSet<>(Arrays.asList(MRCQUERYRUNNER$QueryProperty.values())),
        propertiesByProto.keySet()).isEmpty()
        : Sets.difference(new TreeSet<>(Arrays.asList(MRCQUERYRUNNER$QueryProperty.values())),
        propertiesByProto.keySet());
  }

  /**
   * Turns a null lookup into an invalid-argument error that lists every known name.
   */
  public static PropertyDescriptor findProperty(String name) throws ErrorResponseException {
    PropertyDescriptor desc = propertiesByName.get(name);
    if (desc == null) {
      throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
          "Unknown property %s. Known: %s", name, knownPropertyNames());
    }
    return desc;
  }

  public static PropertyType getType(MRCQUERYRUNNER$QueryProperty property) {
    // The property must be in the table: a missing one makes get return null and the dereference
    // throw NullPointerException. The extended-attribute entry returns a null type.
    return propertiesByProto.get(property).type;
  }

  public static PropertyUnit getUnit(MRCQUERYRUNNER$QueryProperty property) {
    // Null for properties built without a unit, such as name or mode.
    return propertiesByProto.get(property).unit;
  }

  public static int getCategory(MRCQUERYRUNNER$QueryProperty property) {
    return propertiesByProto.get(property).category;
  }

  private static String knownPropertyNames() {
    // Each name gets a leading comma and substring(1) drops the first one, giving
    // "id,name,name_extension,..."; this needs a non-empty list.
    String names = "";
    for (PropertyDescriptor prop : PROPERTIES) {
      names += "," + prop.name;
    }
    return names.substring(1);
  }
}
