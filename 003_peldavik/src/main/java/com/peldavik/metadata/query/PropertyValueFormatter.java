/*
 * Turns a query property of a file entry into a result value in one of four forms: raw bytes, an
 * object, a display string or a long. Each form first resolves the property type, treating
 * EXTENDED_ATTRIBUTE as a string named by xattrName. It then reads the value through the shared
 * FileQueryProperties accessor for that type. A missing value becomes an empty result rather than
 * null, except in getLongValue, which passes the LONG value through as returned. Types without a
 * case throw an internal server error through unimplemented.
 */
package com.peldavik.metadata.query;

import com.google.protobuf.ByteString;
import com.peldavik.common.queryengine.PropertyType;
import com.peldavik.common.queryengine.QueryProperties;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.proto.MRCQUERYRUNNER$QueryProperty;
import com.peldavik.proto.RPC$ErrorType;
import lombok.SneakyThrows;

import java.util.BitSet;

/**
 * Formats property values for query results by property type and context.
 */
class PropertyValueFormatter {
  
  /**
   * Accessor for the raw property values; every formatting method reads through it.
   */
  private final FileQueryProperties properties;
  
  PropertyValueFormatter(FileQueryProperties fileQueryProperties) {
    properties = fileQueryProperties;
  }
  
  /**
   * Formats a property value for the result according to its type.
   */
  @SneakyThrows
  ByteString getBytesValue(
      MRCQUERYRUNNER$QueryProperty property,
      String xattrName,
      FileEntry entry,
      MetadataSession session) {
    // Only extended attributes carry a name. As the assertions require, xattrName must be non-null
    // for EXTENDED_ATTRIBUTE and null for every other property.
    PropertyType propertyType;
    if (property == MRCQUERYRUNNER$QueryProperty.EXTENDED_ATTRIBUTE) {
      assert (xattrName != null);
      propertyType = PropertyType.STRING;
    } else {
      assert (xattrName == null);
      propertyType = QueryProperties.getType(property);
    }

    // Numbers and booleans are written as UTF-8 text and byte strings pass through unchanged. A
    // missing value of any type gives ByteString.EMPTY.
    switch (propertyType) {
    case LONG: {
      Long value = properties.getLongProperty(property, xattrName, entry);
      if (value == null) {
        return ByteString.EMPTY;
      }
      return ByteString.copyFromUtf8(Long.toString(value));
    }
    case LONG_LIST: {
      BitSet devices = properties.getBitSetProperty(property, entry);
      if (devices == null) {
        return ByteString.EMPTY;
      }
      ByteString result = ByteString.EMPTY;
      // Set bit indexes are joined in ascending order with commas: bits 0, 3 and 7 give "0,3,7",
      // and an empty set gives an empty result.
      for (int i = devices.nextSetBit(0); i >= 0; i = devices.nextSetBit(i + 1)) {
        if (!result.isEmpty()) {
          result = result.concat(separatorBytes);
        }
        result = result.concat(ByteString.copyFromUtf8(Long.toString(i)));
      }
      return result;
    }
    case STRING: {
      String value = properties.getStringProperty(property, xattrName, entry, session);
      if (value == null) {
        return ByteString.EMPTY;
      }
      return ByteString.copyFromUtf8(value);
    }
    case BYTE_STRING: {
      ByteString value = properties.getByteStringProperty(property, entry, session);
      if (value == null) {
        return ByteString.EMPTY;
      }
      return value;
    }
    case BOOLEAN: {
      Boolean value = properties.getBooleanProperty(property, entry, session);
      if (value == null) {
        return ByteString.EMPTY;
      }
      return value ? trueBytes : falseBytes;
    }
    default:
      // Lombok's @SneakyThrows lets the checked ErrorResponseException escape without a throws
      // clause.
      throw unimplemented();
    }
  }
  
