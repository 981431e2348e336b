/*
 * Carries out copy worker operations on one remote metadata volume by building protobuf requests
 * and sending them as asynchronous RPCs. Each operation builds a request, then calls sendRpc with
 * an operation label, a consumer that issues the request on one of the three service clients, and
 * an optional mapper that turns the reply into the value given to the caller's ResultHandler.
 * deleteTmpFile and commitTmpFile chain steps: they set metadata first, and their callbacks then
 * send a follow-up request on the forwarding client. Volume uuid, registry list and RPC target are
 * fixed at construction and shared by every call.
 */
package com.peldavik.copyfiles2;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.peldavik.client.ForwardingClient;
import com.peldavik.common.common.MaintenanceEndpoint;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.pbrpc.client.RpcListener;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.maintenance.TaskExecutor;
import com.peldavik.maintenance.progress.IdSource;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.FileType;
import com.peldavik.proto.COPYWORKER$CopyLocation;
import com.peldavik.proto.COPYWORKER$CopyLocationPeldavik;
import com.peldavik.proto.COPYWORKER$CopyLocationPeldavik$Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings$Job$DestinationFileSettings$CreateBehavior;
import com.peldavik.proto.MRCEXTENDED$CreateTmpFileRequest;
import com.peldavik.proto.MRCEXTENDED$CreateTmpFileRequest$Builder;
import com.peldavik.proto.MRCEXTENDED$CreateTmpFileResponse;
import com.peldavik.proto.MRCEXTENDED$GetOrCreateDirectoryRequest;
import com.peldavik.proto.MRCEXTENDED$GetOrCreateDirectoryResponse;
import com.peldavik.proto.MRCEXTENDED$SetMetadataRequest;
import com.peldavik.proto.MRCEXTENDED$SetMetadataRequest$Builder;
import com.peldavik.proto.MRCEXTENDED$SetMetadataResponse;
import com.peldavik.proto.MRCEXTENDEDServiceClient;
import com.peldavik.proto.MRCHIGHLEVEL$getattrRequest;
import com.peldavik.proto.MRCHIGHLEVEL$getattrResponse;
import com.peldavik.proto.MRCHIGHLEVELServiceClient;
import com.peldavik.proto.MRCLOWLEVEL$LookupRequest;
import com.peldavik.proto.MRCLOWLEVEL$LookupResponse;
import com.peldavik.proto.MRCLOWLEVEL$MkdirRequest;
import com.peldavik.proto.MRCLOWLEVEL$MkdirResponse;
import com.peldavik.proto.MRCLOWLEVEL$RmdirRequest;
import com.peldavik.proto.MRCLOWLEVEL$RmdirResponse;
import com.peldavik.proto.MRCLOWLEVEL$StatFilter;
import com.peldavik.proto.MRCLOWLEVEL$UnlinkRequest;
import com.peldavik.proto.MRCLOWLEVEL$UnlinkResponse;
import com.peldavik.proto.MRCLOWLEVELServiceClient;
import com.peldavik.proto.POLICIESDATAMODEL$Policies;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.statuspage.ListSource;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Function;

public class RemoteMrcFileSystem implements CopyWorkerApi {

  /**
   * Shared by the getattr and lookup requests so replies leave out POSIX attributes, ACLs and
   * xattrs.
   */
  private static final MRCLOWLEVEL$StatFilter statFilter = MRCLOWLEVEL$StatFilter
          .newBuilder()
          .setExcludePosixAttrs(true)
          .setExcludeAcl(true)
          .setExcludeXattrs(true)
          .build();

  /**
   * Set when destination registries were given; it decides which registries are recorded and the
   * form of getRpcTarget.
   */
  private final boolean useDestinationRegistry;
  /**
   * The chosen registries joined with ':' in iteration order, or null when that collection is
   * empty.
   */
  private final String registryList;
  private final String rpcSession;
  private final ByteString volumeUuidBytes;
  final String volumeUuid;
  private final TaskExecutor rpcRouter;

  final MRCLOWLEVELServiceClient lowLevelClient;
  final MRCHIGHLEVELServiceClient highLevelClient;
  final MRCEXTENDEDServiceClient extendedClient;
  final ForwardingClient fileClient;

  private final COPYWORKER$CopyLocationPeldavik$Builder locationBuilder;
  /**
   * These builders are preset with the volume uuid; createTmpFile and setFileMetadata clone them
   * before adding per-call fields, so the templates keep only the uuid.
   */
  private final MRCEXTENDED$CreateTmpFileRequest$Builder tmpFileRequestBuilder;
  private final MRCEXTENDED$SetMetadataRequest$Builder setMetadataRequestBuilder;
  private final IdSource requestFactory;

