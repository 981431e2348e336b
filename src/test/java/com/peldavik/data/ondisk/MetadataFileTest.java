/*
 * Opens a metadata file f.md in a temporary directory and writes a flease record with primary
 * epoch 7. It then builds file version metadata with 500 truncate operations and expects
 * writeFileMetadata to throw UncheckedIOException. Reading the flease record back must still give
 * epoch 7. The file is closed only when both assertions pass.
 */
package com.peldavik.data.ondisk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.peldavik.proto.Storage$FileVersionMetadata;
import com.peldavik.proto.Storage$FileVersionMetadata$Builder;
import com.peldavik.proto.Storage$FleaseMetadata;

import java.io.UncheckedIOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** File metadata too large for the space in front of the flease record is refused, not written over it. */
class MetadataFileTest {
    @TempDir
    Path dir;

    @Test
    void tooLargeFileMetadataLeavesTheFleaseRecord() throws Exception {
        // The empty braces create an anonymous subclass of MetadataFile.
        MetadataFile metadata = new MetadataFile(dir.resolve("f.md").toString()) { };
        metadata.openOrCreate();
        metadata.writeFleaseMetadata(Storage$FleaseMetadata.newBuilder().setPrimaryEpoch(7).build());
        Storage$FileVersionMetadata$Builder large = Storage$FileVersionMetadata.newBuilder();
        // Entry i has epoch i, version i and size 4096 * i, so the sizes run from 4096 to 2048000.
        for (int i = 1; i <= 500; i++) {
            large.addTruncateOperationsBuilder().setTruncateEpoch(i).setFileSize(4096L * i).setVersion(i);
        }
        assertThrows(UncheckedIOException.class, () -> metadata.writeFileMetadata(large.build()));
        assertEquals(7, metadata.readFleaseMetadata().getPrimaryEpoch());
        metadata.close();
    }
}
