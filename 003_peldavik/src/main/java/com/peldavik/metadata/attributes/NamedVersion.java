package com.peldavik.metadata.attributes;

/**
 * One stored version of a file as listed to users: its label, name and creation time.
 */
public class NamedVersion {
    public final String label;
    public final String description;
    public final long sequence;

    public NamedVersion(String label, String description, long sequence) {
        this.label = label;
        this.description = description;
        this.sequence = sequence;
    }

    @Override
    public String toString() {
        return label + "(" + description + ")@" + sequence;
    }
}