  private final String rpcTargetBase;

  public RemoteMrcFileSystem(
          final String rpcSession,
          final Collection localRegistries,
          final Collection destinationRegistries,
          final ByteString volumeUuid,
          final MAINTENANCEDATAMODEL$CopyFilesSettings$Job$DestinationFileSettings$CreateBehavior createBehavior,
          final POLICIESDATAMODEL$Policies policiesDataModel,
          final TaskExecutor rpcRouter,
          final MRCLOWLEVELServiceClient lowLevelClient,
          final MRCHIGHLEVELServiceClient highLevelClient,
          final MRCEXTENDEDServiceClient extendedClient,
          final ForwardingClient fileClient,
          final IdSource requestFactory) {
    // Checked only when assertions are enabled; if both collections are empty, the local one is
    // chosen and registryList stays null.
    assert !localRegistries.isEmpty() || !destinationRegistries.isEmpty()
            : "Local or destination registry services must be set.";

    this.rpcSession = rpcSession;
    this.volumeUuidBytes = volumeUuid;
    this.volumeUuid = volumeUuid.toStringUtf8();
    this.rpcRouter = rpcRouter;
    this.lowLevelClient = lowLevelClient;
    this.highLevelClient = highLevelClient;
    this.extendedClient = extendedClient;
    this.fileClient = fileClient;
    this.requestFactory = requestFactory;

    this.locationBuilder = COPYWORKER$CopyLocationPeldavik.newBuilder()
            .setVolumeBytes(volumeUuid);

    this.useDestinationRegistry = !destinationRegistries.isEmpty();
    // Destination registry services win when given; local ones are the fallback.
    Collection registryServices = useDestinationRegistry
            ? destinationRegistries : localRegistries;

    // Example: registries a, b, c give a:b:c, and each is also added to the location builder in
    // the same order.
    String recodeRegistryList = null;
    for (Object registryService : registryServices) {
      locationBuilder.addRegistry((String) registryService);
      if (recodeRegistryList == null) {
        recodeRegistryList = (String) registryService;
      } else {
        recodeRegistryList += ":"+ registryService;
      }
    }
    this.registryList = recodeRegistryList;

    // Base target for this volume; getRpcTarget prefixes it with the registry list when
    // destination registries are used.
    this.rpcTargetBase = MaintenanceEndpoint.forVolume(volumeUuid.toStringUtf8());

    this.tmpFileRequestBuilder = MRCEXTENDED$CreateTmpFileRequest.newBuilder()
            .setVolumeUuidBytes(volumeUuid);
    this.setMetadataRequestBuilder = MRCEXTENDED$SetMetadataRequest.newBuilder()
            .setVolumeUuidBytes(volumeUuid);
  }

  public ByteString getVolumeUuidBytes() {
    return volumeUuidBytes;
  }

  /**
   * Looks up a path with getattr and hands the caller only the file id from the reply, via
   * GetFileIdResponseMapper.
   */
  @Override
  public void resolveDirectory(
          ByteString path,
          ResultHandler callback) {
    MRCHIGHLEVEL$getattrRequest request = MRCHIGHLEVEL$getattrRequest.newBuilder()
            .setVolumeUuidBytes(volumeUuidBytes)
            .setPath(path)
            .setStatFilter(statFilter)
            .setOBSOLETEKnownEtag(0)
            .build();
    sendRpc(RpcOperation.GET_FILE_ID, null, path, null,
            MRCHIGHLEVEL$getattrResponse.getDefaultInstance(),
            new GetattrRpcConsumer(this, request), new GetFileIdResponseMapper(this), callback);
  }

  /**
   * Sends a lookup of name under parent, labelled GET_FILE_ID; the lookup mapper decides what
   * value the caller receives.
   */
  @Override
  public void createDirectory(
          long parent,
          ByteString name,
          ResultHandler callback) {
    MRCLOWLEVEL$LookupRequest request = MRCLOWLEVEL$LookupRequest.newBuilder()
            .setVolumeUuidBytes(volumeUuidBytes)
            .setParentId(parent)
            .setName(name)
            .setStatFilter(statFilter)
            .build();
    sendRpc(RpcOperation.GET_FILE_ID, null, name, null,
            MRCLOWLEVEL$LookupResponse.getDefaultInstance(),
            new LookupRequestConsumer(this, request), new LookupResponseToFileId(this), callback);
  }

