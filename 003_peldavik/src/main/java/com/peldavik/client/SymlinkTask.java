/*
 * Creates a symbolic link at linkPath pointing to target through the native client, passing null
 * as the first argument; @SneakyThrows lets checked exceptions of createSymlink leave run
 * undeclared.
 */
package com.peldavik.client;

import com.google.protobuf.ByteString;
import lombok.SneakyThrows;

/** Creates a symbolic link. */
class SymlinkTask extends JniSimpleOperation {
    final ByteString linkPath;
    final ByteString target;

    SymlinkTask(MaintenanceClient owner, String taskName, boolean nonBlocking, ByteString linkPath, ByteString target) {
        super(owner, taskName, nonBlocking);
        this.linkPath = linkPath;
        this.target = target;
    }

    @Override
    @SneakyThrows
    Object run() {
        owner.nativeClient.createSymlink(null, linkPath, target);
        return null;
    }
}
