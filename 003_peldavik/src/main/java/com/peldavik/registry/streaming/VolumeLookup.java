/*
 * Looks up a registered volume by its uuid string for the mapping streams.
 */
package com.peldavik.registry.streaming;

import com.peldavik.proto.DIRVOLUMES$RegisteredVolume;

public interface VolumeLookup {
    DIRVOLUMES$RegisteredVolume findVolume(String uuid);
}