  /**
   * Issues mkdir for name under parent with the given mode. This is the only call that passes
   * caller credentials on to sendRpc; the mapper also receives the name.
   */
  @Override
  public void copyFileData(
          RPC$UserCredentials userCredentials,
          long parent,
          ByteString name,
          int mode,
          ResultHandler callback) {
    MRCLOWLEVEL$MkdirRequest request = MRCLOWLEVEL$MkdirRequest.newBuilder()
            .setVolumeUuidBytes(volumeUuidBytes)
            .setParentId(parent)
            .setName(name)
            .setMode(mode)
            .build();
    sendRpc(RpcOperation.CREATE_DIRECTORY, userCredentials, name, null,
            MRCLOWLEVEL$MkdirResponse.getDefaultInstance(),
            new MkdirRequestConsumer(this, request), new MkdirResponseMapper(this, name), callback);
  }

  /**
   * Issues rmdir for name under parent. No mapper is given, so a successful reply completes the
   * callback with null.
   */
  @Override
  public void deleteDirectory(
          long parent,
          ByteString name,
          ResultHandler callback) {
    MRCLOWLEVEL$RmdirRequest request = MRCLOWLEVEL$RmdirRequest.newBuilder()
            .setVolumeUuidBytes(volumeUuidBytes)
            .setParentId(parent)
            .setName(name)
            .build();
    sendRpc(RpcOperation.DELETE_DIRECTORY, null, name, null,
            MRCLOWLEVEL$RmdirResponse.getDefaultInstance(),
            new RmdirRequestConsumer(this, request), null, callback);
  }

  /**
   * Gets or creates a directory with the node's target name under newParent, carrying the node's
   * metadata. The op label is parent/name, for example 17/docs for parent 17.
   */
  @Override
  public void commitFile(long newParent, SourceFileInfo node, ResultHandler callback) {
    assert node.getType() == FileType.DIRECTORY
            : "Expected directory, but got file: " + node;
    MRCEXTENDED$GetOrCreateDirectoryRequest request =
            MRCEXTENDED$GetOrCreateDirectoryRequest.newBuilder()
                    .setVolumeUuidBytes(this.volumeUuidBytes)
                    .setParentId(newParent)
                    .setName(node.getTargetName())
                    .setMetadata(node.getMetadataBuilder())
                    .build();
    sendRpc(RpcOperation.GET_OR_CREATE_DIRECTORY, null, newParent + "/" + node.getTargetName(), null,
            MRCEXTENDED$GetOrCreateDirectoryResponse.getDefaultInstance(),
            new GetOrCreateDirectoryRequestConsumer(this, request),
            new GetOrCreateDirectoryResponseMapper(this, node, newParent), callback);
  }

  /**
   * Requests a temporary file for node. The target parent is parent and the tmp parent is
   * sourceParentId, and the estimated size comes from the source POSIX size. The mapper records
   * sourceParentId, which becomes the parent id of the returned target info.
   */
  @Override
  public void createTmpFile(long parent, long sourceParentId, SourceFileInfo node,
                       boolean forRecode, boolean pullFromExternal,
                       ResultHandler callback) {
    assert node.getType() == FileType.FILE
            : "Expected file, but got directory: " + node;

    MRCEXTENDED$CreateTmpFileRequest request =
            this.tmpFileRequestBuilder.clone()
                    .setTargetParentId(parent)
                    .setTmpParentId(sourceParentId)
                    .setName(node.getName())
                    .setEstimatedFileSize(node.getMetadataBuilder().getPosixAttributes().getSize())
                    .setMetadata(node.getMetadataBuilder().clone()
                            .clearSystemAttributes().clearFileRetentionLock())
                    .setForRecode(forRecode)
                    .setForPullFromExternalLocation(pullFromExternal)
                    .build();
    sendRpc(RpcOperation.CREATE_TMP_FILE, null, parent + "/" + node.getName(), null,
            MRCEXTENDED$CreateTmpFileResponse.getDefaultInstance(),
            new CreateTmpFileRpcConsumer(this, request), new CreateTmpFileResponseMapper(this, sourceParentId), callback);
  }

  @Override
  public void recodeFile(long targetParent, long sourceParent, SourceFileInfo node,
                         ResultHandler callback) {
    // For targetParent 42 and name data.bin the unlinked entry is 42.data.bin, looked up under
    // sourceParent; success yields null.
    ByteString targetFileName = ByteString.copyFromUtf8(targetParent + ".")
            .concat(node.getName());
    MRCLOWLEVEL$UnlinkRequest request = MRCLOWLEVEL$UnlinkRequest.newBuilder()
            .setVolumeUuidBytes(this.volumeUuidBytes)
            .setParentId(sourceParent)
            .setName(targetFileName)
            .build();
    sendRpc(RpcOperation.DELETE_FILE, null, targetFileName, null,
            MRCLOWLEVEL$UnlinkResponse.getDefaultInstance(),
            new UnlinkRpcConsumer(this, request), null, callback);
  }

