/*
 * Checks that a global file id of the form volume:localId is parsed into its two parts, and that
 * FilePath recognises snapshot paths and the snapshot names in them.
 */
package com.peldavik.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC$POSIXErrno;
import org.junit.jupiter.api.Test;

class FileIdsAndPathsTest {

  @Test
  void globalFileIdSplitsAtTheColonAndRejectsOthers() throws Exception {
    // The text before the colon becomes the volume UUID bytes, and the text after it is read as
    // the number 42.
    GlobalFileIdBytes id = GlobalFileIdBytes.parse(ByteString.copyFromUtf8("vol-1:42"));
    assertEquals("vol-1", id.getVolumeUuidBytes().toStringUtf8());
    assertEquals(42, id.getLocalFileId());

    // Without a colon, parse throws an ErrorResponseException carrying EINVAL.
    ErrorResponseException e = assertThrows(ErrorResponseException.class,
        () -> GlobalFileIdBytes.parse(ByteString.copyFromUtf8("vol-1")));
    assertEquals(RPC$POSIXErrno.POSIX_ERROR_EINVAL, e.getPosixErrno());
  }

  @Test
  void snapshotPathsNameTheirSnapshot() {
    // A path under /.snapshots/<name>/ at the root lies in a snapshot, whose name is the segment
    // after /.snapshots.
    FilePath inSnapshot = new FilePath(ByteString.copyFromUtf8("v"), "/.snapshots/daily/a/b");
    assertTrue(inSnapshot.isInSnapshot());
    assertEquals("daily", inSnapshot.getSnapshotName().toStringUtf8());
    // /.snapshots alone names no snapshot, and a .snapshots directory below the root does not
    // count.
    assertFalse(new FilePath(ByteString.copyFromUtf8("v"), "/.snapshots").isInSnapshot());
    assertFalse(new FilePath(ByteString.copyFromUtf8("v"), "/a/.snapshots/x").isInSnapshot());
  }
}
