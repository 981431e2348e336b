/*
 * Declares the asynchronous operations a copy worker offers for directories, temp files, file
 * data, commit and rename. Apart from getCopyLocation and getClient, each reports its outcome
 * through the supplied ResultHandler rather than a return value.
 */
package com.peldavik.copyfiles2;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.COPYWORKER$CopyLocation;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.statuspage.ListSource;

public interface CopyWorkerApi {
    /**
     * RootDirectoryCallback expects a Long directory id on success and an ErrorResponse on
     * failure.
     */
    public void resolveDirectory(ByteString path, ResultHandler c);

    public void createDirectory(long parentDirectoryId, ByteString name, ResultHandler c);

    public void copyFileData(RPC$UserCredentials credentials, long sourceDeviceId, ByteString volumeName,
            int persistentVolumeId, ResultHandler c);

    public void deleteDirectory(long parentDirectoryId, ByteString targetPath, ResultHandler c);

    /**
     * DirectoryMapper calls this to create the destination directory for a source directory under
     * parentDirectoryId; CreateDirectoryCallback expects a TargetFileInfo on success.
     */
    public void commitFile(long parentDirectoryId, SourceFileInfo file, ResultHandler c);

    public void createTmpFile(long dstFileId, long deviceId, SourceFileInfo sourceFile, boolean abortIfTmpFileModified,
            boolean caughtInFlight, ResultHandler handler);

    public void recodeFile(long dstFileId, long deviceId, SourceFileInfo sourceFile, ResultHandler handler);

    public COPYWORKER$CopyLocation getCopyLocation(TargetFileInfo dstFile);

    public void deleteTmpFile(TargetFileInfo dstFile, SourceFileInfo sourceFile, ResultHandler handler);

    public void commitTmpFile(TargetFileInfo dstFile, long dstDeviceId, boolean isBlocking,
            SourceFileInfo sourceFile, ResultHandler handler);

    public ListSource getClient();

    public void renameFile(long parentDirectoryId, ByteString oldName, ByteString tmpFileName,
            ByteString fileName, ResultHandler callback);
}
