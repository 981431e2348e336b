package com.peldavik.metadata.layout;

import com.peldavik.metadata.attributes.VolumeLayout;

/** The metadata layout versions of volumes, as maintenance tasks see them. */
public final class LayoutVersions {

    private LayoutVersions() {
    }

    /** The layout version new volumes get. */
    public static int getDefaultLayoutVersion() {
        return VolumeLayout.getDefault();
    }

    /** The id of the directory tree index of volumes of the layout version. */
    public static int getTreeIndexId(Integer layoutVersion) {
        return VolumeLayout.indexBase(layoutVersion);
    }
}
