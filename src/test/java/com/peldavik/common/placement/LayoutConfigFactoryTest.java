package com.peldavik.common.placement;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.proto.FILEDATAMODEL$PersistentFormat;
import com.peldavik.proto.POLICIESDATAMODEL$Policies;

import org.junit.jupiter.api.Test;

/** A file placed by the default policies is laid out in on-disk format V2. */
class LayoutConfigFactoryTest {

    @Test
    void defaultLayoutIsFormatV2() {
        assertEquals(FILEDATAMODEL$PersistentFormat.V2_METADATA_HEADER_4K, LayoutConfigFactory
                .createFileLayout(POLICIESDATAMODEL$Policies.getDefaultInstance()).getOnDiskFormat().getPersistentFormat());
    }
}
