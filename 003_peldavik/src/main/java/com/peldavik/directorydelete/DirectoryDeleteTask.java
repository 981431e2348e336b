/*
 * Deletes everything under one directory of a volume through a chain of asynchronous steps.
 * setListener resolves the directory path, and DirectoryResolveCallback stores the record and
 * starts a FilteredFileLister. Each lister entry goes to deleteEntry, and its FileDeleteCallback
 * calls the lister's nextEntry after each file. When the lister reports a null entry, deleteFiles
 * starts a DirectoryTreeWalker from the same directory, and its DeleteFilesCallback ends the task
 * through onExhausted. Unrecoverable errors end the task instead through reportFailure, which
 * passes a message to the listener.
 */
package com.peldavik.directorydelete;

import com.google.protobuf.ByteString;
import com.peldavik.client.ForwardingClient;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.BlobBackedTask;
import com.peldavik.maintenance.TaskExecutor2;
import com.peldavik.maintenance.TaskListener;
import com.peldavik.copyfiles2.CopyFileEntry;
import com.peldavik.copyfiles2.FilteredFileLister;
import com.peldavik.task.throttle.KeyedItem;
import com.peldavik.task.throttle.ProcessingCallback;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.MetadataRequestFactory;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Deletes a directory of a volume: first all files below it are deleted,
 * then the remaining directory tree is walked and removed.
 */
public class DirectoryDeleteTask implements TaskExecutor2, ProcessingCallback {

    private final MetadataRequestFactory metadataStore;
    private final ByteString volumeId;
    private final ForwardingClient client;
    private TaskListener listener;
    /**
     * Null until beginTraversal runs; describe checks for that, and FileDeleteCallback advances it
     * after each file.
     */
    FilteredFileLister lister;
    final BlobBackedTask task;
    final ByteString directoryPath;
    /**
     * Set by DirectoryResolveCallback before beginTraversal; deleteFiles reads it as the walker's
     * root.
     */
    FileMetadataRecord directory;

    public DirectoryDeleteTask(BlobBackedTask task, MetadataRequestFactory metadataStore, ForwardingClient client) {
        this.task = task;
        this.metadataStore = metadataStore;
        this.client = client;
        // Only the first volume listed in the task descriptor is used.
        volumeId = task.getTaskDescriptor().getRestrictToVolumesBytes(0);
        directoryPath = task.getTaskDescriptor()
                            .getDeleteFilesSettings()
                            .getDirectoryPathBytes();
    }

    @Override
    public void setListener(TaskListener taskListener) {
        // The listener must be in place before resolvePath, since every path to completion calls
        // listener.finish.
        assert listener == null : "Task already started.";
        this.listener = taskListener;
        metadataStore.resolvePath(volumeId, directoryPath, new DirectoryResolveCallback(this));
    }

    final void beginTraversal(FileMetadataRecord directory) {
        TreeTraversalCallback callback = new TreeTraversalCallback(this);
        this.lister = metadataStore.newFilteredFileLister(
                volumeId, directory.getId(), directoryPath, ByteString.EMPTY, callback);
        this.lister.startListing();
    }

    final void deleteFiles() {
        DeleteFilesCallback callback = new DeleteFilesCallback(this);
        // Credentials are passed as null here and forwarded unchanged to each filterFiles call of
        // the walker.
        DirectoryTreeWalker walker = new DirectoryTreeWalker(
                client, metadataStore, null,
                volumeId,
                directoryPath,
                directory,
                callback);
        walker.start();

    }

    /**
     * Deletes one file entry below the directory.
     *
     * @param e  File entry to become deleted.
     */
    public void deleteEntry(CopyFileEntry e) {
        assert (e.getFileType() != FileType.DIRECTORY);
        assert (e.getPath() != null && e.getPath().startsWith(directoryPath));
        FileDeleteCallback callback = new FileDeleteCallback(this, e);
        client.sendPairRequest(volumeId, e.getPath(), e.getFileId(), callback);
    }

    @Override
    public void onExhausted() {
        // A null message to finish ends the task without error text, unlike reportFailure.
        listener.finish(null);
    }

    @Override
    public void onError(RPC$RPCHeader$ErrorResponse error) {
        reportFailure("while iterating files", error);
    }

    final void reportFailure(String phase, RPC$RPCHeader$ErrorResponse error) {
        Logging.logMessage(
            Logging.LEVEL_ERROR,
            this,
            describeTask() + " finished with errors during %s due to unrecoverable error: %s / %s",
            phase,
            error.getErrorMessage(),
            error.getErrorType());
        // For phase "directory id resolution" the text reads "Encountered unrecoverable error
        // during directory id resolution: " followed by the error's message, " / " and its type.
        listener.finish(
            "Encountered unrecoverable error during " + phase + ": " + error.getErrorMessage() + " / "
                + error.getErrorType());
    }

    private String describeTask() {
        return new StringBuilder().append("Deleting directory ").append(directoryPath.toStringUtf8()).append(
            " from volume ").append(volumeId.toStringUtf8()).toString();
    }

    @Override
    public String describe(boolean isDetailed) {
        // Empty until beginTraversal has created the lister; afterwards the lister's cursor token
        // is returned.
        if (lister == null) {
            return "";
        } else {
            return lister.cursorToken(isDetailed);
        }
    }

    @Override
    public void onItem(KeyedItem item) {
        // Items from ProcessingCallback are handled exactly like lister entries and must be
        // CopyFileEntry instances.
        deleteEntry((CopyFileEntry) item);
    }
}
