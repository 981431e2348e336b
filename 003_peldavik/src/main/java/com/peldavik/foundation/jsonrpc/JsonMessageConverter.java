/*
 * Converts between protobuf messages and the Map/List trees that JsonCodec parses and serializes,
 * using only each message's descriptor. Parsing enters through parseMessage, fromMapForType or
 * fromMapRegistered, and each hands a builder and a tree to populateFields. That method resolves
 * each key to a field and passes the value to setSingleField or addRepeatedValue, which call
 * populateFields again for nested messages. Output goes the other way, through messageToMap with
 * getSingleValue and getRepeatedValues. The registry, filled by register and read only by
 * fromMapRegistered, is the only state kept between calls.
 */
package com.peldavik.foundation.jsonrpc;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Descriptors.EnumDescriptor;
import com.google.protobuf.Descriptors.EnumValueDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.peldavik.foundation.json.JsonCodec;
import com.peldavik.foundation.json.JsonParseException;
import com.peldavik.foundation.json.JsonSource;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

public class JsonMessageConverter {
  /**
   * Keyed by the descriptor's full name and valued by a prototype whose newBuilderForType starts
   * each parse; it is a raw Map, so lookups cast back to Message.
   */
  private final Map registry = Maps.newHashMap();

  /**
   * Registering a second message with the same full name replaces the first.
   */
  public void register(Message msg) {
    registry.put(msg.getDescriptorForType().getFullName(), msg);
  }

  /**
   * The root must be a JSON object: the cast to Map happens here, before fromMapForType's
   * ClassCastException handler applies.
   */
  public Message parseMessage(JsonSource jsonSource, Message msg) throws JsonParseException {
    Object tree = JsonCodec.parse(jsonSource);
    return fromMapForType((Map)tree, msg);
  }

  @SneakyThrows
  public Message fromMapForType(Map tree, Message msg) {
    try {
      // msg serves only as a prototype for its type, because newBuilderForType starts an empty
      // builder and none of msg's own field values reach the result.
      if ( msg == null)
        throw new JsonParseException("Unknown message type");
      Message.Builder builder = msg.newBuilderForType();

      populateFields(msg.getDescriptorForType(), builder, tree);

      return builder.build();
    } catch (ClassCastException e) {
      e.printStackTrace();
      throw new JsonParseException("input is not a valid object.");
    }
  }

  @SneakyThrows
  public Message fromMapRegistered(Map tree) {
    try {
      if (tree.isEmpty())
        throw new JsonParseException("input is not a valid object.");
      // Only the first key the key-set iterator returns is used; any further top-level entries are
      // ignored.
      String name = (String) tree.keySet().iterator().next();
      Object data = tree.get(name);

      Message msg = (Message) registry.get(name);
      if ( msg == null)
        throw new JsonParseException("Unknown message type: '" + name + "'");
      Message.Builder builder = msg.newBuilderForType();

      // If the envelope's value is not an object, this cast throws and the handler below reports
      // it as an invalid object.
      populateFields(msg.getDescriptorForType(), builder, (Map)data);

      return builder.build();
    } catch (ClassCastException e) {
      e.printStackTrace();
      throw new JsonParseException("input is not a valid object.");
    }

  }

  /**
   * Wraps messageToJsonString, so the value under the type name describes field types, not field
   * values; toEnvelopeMap carries the values.
   */
  public String toJsonEnvelope(Message msg) {
    return "{\"" + msg.getDescriptorForType().getFullName() + "\":"
        + messageToJsonString(msg) + "}";
  }

  /**
   * Serializes the tree from messageToMap, so unset singular fields are absent and repeated fields
   * always appear.
   */
  public String toJson(Message msg) {
    return JsonCodec.serialize(messageToMap(msg));
  }

  /**
   * Produces a one-entry map from the full type name to the field map, the shape fromMapRegistered
   * reads.
   */
  public Map toEnvelopeMap(Message msg) {
    Map m = Maps.newHashMap();
    m.put(msg.getDescriptorForType().getFullName(), messageToMap(msg));
    return m;
  }

