package com.peldavik.proto;

/** A field queried from a MessageParser; its value is there after parse(). */
public interface MessageParser$RepeatedValue extends MessageParser$HasTag {

    java.util.Collection getValues();
}
