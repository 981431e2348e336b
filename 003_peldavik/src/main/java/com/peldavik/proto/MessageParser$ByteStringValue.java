package com.peldavik.proto;

/** A field queried from a MessageParser; its value is there after parse(). */
public interface MessageParser$ByteStringValue extends MessageParser$HasTag {

    com.google.protobuf.ByteString getByteStringValue();
}