  @SuppressWarnings("unchecked")
  @SneakyThrows
  private void populateFields(Descriptors.Descriptor descriptor, Message.Builder builder, Map tree) {
    // Every key must name a field of the descriptor; an unknown key aborts the parse instead of
    // being skipped.
    for (Map.Entry<String,Object> entry : (Set<Map.Entry<String,Object>>)tree.entrySet()) {

      FieldDescriptor fd = descriptor.findFieldByName(entry.getKey());
      if ( fd == null ) throw new JsonParseException("Unknown field '" + entry.getKey() + "'");

      if(fd.isRepeated()) {
        // repeated fields, add each value
        List list;
        // A cast of null succeeds, so a JSON null gets past this point and is caught by the null
        // check below.
        try {
          list = (List)entry.getValue();
        } catch (ClassCastException e) {
          throw new JsonParseException("Unexpected type: '" + entry.getKey() + "' is a " +
              describeJsonType(entry.getValue()) +
              ", expected a JSON array");
        }
        if (list == null)
          throw new JsonParseException("Unexpected null value while parsing " + fd.getFullName());
        // An empty JSON array adds nothing and leaves the field empty.
        for (Object value : list) {
          addRepeatedValue(builder, fd, value);
        }
      } else {
        setSingleField(builder, fd, entry.getValue());
      }
    }
  }

  @SneakyThrows
  private void setSingleField(Message.Builder builder, FieldDescriptor fd, Object value) {
    try {
    // Assumes JSON integers arrive as Long, decimals as BigDecimal and names as String; any other
    // runtime class fails a cast and is reported by the handler below.
    switch(fd.getJavaType()) {
      case MESSAGE:
        if (value != null) {
          // getFieldBuilder fills the nested builder in place, so the parent's build() includes
          // it; a JSON null leaves the field unset.
          populateFields(fd.getMessageType(), builder.getFieldBuilder(fd), (Map) value);
        }
        break;
      case BOOLEAN:
      case LONG:
      case STRING:
        builder.setField(fd, value);
        break;
      case INT:
        // Narrowing keeps only the low 32 bits: 4294967297 (2^32+1) becomes 1, and 2147483648
        // becomes -2147483648.
        builder.setField(fd, ((Long) value).intValue());
        break;
      case FLOAT:
        // A value that is not a BigDecimal, such as a Long, fails this cast and is reported as a
        // type mismatch.
        builder.setField(fd, ((BigDecimal)value).floatValue());
        break;
      case ENUM:
        EnumDescriptor enumDescriptor = fd.getEnumType();
        // Enum values are matched by their declared name exactly; a numeric value fails the String
        // cast and is reported as a type mismatch.
        EnumValueDescriptor enumValueDescriptor = enumDescriptor.findValueByName((String)value);
        if (enumValueDescriptor == null)
          throw new JsonParseException("Unknown enum value '" + value
              + "' for enum '" + enumDescriptor.getFullName() + "' in " + fd.getFullName());
        builder.setField(fd, enumValueDescriptor);
        break;
      // Java types with no case above, such as DOUBLE and BYTE_STRING, end here.
      default:
        throw new IllegalStateException("Unknown type '" + fd.getJavaType() + "' while parsing " + fd.getFullName());
     }
    } catch (NullPointerException e) {
      throw new JsonParseException("Unexpected null value while parsing " +
          fd.getFullName() + " with type " + fd.getJavaType().toString().toLowerCase());
    } catch (ClassCastException e) {
      throw new JsonParseException("Unexpected type while parsing " +
          fd.getFullName() + ", expected type "+ fd.getJavaType().toString().toLowerCase() +
          ", found type " + describeJsonType(value) + " with value '" + value + "'");
    }
  }

