package com.peldavik.metadata.attributes.mirroring;

import com.peldavik.foundation.ErrorResponseException;

/** A volume's connection to the source of its mirror. */
public interface MirrorHandle {

    /** True if the source can be reached and mirroring can go on; RETRY when that is not known yet. */
    boolean canMirror() throws ErrorResponseException;
}
