package com.peldavik.metadata.attributes.mirroring;

/** A volume's connection to the source of its mirror. */
public interface MirrorHandle {

    /** True if the source can be reached and mirroring can go on. */
    boolean canMirror();
}
