package com.peldavik.proto;

/** A field queried from a MessageParser; its value is there after parse(). */
public interface MessageParser$IntValue extends MessageParser$HasTag {

    int getIntValue();
}
