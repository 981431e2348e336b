package com.peldavik.metadata.attributes;

import com.google.common.collect.ImmutableSet;
import com.peldavik.metadata.attributes.storage.index.DirectoryTreeEntries;
import com.peldavik.metadata.attributes.storage.index.DirectoryTreeKeyType;
import com.peldavik.metadata.attributes.storage.index.DynamicMetadataIndex;
import com.peldavik.metadata.index.FileIdIndex;
import com.peldavik.replication.database.Volume;
import com.peldavik.rpc.RpcChecks;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Index layout of a volume database. Index 0 holds the volume attributes and accounting and
 * also the file error details (see ErrorDetailsIndex). Layout versions 1 to 5 (2.x volumes) keep the directory tree, file id
 * and dynamic metadata indexes at ids 1, 2 and 3 with inline row versions in the tree keys;
 * layout versions 6 and 7 keep them at ids 5, 6 and 7 with plain tree keys.
 */
public class VolumeLayout {

    public static final int ATTRIBUTES_INDEX_ID = 0;
    private static final int INDEX_COUNT = 8;
    private static final int FIRST_UNVERSIONED_LAYOUT = 6;
    private static final int LATEST_LAYOUT_VERSION = 7;

    /** Layout versions that read and write the same indexes. */
    public static final Set<Integer> COMPATIBLE_VERSIONS = ImmutableSet.of(6, 7);

    private int layoutVersion = LATEST_LAYOUT_VERSION;

    public static int getLatestLayoutVersion() {
        return LATEST_LAYOUT_VERSION;
    }

    /** The layout new volumes are created with. */
    public static int currentVersion() {
        return LATEST_LAYOUT_VERSION;
    }

    public static int getDefault() {
        return LATEST_LAYOUT_VERSION;
    }

    public static void checkVersion(int layoutVersion) {
        RpcChecks.checkArgument(layoutVersion >= 1 && layoutVersion <= LATEST_LAYOUT_VERSION,
                "Invalid directory tree layout version %d", layoutVersion);
    }

    public static int indexBase(int layoutVersion) {
        return layoutVersion < FIRST_UNVERSIONED_LAYOUT ? 1 : 5;
    }
    public static DirectoryTreeKeyType getDirectoryTreeKeyType(int layoutVersion) {
        return layoutVersion < FIRST_UNVERSIONED_LAYOUT
                ? DirectoryTreeKeyType.WITH_INLINE_VERSION_2X : DirectoryTreeKeyType.NO_INLINE_VERSION;
    }

    /** Key order of every index of a volume database, index i at position i. */
    public static List<String> getIndexConfiguration() {
        return Collections.nCopies(INDEX_COUNT, Volume.UNSIGNED_ORDER);
    }

    public int getLayoutVersion() {
        return layoutVersion;
    }

    public void setLayoutVersion(int layoutVersion) {
        checkVersion(layoutVersion);
        this.layoutVersion = layoutVersion;
    }

    /** 2.x volumes keep snapshot versions inline in the tree keys; newer ones use checkpoints. */
    public VersioningMode getVersioningMode() {
        return layoutVersion < FIRST_UNVERSIONED_LAYOUT ? VersioningMode.LEGACY : VersioningMode.CHECKPOINT_BASED;
    }

    public DirectoryTreeEntries createDirectoryTreeIndex() {
        return new DirectoryTreeEntries(indexBase(layoutVersion), getDirectoryTreeKeyType(layoutVersion));
    }

    public FileIdIndex createFileIdIndex() {
        return new FileIdIndex(indexBase(layoutVersion) + 1);
    }

    public DynamicMetadataIndex createDynamicMetadataIndex() {
        return new DynamicMetadataIndex(indexBase(layoutVersion) + 2);
    }
}