  @SneakyThrows
  private void addRepeatedValue(Message.Builder builder, FieldDescriptor fd, Object value) {
    try {
      switch(fd.getJavaType()) {
        case MESSAGE:
          Descriptors.Descriptor descriptor = fd.getMessageType();

          // Each element gets a fresh builder that is built and appended on its own, unlike the
          // singular case, which fills the field builder in place.
          Message.Builder subBuilder = builder.newBuilderForField(fd);

          populateFields(descriptor, subBuilder, (Map) value);
          builder.addRepeatedField(fd, subBuilder.build());
          break;
        case BOOLEAN:
        case LONG:
        case STRING:
          builder.addRepeatedField(fd, value);
        break;
        case INT:
          // Same 32-bit narrowing as the singular INT case.
          builder.addRepeatedField(fd, ((Long) value).intValue());
          break;
        case FLOAT:
          builder.addRepeatedField(fd, ((BigDecimal) value).floatValue());
          break;
        case ENUM:
          EnumDescriptor enumDescriptor = fd.getEnumType();
          EnumValueDescriptor enumValueDescriptor = enumDescriptor.findValueByName((String) value);
          if (enumValueDescriptor == null)
            throw new JsonParseException("Unknown enum value '" + value
                + "' for enum '" + enumDescriptor.getFullName() + "' in " + fd.getFullName());
          builder.addRepeatedField(fd, enumValueDescriptor);
          break;
        default:
          throw new IllegalStateException("Unknown type '" + fd.getJavaType() + "' while parsing " + fd.getFullName());
      }
    } catch (ClassCastException e) {
      throw new JsonParseException("Unexpected type while parsing " +
          fd.getFullName() + ", expected type "+ fd.getJavaType().toString().toLowerCase() +
          ", found type " + describeJsonType(value) + " with value '" + value + "'");
    }
  }

  /**
   * Produces the JSON-facing label used in the type-mismatch messages; any class not listed is
   * named literally after "unknown/".
   */
  String describeJsonType(Object value) {
    if (value instanceof List) {
      return "JSON array";
    } else if (value instanceof Map) {
      return "JSON object";
    } else if (value instanceof Long) {
      return "number";
    } else if (value instanceof String) {
      return "string/enum";
    } else if (value instanceof Boolean) {
      return "boolean";
    } else if (value instanceof Integer) {
      return "int";
    } else if (value instanceof BigDecimal) {
      return "float";
    } else {
      return "unknown/" + value.getClass();
    }
  }


  @SuppressWarnings("unchecked")
  Object messageToMap(Message msg) {

    Descriptors.Descriptor descriptor = msg.getDescriptorForType();
    Map res = Maps.newHashMap();
      for (FieldDescriptor fd : descriptor.getFields()) {
        // Repeated fields are always written, so an empty one appears as an empty list.
        if (fd.isRepeated()) {
          res.put(fd.getName(), getRepeatedValues(msg, fd));
        } else {
          // optional or required
          if (msg.hasField(fd)) {
            // hasField is false for unset singular fields, so their defaults are left out instead
            // of written.
            res.put(fd.getName(), getSingleValue(msg, fd));

          }
        }
      }
    return res;
  }

  private Object getSingleValue(Message msg, FieldDescriptor fd) {
    switch(fd.getJavaType()) {
      case MESSAGE:
        return messageToMap((Message) msg.getField(fd));
      case BYTE_STRING:
      case BOOLEAN:
      case INT:
      case LONG:
      case STRING:
        // BYTE_STRING values are returned as the protobuf ByteString object and left to the
        // serializer.
        return msg.getField(fd);
      case FLOAT:
        Float f = (Float) msg.getField(fd);
        // new BigDecimal(double) keeps the exact binary value: 0.1f becomes
        // 0.100000001490116119384765625, not 0.1.
        return new BigDecimal(f.doubleValue());
      case DOUBLE:
        Double d = (Double) msg.getField(fd);
        return new BigDecimal(d.doubleValue());
      case ENUM:
        // Enums are written by name, matching the name lookup used when parsing.
        return ((Descriptors.EnumValueDescriptor) msg.getField(fd)).getName();
      default:
        throw new IllegalStateException("Unknown type '" + fd.getJavaType() + "'");
    }
  }

