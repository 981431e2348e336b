package com.peldavik.db.stats;

import com.google.protobuf.ByteString;
import com.peldavik.proto.DIRVOLUMES$DynamicVolumeInfo;
import com.peldavik.storage.keys.KeyComparator;

/** Usage figures of volumes; also orders the keys of the volume's directory tree index. */
public interface VolumeStatistics extends KeyComparator {
    DIRVOLUMES$DynamicVolumeInfo getDynamicInfo(ByteString volumeUuid);

    /** Seconds since the epoch of the volume's last access. */
    long getLastAccessTimestamp(ByteString volumeUuid);
}
