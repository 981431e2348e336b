package com.peldavik.data.ondisk.ops;

import com.peldavik.data.ondisk.ChecksumUtil;
import com.peldavik.data.ondisk.StorageStage;

/** Read related operations of a device's storage stage, checked with the service's checksums. */
public class ReadOps {
    private final StorageStage stage;
    private final ChecksumUtil checksums;

    public ReadOps(StorageStage stage, ChecksumUtil checksums) {
        this.stage = stage;
        this.checksums = checksums;
    }
}
