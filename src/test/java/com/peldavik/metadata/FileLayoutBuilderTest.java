/*
 * Builds a FileLayoutBuilder with a null argument and gives it a storage layout carrying a V2
 * on-disk format. The format has 4096-byte blocks and 131072-byte objects, that is 32 blocks per
 * object. The test checks that the built descriptor returns a format equal to the one in the
 * layout.
 */
package com.peldavik.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.proto.FILEDATAMODEL$OnDiskFormat;
import com.peldavik.proto.FILEDATAMODEL$PersistentFormat;
import com.peldavik.proto.MRCDATAMODEL$StorageLayout;

import org.junit.jupiter.api.Test;

/** The descriptor a client opens a file with carries the on-disk format the file was placed with. */
class FileLayoutBuilderTest {

    @Test
    void descriptorCarriesTheFilesOnDiskFormat() {
        FILEDATAMODEL$OnDiskFormat v2 = FILEDATAMODEL$OnDiskFormat.newBuilder().setBlockSizeBytes(4096)
                .setObjectSizeBytes(131072).setPersistentFormat(FILEDATAMODEL$PersistentFormat.V2_METADATA_HEADER_4K)
                .build();
        assertEquals(v2, new FileLayoutBuilder(null).setStorageLayout(MRCDATAMODEL$StorageLayout.newBuilder()
                .setOnDiskFormat(v2).setReplicationFactor(3).build()).build().getOnDiskFormat());
    }
}
