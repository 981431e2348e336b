/*
 * Opens a new file in a temporary directory through the native bridge, closes it, and checks that
 * a second close throws nothing.
 */
package com.peldavik.bridge;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Opening and closing a file through the native bridge. */
class DirectIoFileTest {

    @Test
    void closingTwiceIsANoOp(@TempDir File dir) throws Exception {
        // O_CREAT makes the open create the file, which does not exist yet; the flags combine by
        // bitwise OR.
        DirectIoFile file = DirectIoFile.openFile(new File(dir, "f").getPath(),
                DirectIoFile.O_CREAT | DirectIoFile.O_RDWR);
        file.close();
        assertDoesNotThrow(file::close);
    }
}