  /**
   * Retrieves the property value as an object according to its type.
   */
  @SneakyThrows
  Object getObjectValue(
      MRCQUERYRUNNER$QueryProperty property,
      String xattrName,
      FileEntry fileEntry,
      MetadataSession metadataSession) {
    PropertyType propertyType;
    if (property == MRCQUERYRUNNER$QueryProperty.EXTENDED_ATTRIBUTE) {
      assert (xattrName != null);
      propertyType = PropertyType.STRING;
    } else {
      assert (xattrName == null);
      propertyType = QueryProperties.getType(property);
    }

    // The result type depends on the property type: a Long for LONG, a String for STRING and a
    // ByteString otherwise. A missing value is ByteString.EMPTY even for LONG and STRING, so
    // callers must check for it.
    switch (propertyType) {
    case LONG: {
      Long value = this.properties.getLongProperty(property, xattrName, fileEntry);
      if (null == value) {
        return ByteString.EMPTY;
      } else {
        return value;
      }
    }
      
    // Uses the same comma-joined set bit encoding as getBytesValue.
    case LONG_LIST: {
      BitSet devices =
          this.properties.getBitSetProperty(property, fileEntry);
      if (devices == null) {
        return ByteString.EMPTY;
      }
      ByteString result = ByteString.EMPTY;
      for (int i = devices.nextSetBit(0); i >= 0; i = devices.nextSetBit(i + 1)) {
        if (!result.isEmpty()) {
          result = result.concat(separatorBytes);
        }
        result = result.concat(ByteString.copyFromUtf8(
            Long.toString(i)));
      }
      return result;      
    }
      
    case STRING: {
      String value =
          this.properties.getStringProperty(property, xattrName, fileEntry, metadataSession);
      if (value == null) {
        return ByteString.EMPTY;
      } else {
        return value;
      }
    }
    case BYTE_STRING: {
      ByteString value =
          this.properties.getByteStringProperty(property, fileEntry, metadataSession);
      if (value == null) {
        return ByteString.EMPTY;
      } else {
        return value;
      }
    }
    // Booleans come back as the shared "true" or "false" byte constants, not as Boolean objects.
    case BOOLEAN: {
      Boolean value =
          this.properties.getBooleanProperty(property, fileEntry, metadataSession);
      if (value == null) {
        return ByteString.EMPTY;
      } else {
        return value ? trueBytes : falseBytes;
      }
    }
    default:
      throw unimplemented();
    }
  }

  /**
   * Formats a property value as a human-readable string.
   */
  @SneakyThrows
  String getStringValue(
      MRCQUERYRUNNER$QueryProperty property,
      String xattrName,
      FileEntry entry,
      MetadataSession session) {
    PropertyType type;
    
    if (property == MRCQUERYRUNNER$QueryProperty.EXTENDED_ATTRIBUTE) {
      assert (xattrName != null);
      type = PropertyType.STRING;
    } else {
      assert (xattrName == null);
      type = QueryProperties.getType(property);
    }

    // Covers the same cases as getBytesValue but returns Java strings: a missing value is "", and
    // byte strings are decoded as UTF-8.
    switch (type) {
    case LONG: {
      Long value = properties.getLongProperty(property, xattrName, entry);
      if (value == null) {
        return "";
      } else {
        return Long.toString(value);
      }
    }
    case LONG_LIST: {
      BitSet devices = properties.getBitSetProperty(property, entry);
      if (devices == null) {
        return "";
      }
      String result = "";
      // A comma goes before every index but the first, which gives the same text as the byte form.
      for (int i = devices.nextSetBit(0); i >= 0; i = devices.nextSetBit(i + 1)) {
        if (!result.isEmpty()) {
          result += ",";
        }
        result += Long.toString(i);
      }
      return result;
    }
    case STRING: {
      String value = properties.getStringProperty(property, xattrName, entry, session);
      if (value == null) {
        return "";
      } else {
        return value;
      }
    }
    case BYTE_STRING: {
      ByteString bytes = properties.getByteStringProperty(property, entry, session);
      if (bytes == null) {
        return "";
      } else {
        return bytes.toStringUtf8();
      }
    }
    case BOOLEAN: {
      Boolean value = properties.getBooleanProperty(property, entry, session);
      if (value == null) {
        return "";
      } else {
        return value ? "true" : "false";
      }
    }
    default:
      throw unimplemented();
    }
  }

  @SneakyThrows
  Long getLongValue(
      MRCQUERYRUNNER$QueryProperty property,
      PropertyType type,
      String xattrName,
      FileEntry entry,
      MetadataSession session) {
    // The caller supplies the type here instead of it being resolved from the property, and
    // xattrName is not checked. Only LONG yields a number; every other known type yields null.
    switch (type) {
    case LONG:
      return properties.getLongProperty(property, xattrName, entry);
    case LONG_LIST:
    case STRING:
      return null;
    case BYTE_STRING:
      return null;
    case BOOLEAN:
      return null;
    default:
      throw unimplemented();
    }
  }

  // todo: replace with real implementation
  @SneakyThrows
  private static ErrorResponseException unimplemented() {
    // This method throws itself, so throw unimplemented() in the callers never reaches its own
    // throw. The return type only lets callers write it as a throw statement.
    throw new ErrorResponseException(RPC$ErrorType.INTERNAL_SERVER_ERROR, "Implement me");
  }
  
  /**
   * Shared constants for the boolean and list encodings, built once for the class.
   */
  private static final ByteString falseBytes = ByteString.copyFromUtf8("false");
  private static final ByteString trueBytes = ByteString.copyFromUtf8("true");
  private static final ByteString separatorBytes = ByteString.copyFromUtf8(",");

}
