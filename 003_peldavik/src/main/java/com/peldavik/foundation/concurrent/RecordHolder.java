/*
 * A mutable plain holder for a named, sequence-numbered offset range with a flag and a
 * description.
 */
package com.peldavik.foundation.concurrent;

public class RecordHolder {

    public String name;
    public long sequenceNumber;

    public long startOffset;
    public long endOffset;
    public boolean flagged;

    public String description;
}