  @Override
  public COPYWORKER$CopyLocation getCopyLocation(TargetFileInfo targetFileInfo) {
    // The file id is set on the shared locationBuilder, so each call replaces the id left by the
    // previous one before building.
    return COPYWORKER$CopyLocation.newBuilder()
            .setLocationPeldavik(
                    this.locationBuilder.setFileId(targetFileInfo.getFileId()))
            .build();
  }

  /**
   * Sets the source metadata on the target file first; SyncAttributesCallback then sends the
   * follow-up with the source times, and the caller receives a TimestampCheckResult.
   */
  @Override
  public void deleteTmpFile(TargetFileInfo targetFileInfo, SourceFileInfo sourceNode,
                            ResultHandler callback) {
    setFileMetadata(targetFileInfo, sourceNode,
            new SyncAttributesCallback(this, sourceNode, targetFileInfo, callback));
  }

  /**
   * The tombstone flag comes from the source atime and ctime before metadata is set;
   * RestoreTimesCallback then sends the follow-up with newTmpParent, and the caller gets null on
   * success.
   */
  @Override
  public void commitTmpFile(TargetFileInfo targetFileInfo, long newTmpParent,
                            boolean pullFromExternal,
                            SourceFileInfo sourceNode, ResultHandler callback) {
    boolean restoreTombstoneExpiry = FileMetadataRecord.isWithinTombstoneExpiry(
            sourceNode.getStat().getAtimeS(),
            sourceNode.getStat().getCtimeS());
    setFileMetadata(targetFileInfo, sourceNode,
            new RestoreTimesCallback(this, targetFileInfo, newTmpParent, sourceNode,
                pullFromExternal, restoreTombstoneExpiry, callback));
  }

  /**
   * Copies the node's metadata to the target file id without xattrs and ACLs, using a clone of the
   * preset builder. The node must be a file (asserted), and the callback receives null on success
   * because no mapper is given.
   */
  private void setFileMetadata(final TargetFileInfo targetFileInfo, final SourceFileInfo node, ResultHandler callback) {
    assert node.getType() == FileType.FILE
            : "Expected file, but got directory: " + node;
    MRCEXTENDED$SetMetadataRequest request = setMetadataRequestBuilder.clone()
            .setFileId(targetFileInfo.getFileId())
            .setMetadata(node.getMetadataBuilder().clone()
                    .clearXattr()
                    .clearAcl())
            .build();
    sendRpc(RpcOperation.SET_METADATA, null, targetFileInfo.getName(), null,
            MRCEXTENDED$SetMetadataResponse.getDefaultInstance(),
            new SetMetadataRpcConsumer(this, request), null, callback);
  }

  /**
   * Skips sendRpc: the forwarding client sends the request directly, and RenameErrorCallback turns
   * an IOException into an error response for the caller.
   */
  @Override
  public void renameFile(long sourceParent, ByteString sourceName,
                         ByteString targetName, ByteString targetParent,
                         ResultHandler callback) {
    fileClient.sendTripleRequest(sourceName, targetName, sourceParent, targetParent,
            new RenameErrorCallback(this, callback));
  }

  /**
   * Common send path. The router guards a listener that wraps an RpcResponseHandler, which applies
   * responseMapper and completes handler; op and reason go to the request factory to describe the
   * call.
   */
  private void sendRpc(RpcOperation opName,
                          RPC$UserCredentials optionalUserCredentials,
                          Object op,
                          String reason,
                          Message response,
                          Consumer sender,
                          Function responseMapper,
                          ResultHandler handler) {
    RpcListener responseListener = rpcRouter.guardRpcCallback(rpcSession,
            requestFactory.createRequest(
            opName.toString(),
            op,
            getRpcTarget(),
            reason,
            new RpcResponseHandler(this, handler, responseMapper)));
    // With a null listener the request is not sent, and handler is not called here.
    if (responseListener == null) {
      return;
    }
    // Built from the reply type's default instance passed by each caller.
    RpcControl control = RpcControl.create(response);
    // Only copyFileData supplies credentials; all other calls leave the override unset.
    if (optionalUserCredentials != null) {
      control.setOverrideCredentials(optionalUserCredentials);
    }
    // The listener is set before sender issues the request so that the reply reaches the response
    // handler.
    control.setListener(responseListener);
    sender.accept(control);
  }

  /**
   * With destination registries a and b and base B this returns remote:a:b;B; otherwise it returns
   * just the base.
   */
  public String getRpcTarget() {
    if (useDestinationRegistry) {
      return "remote:" + registryList + ";" + rpcTargetBase;
    } else {
      return rpcTargetBase;
    }
  }

  @Override
  public ListSource getClient() {
    return fileClient.getClient();
  }
}
