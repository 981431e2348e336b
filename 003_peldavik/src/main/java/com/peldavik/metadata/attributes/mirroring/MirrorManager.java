package com.peldavik.metadata.attributes.mirroring;

import com.peldavik.metadata.mirror.VolumeMirror;

/** Runs the mirroring of the mirrored volumes of a device: their connections to the sources. */
public interface MirrorManager {

    /** The connection the mirrors of this manager use. */
    MirrorHandle getHandle();

    /** The volume's mirroring starts. */
    void register(VolumeMirror mirror);

    /** The volume's mirroring stops. */
    void unregister(VolumeMirror mirror);

    /** Closes the connection; force: even with changes not yet replayed. */
    void close(boolean force);
}
