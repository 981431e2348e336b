/*
 * Static registry of the query properties the engine knows. Each entry has a user-facing name, an
 * int level, a value type, an optional unit and the protocol enum value it maps to. A static block
 * indexes the single list both by name and by proto value. With assertions enabled, it also checks
 * that every proto value has a definition. findProperty resolves caller-supplied names and lists
 * all known names on a miss, while the by-proto lookups serve code that already holds a proto
 * property. Extended attribute properties are written with an "xattr." prefix, and two helpers
 * test for that prefix and strip it.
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
    public static String XATTR_PREFIX = "xattr.";

    /**
     * The test is case-sensitive and includes the dot, so "xattr.user" matches while the bare
     * "xattr" does not.
     */
    public static boolean isXattrProperty(String s) {
        return s.startsWith(XATTR_PREFIX);
    }
    
    public static String extractXattrName(String s) throws ErrorResponseException {
        // Limit 2 keeps dots in the name: "xattr.user.tag" gives "user.tag". "xattr" alone and
        // "xattr." fail.
        String[] parts = s.split("\\.", 2);
        if (parts.length != 2 || parts[1].isEmpty()) {
            throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS, 
                    "Found extended attribute property '%s' that does not have a name after it", s);
        } else {
            // The assert holds for inputs that passed isXattrProperty. With assertions off,
            // whatever precedes the first dot is dropped regardless of what it is.
            assert parts[0].equals("xattr");
            return parts[1];
        }
    }
    
    /**
     * List order only affects the name list in error messages, because lookups go through the
     * maps. The "xattr" entry has a null value type, and entries built with the four-argument
     * constructor have a null unit.
     */
    static private final List<PropertyDef> PROPERTIES = Arrays.asList(
            new PropertyDef("id", 1, PropertyType.LONG, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_ID),
            new PropertyDef("name", 1, PropertyType.STRING, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_NAME),
            new PropertyDef("name_extension", 1, PropertyType.STRING, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_NAME_EXTENSION),
            new PropertyDef("name_raw", 1, PropertyType.BYTE_STRING, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_NAME_RAW),
            new PropertyDef("size", 2, PropertyType.LONG, PropertyUnit.SIZE, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_SIZE),
            new PropertyDef("atime", 2, PropertyType.LONG, PropertyUnit.TIME, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_ATIME),
            new PropertyDef("mtime", 2, PropertyType.LONG, PropertyUnit.TIME, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_MTIME),
            new PropertyDef("ctime", 2, PropertyType.LONG, PropertyUnit.TIME, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_CTIME),
            new PropertyDef("crtime", 2, PropertyType.LONG, PropertyUnit.TIME, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_CRTIME),
            new PropertyDef("atime_age", 3, PropertyType.LONG, PropertyUnit.AGE, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_ATIME_AGE),
            new PropertyDef("mtime_age", 3, PropertyType.LONG, PropertyUnit.AGE, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_MTIME_AGE),
            new PropertyDef("ctime_age", 3, PropertyType.LONG, PropertyUnit.AGE, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_CTIME_AGE),
            new PropertyDef("crtime_age", 3, PropertyType.LONG, PropertyUnit.AGE, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_CRTIME_AGE),
            new PropertyDef("type", 3, PropertyType.STRING, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_TYPE),
            new PropertyDef("mode", 2, PropertyType.LONG, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_MODE),
            new PropertyDef("mode_octal", 3, PropertyType.STRING, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_MODE_OCTAL),
            new PropertyDef("parentid", 2, PropertyType.LONG, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_PARENTID),
            new PropertyDef("user", 4, PropertyType.STRING, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_USER),
            new PropertyDef("group", 4, PropertyType.STRING, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_GROUP),
            new PropertyDef("nlinks", 2, PropertyType.LONG, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_NLINKS),
            new PropertyDef("symlink", 4, PropertyType.STRING, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_SYMLINK_TARGET),
            new PropertyDef("allocated_size", 2, PropertyType.LONG, PropertyUnit.SIZE, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_ALLOCATED_SIZE),
            new PropertyDef("physical_size", 2, PropertyType.LONG, PropertyUnit.SIZE, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_PHYSICAL_SIZE),
            new PropertyDef("windows_attributes", 2, PropertyType.LONG, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_WINDOWS_ATTRIBUTES),
            new PropertyDef("is_immutable", 2, PropertyType.BOOLEAN, MRCQUERYRUNNER$QueryProperty.FILEMETADATA_IS_IMMUTABLE),

            new PropertyDef("volume_uuid_path", 10, PropertyType.STRING, MRCQUERYRUNNER$QueryProperty.VOLUME_UUID_PATH),
            new PropertyDef("path", 10, PropertyType.STRING, MRCQUERYRUNNER$QueryProperty.PATH_IN_VOLUME),
            new PropertyDef("path_raw", 10, PropertyType.BYTE_STRING, MRCQUERYRUNNER$QueryProperty.PATH_IN_VOLUME_RAW),
            new PropertyDef("directory", 10, PropertyType.STRING, MRCQUERYRUNNER$QueryProperty.DIRECTORY_IN_VOLUME),
            new PropertyDef("directory_raw", 10, PropertyType.BYTE_STRING, MRCQUERYRUNNER$QueryProperty.DIRECTORY_IN_VOLUME_RAW),
            new PropertyDef("global_file_id", 5, PropertyType.STRING, MRCQUERYRUNNER$QueryProperty.GLOBAL_FILE_ID),
            new PropertyDef("effective_failure_domain", 3, PropertyType.STRING, MRCQUERYRUNNER$QueryProperty.EFFECTIVE_FAILURE_DOMAIN),
            new PropertyDef("minority_repaired_time", 3, PropertyType.LONG, PropertyUnit.TIME, MRCQUERYRUNNER$QueryProperty.MINORITY_REPAIRED_TIME),
            new PropertyDef("minority_repaired_time_age", 3, PropertyType.LONG, PropertyUnit.AGE, MRCQUERYRUNNER$QueryProperty.MINORITY_REPAIRED_TIME_AGE),
            new PropertyDef("device_class", 5, PropertyType.STRING, MRCQUERYRUNNER$QueryProperty.DEVICE_CLASS),
            new PropertyDef("redundancy_type", 8, PropertyType.STRING, MRCQUERYRUNNER$QueryProperty.REDUNDANCY_TYPE),
            new PropertyDef("is_encrypted", 2, PropertyType.BOOLEAN, MRCQUERYRUNNER$QueryProperty.IS_ENCRYPTED),
            new PropertyDef("data_stripes", 8, PropertyType.LONG, MRCQUERYRUNNER$QueryProperty.DATA_STRIPES),
            new PropertyDef("coding_stripes", 8, PropertyType.LONG, MRCQUERYRUNNER$QueryProperty.CODING_STRIPES),
            new PropertyDef("replication_factor", 8, PropertyType.LONG, MRCQUERYRUNNER$QueryProperty.REPLICATION_FACTOR),
            new PropertyDef("has_acl", 2, PropertyType.BOOLEAN, MRCQUERYRUNNER$QueryProperty.HAS_ACL),
            new PropertyDef("has_xattr", 2, PropertyType.BOOLEAN, MRCQUERYRUNNER$QueryProperty.HAS_XATTR),
            
            new PropertyDef("volume_uuid", 3, PropertyType.STRING, MRCQUERYRUNNER$QueryProperty.VOLUME_UUID),
            new PropertyDef("tenant_uuid", 3, PropertyType.STRING, MRCQUERYRUNNER$QueryProperty.TENANT_UUID),
            new PropertyDef("file_error_code", 3, PropertyType.STRING, MRCQUERYRUNNER$QueryProperty.FILE_ERROR_CODE),
            new PropertyDef("file_error_details", 3, PropertyType.STRING, MRCQUERYRUNNER$QueryProperty.FILE_ERROR_DETAILS),
            new PropertyDef("file_error_time", 3, PropertyType.LONG, PropertyUnit.TIME, MRCQUERYRUNNER$QueryProperty.FILE_ERROR_TIME),
            new PropertyDef("file_error_time_age", 3, PropertyType.LONG, PropertyUnit.AGE, MRCQUERYRUNNER$QueryProperty.FILE_ERROR_TIME_AGE),

            new PropertyDef("xattr", 5, null, MRCQUERYRUNNER$QueryProperty.EXTENDED_ATTRIBUTE),
            new PropertyDef("device_references", 3, PropertyType.LONG_LIST, MRCQUERYRUNNER$QueryProperty.DEVICE_REFERENCES)
    );
    
    /**
     * Both maps are written only in the static block below, and no method here modifies them
     * afterwards.
     */
    static private final Map<MRCQUERYRUNNER$QueryProperty, PropertyDef> propertiesByProto = new HashMap<>();
    static private final Map<String, PropertyDef> propertiesByName = new HashMap<>();

    static {
        // A repeated name or proto value would make put replace the earlier entry, so the later
        // definition wins. The assertion after the loop runs only with assertions enabled, and its
        // message is the sorted set of proto values that lack a definition.
        for (PropertyDef def: PROPERTIES) {
            propertiesByProto.put(def.protoProperty, def);
            propertiesByName.put(def.name, def);
        }

        // Make sure we have no unhandled properties
        assert(Sets.difference(
                new TreeSet<>(Arrays.asList(MRCQUERYRUNNER$QueryProperty.values())), propertiesByProto.keySet())
                .isEmpty()) :
                        Sets.difference(
                                new TreeSet<>(Arrays.asList(MRCQUERYRUNNER$QueryProperty.values())), propertiesByProto.keySet());
    }
    /**
     * Never instantiated; the class is used only through its static members.
     */
    private QueryProperties() {
    }
    
    /**
     * Matching is exact and case-sensitive, so "Size" fails. A prefixed name such as
     * "xattr.user.tag" is not a key and fails too, unless it is split with extractXattrName first;
     * only the bare "xattr" resolves.
     */
    static public PropertyDef findProperty(String name) throws ErrorResponseException {
        PropertyDef r = propertiesByName.get(name);
        if (r == null) {
            throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                    "Unknown property %s. Known: %s", name, knownPropertyNames());
        }
        return r;
    }
    
    /**
     * The by-proto lookups assume an entry exists, since an unmapped value yields a null
     * PropertyDef and a NullPointerException. For EXTENDED_ATTRIBUTE the result is null.
     */
    static public PropertyType valueTypeOf(MRCQUERYRUNNER$QueryProperty protoProperty) {
        return propertiesByProto.get(protoProperty).valueType;
    }

    /**
     * Returns null for properties without a unit, for example FILEMETADATA_NAME, while
     * FILEMETADATA_SIZE gives SIZE.
     */
    static public PropertyUnit unitOf(MRCQUERYRUNNER$QueryProperty protoProperty) {
        return propertiesByProto.get(protoProperty).unit;
    }

    /**
     * Returns the level from the table, for example 2 for FILEMETADATA_SIZE and 10 for
     * PATH_IN_VOLUME.
     */
    static public int levelOf(MRCQUERYRUNNER$QueryProperty protoProperty) {
        return propertiesByProto.get(protoProperty).level;
    }
    
    /**
     * Builds ",id,name,..." and then drops the leading comma to give "id,name,...". substring(1)
     * relies on PROPERTIES being non-empty.
     */
    static private String knownPropertyNames() {
        String r = "";
        for (PropertyDef def: PROPERTIES) {
            r += "," + def.name;
        }
        return r.substring(1);
    }
}
