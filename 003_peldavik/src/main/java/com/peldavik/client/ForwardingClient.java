/*
 * Binds a volume name, flags and an IdSource handle to a MaintenanceClient and forwards each
 * request to it, putting the volume name and handle in front of the caller's arguments, which
 * follow in their declared order. Only the two open completions also pass the flags.
 * completeOpenWithSizeCheck wraps the callback in a FileSizeValidationCallback, so a validation
 * response reaches the caller as its file size. Outcomes arrive through the ResultHandler passed
 * to each method, not as return values.
 */
package com.peldavik.client;

import com.google.protobuf.ByteString;
import com.peldavik.proto.MRCLOWLEVEL;
import com.peldavik.proto.MRCLOWLEVEL$openResponse;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.statuspage.ListSource;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/** Forwards operations for one volume to the maintenance client. */
public class ForwardingClient {
  private final com.peldavik.maintenance.progress.IdSource handle;

  private final int flags;
  private final String volumeName;
  private final MaintenanceClient client;

  public ForwardingClient(
      String volumeName,
      int flags,
      com.peldavik.maintenance.progress.IdSource handle,
      MaintenanceClient client) {
    this.volumeName = volumeName;
    this.flags = flags;
    this.handle = handle;
    this.client = client;
  }

  /**
   * Returns the same MaintenanceClient, seen through its ListSource type.
   */
  public ListSource getClient() {
    return client;
  }

  public void completeOpen(
      MRCLOWLEVEL$openResponse openReply,
      ByteString parentId,
      long fileId,
      long openFlags,
      com.peldavik.foundation.concurrent.ResultHandler callback) {
    // Forwards to submitEcRebuildState with the open reply and the caller's ids and open flags.
    client.submitEcRebuildState(
        volumeName, flags, handle, openReply, parentId, fileId, openFlags, callback);
  }

  /**
   * Fixed set of two error types; being unmodifiable, any attempt to add or remove throws
   * UnsupportedOperationException.
   */
  public static final Set<RPC$ErrorType> retryableErrors =
      Collections.unmodifiableSet(
          EnumSet.of(
              RPC$ErrorType.CONCURRENT_MODIFICATION, RPC$ErrorType.INCONSISTENT_FILESIZE));

  /** The callback receives the validated file size on success. */
  public void completeOpenWithSizeCheck(
      MRCLOWLEVEL$openResponse response,
      ByteString parentId,
      long fileId,
      com.peldavik.foundation.concurrent.ResultHandler callback) {
    // The wrapper, not the caller's callback, is what the client sees, so a validation reply is
    // cut down to its file size and an error response is passed on unchanged.
    FileSizeValidationCallback wrappedCallback = new FileSizeValidationCallback(this, callback);
    client.submitUpdateFileSize(volumeName, flags, handle, response, parentId, fileId, wrappedCallback);
  }

  public void sendPairRequest(
      ByteString parentId,
      ByteString fileId,
      long oldFileId,
      com.peldavik.foundation.concurrent.ResultHandler callback) {
    // Forwards to enqueueUnlinkByPath.
    client.enqueueUnlinkByPath(volumeName, handle, parentId, fileId, oldFileId, callback);
  }

  public void sendOffsetRequest(
      ByteString oldFileId,
      long directoryId,
      ByteString directoryPath,
      long preconditionStORVersion,
      com.peldavik.foundation.concurrent.ResultHandler callback) {
    // Forwards to enqueueUnlinkByParentAndName, keeping the parameter order as declared.
    client.enqueueUnlinkByParentAndName(
        volumeName, handle, oldFileId, directoryId, directoryPath, preconditionStORVersion, callback);
  }

  public void sendTripleRequest(
      ByteString parentId,
      ByteString fileId,
      long oldFileId,
      ByteString link,
      com.peldavik.foundation.concurrent.ResultHandler callback) {
    // Forwards to enqueueSymlink.
    client.enqueueSymlink(volumeName, handle, parentId, fileId, oldFileId, link, callback);
  }

  public void sendPairRequestAsync(
      ByteString parentId,
      ByteString fileId,
      long oldFileId,
      com.peldavik.foundation.concurrent.ResultHandler callback) {
    // Forwards to enqueueRmdir.
    client.enqueueRmdir(volumeName, handle, parentId, fileId, oldFileId, callback);
  }

  public void sendOffsetRequestAsync(
      ByteString parentId,
      long oldFileId,
      ByteString fileId,
      long preconditionStORVersion,
      com.peldavik.foundation.concurrent.ResultHandler callback) {
    // Forwards to enqueueRmdirByParentAndName, keeping the parameter order as declared.
    client.enqueueRmdirByParentAndName(
        volumeName, handle, parentId, oldFileId, fileId, preconditionStORVersion, callback);
  }

  public void sendStringRequest(
      String oldFileId,
      long directoryId,
      ByteString expectedVersion,
      long directoryPath,
      long refreshNodeVersionCache,
      boolean offsetPresent,
      com.peldavik.foundation.concurrent.ResultHandler callback) {
    // Forwards to enqueueConditionalUnlink; the values go on by position, so the parameter names
    // here do not decide their meaning on the client side.
    client.enqueueConditionalUnlink(
        volumeName,
        handle,
        oldFileId,
        directoryId,
        expectedVersion,
        directoryPath,
        refreshNodeVersionCache,
        offsetPresent,
        callback);
  }

  public void sendExtendedRequest(
      String oldFileId,
      long directoryId,
      ByteString directoryPath,
      long preconditionStORVersion,
      ByteString postconditionalKey,
      boolean expectedVersion,
      long version,
      long postconditionStORVersion,
      boolean useExpectedDirVersion,
      boolean nonBlocking,
      com.peldavik.foundation.concurrent.ResultHandler callback) {
    // Forwards to enqueueConditionalRename, passing all eleven caller arguments by position.
    client.enqueueConditionalRename(
        volumeName,
        handle,
        oldFileId,
        directoryId,
        directoryPath,
        preconditionStORVersion,
        postconditionalKey,
        expectedVersion,
        version,
        postconditionStORVersion,
        useExpectedDirVersion,
        nonBlocking,
        callback);
  }

  public void release() {
    // Passes only the volume name, so cancellation is keyed by volume rather than by handle or
    // flags.
    client.cancelTasks(volumeName);
  }
}