  @SuppressWarnings("unchecked")
  private List getRepeatedValues(Message msg, FieldDescriptor fd) {
    // Message, float and enum elements are converted into a new list; the plain scalar kinds
    // return the list from getField directly.
    List res = null;
    switch(fd.getJavaType()) {
      case MESSAGE:
        res = Lists.newArrayList();
        for (Message m : (List<Message>) msg.getField(fd)) {
          res.add(messageToMap(m));
        }
        break;
      case BYTE_STRING:
      case BOOLEAN:
      case INT:
      case LONG:
      case STRING:
        res = (List) msg.getField(fd);
        break;
      case FLOAT:
        res = Lists.newArrayList();
        for (Float f : (List<Float>) msg.getField(fd)) {
          res.add(new BigDecimal(f.doubleValue()));
        }
        break;
      case ENUM:
        res = Lists.newArrayList();
        for (Descriptors.EnumValueDescriptor enumDescriptor : (List<Descriptors.EnumValueDescriptor>)msg.getField(fd)) {
          res.add(enumDescriptor.getName());
        }
        break;
      // DOUBLE has no case here, unlike getSingleValue, and reaches this default.
      default:
        throw new IllegalStateException("Unknown type '" + fd.getJavaType() + "'");
    }
    return res;
  }

  /**
   * Builds text, not a map: each field maps to the type token from fieldTypeName, so a message
   * with an int32 a and an enum e of X and Y yields {"a":INT, "e":"X"|"Y"}. Every field appears,
   * set or not, in descriptor order and joined by ", ".
   */
  private String messageToJsonString(Message msg) {

    List<String> l = Lists.newArrayList();

    Descriptors.Descriptor descriptor = msg.getDescriptorForType();
      for (FieldDescriptor fd : descriptor.getFields()) {

        if (fd.isRepeated()) {
          l.add("\"" + fd.getName() + "\""
              + ":" + repeatedFieldTypeName(msg, fd));

        } else {
          l.add("\"" + fd.getName() + "\""
              + ":" + fieldTypeName(msg, fd));
        }
      }
      return "{" + Joiner.on(", ").join(l) + "}";
  }

  private String fieldTypeName(Message msg, FieldDescriptor fd) {

    switch(fd.getJavaType()) {
      case MESSAGE:
        // Recurses through the field's current value; for an unset or repeated field this is the
        // default instance.
        return messageToJsonString(fd.isRepeated()
            ? msg.newBuilderForType().newBuilderForField(fd).getDefaultInstanceForType()
            : (Message) msg.getField(fd));
      case BYTE_STRING:
      case BOOLEAN:
      case STRING:
      case LONG:
      case INT:
        // Emits the JavaType constant name unquoted, e.g. INT or STRING.
        return fd.getJavaType().name();
      case FLOAT:
        // FLOAT is labelled DECIMAL, matching the BigDecimal that messageToMap uses for floats.
        return "DECIMAL";
      case ENUM:
        List<String> enumNames = Lists.newArrayList();
        for (Descriptors.EnumValueDescriptor enumDescriptor : fd.getEnumType().getValues()) {
          enumNames.add("\"" + enumDescriptor.getName() + "\"");
        }
        // Lists every declared value, each quoted, separated by "|".
        return Joiner.on("|").join(enumNames);
      default:
        // DOUBLE has no case in this switch and ends here.
        throw new IllegalStateException("Unknown type '" + fd.getJavaType() + "'");
    }

  }

  private String repeatedFieldTypeName(Message msg, FieldDescriptor fd) {
    // Wraps the element description in brackets, e.g. [INT], or a nested type description for
    // message fields.
    return "[" + fieldTypeName(msg, fd) + "]";
  }

}
