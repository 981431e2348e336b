/*
 * Serves the high-level metadata RPCs of the file system. Each handler opens a MetadataSession on
 * one volume, builds an AccessContext for the caller, resolves a path or a global file id, checks
 * permissions and snapshot rules, hands the change to a fileops helper, writes the touched records
 * and commits. A reply goes out in one of two ways: through sendResponse after the session has
 * closed, or through a ResponseSender handed to the session. Calls driven by a capability first
 * verify its signature with the shared secret source. Change events are published only after
 * commit, and only while the change stream is enabled.
 */
package com.peldavik.metadata;

import com.google.common.base.Preconditions;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.common.FilePath;
import com.peldavik.common.GlobalFileIdBytes;
import com.peldavik.common.capability.CapabilityIssuer;
import com.peldavik.common.capability.SharedSecretSource;
import com.peldavik.common.capability.SignedCapability;
import com.peldavik.common.devices.DeviceRegistry;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.testing.TestHooks;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.maintenance.PlacementResolver;
import com.peldavik.metadata.access.AccessChecker;
import com.peldavik.metadata.access.AccessContext;
import com.peldavik.metadata.attributes.IsolationMode;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.attributes.VolumeManager;
import com.peldavik.metadata.attributes.VolumeMetadataStore;
import com.peldavik.metadata.attributes.storage.index.DirectoryTreeKeyType;
import com.peldavik.metadata.clients.ClientContext;
import com.peldavik.metadata.fileops.AccessControlUpdater;
import com.peldavik.metadata.fileops.AttributeSetter;
import com.peldavik.metadata.fileops.CapabilityRenewer;
import com.peldavik.metadata.fileops.CreateResult;
import com.peldavik.metadata.fileops.DirectoryReadResult;
import com.peldavik.metadata.fileops.DirectoryReader;
import com.peldavik.metadata.fileops.DirectoryRemover;
import com.peldavik.metadata.fileops.FileCreator;
import com.peldavik.metadata.fileops.FileForgetter;
import com.peldavik.metadata.fileops.FileTimes;
import com.peldavik.metadata.fileops.FileUnlinker;
import com.peldavik.metadata.fileops.LinkHandler;
import com.peldavik.metadata.fileops.NodeCreator;
import com.peldavik.metadata.fileops.OpenResult;
import com.peldavik.metadata.fileops.Renamer;
import com.peldavik.metadata.fileops.SpecialFileCreator;
import com.peldavik.metadata.fileops.StatBuilder;
import com.peldavik.metadata.fileops.ReadlinkHandler;
import com.peldavik.metadata.fileops.XAttrReader;
import com.peldavik.metadata.fileops.XattrHandler;
import com.peldavik.metadata.fileops.XattrLister;
import com.peldavik.metadata.layout.FileCreateRequest;
import com.peldavik.metadata.layout.FileLayoutFactory;
import com.peldavik.metadata.layout.FilePlacementEngine;
import com.peldavik.metadata.layout.PlacementContext2;
import com.peldavik.metadata.layout.PolicyView;
import com.peldavik.metadata.changestream.FileChangeEvent;
import com.peldavik.metadata.changestream.KafkaChangeStream;
import com.peldavik.metadata.changestream.EventType;
import com.peldavik.metadata.utils.FileResolver;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.DIRREGISTRY$DeviceHardwareType;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.FILEDATAMODEL$FileAccessCapability;
import com.peldavik.proto.FILEDATAMODEL$FileAccessCapability$Mode;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainType;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.GlobalTypes$DeviceClass;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCDATAMODEL$DeviceClass;
import com.peldavik.proto.MRCDATAMODEL$FileLayout;
import com.peldavik.proto.MRCDATAMODEL$FileLayout$Builder;
import com.peldavik.proto.MRCDATAMODEL$Segment;
import com.peldavik.proto.MRCDATAMODEL$Segment$Builder;
import com.peldavik.proto.MRCDATAMODEL$SystemAttributes$AllocatedSizeRecord;
import com.peldavik.proto.MRCHIGHLEVEL;
import com.peldavik.proto.MRCHIGHLEVEL$accessRequest;
import com.peldavik.proto.MRCHIGHLEVEL$linkRequest;
import com.peldavik.proto.MRCHIGHLEVEL$linkResponse;
import com.peldavik.proto.MRCHIGHLEVEL$mkdirRequest;
import com.peldavik.proto.MRCHIGHLEVEL$mkdirResponse;
import com.peldavik.proto.MRCHIGHLEVEL$openRequest;
import com.peldavik.proto.MRCHIGHLEVEL$readdirRequest;
import com.peldavik.proto.MRCHIGHLEVEL$readlinkRequest;
import com.peldavik.proto.MRCHIGHLEVEL$readlinkResponse;
import com.peldavik.proto.MRCHIGHLEVEL$removexattrRequest;
import com.peldavik.proto.MRCHIGHLEVEL$removexattrResponse;
import com.peldavik.proto.MRCHIGHLEVEL$renameRequest;
import com.peldavik.proto.MRCHIGHLEVEL$renameResponse;
import com.peldavik.proto.MRCHIGHLEVEL$rmdirRequest;
import com.peldavik.proto.MRCHIGHLEVEL$rmdirResponse;
import com.peldavik.proto.MRCHIGHLEVEL$setaclRequest;
import com.peldavik.proto.MRCHIGHLEVEL$setaclResponse;
import com.peldavik.proto.MRCHIGHLEVEL$setattrRequest;
import com.peldavik.proto.MRCHIGHLEVEL$setattrResponse;
import com.peldavik.proto.MRCHIGHLEVEL$setxattrsRequest;
import com.peldavik.proto.MRCHIGHLEVEL$setxattrsResponse;
import com.peldavik.proto.MRCHIGHLEVEL$symlinkRequest;
import com.peldavik.proto.MRCHIGHLEVEL$symlinkResponse;
import com.peldavik.proto.MRCHIGHLEVEL$unlinkRequest;
import com.peldavik.proto.MRCHIGHLEVEL$unlinkResponse;
import com.peldavik.proto.MRCHIGHLEVEL$FTruncateRequest;
import com.peldavik.proto.MRCHIGHLEVEL$FTruncateResponse;
import com.peldavik.proto.MRCHIGHLEVEL$FTruncateResponse$Builder;
import com.peldavik.proto.MRCHIGHLEVEL$GetFileSizeAndTruncateEpochRequest;
import com.peldavik.proto.MRCHIGHLEVEL$GetFileSizeAndTruncateEpochResponse;
import com.peldavik.proto.MRCHIGHLEVEL$GetFileSizeAndTruncateEpochResponse$Builder;
import com.peldavik.proto.MRCHIGHLEVEL$GetOrCreateSegmentRequest;
import com.peldavik.proto.MRCHIGHLEVEL$GetOrCreateSegmentResponse;
import com.peldavik.proto.MRCHIGHLEVEL$GetOrCreateSegmentResponse$Builder;
import com.peldavik.proto.MRCHIGHLEVEL$RenewMultipleCredentialsRequest;
import com.peldavik.proto.MRCHIGHLEVEL$RenewMultipleCredentialsResponse;
import com.peldavik.proto.MRCHIGHLEVEL$RenewMultipleCredentialsResponse$Builder;
import com.peldavik.proto.MRCHIGHLEVEL$RenewedCredentials;
import com.peldavik.proto.MRCHIGHLEVEL$RenewedCredentials$Builder;
import com.peldavik.proto.MRCHIGHLEVEL$RenewedCredentialsError;
import com.peldavik.proto.MRCHIGHLEVEL$UpdateFileSizeRequest;
import com.peldavik.proto.MRCHIGHLEVEL$UpdateFileSizeResponse;
import com.peldavik.proto.MRCHIGHLEVEL$UpdateFileSizeResponse$Builder;
import com.peldavik.proto.MRCHIGHLEVEL$accessResponse;
import com.peldavik.proto.MRCHIGHLEVEL$fsetattrRequest;
import com.peldavik.proto.MRCHIGHLEVEL$getattrRequest;
import com.peldavik.proto.MRCHIGHLEVEL$getattrResponse;
import com.peldavik.proto.MRCHIGHLEVEL$getattrResponse$Builder;
import com.peldavik.proto.MRCHIGHLEVEL$getxattrRequest;
import com.peldavik.proto.MRCHIGHLEVEL$getxattrResponse;
import com.peldavik.proto.MRCHIGHLEVEL$getxattrResponse$Builder;
import com.peldavik.proto.MRCHIGHLEVEL$linkResponse$Builder;
import com.peldavik.proto.MRCHIGHLEVEL$listxattrRequest;
import com.peldavik.proto.MRCHIGHLEVEL$listxattrResponse;
import com.peldavik.proto.MRCHIGHLEVEL$listxattrResponse$Builder;
import com.peldavik.proto.MRCHIGHLEVEL$mkdirResponse$Builder;
import com.peldavik.proto.MRCHIGHLEVEL$readlinkResponse$Builder;
import com.peldavik.proto.MRCHIGHLEVEL$removexattrResponse$Builder;
import com.peldavik.proto.MRCHIGHLEVEL$renameResponse$Builder;
import com.peldavik.proto.MRCHIGHLEVEL$rmdirResponse$Builder;
import com.peldavik.proto.MRCHIGHLEVEL$setaclResponse$Builder;
import com.peldavik.proto.MRCHIGHLEVEL$setattrResponse$Builder;
import com.peldavik.proto.MRCHIGHLEVEL$setxattrsResponse$Builder;
import com.peldavik.proto.MRCHIGHLEVEL$symlinkResponse$Builder;
import com.peldavik.proto.MRCHIGHLEVEL$unlinkResponse$Builder;
import com.peldavik.proto.MRCHIGHLEVELServiceSkeleton;
import com.peldavik.proto.MRCLOWLEVEL;
import com.peldavik.proto.MRCLOWLEVEL$Stat;
import com.peldavik.proto.MRCLOWLEVEL$XATTR_FLAGS;
import com.peldavik.proto.MRCLOWLEVEL$XattrKeyValue;
import com.peldavik.proto.MRCLOWLEVEL$openResponse;
import com.peldavik.proto.MRCLOWLEVEL$AllocatedSizeRecord;
import com.peldavik.proto.MRCLOWLEVEL$DirectoryEntries;
import com.peldavik.proto.MRCLOWLEVEL$DirectoryEntries$Builder;
import com.peldavik.proto.MRCLOWLEVEL$openResponse$Builder;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.QUOTADATAMODEL;
import com.peldavik.proto.QUOTADATAMODEL$Resource$Unit;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.rpc.RpcCall;
import com.peldavik.rpc.RpcChecks;
import lombok.SneakyThrows;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each override maps one RPC onto one session opened in try-with-resources, so the session is
 * closed on every exit path, including thrown errors. Handlers that open the session with a
 * ResponseSender fill outBuilder before commit and never call sendResponse themselves.
 */
public class MetadataHighLevelService extends MRCHIGHLEVELServiceSkeleton {

  /**
   * Counts update_file_size calls whose truncate epoch is above the file's issued epoch. It is
   * incremented just before such a request is rejected with INCONSISTENT_FILESIZE.
   */
  private static final Counter2 inconsistentTruncateEpochMetric =
          new Counter2("/metadata/inconsistent_truncate_epoch", Metrics$MetricDescription$Unit.NO_UNIT,
                  "Number of update file size requests rejected due to truncate epochs that were never issued.");

  /**
   * The quota resources ftruncate checks when a file grows. The EnumSet is wrapped as unmodifiable
   * because this single static instance is handed to every isOverQuota call.
   */
  private static final Set<QUOTADATAMODEL$Resource$Unit> quotaSpaceUnits = Collections.unmodifiableSet(
          EnumSet.of(
                  QUOTADATAMODEL$Resource$Unit.LOGICAL_DISK_SPACE,
                  QUOTADATAMODEL$Resource$Unit.PHYSICAL_DISK_SPACE,
                  QUOTADATAMODEL$Resource$Unit.HDD_PHYSICAL_DISK_SPACE,
                  QUOTADATAMODEL$Resource$Unit.HDD_ALLOCATED_DISK_SPACE,
                  QUOTADATAMODEL$Resource$Unit.SSD_PHYSICAL_DISK_SPACE,
                  QUOTADATAMODEL$Resource$Unit.SSD_ALLOCATED_DISK_SPACE
          )
  );

  /**
   * Shared secret source that SignedCapability uses to verify capability signatures, both in
   * checkCapability and in renew_multiple_credentials.
   */
  private final SharedSecretSource capabilityKeyStore;
  /**
   * Consulted for the noatime setting in open, readdir and readlink.
   */
  private final MetadataConfig serviceConfig;

  /**
   * Opens the per-volume MetadataSession each handler works in. It is also passed into every
   * FileChangeEvent.
   */
  private final VolumeManager sessionFactory;
  /**
   * Builds the per-call AccessContext from the caller identity and the volume. The static
   * AccessChecker checks are then run against that context.
   */
  private final AccessChecker accessResolver;

  /**
   * Refreshes capabilities for renew_multiple_credentials and issues the capability in every
   * get_or_create_segment reply.
   */
  private final CapabilityRenewer renewCredentialsHandler;

  /**
   * Supplies the device table used to render a FileEntry's layout for clients.
   */
  private final DeviceRegistry deviceRegistry;
  /**
   * Creates the policy view for existing files in open, and the placement context for new segments
   * in pickFailureDomain.
   */
  private final FileLayoutFactory ioPolicyResolver;
  /**
   * Places the single new segment built in pickFailureDomain.
   */
  private final FilePlacementEngine segmentPlacer;
  /**
   * Used by ftruncate to refuse growing a file whose owner or group is over quota.
   */
  private final QuotaChecker quotaChecker;

  /**
   * Change stream. Every publish below is guarded by isEnabled and comes after session.commit.
   */
  private final KafkaChangeStream changeNotifier;

  /**
   * Creates, truncates and opens file versions and issues their capabilities. It is shared by open
   * and ftruncate.
   */
  private final FileCreator fileCreator;
  private final AttributeSetter attributeSetter;
  private final StatBuilder statBuilder;
  private final ReadlinkHandler symlinkTargetReader;
  private final NodeCreator nodeCreator;
  private final FileUnlinker unlinker;
  private final DirectoryRemover directoryRemover;
  private final SpecialFileCreator symlinkCreator;
  private final Renamer renamer;
  private final LinkHandler linker;
  private final DirectoryReader directoryReader;
  private final XattrHandler xattrSetter;
  private final XAttrReader xattrGetter;
  private final XattrLister xattrLister;
  /**
   * Holds the FileForgetter. Rename and unlink call forget on a record that was replaced or has
   * lost its last link, and copy any returned storage descriptor into the reply.
   */
  private final FileForgetter storageDescriptorBuilder;
  private final AccessControlUpdater aclSetter;

  /**
   * Source for every EncryptionKeyProvider built in this class; each provider is created from it
   * together with a volume identifier.
   */
  private final EncryptionKeyStore tokenSource;

  /**
   * Builds every fileops helper from the shared collaborators and hands all of them to the
   * package-private constructor. The duplicate-file-id cross-check value is fetched once, here,
   * and given to the FileCreator. quotaService and placementResolver reach only the xattr helpers.
   */
  public MetadataHighLevelService(MetadataConfig serviceConfig,
                                  VolumeManager sessionFactory,
                                  AccessChecker accessResolver,
                                  CapabilityIssuer capabilityIssuer,
                                  DeviceRegistry deviceRegistry,
                                  FileLayoutFactory ioPolicyResolver,
                                  FilePlacementEngine segmentPlacer,
                                  SharedSecretSource capabilityKeyStore,
                                  QuotaChecker quotaChecker,
                                  QuotaService quotaService,
                                  KafkaChangeStream notifier,
                                  EncryptionKeyStore tokenSource,
                                  PlacementResolver placementResolver) {
    this(serviceConfig,
            sessionFactory,
            accessResolver,
            capabilityIssuer,
            deviceRegistry,
            ioPolicyResolver,
            segmentPlacer,
            capabilityKeyStore,
            quotaChecker,
            notifier,
            new FileCreator(deviceRegistry, segmentPlacer, ioPolicyResolver, capabilityIssuer, quotaChecker,
                    MetadataLowLevelService.crossCheckDuplicateFileIds.get()),
            new AttributeSetter(quotaChecker),
            new StatBuilder(),
            new ReadlinkHandler(ioPolicyResolver),
            new NodeCreator(ioPolicyResolver),
            new FileUnlinker(),
            new DirectoryRemover(),
            new SpecialFileCreator(ioPolicyResolver),
            new Renamer(),
            new LinkHandler(),
            new DirectoryReader(ioPolicyResolver),
            new CapabilityRenewer(deviceRegistry, capabilityIssuer, sessionFactory, quotaChecker),
            new XattrHandler(placementResolver),
            new XAttrReader(deviceRegistry, quotaService, placementResolver),
            new XattrLister(),
            new FileForgetter(capabilityIssuer, deviceRegistry),
            new AccessControlUpdater(),
            tokenSource);
  }

  /**
   * Only assigns fields and creates no helper. The public constructor, or a caller in this
   * package, must therefore supply every helper ready-made.
   */
  MetadataHighLevelService(MetadataConfig serviceConfig,
                           VolumeManager sessionFactory,
                           AccessChecker accessResolver,
                           CapabilityIssuer capabilityIssuer,
                           DeviceRegistry deviceRegistry,
                           FileLayoutFactory ioPolicyResolver,
                           FilePlacementEngine segmentPlacer,
                           SharedSecretSource capabilityKeyStore,
                           QuotaChecker quotaChecker,
                           KafkaChangeStream changeNotifier,
                           FileCreator fileCreator,
                           AttributeSetter attributeSetter,
                           StatBuilder statBuilder,
                           ReadlinkHandler symlinkTargetReader,
                           NodeCreator nodeCreator,
                           FileUnlinker unlinker,
                           DirectoryRemover directoryRemover,
                           SpecialFileCreator symlinkCreator,
                           Renamer renamer,
                           LinkHandler linker,
                           DirectoryReader directoryReader,
                           CapabilityRenewer renewCredentialsHandler,
                           XattrHandler xattrSetter,
                           XAttrReader xattrGetter,
                           XattrLister xattrLister,
                           FileForgetter storageDescriptorBuilder,
                           AccessControlUpdater aclSetter,
                           EncryptionKeyStore tokenSource) {
    this.serviceConfig = serviceConfig;

    this.sessionFactory = sessionFactory;
    this.accessResolver = accessResolver;

    this.deviceRegistry = deviceRegistry;
    this.ioPolicyResolver = ioPolicyResolver;
    this.segmentPlacer = segmentPlacer;
    this.capabilityKeyStore = capabilityKeyStore;
    this.quotaChecker = quotaChecker;
    this.changeNotifier = changeNotifier;

    this.fileCreator = fileCreator;
    this.attributeSetter = attributeSetter;
    this.statBuilder = statBuilder;
    this.symlinkTargetReader = symlinkTargetReader;
    this.nodeCreator = nodeCreator;
    this.unlinker = unlinker;
    this.directoryRemover = directoryRemover;
    this.symlinkCreator = symlinkCreator;
    this.renamer = renamer;
    this.linker = linker;
    this.directoryReader = directoryReader;
    this.xattrSetter = xattrSetter;
    this.xattrGetter = xattrGetter;
    this.xattrLister = xattrLister;
    this.renewCredentialsHandler = renewCredentialsHandler;
    this.storageDescriptorBuilder = storageDescriptorBuilder;
    this.aclSetter = aclSetter;
    this.tokenSource = tokenSource;
  }

  /**
   * Rejects every call with NOT_IMPLEMENTED, before any session is opened.
   */
  @Override
  public void fsetattr(MRCHIGHLEVEL$fsetattrRequest arg,
                       RpcCall call) throws ErrorResponseException {
    throw new ErrorResponseException(RPC$ErrorType.NOT_IMPLEMENTED, "fsetattr is not implemented anymore");
  }

  /**
   * Read-only lookup. It resolves the path, checks traversal along it, requires the file to exist
   * and returns its stat reduced by the request's stat filter. The reply is sent only after the
   * session closes, so an exception inside the block skips sendResponse altogether.
   */
  @Override
  public void getattr(MRCHIGHLEVEL$getattrRequest arg, RpcCall call) {
    MRCHIGHLEVEL$getattrResponse$Builder outBuilder = MRCHIGHLEVEL$getattrResponse.newBuilder();

    FilePath path = new FilePath(arg.getVolumeUuidBytes(), arg.getPath());
    try (MetadataSession session = sessionFactory.openVolumeForRpc(call,
            arg.getVolumeUuidBytes(), IsolationMode.ISOLATED)) {
      ByteString volumeUuid = session.getVolumeUuid();
      // The timer starts only after the session is open, because the volume text and cluster name
      // come from the session. The timer is then handed to the call as a cancel listener. Every
      // handler below follows the same pattern.
      call.addCancelListener(OperationMetrics.getInstance().startTimer(
              FileSystemOperation.GETATTR, session.getVolumeUuidText(),
              session.getClusterName()));

      // The true argument is what the handlers that do not modify metadata pass; the mutating
      // handlers pass false.
      AccessContext access = this.accessResolver.createContext(call.getClientIdentity(), call, volumeUuid,
              arg.getVolumeUuidBytes(), true, session.isAccessible(), session.getVolumeIds());

      // No request id is given to the resolver here. Rename, rmdir and unlink pass one when they
      // resolve the path they remove.
      FileResolver fileResolver = new FileResolver(session, path, null);

      // Traversal is checked before existence, so a denied path fails on permission before
      // checkExists runs.
      AccessChecker.checkPath(fileResolver.getPathEntries(), access);
      fileResolver.checkExists();

      FileMetadataRecord record = fileResolver.getFile();

      // statWithFilter may return null, in which case the reply carries no stbuf at all.
      MRCLOWLEVEL$Stat stbuf = statBuilder.statWithFilter(session, access, record, arg.getStatFilter());
      if (stbuf != null) {
        outBuilder.setStbuf(stbuf);
      }
    }
    sendResponse(call, outBuilder);
  }

  /**
   * Resolves and checks the path the same way getattr does, then returns the value of the one
   * extended attribute named in the request. The reply is sent after the session closes.
   */
  @Override
  public void getxattr(MRCHIGHLEVEL$getxattrRequest arg, RpcCall call) {
    MRCHIGHLEVEL$getxattrResponse$Builder outBuilder = MRCHIGHLEVEL$getxattrResponse.newBuilder();

    FilePath path = new FilePath(arg.getVolumeUuidBytes(), arg.getPath());
    try (MetadataSession session = sessionFactory.openVolumeForRpc(call,
            arg.getVolumeUuidBytes(), IsolationMode.ISOLATED)) {
      ByteString volumeUuid = session.getVolumeUuid();
      call.addCancelListener(OperationMetrics.getInstance().startTimer(
              FileSystemOperation.GETXATTR, session.getVolumeUuidText(),
              session.getClusterName()));

      AccessContext access = this.accessResolver.createContext(call.getClientIdentity(), call, volumeUuid,
              arg.getVolumeUuidBytes(), true, session.isAccessible(), session.getVolumeIds());

      FileResolver fileResolver = new FileResolver(session, path, null);

      AccessChecker.checkPath(fileResolver.getPathEntries(), access);
      fileResolver.checkExists();

      FileMetadataRecord record = fileResolver.getFile();

      // The raw attribute name bytes are passed through unchanged, and the helper also receives
      // the access context for its own checks.
      ByteString value = this.xattrGetter.getXAttr(
              session, access, record, arg.getNameBytes());
      outBuilder.setValue(value);
    }
    sendResponse(call, outBuilder);
  }

  /**
   * Creates a hard link at linkPath to the existing file at targetPath. Both paths are checked for
   * traversal, but only the target must exist. The link helper reports whether anything changed:
   * if so, the record is updated and the current time is returned as the new mtime; otherwise the
   * file's stored mtime is returned.
   */
  @Override
  public void link(final MRCHIGHLEVEL$linkRequest arg, RpcCall call) throws ErrorResponseException {
    FilePath pathTarget = new FilePath(arg.getVolumeUuidBytes(), arg.getTargetPath());
    FilePath pathLink = new FilePath(arg.getVolumeUuidBytes(), arg.getLinkPath());

    MRCHIGHLEVEL$linkResponse$Builder outBuilder = MRCHIGHLEVEL$linkResponse.newBuilder();

    // The ResponseSender gets outBuilder, so the handler only fills the builder and leaves sending
    // to the session callback.
    try (MetadataSession session = sessionFactory.openVolumeForRpcWithCallback(call,
            arg.getVolumeUuidBytes(), IsolationMode.ISOLATED,
            new ResponseSender(outBuilder, call))) {
      ByteString volumeUuid = session.getVolumeUuid();
      call.addCancelListener(OperationMetrics.getInstance().startTimer(
              FileSystemOperation.LINK, session.getVolumeUuidText(),
              session.getClusterName()));

      AccessContext access = this.accessResolver.createContext(call.getClientIdentity(), call, volumeUuid,
              arg.getVolumeUuidBytes(), false, session.isAccessible(), session.getVolumeIds());

      // Both resolvers are built before any check, so both paths are looked up even when the first
      // one turns out to be denied.
      FileResolver fileTargetResolver = new FileResolver(session, pathTarget, null);
      FileResolver fileLinkResolver = new FileResolver(session, pathLink, null);

      AccessChecker.checkPath(fileTargetResolver.getPathEntries(), access);
      AccessChecker.checkPath(fileLinkResolver.getPathEntries(), access);

      fileTargetResolver.checkExists();

      FileMetadataRecord record = fileTargetResolver.getFile();

      // link
      long newMtimeS = TimeSync.currentTimeSeconds();

      long currentSnapshotVersion = session.getSnapshotVersion();
      // A link-path snapshot version equal to the session's current one is passed as 0; only an
      // older version is forwarded as is. Example: with current 7, a resolver at 7 gives 0 and a
      // resolver at 5 gives 5.
      long fileLinkSnapshotVersion = (fileLinkResolver.getSnapshotVersion() == currentSnapshotVersion) ?
              0 : fileLinkResolver.getSnapshotVersion();

      if (linker.link(session, access, record,
              fileLinkResolver.getParent(), fileLinkResolver.getFileName(), newMtimeS,
              fileLinkSnapshotVersion, currentSnapshotVersion, call.getRequestId())) {
        // The record is persisted only when link reports a change, and then before commit.
        session.updateFile(record);
      } else {
        // Nothing changed, so the reported mtime falls back to the record's own value instead of
        // the fresh clock reading.
        newMtimeS = record.getMtimeS();
      }
      outBuilder.setNewMtimeS(newMtimeS);

      session.commit();
    }
  }

  /**
   * Returns the file's extended attributes, as names only when the request asks for that. It is
   * read-only, and the reply is sent after the session closes.
   */
  @Override
  public void listxattr(MRCHIGHLEVEL$listxattrRequest arg, RpcCall call) {
    MRCHIGHLEVEL$listxattrResponse$Builder outBuilder = MRCHIGHLEVEL$listxattrResponse.newBuilder();

    FilePath path = new FilePath(arg.getVolumeUuidBytes(), arg.getPath());
    try (MetadataSession session = sessionFactory.openVolumeForRpc(call,
            arg.getVolumeUuidBytes(), IsolationMode.ISOLATED)) {
      ByteString volumeUuid = session.getVolumeUuid();
      call.addCancelListener(OperationMetrics.getInstance().startTimer(
              FileSystemOperation.LISTXATTR, session.getVolumeUuidText(),
              session.getClusterName()));

      AccessContext access = this.accessResolver.createContext(call.getClientIdentity(), call, volumeUuid,
              arg.getVolumeUuidBytes(), true, session.isAccessible(), session.getVolumeIds());

      FileResolver fileResolver = new FileResolver(session, path, null);

      AccessChecker.checkPath(fileResolver.getPathEntries(), access);
      fileResolver.checkExists();

      FileMetadataRecord record = fileResolver.getFile();

      // getNamesOnly decides whether the helper fills in values. The collection it returns is
      // copied straight into the reply.
      Collection<MRCLOWLEVEL$XattrKeyValue> xattrs = this.xattrLister.listXattrs(
              session, access, record, arg.getNamesOnly());
      outBuilder.addAllXattrs(xattrs);
    }
    sendResponse(call, outBuilder);
  }

  @Override
  @SneakyThrows
  public void mkdir(MRCHIGHLEVEL$mkdirRequest arg, RpcCall call) {
    FilePath path = new FilePath(arg.getVolumeUuidBytes(), arg.getPath());

    MRCHIGHLEVEL$mkdirResponse$Builder outBuilder = MRCHIGHLEVEL$mkdirResponse.newBuilder();

    try (MetadataSession session = sessionFactory.openVolumeForRpcWithCallback(call,
            arg.getVolumeUuidBytes(), IsolationMode.ISOLATED,
            new ResponseSender(outBuilder, call))) {
      ByteString volumeUuid = session.getVolumeUuid();
      call.addCancelListener(OperationMetrics.getInstance().startTimer(
              FileSystemOperation.MKDIR, session.getVolumeUuidText(),
              session.getClusterName()));

      AccessContext access = this.accessResolver.createContext(call.getClientIdentity(), call, volumeUuid,
              arg.getVolumeUuidBytes(), false, session.isAccessible(), session.getVolumeIds());

      FileResolver fileResolver = new FileResolver(session, path, null);

      // When the resolver finds no parent for the path, mkdir answers EEXIST and names the final
      // path component.
      if (fileResolver.getParent() == null) {
        throw new ErrorResponseException(RpcChecks.posixError(RPC$POSIXErrno.POSIX_ERROR_EEXIST,
                "file or directory '" + fileResolver.getFileName().toStringUtf8() + "' exists already"));
      }

      AccessChecker.checkPath(fileResolver.getPathEntries(), access);

      // mkdir
      long snapshotVersion = session.getSnapshotVersion();

      // The parent's snapshot version is passed as 0 when it equals the session's current version,
      // the same convention link uses. The request id goes along to the helper as well.
      CreateResult result = nodeCreator.create(session, access,
              fileResolver.getParent(),
              fileResolver.getFileName(), session.getDirectoryCreateMode(arg.getMode()),
              0,
              fileResolver.getSnapshotVersion() == snapshotVersion ? 0 : fileResolver.getSnapshotVersion(),
              snapshotVersion,
              true, call.getRequestId());

      // Only a newly created directory gets its attribute entry registered under the parent's id;
      // an existing one is left as found.
      if (!result.alreadyExisted()) {
        FileMetadataRecord record = result.getRecord();
        session.updateFileAttributes(record, null,
                fileResolver.getParent().getId(), record.getFileName());
      }

      MRCLOWLEVEL$Stat stat = result.getStat();
      // The reported mtime is read from the parent record after create, not taken from a local
      // clock reading.
      outBuilder
              .setNewMtimeS(fileResolver.getParent().getMtimeS())
              .setStatbuf(stat);

      // Commit comes before the event, so a failed commit throws out without publishing anything.
      session.commit();

      // CREATE_DIRECTORY is published only for a directory this call actually created.
      if (changeNotifier.isEnabled() && !result.alreadyExisted()) {
        changeNotifier.publish(new FileChangeEvent(
                EventType.CREATE_DIRECTORY,
                sessionFactory,
                arg.getVolumeUuidBytes(),
                stat.getFileId(),
                access
        ));
      }
    }
  }


  /**
   * Opens, creates or truncates a regular file and returns what a client needs for I/O: a storage
   * descriptor with a fresh capability, the effective I/O policy, the stat, the issued truncate
   * epoch and the allocated sizes. Creation, and truncation of a reachable version, both produce a
   * new file version. Other truncates only bump the issued truncate epoch in place. A repeat of
   * the request that created the file is recognised by its stored request id and skips the
   * exclusive-create check, the permission check and the epoch bump.
   */
  @Override
  public void open(final MRCHIGHLEVEL$openRequest arg, final RpcCall call)
          throws ErrorResponseException {

    // Truncation adds bit 1 to the flags before any mask is taken, which later makes openFlags
    // non-zero.
    int flags = arg.getFlags();
    // truncating a file implies write access
    if ((flags & 0x200) != 0) {
      flags = flags | 1;
    }

    // Example: flags 0x302 gives a non-zero oCreat and oTruncate and a zero oExcl. The truncate
    // bit turns flags into 0x303, openFlags becomes 0x3, and isOpenWriteAccess is non-zero.
    int oCreat = flags & 0x100;
    int oExcl = flags & 0x400;
    int oTruncate = flags & 0x200;
    int openFlags = flags & 0xb;
    // This is non-zero when any access, create or truncate bit is set. Only a zero value passes
    // true to createContext below.
    int isOpenWriteAccess = openFlags | oCreat | oTruncate;

    FilePath path = new FilePath(arg.getVolumeUuidBytes(), arg.getPath());

    MRCLOWLEVEL$openResponse$Builder outBuilder = MRCLOWLEVEL$openResponse.newBuilder();

    try (MetadataSession session = sessionFactory.openVolumeForRpcWithCallback(call,
            arg.getVolumeUuidBytes(), IsolationMode.ISOLATED,
            new ResponseSender(outBuilder, call))) {
      ByteString volumeUuid = session.getVolumeUuid();
      call.addCancelListener(OperationMetrics.getInstance().startTimer(
              FileSystemOperation.OPEN, session.getVolumeUuidText(),
              session.getClusterName()));

      AccessContext access = accessResolver.createContext(call.getClientIdentity(), call, volumeUuid,
              arg.getVolumeUuidBytes(),
              (isOpenWriteAccess == 0), session.isAccessible(), session.getVolumeIds());
      InetAddress clientAddress = access.getClientAddress();

      FileResolver fileResolver = new FileResolver(session, path, null);
      // Taken before anything changes. It decides whether the snapshot-access checks apply to the
      // create and open paths.
      boolean snapEquals = (fileResolver.getSnapshotVersion() == session.getSnapshotVersion());

      AccessChecker.checkPath(fileResolver.getPathEntries(), access);

      // open
      FileMetadataRecord cfg = null;
      // cfg is the record the reply describes. After a truncate it becomes the new version, while
      // oldVersion keeps the previous one for moveFile and the link names.
      FileMetadataRecord oldVersion = null;
      List<String> hardlinks = null;
      FileEntry entry = null;
      boolean newVersionRequired = false;
      // allow stays true unless the permission check below runs and fails. It is later used to
      // issue the capability.
      boolean allow = true;
      boolean isSameRequest = false;

      long newMtimeS = TimeSync.currentTimeSeconds();
      // A non-service caller records the current time as the session's access time; service
      // contexts skip it.
      if (!access.isService()) {
        session.recordAccessTime(newMtimeS);
      }

      // test if the file exists
      if ((cfg = fileResolver.getFile()) == null) {
        TestHooks.trigger("HighLevel:open:fileDoesNotExist");
        // If the file is missing, the call fails with ENOENT unless the create bit is set.
        // Otherwise a new version is needed: the parent must permit mode 2, and creating inside an
        // older snapshot or directly under the snapshot root also goes through the snapshot access
        // check.
        if (oCreat == 0) {
          throw new ErrorResponseException(RpcChecks.posixError(RPC$POSIXErrno.POSIX_ERROR_ENOENT,
                  "file '" + path + "' does not exist"));
        }
        newVersionRequired = true;

        if (!snapEquals || fileResolver.getParentId() == session.getSnapshotRootId()) {
          AccessChecker.checkSnapshotAccess(2);
        }

        AccessChecker.checkPermission(fileResolver.getParent(), access, 2);

      } else { // file does exist

        // A file whose creating request id equals this call's id counts as the same request. The
        // Long is null-checked first because comparing it with the long request id unboxes it.
        Long createRequestId = cfg.getCreatedByRpcRequestId();
        if (createRequestId != null && createRequestId == call.getRequestId()) {
          isSameRequest = true;
        }

        // An exclusive create of an existing file fails with EEXIST, except when this same request
        // created it.
        if (oCreat != 0 && oExcl != 0 && !isSameRequest) {
          throw new ErrorResponseException(RpcChecks.posixError(RPC$POSIXErrno.POSIX_ERROR_EEXIST,
                  "file '" + path + "' cannot be created because it exists already"));
        }

        // invalid file type - must be a file
        FileType type = cfg.getType();
        // Directories and every other non-file type are rejected with EISDIR.
        if (type != FileType.FILE) {
          throw new ErrorResponseException(RpcChecks.posixError(RPC$POSIXErrno.POSIX_ERROR_EISDIR,
                  "open is restricted to files"));
        }

        // get access level & test for necessary access
        final int flagAccessMask = AccessChecker.toAccessMode(flags);
        if (!snapEquals) {
          AccessChecker.checkSnapshotAccess(flagAccessMask);
        }

        // access permitted if it's the same create request
        if (!isSameRequest) {
          // For a repeat of the creating request the check is skipped and allow stays true.
          allow = AccessChecker.checkPermission(cfg, access, flagAccessMask);
        }

        // Truncation creates a new version only when the session has no inline version and the
        // file's creation snapshot is still reachable; otherwise the truncate is done in place
        // through the epoch counter below. A repeated truncate whose file already has a previous
        // version reports the existing link names instead.
        if (oTruncate != 0 && !isSameRequest && session.getInlineVersion() == DirectoryTreeKeyType.NO_INLINE_VERSION &&
                session.isVersionReachable(cfg.getCreatedAtSnapshotVersion())) {
          // the file needs a new file version only if it is not the same request
          newVersionRequired = true;
          TestHooks.trigger("HighLevel:open:oTruncCreateNew");
        } else if (oTruncate != 0 && isSameRequest && session.getInlineVersion() == DirectoryTreeKeyType.NO_INLINE_VERSION &&
                cfg.getPreviousVersionFileId() > 0) {
          // get the hardlinks of the already truncated file
          hardlinks = cfg.getLinkNames();
        }
      }

      // increment truncate version
      if (oTruncate != 0 && !newVersionRequired && !isSameRequest) {
        // In-place truncate: raising the issued epoch lets update_file_size accept size reports
        // from the new epoch. Example: issued 4 becomes 5.
        cfg.setIssuedTruncateEpoch(cfg.getIssuedTruncateEpoch() + 1);
      }

      EncryptionKeyProvider encryptionKeyProvider =
              new EncryptionKeyProvider(tokenSource, arg.getVolumeUuidBytes());

      PolicyView ioPolicy;
      FileLayoutBuilder fileStorageDescriptorBuilder;
      // New version. Truncate replaces the old record with a fresh one, while create builds one
      // under the parent. Either way openFile then supplies the layout entry, the placement policy
      // and the descriptor builder.
      if (newVersionRequired) {
        if (cfg != null) {
          // oTruncate
          assert oTruncate != 0 : "Unexpected createNew - file exists:" + cfg + ", msg:" + arg;

          oldVersion = cfg;
          cfg = fileCreator.truncateFile(session, oldVersion, newMtimeS, call.getRequestId());

          OpenResult res = fileCreator.openFile(session.getStore(), cfg,
                  arg.getEstimatedFileSize(), clientAddress, call, encryptionKeyProvider);

          entry = res.getLayoutMetadata();
          ioPolicy = res.getPlacement();
          fileStorageDescriptorBuilder = res.getDescriptor();
        } else { // oCreat
          assert oCreat != 0 : "Unexpected createNew - msg:" + arg;

          oldVersion = null;

          cfg = fileCreator.createFile(session,
                  access, fileResolver.getParent(), fileResolver.getFileName(),
                  arg.getMode(), 0, arg.getAttributes(), newMtimeS, call.getRequestId());

          OpenResult res = fileCreator.openFile(session.getStore(), cfg,
                  arg.getEstimatedFileSize(), clientAddress, call, encryptionKeyProvider);

          entry = res.getLayoutMetadata();
          ioPolicy = res.getPlacement();
          fileStorageDescriptorBuilder = res.getDescriptor();
        }
      } else {
        // Existing file: the stored entry and the record provide the storage layout and the
        // segment parameters. A layout that resolves to null against the current device table is
        // logged, and the descriptor then goes out without one.
        entry = session.getFileAttributes(cfg.getId());

        fileStorageDescriptorBuilder =
                new FileLayoutBuilder(encryptionKeyProvider)
                        .setStorageLayout(cfg.getStorageLayout())
                        .setLayoutParameters(cfg.getSegmentCreationParameters());

        MRCDATAMODEL$FileLayout fileLayout = entry.getLayout(this.deviceRegistry.getDeviceTable());
        if (fileLayout != null) {
          fileStorageDescriptorBuilder.setFileLayout(fileLayout);
        } else {
          Logging.logMessage(Logging.LEVEL_WARN, this,
                  "Opening file w/o file layout: %s",
                  cfg);
        }

        TestHooks.trigger("LowLevel:createOrOpen:policiesForExistingFiles");
        // The policy view is computed from every name of the file and the caller's client context.
        ioPolicy = ioPolicyResolver.createPolicyView(session.getStore(), cfg,
                cfg.getFileNames(), ClientContext.of(call.getClientIdentity()));
      }
      assert ioPolicy != null;

      // Issued only after the version decision, so a created or truncated file gets a capability
      // for its new record and entry, shaped by the allow result.
      fileStorageDescriptorBuilder.setAccessCapability(
              fileCreator.issueCapability(session, cfg, entry, allow));
      // When the client asks for no encryption keys, the context is kept out of the descriptor. It
      // is still set on the reply further down.
      if (!arg.getNoEncryptionKeys()) {
        fileStorageDescriptorBuilder.setEncryptionContext(cfg.getEncryptionContext());
      }

      // Persisting a new version: a created file is linked under its parent; a truncated one
      // replaces the old version through moveFile, and the old version's link names go into the
      // reply. Both paths then write the attributes.
      if (newVersionRequired) {
        if (oldVersion == null) {
          // oCreat
          assert oldVersion == null : "Unexpected oCreat: file: " + cfg + " msg:" + arg;
          session.updateFileAttributes(cfg, entry, fileResolver.getParentId(), fileResolver.getFileName());
        } else {
          // oTruncate
          assert oTruncate != 0 && oldVersion != null : "Unexpected createNew: file:" + cfg + " msg:" + arg;
          session.moveFile(oldVersion, cfg, entry);
          hardlinks = oldVersion.getLinkNames();
        }
        session.writeFileAttributes(cfg, entry);
      } else {
        // update access timestamp

        if (oTruncate != 0) {
          FileTimes.updateModificationTime(cfg, newMtimeS);
          session.updateFile(cfg);
        } else if (session.isAccessible() ||
                serviceConfig.isNoatime() ||
                arg.getNoAtimeUpdate()) {
          // Access time is not tracked here (accessible session, noatime configured, or the
          // request opts out), so the reply reports 0 for the new mtime.
          newMtimeS = 0;
        } else if (FileTimes.shouldUpdateAtime(cfg, newMtimeS,
                ioPolicy.getTimestampUpdatePolicy().getUpdateFileAtimeAfterSeconds())) {
          // The access time is marked only once the policy's update interval has passed since the
          // stored value.
          session.markFileVersion(cfg, newMtimeS);
        }
      }

      // fileWasCreated is also true for a repeat of the creating request, so a repeated create
      // still reports the creation.
      outBuilder.setNewMtimeS(newMtimeS)
              .setFileWasCreated(newVersionRequired || isSameRequest)
              .setTruncateEpoch(cfg.getIssuedTruncateEpoch())
              .addAllAllocatedSizeRecord(toLowLevelAllocatedSizes(cfg.getAllocatedSizeRecords()))
              .setFileStorageDescriptor(fileStorageDescriptorBuilder.build())
              .setEffectiveIoPolicy(ioPolicy.toIoPolicy())
              .setStat(AccessChecker.toStat(cfg, access))
              .setFileName(fileResolver.getFileName())
              .setParentId(fileResolver.getParentId());
      // Set on the reply whenever the record has an encryption context, independent of the no-keys
      // flag applied to the descriptor.
      if (cfg.getEncryptionContext() != null) {
        outBuilder.setEncryptionContext(cfg.getEncryptionContext());
      }

      if (hardlinks != null) {
        outBuilder.addAllLinks(hardlinks);
      }

      session.commit();

      // CREATE_FILE fires only for a version made by this call: never for an existing file opened
      // as is, and never for a repeated create.
      if (changeNotifier.isEnabled() && newVersionRequired && !isSameRequest) {
        changeNotifier.publish(new FileChangeEvent(
                EventType.CREATE_FILE,
                sessionFactory,
                arg.getVolumeUuidBytes(),
                cfg.getId(),
                access
        ));
      }
    }
  }

  /**
   * Lists one page of a directory. The request cursor continues an earlier listing, and the
   * returned cursor continues this one. POSIX attributes, xattrs and ACLs are each included unless
   * the obsolete names-only flag is set or the matching exclude flag in the stat filter is set.
   */
  @Override
  public void readdir(MRCHIGHLEVEL$readdirRequest arg, RpcCall call
  ) {
    FilePath path = new FilePath(
            arg.getVolumeUuidBytes(), arg.getPath());

    MRCLOWLEVEL$DirectoryEntries$Builder outBuilder = MRCLOWLEVEL$DirectoryEntries.newBuilder();

    try (MetadataSession session = sessionFactory.openVolumeForRpcWithCallback(call,
            arg.getVolumeUuidBytes(), IsolationMode.ISOLATED,
            new ResponseSender(outBuilder, call))) {
      ByteString volumeUuid = session.getVolumeUuid();
      call.addCancelListener(OperationMetrics.getInstance().startTimer(
              FileSystemOperation.READDIR, session.getVolumeUuidText(),
              session.getClusterName()));

      // A limit of 2 or less is rejected, so 3 is the smallest page size accepted.
      RpcChecks.checkArgument(arg.getLimitDirectoryEntriesCount() > 2, "invalid read dir entries limit");

      AccessContext access = accessResolver.createContext(call.getClientIdentity(), call, volumeUuid,
              arg.getVolumeUuidBytes(), true, session.isAccessible(), session.getVolumeIds());
      FileResolver fileResolver = new FileResolver(session, path, null);

      // The directory's path entries go to the reader together with its id and the resolver's
      // snapshot version.
      fileResolver.checkExists();

      DirectoryReadResult readResult =
              directoryReader.readDirectory(session, access,
                      ClientContext.of(call.getClientIdentity()), fileResolver.getDirectoryId(),
                      fileResolver.getPathEntries(),
                      arg.getIterationCursor(),
                      !arg.getOBSOLETENamesOnly() && !arg.getStatFilter().getExcludePosixAttrs(),
                      !arg.getOBSOLETENamesOnly() && !arg.getStatFilter().getExcludeXattrs(),
                      !arg.getOBSOLETENamesOnly() && !arg.getStatFilter().getExcludeAcl(),
                      arg.getLimitDirectoryEntriesCount(), (session.isAccessible() || serviceConfig.isNoatime()),
                      fileResolver.getSnapshotVersion());

      // The cursor in the reply is the reader's, so a client continues by sending it back
      // unchanged.
      outBuilder.addAllEntries(readResult.entries)
              .setIterationCursor(readResult.iterationCursor);

      session.commit();
    }
  }

  /**
   * Returns the target of the symlink at the path, read through the readlink helper with the
   * caller's client context. The session is committed afterwards, so any change the helper makes
   * is stored.
   */
  @Override
  public void readlink(MRCHIGHLEVEL$readlinkRequest arg, RpcCall call)
          throws ErrorResponseException {
    FilePath path = new FilePath(
            arg.getVolumeUuidBytes(), arg.getPath());

    MRCHIGHLEVEL$readlinkResponse$Builder outBuilder = MRCHIGHLEVEL$readlinkResponse.newBuilder();

    try (MetadataSession session = sessionFactory.openVolumeForRpcWithCallback(call,
            arg.getVolumeUuidBytes(), IsolationMode.ISOLATED,
            new ResponseSender(outBuilder, call))) {
      ByteString userIdBytes = session.getVolumeUuid();
      call.addCancelListener(OperationMetrics.getInstance().startTimer(
              FileSystemOperation.READLINK, session.getVolumeUuidText(),
              session.getClusterName()));

      // resolve file
      AccessContext access = accessResolver.createContext(call.getClientIdentity(), call, userIdBytes,
              arg.getVolumeUuidBytes(), true, session.isAccessible(), session.getVolumeIds());

      FileResolver fileResolver = new FileResolver(session, path, null);
      AccessChecker.checkPath(fileResolver.getPathEntries(), access);
      fileResolver.checkExists();
      FileMetadataRecord cfg = fileResolver.getFile();

      // True when the session is accessible or noatime is configured; this value is passed to
      // readLink as its atime argument.
      boolean updateAtime = session.isAccessible() || serviceConfig.isNoatime();

      ByteString targetPathBytes = symlinkTargetReader.readLink(session,
              ClientContext.of(call.getClientIdentity()), cfg, updateAtime);

      outBuilder.addLinkTargetPathBytes(targetPathBytes);
      session.commit();
    }
  }

  /**
   * Removes one extended attribute by setting it to an empty value with the replace flag, through
   * the same helper setxattrs uses. The ctime in the reply is the time handed to that helper.
   */
  @Override
  public void removexattr(MRCHIGHLEVEL$removexattrRequest arg, RpcCall call) {
    FilePath path = new FilePath(arg.getVolumeUuidBytes(),
            arg.getPath());

    MRCHIGHLEVEL$removexattrResponse$Builder outBuilder = MRCHIGHLEVEL$removexattrResponse.newBuilder();

    try (MetadataSession session = sessionFactory.openVolumeForRpcWithCallback(call,
            arg.getVolumeUuidBytes(), IsolationMode.ISOLATED,
            new ResponseSender(outBuilder, call))) {
      ByteString userIdBytes = session.getVolumeUuid();
      call.addCancelListener(OperationMetrics.getInstance().startTimer(
              FileSystemOperation.REMOVEXATTR, session.getVolumeUuidText(),
              session.getClusterName()));

      // resolve file
      AccessContext access = accessResolver.createContext(call.getClientIdentity(), call, userIdBytes,
              arg.getVolumeUuidBytes(), false, session.isAccessible(), session.getVolumeIds());
      FileResolver fileResolver = new FileResolver(session, path, null);

      AccessChecker.checkPath(fileResolver.getPathEntries(), access);
      fileResolver.checkExists();

      // Attribute changes are refused on files seen in an older snapshot version, and on the
      // snapshot root itself.
      boolean snapVersionEquals = (fileResolver.getSnapshotVersion() == session.getSnapshotVersion());
      // snapshot root dir can only be read
      if (!snapVersionEquals || (fileResolver.getFile().getId() == session.getSnapshotRootId())) {
        AccessChecker.denySnapshotAttributeChange();
      }

      FileMetadataRecord cfg = fileResolver.getFile();

      long ctimeS = TimeSync.currentTimeSeconds();
      xattrSetter.setXattr(session, access, cfg,
              arg.getNameBytes(), ByteString.EMPTY,
              MRCLOWLEVEL$XATTR_FLAGS.XATTR_FLAGS_REPLACE.getNumber(), ctimeS);

      // The helper works on cfg in memory; the record is persisted here, before commit.
      session.writeFileRecord(cfg);

      outBuilder.setNewCtimeS(ctimeS);

      session.commit();
    }
  }

  /**
   * Moves the entry at sourcePath to targetPath. The source resolver receives the request id, and
   * a source marked as deleted by that same id is treated as an already completed rename: only the
   * timestamp and the stat are returned. Otherwise both sides must be in the current snapshot
   * version. A record displaced at the target is forgotten, and its storage descriptor is
   * returned.
   */
  @Override
  public void rename(final MRCHIGHLEVEL$renameRequest arg, final RpcCall call
  ) throws ErrorResponseException {
    FilePath pathSource = new FilePath(
            arg.getVolumeUuidBytes(), arg.getSourcePath());
    FilePath pathTarget = new FilePath(
            arg.getVolumeUuidBytes(), arg.getTargetPath());

    MRCHIGHLEVEL$renameResponse$Builder outBuilder = MRCHIGHLEVEL$renameResponse.newBuilder();

    try (MetadataSession session = sessionFactory.openVolumeForRpcWithCallback(call,
            arg.getVolumeUuidBytes(), IsolationMode.ISOLATED,
            new ResponseSender(outBuilder, call))) {
      ByteString volumeUuid = session.getVolumeUuid();
      call.addCancelListener(OperationMetrics.getInstance().startTimer(
              FileSystemOperation.RENAME, session.getVolumeUuidText(),
              session.getClusterName()));

      AccessContext access = accessResolver.createContext(call.getClientIdentity(), call, volumeUuid,
              arg.getVolumeUuidBytes(), false, session.isAccessible(), session.getVolumeIds());

      FileResolver fileResolverSource = new FileResolver(
              session, pathSource, call.getRequestId());
      FileResolver fileResolverTarget = new FileResolver(
              session, pathTarget, null);

      AccessChecker.checkPath(fileResolverSource.getPathEntries(), access);
      AccessChecker.checkPath(fileResolverTarget.getPathEntries(), access);

      // getattr
      fileResolverSource.checkExists();
      FileMetadataRecord cfg = fileResolverSource.getFile();

      // The deleted-by id is a Long: null is checked first, because comparing it with the long
      // request id unboxes it.
      if (cfg.getDeletedByRpcRequestId() == null || cfg.getDeletedByRpcRequestId() != call.getRequestId()) {
        boolean snapVersionSrcEquals = (fileResolverSource.getSnapshotVersion() ==
                session.getSnapshotVersion()) &&
                (fileResolverTarget.getSnapshotVersion() ==
                        session.getSnapshotVersion());

        // Renames are allowed only when both source and target resolve in the session's current
        // snapshot version.
        if (!snapVersionSrcEquals) {
          AccessChecker.failSnapshotNamespaceChange();
        }
        FileMetadataRecord replaced = renamer.rename(session, access,
                cfg,
                fileResolverSource.getParent(), fileResolverSource.getFileName(),
                fileResolverTarget.getParent(), fileResolverTarget.getFileName(),
                call.getRequestId(), true);
        // The moved record is always written. The replaced record, if any, is handled by forget
        // instead.
        session.writeFileRecord(cfg);
        if (replaced != null) {
          FILEDATAMODEL$FileStorageDescriptor fileStorageDescriptor =
                  storageDescriptorBuilder.forget(session, replaced);
          // forget may return null, in which case the reply carries no descriptor.
          if (fileStorageDescriptor != null) {
            outBuilder.setFileStorageDescriptor(fileStorageDescriptor);
          }
        }
      }

      // Read from the record, so a repeated request reports the stored ctime rather than a new
      // time.
      outBuilder.setTimestampRenameS(cfg.getCtimeS());
      outBuilder.setStat(cfg.toStat(0, true, false, false));
      session.commit();
    }
  }

  /**
   * Removes the directory at the path through the directory remover, stamps the parent with the
   * current time and publishes DELETE_DIRECTORY after commit. A repeat of the same request finds
   * the directory marked as deleted by its id, returns the stored mtime and commits without
   * further change.
   */
  @Override
  public void rmdir(MRCHIGHLEVEL$rmdirRequest arg, RpcCall call) throws ErrorResponseException {
    FilePath path = new FilePath(arg.getVolumeUuidBytes(), arg.getPath());

    MRCHIGHLEVEL$rmdirResponse$Builder outBuilder = MRCHIGHLEVEL$rmdirResponse.newBuilder();

    try (MetadataSession session = sessionFactory.openVolumeForRpcWithCallback(call,
            arg.getVolumeUuidBytes(), IsolationMode.ISOLATED,
            new ResponseSender(outBuilder, call))) {
      ByteString volumeUuid = session.getVolumeUuid();
      call.addCancelListener(OperationMetrics.getInstance().startTimer(
              FileSystemOperation.RMDIR, session.getVolumeUuidText(),
              session.getClusterName()));

      AccessContext access = accessResolver.createContext(call.getClientIdentity(), call, volumeUuid,
              arg.getVolumeUuidBytes(), false, session.isAccessible(), session.getVolumeIds());
      FileResolver fileResolver = new FileResolver(
              session, path, call.getRequestId());

      AccessChecker.checkPath(fileResolver.getPathEntries(), access);
      fileResolver.checkExists();

      // get remove request
      final FileMetadataRecord cfg = fileResolver.getFile();

      // Same-request check as in rename. The null test guards the Long unboxing in the comparison.
      if (cfg.getDeletedByRpcRequestId() != null && cfg.getDeletedByRpcRequestId() == call.getRequestId()) {
        // same request, nothing to do
        outBuilder.setNewMtimeS(cfg.getMtimeS());
        session.commit();
        return;
      } else if (fileResolver.getSnapshotVersion() !=
              session.getSnapshotVersion()) {
        AccessChecker.failSnapshotNamespaceChange();
      }

      // rmdir
      final long newMtimeS = TimeSync.currentTimeSeconds();
      // The request id is stored by the remover, which is what lets a repeat of this call take the
      // early return above.
      directoryRemover.removeDirectory(session, access,
              fileResolver.getFileName(), cfg,
              fileResolver.getParent(), newMtimeS, call.getRequestId());
      outBuilder.setNewMtimeS(newMtimeS);
      session.commit();

      // Published after commit, using the id of the removed directory's record.
      if (changeNotifier.isEnabled()) {
        changeNotifier.publish(new FileChangeEvent(
                EventType.DELETE_DIRECTORY,
                sessionFactory,
                arg.getVolumeUuidBytes(),
                cfg.getId(),
                access
        ));
      }
    }
  }

  /**
   * Applies the attributes from stbuf that toSet selects, and returns the new stat. The helper's
   * boolean becomes permissionsHaveNarrowedForUser, and the obsolete mtime field carries the
   * record's ctime.
   */
  @Override
  public void setattr(MRCHIGHLEVEL$setattrRequest arg, RpcCall call) {
    FilePath path = new FilePath(arg.getVolumeUuidBytes(),
            arg.getPath());

    MRCHIGHLEVEL$setattrResponse$Builder outBuilder = MRCHIGHLEVEL$setattrResponse.newBuilder();

    try (MetadataSession session = sessionFactory.openVolumeForRpcWithCallback(call,
            arg.getVolumeUuidBytes(), IsolationMode.ISOLATED,
            new ResponseSender(outBuilder, call))) {
      ByteString userIdBytes = session.getVolumeUuid();
      call.addCancelListener(OperationMetrics.getInstance().startTimer(
              FileSystemOperation.SETATTR, session.getVolumeUuidText(),
              session.getClusterName()));

      // resolve file
      AccessContext access = accessResolver.createContext(call.getClientIdentity(), call, userIdBytes,
              arg.getVolumeUuidBytes(), false, session.isAccessible(), session.getVolumeIds());

      FileResolver fileResolver = new FileResolver(session, path, null);
      AccessChecker.checkPath(fileResolver.getPathEntries(), access);
      fileResolver.checkExists();

      // Same snapshot rule as removexattr: no changes to older snapshot versions or to the
      // snapshot root.
      boolean snapVersionEquals = (fileResolver.getSnapshotVersion() == session.getSnapshotVersion());
      // snapshot root dir can only be read
      if (!snapVersionEquals || (fileResolver.getFile().getId() == session.getSnapshotRootId())) {
        AccessChecker.denySnapshotAttributeChange();
      }

      FileMetadataRecord cfg = fileResolver.getFile();

      boolean chmodPerformedByRoot = attributeSetter.setAttributes(
              session, access, cfg, arg.getToSet(), arg.getStbuf(),
              true);

      // The record is written once, after the helper has applied every selected attribute.
      session.writeFileRecord(cfg);

      outBuilder
              .setPermissionsHaveNarrowedForUser(chmodPerformedByRoot)
              .setOBSOLETENewMtimeS(cfg.getCtimeS())
              .setStat(AccessChecker.toStat(cfg, access));

      session.commit();
    }
  }

  /**
   * Sets every key/value pair in the request with its own flags, all stamped with one ctime taken
   * before the loop, then writes the record once. An empty volume or path is rejected before any
   * session opens.
   */
  @Override
  public void setxattrs(MRCHIGHLEVEL$setxattrsRequest arg, RpcCall call) {
    RpcChecks.checkArgument(!arg.getVolumeUuidBytes().isEmpty() && !arg.getPath().isEmpty(),
            "volumeUuid and path must be set");
    FilePath path = new FilePath(
            arg.getVolumeUuidBytes(), arg.getPath());

    MRCHIGHLEVEL$setxattrsResponse$Builder outBuilder = MRCHIGHLEVEL$setxattrsResponse.newBuilder();

    try (MetadataSession session = sessionFactory.openVolumeForRpcWithCallback(call,
            arg.getVolumeUuidBytes(), IsolationMode.ISOLATED,
            new ResponseSender(outBuilder, call))) {
      ByteString userId = session.getVolumeUuid();
      call.addCancelListener(OperationMetrics.getInstance().startTimer(
              FileSystemOperation.SETXATTR, session.getVolumeUuidText(),
              session.getClusterName()));

      // resolve file
      AccessContext access = accessResolver.createContext(call.getClientIdentity(), call, userId,
              arg.getVolumeUuidBytes(), false, session.isAccessible(), session.getVolumeIds());

      FileResolver fileResolver = new FileResolver(session, path, null);
      AccessChecker.checkPath(fileResolver.getPathEntries(), access);
      fileResolver.checkExists();

      boolean snapVersionEquals = (fileResolver.getSnapshotVersion() == session.getSnapshotVersion());
      // snapshot root dir can only be read
      if (!snapVersionEquals ||
              (fileResolver.getFile().getId() == session.getSnapshotRootId())) {
        AccessChecker.denySnapshotAttributeChange();
      }

      FileMetadataRecord cfg = fileResolver.getFile();

      long ctimeS = TimeSync.currentTimeSeconds();
      // If any attribute fails, the exception leaves the loop before the record is written or the
      // session committed.
      for (MRCLOWLEVEL$XattrKeyValue lxattr : arg.getKeyValueList()) {
        xattrSetter.setXattr(session, access, cfg,
                lxattr.getNameBytes(),
                lxattr.getValue(),
                lxattr.getFlags(), ctimeS);
      }

      session.writeFileRecord(cfg);

      outBuilder.setNewCtimeS(ctimeS);
      session.commit();
    }
  }

  /**
   * Creates a symlink at linkPath pointing to the request's target path. The helper returns the
   * stat, and the parent's mtime is reported. Unlike mkdir, the resolver's snapshot version is
   * passed unchanged rather than turned into 0 when it is current.
   */
  @Override
  public void symlink(MRCHIGHLEVEL$symlinkRequest arg, RpcCall call) throws ErrorResponseException {
    FilePath path = new FilePath(
            arg.getVolumeUuidBytes(), arg.getLinkPath());

    MRCHIGHLEVEL$symlinkResponse$Builder outBuilder = MRCHIGHLEVEL$symlinkResponse.newBuilder();

    try (MetadataSession session = sessionFactory.openVolumeForRpcWithCallback(call,
            arg.getVolumeUuidBytes(), IsolationMode.ISOLATED,
            new ResponseSender(outBuilder, call))) {
      ByteString volumeUuid = session.getVolumeUuid();
      call.addCancelListener(OperationMetrics.getInstance().startTimer(
              FileSystemOperation.SYMLINK, session.getVolumeUuidText(),
              session.getClusterName()));

      AccessContext access = accessResolver.createContext(call.getClientIdentity(), call, volumeUuid,
              arg.getVolumeUuidBytes(), false, session.isAccessible(), session.getVolumeIds());
      FileResolver fileResolver = new FileResolver(session, path, null);

      AccessChecker.checkPath(fileResolver.getPathEntries(), access);

      MRCLOWLEVEL$Stat stat = symlinkCreator.createSymlink(
              session, access,
              arg.getTargetPath(),
              fileResolver.getParent(), fileResolver.getFileName(),
              fileResolver.getSnapshotVersion(), call.getRequestId());

      // The parent mtime is read after the helper ran, so it reflects the parent record as the
      // helper left it.
      outBuilder.setNewMtimeS(fileResolver.getParent().getMtimeS())
              .setStat(stat);

      session.commit();
    }
  }

  /**
   * Removes one name of a file. A repeat of the same request returns the stored mtime unchanged.
   * Otherwise the unlinker drops the name, and the file is forgotten when no links remain.
   * DELETE_FILE is published after commit.
   */
  @Override
  public void unlink(MRCHIGHLEVEL$unlinkRequest arg, RpcCall call
  ) throws ErrorResponseException {
    FilePath path = new FilePath(arg.getVolumeUuidBytes(), arg.getPath());

    MRCHIGHLEVEL$unlinkResponse$Builder outBuilder = MRCHIGHLEVEL$unlinkResponse.newBuilder();

    try (MetadataSession session = sessionFactory.openVolumeForRpcWithCallback(
            call,
            arg.getVolumeUuidBytes(), IsolationMode.ISOLATED,
            new ResponseSender(outBuilder, call))) {
      ByteString volumeUuid = session.getVolumeUuid();
      call.addCancelListener(OperationMetrics.getInstance().startTimer(
              FileSystemOperation.UNLINK, session.getVolumeUuidText(),
              session.getClusterName()));

      AccessContext access = accessResolver.createContext(call.getClientIdentity(), call, volumeUuid,
              arg.getVolumeUuidBytes(), false, session.isAccessible(), session.getVolumeIds());
      FileResolver fileResolver = new FileResolver(
              session, path, call.getRequestId());

      AccessChecker.checkPath(fileResolver.getPathEntries(), access);
      fileResolver.checkExists();

      // unlink
      final FileMetadataRecord cfg = fileResolver.getFile();

      // A deleted-by id equal to this request's id means the unlink already happened. Only the
      // stored mtime is returned.
      if (cfg.getDeletedByRpcRequestId() != null && cfg.getDeletedByRpcRequestId() == call.getRequestId()) {
        // same request, nothing to do
        outBuilder.setNewMtimeS(cfg.getMtimeS());
        session.commit();
        return;
      } else if (fileResolver.getSnapshotVersion() != session.getSnapshotVersion()) {
        // Unlinking in an older snapshot version is refused.
        AccessChecker.failSnapshotNamespaceChange();
      }

      final long newMtimeS = TimeSync.currentTimeSeconds();
      unlinker.unlinkFile(session, access,
              fileResolver.getFileName(), cfg,
              fileResolver.getParent(), newMtimeS, call.getRequestId());
      // With no links left, the record is forgotten instead of written, and any descriptor forget
      // returns goes into the reply. With links remaining, only the reduced record is written.
      if (cfg.hasNoLinks()) {
        FILEDATAMODEL$FileStorageDescriptor fileStorageDescriptor =
                storageDescriptorBuilder.forget(session, cfg);
        if (fileStorageDescriptor != null) {
          outBuilder.setFileStorageDescriptor(fileStorageDescriptor);
        }
      } else {
        session.writeFileRecord(cfg);
      }
      outBuilder.setNewMtimeS(newMtimeS);

      session.commit();
      // The event names the file's id even when other links to it remain.
      if (changeNotifier.isEnabled()) {
        changeNotifier.publish(new FileChangeEvent(
                EventType.DELETE_FILE,
                sessionFactory,
                arg.getVolumeUuidBytes(),
                cfg.getId(),
                access
        ));
      }
    }
  }

  /**
   * Checks permissions without changing anything. Flag bit 4 is checked as mode 1, bit 2 as mode
   * 2, bit 1 as mode 32, and bit 8 as a modify-entry check against the parent. Example: flags 6
   * checks modes 1 and 2. Each check also runs the snapshot check when the file lies in an older
   * snapshot version, and flags 0 only verifies the path and existence.
   */
  @Override
  public void access(MRCHIGHLEVEL$accessRequest arg, RpcCall call) throws ErrorResponseException {
    FilePath path = new FilePath(arg.getVolumeUuidBytes(), arg.getPath());

    try (MetadataSession session = sessionFactory.openVolumeForRpc(call,
            arg.getVolumeUuidBytes(), IsolationMode.ISOLATED)) {
      ByteString userIdBytes = session.getVolumeUuid();
      call.addCancelListener(OperationMetrics.getInstance().startTimer(
              FileSystemOperation.ACCESS, session.getVolumeUuidText(),
              session.getClusterName()));

      // resolve file
      AccessContext access = accessResolver.createContext(call.getClientIdentity(), call, userIdBytes,
              arg.getVolumeUuidBytes(), true, session.isAccessible(), session.getVolumeIds());
      FileResolver fileResolver = new FileResolver(session, path, null);
      AccessChecker.checkPath(fileResolver.getPathEntries(), access);

      FileMetadataRecord cfg = fileResolver.getFile();

      fileResolver.checkExists();

      boolean snapEquals = (fileResolver.getSnapshotVersion() == session.getSnapshotVersion());

      assert (cfg != null);
      if (arg.getFlags() != 0) {
        // read
        if ((arg.getFlags() & 4) != 0) {
          if (!snapEquals) {
            AccessChecker.checkSnapshotAccess(1);
          }
          AccessChecker.checkPermission(cfg, access, 1);
        }
        // write
        if ((arg.getFlags() & 2) != 0) {
          if (!snapEquals) {
            AccessChecker.checkSnapshotAccess(2);
          }
          AccessChecker.checkPermission(cfg, access, 2);
        }
        // execute
        if ((arg.getFlags() & 1) != 0) {
          if (!snapEquals) {
            AccessChecker.checkSnapshotAccess(32);
          }
          AccessChecker.checkPermission(cfg, access, 32);
        }
        if ((arg.getFlags() & 8) != 0) {
          if (!snapEquals) {
            AccessChecker.failSnapshotNamespaceChange();
          }
          AccessChecker.checkModifyEntry(cfg, fileResolver.getParent(), access);
        }
      }
    }
    // The empty default reply is sent only after every requested check has passed; a failing check
    // throws before it.
    sendResponse(call, MRCHIGHLEVEL$accessResponse.getDefaultInstance());
  }

  /**
   * Renews a batch of capabilities and gives each one its own result entry. An unparsable id or a
   * bad signature becomes a permanent error for that entry, and the loop continues. Every
   * capability must come from one volume. The reply is sent after the session is closed.
   */
  @Override
  public void renew_multiple_credentials(MRCHIGHLEVEL$RenewMultipleCredentialsRequest arg, RpcCall call) {
    call.addCancelListener(OperationMetrics.getInstance().startTimer(
            FileSystemOperation.RENEWCREDENTIALS, null, null));

    // updateAtime is the inverse of the request's no-atime flag and is passed to each renewal.
    boolean updateAtime = !arg.getNoAtimeUpdate();
    ClientIdentity clientIdentity = call.getClientIdentity();

    MRCHIGHLEVEL$RenewMultipleCredentialsResponse$Builder outBuilder =
            MRCHIGHLEVEL$RenewMultipleCredentialsResponse.newBuilder();

    // The session is opened lazily from the first valid global file id and shared by all later
    // entries. It is closed in finally rather than try-with-resources because its creation waits
    // for that first id.
    MetadataSession session = null;
    EncryptionKeyProvider encryptionKeyProvider = null;
    try {
      for (FILEDATAMODEL$FileAccessCapability fileAccessCapability : arg.getFileAccessCapabilityList()) {
        GlobalFileIdBytes globalFileId;
        try {
          // An ErrorResponseException from the id parser becomes an INVALID_GLOBAL_FILE_ID entry,
          // and the loop moves on. Any other exception ends the whole call.
          globalFileId = new GlobalFileIdBytes(
                  fileAccessCapability.getGlobalFileIdBytes());
        } catch (Exception caught) {
          // the callee throws its ErrorResponseException unchecked
          if (!(caught instanceof ErrorResponseException)) {
            throw caught;
          }
          ErrorResponseException e = (ErrorResponseException) caught;
          outBuilder.addRenewedCredentials(MRCHIGHLEVEL$RenewedCredentials.newBuilder().setFileIdBytes(fileAccessCapability.getGlobalFileIdBytes()).setPermanentError(MRCHIGHLEVEL$RenewedCredentialsError.INVALID_GLOBAL_FILE_ID));
          continue;
        }

        if (session == null) {
          session = sessionFactory.openVolumeForRpc(call, globalFileId.getVolumeUuidBytes(),
                  IsolationMode.NON_ISOLATED);
          encryptionKeyProvider = new EncryptionKeyProvider(tokenSource, globalFileId.getVolumeUuidBytes());
        } else {
          // A capability from a different volume fails the whole request, not just its own entry.
          RpcChecks.checkArgument(session.getVolumeUuid().equals(globalFileId.getVolumeUuidBytes()),
                  "Renew multiple capabilities does not work for capabilies of different volumes such as %s and %s",
                  session.getVolumeName().toStringUtf8(),
                  globalFileId.getVolumeUuidBytes().toStringUtf8());
        }

        SignedCapability capability =
                new SignedCapability(capabilityKeyStore, fileAccessCapability);
        // Bad signatures are reported per entry as INVALID_SIGNATURE, and no renewal is attempted
        // for them.
        if (!capability.hasValidSignature()) {
          outBuilder.addRenewedCredentials(MRCHIGHLEVEL$RenewedCredentials.newBuilder().setFileIdBytes(fileAccessCapability.getGlobalFileIdBytes()).setPermanentError(MRCHIGHLEVEL$RenewedCredentialsError.INVALID_SIGNATURE));
          continue;
        }

        // READ_ONLY capabilities are renewed with access type 0; every other mode uses 2.
        int accessType = fileAccessCapability.getAccessMode() ==
                FILEDATAMODEL$FileAccessCapability$Mode.READ_ONLY ?
                0 : 2;

        MRCHIGHLEVEL$RenewedCredentials$Builder renewedCreds =
                MRCHIGHLEVEL$RenewedCredentials.newBuilder().setFileIdBytes(fileAccessCapability.getGlobalFileIdBytes());
        // The handler fills renewedCreds in place, and the builder is then added to the reply.
        renewCredentialsHandler.refreshCapability(session,
                globalFileId.getLocalFileId(), fileAccessCapability,
                accessType, clientIdentity, updateAtime, encryptionKeyProvider, renewedCreds);

        outBuilder.addRenewedCredentials(renewedCreds);
      }
    } finally {
      if (null != session) {
        session.close();
      }
    }
    sendResponse(call, outBuilder);
  }

  @Override
  @SneakyThrows
  public void update_file_size(MRCHIGHLEVEL$UpdateFileSizeRequest arg, RpcCall call) {
    // Negative sizes are rejected before the capability is even checked.
    RpcChecks.checkArgument(arg.getFileSizeRecord().getLogicalSizeInBytes() >= 0,
            "Invalid file size: %s", arg.getFileSizeRecord());
    MRCHIGHLEVEL$UpdateFileSizeResponse$Builder outBuilder =
            MRCHIGHLEVEL$UpdateFileSizeResponse.newBuilder();
    // check file capabilities
    ByteString globalFileIdBytes = arg.getAccessCapability().getGlobalFileIdBytes();
    // The capability must carry a write mode; the session opens only after that passes.
    checkCapability(arg.getAccessCapability(), true);
    GlobalFileIdBytes globalFileId = new GlobalFileIdBytes(globalFileIdBytes);
    try (MetadataSession session = sessionFactory.openVolumeForRpc(call,
            globalFileId.getVolumeUuidBytes(), IsolationMode.ISOLATED)) {
      call.addCancelListener(OperationMetrics.getInstance().startTimer(
              FileSystemOperation.UPDATEFILESIZE, session.getVolumeUuidText(),
              session.getClusterName()));

      FileMetadataRecord cfg = session.getFileById(globalFileId.getLocalFileId());

      if (cfg == null) {
        throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_ENOENT,
                "file '" + globalFileIdBytes.toStringUtf8() + "' does not exist");
      }

      // Only regular files have sizes to update. Other types get EINVAL, missing ones ENOENT.
      if (cfg.getType() != FileType.FILE) {
        throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EINVAL,
                "file '" + globalFileIdBytes.toStringUtf8() +
                        "' is not a file (type = " + cfg.getType() + ")");
      }

      boolean changed = false;
      // Mtime is applied only when the session is not accessible, and a supplied new mtime must
      // then be positive.
      boolean updateMtime = !session.isAccessible();
      if (updateMtime && arg.hasNewMtimeS()) {
        RpcChecks.checkArgument(arg.getNewMtimeS() > 0, "new_mtime must not be 0: %s", arg);
        cfg.setMtimeS(arg.getNewMtimeS());
        changed = true;
      }

      // A restored erasure-coded file has its entry flagged and written right away, independently
      // of the size logic.
      if (arg.getRestoredEcFile()) {
        FileEntry entry = session.getFileAttributes(globalFileId.getLocalFileId());
        entry.setEcRestored(true);
        session.writeFileEntry(cfg, entry);
      }

      // Catch-up offsets are always added, but caught-up offsets are removed only when the
      // reported layout version equals the stored one. A report made against another layout
      // version therefore leaves the stored offsets untouched. The entry is written only if an add
      // or a remove reported a change.
      if (arg.hasEcCatchupRecord()) {
        FileEntry entry = session.getFileAttributes(globalFileId.getLocalFileId());
        boolean mightNeedInvalidation = false;
        SegmentLayout segmentLayout = entry.getSegmentLayout();
        for (Long offsetToCatchup : arg.getEcCatchupRecord().getSegmentOffsetsToCatchupList()) {
          mightNeedInvalidation |= segmentLayout.addCatchupOffset(offsetToCatchup);
        }
        long reportedFileLayoutVersion = arg.getEcCatchupRecord().getFileLayoutVersion();
        if (segmentLayout.getFileLayoutVersion() == reportedFileLayoutVersion) {
          for (Long caughtUpOffset : arg.getEcCatchupRecord().getCatchedUpSegmentOffsetsList()) {
            mightNeedInvalidation |= segmentLayout.removeCatchupOffset(caughtUpOffset);
          }
        }
        if (mightNeedInvalidation) {
          session.writeFileEntry(cfg, entry);
        }
      }

      if (arg.getFileSizeRecord().hasLogicalSizeInBytes()) {
        // A size without a truncate epoch cannot be ordered against other reports, so it fails
        // with EINVAL.
        if (!arg.getFileSizeRecord().hasTruncateEpoch()) {
          throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EINVAL,
                  "missing truncate epoch in OSDWriteResponse");
        }
        long truncateEpoch = arg.getFileSizeRecord().getTruncateEpoch();
        // With stored epoch 3 and stored size 800: epoch 2 is ignored. Epoch 3 reporting 500 with
        // unchanged allocated sizes is ignored as outdated. Epoch 3 reporting 900 raises the size
        // to 900. Epoch 4 reporting 500 sets 500, provided epoch 4 was issued.
        if (truncateEpoch >= cfg.getTruncateEpoch()) {
          boolean truncated = truncateEpoch > cfg.getTruncateEpoch();
          Collection<MRCDATAMODEL$SystemAttributes$AllocatedSizeRecord> recordedSizes = null;
          if (!arg.getFileSizeRecord().getAllocatedSizeRecordList().isEmpty()) {
            Collection<MRCDATAMODEL$SystemAttributes$AllocatedSizeRecord>
                    sizes = toProtoAllocatedSizes(
                            arg.getFileSizeRecord().getAllocatedSizeRecordList());
            // Allocated sizes replace the stored ones only when they differ from them. Otherwise
            // recordedSizes stays null and the stored sizes are kept.
            if (cfg.differsFromAllocatedSizeRecords(sizes)) {
              // Sizes are only updated if measured for the same physical/logical sizes,
              // otherwise they are not valid anymore
              recordedSizes = sizes;
            }
          }
          long logicalFileSizeInBytes = arg.getFileSizeRecord().getLogicalSizeInBytes();
          if (!truncated && (logicalFileSizeInBytes < cfg.getSize()) && recordedSizes == null) {
            // It's possible that an old version of the file size arrives
            // after a truncate call update the file size. This can be ignored.
            if (Logging.isDebug()) {
              Logging.logMessage(Logging.LEVEL_DEBUG, this,
                      "received update for outdated file size: " + logicalFileSizeInBytes +
                              ", current file size=" + cfg.getSize());
            }
          } else {
            // Epochs above the issued counter are counted, logged and rejected. The exception
            // leaves before anything is written or committed.
            if (cfg.getIssuedTruncateEpoch() < truncateEpoch) {
              inconsistentTruncateEpochMetric.increment();
              Logging.logMessage(Logging.LEVEL_WARN, this,
                      "Invalid file size update rejected! The truncate epoch %d was never issued by the metadata service (latest:%d). The file size of %s is inconsistent.",
                      truncateEpoch, cfg.getIssuedTruncateEpoch(), globalFileIdBytes.toStringUtf8());
              throw new ErrorResponseException(RPC$ErrorType.INCONSISTENT_FILESIZE,
                      "Invalid file size update rejected! The truncate epoch %d was never issued by the metadata service (latest:%d). The file size of %s is inconsistent.",
                      truncateEpoch, cfg.getIssuedTruncateEpoch(), globalFileIdBytes.toStringUtf8());
            }
            cfg.setTruncateEpoch(truncateEpoch);
            long oldFileSize = cfg.getSize();
            // At the same epoch the size only grows; after a truncate the reported size wins even
            // when smaller. Example: old size 800, same epoch, report 700 with new allocated sizes
            // keeps 800; a larger epoch with 700 gives 700.
            cfg.setSize(!truncated && logicalFileSizeInBytes <= oldFileSize ? oldFileSize : logicalFileSizeInBytes);
            // Captured before the records are replaced, so addFileBlocks receives the size and
            // allocated sizes from before this update alongside the updated record.
            Collection<MRCDATAMODEL$SystemAttributes$AllocatedSizeRecord> oldSegmentSizes = cfg.getAllocatedSizeRecords();
            if (recordedSizes != null) {
              cfg.setAllocatedSizeRecords(recordedSizes);
            }
            if (updateMtime && arg.hasNewMtimeS()) {
              long newMtimeS = arg.getNewMtimeS();
              cfg.setCtimeS(newMtimeS);
              cfg.setMtimeS(newMtimeS);
              outBuilder.setNewMtimeS(newMtimeS);
            } else {
              // Without an applied mtime the reply carries 0.
              outBuilder.setNewMtimeS(0);
            }
            changed = true;
            session.addFileBlocks(cfg,
                    session.getFileAttributes(globalFileId.getLocalFileId()),
                    oldFileSize, oldSegmentSizes);
          }
        } else {
          if (Logging.isDebug()) {
            // It's possible that an old file size update arrives
            // after a truncate call update the file size. This can be ignored.
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "received file size update w/ outdated epoch: " + truncateEpoch +
                            ", current epoch=" + cfg.getTruncateEpoch());
          }
        }
      }
      // The record is written only if mtime or size changed. A report that was ignored still
      // commits, which stores any erasure-coding entry changes made above.
      if (changed) {
        session.writeFileRecord(cfg);
      }
      session.commit();
      // CHANGE_FILE is published after commit, without an access context, and only when the record
      // changed.
      if (changeNotifier.isEnabled() && changed) {
        changeNotifier.publish(new FileChangeEvent(
                EventType.CHANGE_FILE,
                sessionFactory,
                globalFileId.getVolumeUuidBytes(),
                cfg.getId()));
      }
    }

    sendResponse(call, outBuilder);
  }

  /**
   * Truncates through a write capability. Growing is refused while the owner or group is over
   * quota on any of the space units. A truncate to 0 whose creation-to-current snapshot range is
   * live creates a new file version, as open does for truncate, and returns a full open reply. Any
   * other truncate only raises the issued truncate epoch, optionally clearing the security
   * capabilities, so that size reports with the new epoch pass update_file_size.
   */
  @Override
  public void ftruncate(MRCHIGHLEVEL$FTruncateRequest arg, RpcCall call) throws ErrorResponseException {
    checkCapability(arg.getAccessCapability(), true);
    GlobalFileIdBytes globalFileId = new GlobalFileIdBytes(
            arg.getAccessCapability().getGlobalFileIdBytes());

    MRCHIGHLEVEL$FTruncateResponse$Builder outBuilder = MRCHIGHLEVEL$FTruncateResponse.newBuilder();

    try (MetadataSession session = sessionFactory.openVolumeForRpcWithCallback(call,
            globalFileId.getVolumeUuidBytes(), IsolationMode.ISOLATED,
            new ResponseSender(outBuilder, call))) {
      // The record is looked up before the timer starts, and the ENOENT check comes after it, so a
      // missing file is still timed.
      FileMetadataRecord record = session.getFileById(globalFileId.getLocalFileId());
      call.addCancelListener(OperationMetrics.getInstance().startTimer(
              FileSystemOperation.FTRUNCATE, session.getVolumeUuidText(),
              session.getClusterName()));
      if (record == null) {
        throw new ErrorResponseException(RpcChecks.posixError(
                RPC$POSIXErrno.POSIX_ERROR_ENOENT,
                "file '" + arg.getAccessCapability().getGlobalFileId() + "' does not exist"));
      }

      // Quota is consulted only when growing. Example: new size 10 on a 5-byte file checks quota;
      // shrinking it to 3 does not.
      if (record.getSize() < arg.getNewFileSize() &&
              quotaChecker.isOverQuota(quotaSpaceUnits,
                      record.getOwnerBytes(),
                      record.getGroupBytes(),
                      session.getVolumeUuid(),
                      session.getVolumeName(),
                      EnumSet.allOf(DIRREGISTRY$DeviceHardwareType.class))) {
        throw new ErrorResponseException(RPC$ErrorType.OUT_OF_QUOTA,
                "Truncate aborted because the requested new file size exceeds the disk space quota limit.");
      }

      // A zero-length truncate of a live range replaces the old record with a fresh version, and
      // the old one is moved aside through moveFile.
      if (arg.getNewFileSize() == 0 && session.isRangeLive(record.getCreatedAtSnapshotVersion(),
              session.getSnapshotVersion())) {
        long mtimeS = TimeSync.currentTimeSeconds();
        FileMetadataRecord newRecord = fileCreator.truncateFile(session, record, mtimeS, call.getRequestId());

        InetAddress clientAddress = call.getClientIdentity().getClientAddress().getAddress();
        OpenResult res = fileCreator.openFile(session.getStore(), newRecord,
                arg.getNewFileSize(), clientAddress, call, new EncryptionKeyProvider(tokenSource, session.getVolumeName()));
        FileCreateRequest ioPolicy = res.getPlacement();
        FileEntry newEntry = res.getLayoutMetadata();
        FileLayoutBuilder fileStorageDescriptorBuilder = res.getDescriptor();
        // The capability is issued for the new record and entry with access allowed, since the
        // write capability was already verified.
        fileStorageDescriptorBuilder.setAccessCapability(
                fileCreator.issueCapability(session, newRecord, newEntry, true));
        session.moveFile(record, newRecord, newEntry);
        session.writeFileAttributes(newRecord, newEntry);
        // forAddress is given a null InetAddress to build a context with no client address. The
        // cast selects the InetAddress overload.
        MRCLOWLEVEL$Stat stat = AccessChecker.toStat(newRecord, AccessContext.forAddress((InetAddress) null));

        MRCLOWLEVEL$openResponse$Builder openResponseBuilder = MRCLOWLEVEL$openResponse.newBuilder()
                .setNewMtimeS(mtimeS).setFileWasCreated(true).setFileStorageDescriptor(fileStorageDescriptorBuilder.build())
                .setEffectiveIoPolicy(ioPolicy.toIoPolicy()).setStat(stat)
                .setTruncateEpoch(newRecord.getIssuedTruncateEpoch())
                .addAllAllocatedSizeRecord(toLowLevelAllocatedSizes(newRecord.getAllocatedSizeRecords()))
                .setFileName(newRecord.getFileName()).setParentId(newRecord.getParentId())
                .addAllLinks(record.getLinkNames());
        if (newRecord.getEncryptionContext() != null) {
          openResponseBuilder.setEncryptionContext(newRecord.getEncryptionContext());
        }

        // The nested open reply and the outer truncate epoch both carry the new version's issued
        // epoch.
        outBuilder.setOpenResponse(openResponseBuilder).setTruncateEpoch(newRecord.getIssuedTruncateEpoch());
      } else {
        // Example: issued epoch 6 becomes 7, and 7 is returned. update_file_size then accepts
        // reports with epoch 7.
        final long newEpoch = record.getIssuedTruncateEpoch() + 1L;
        record.setIssuedTruncateEpoch(newEpoch);
        if (arg.getClearSpecialCapabilities()) {
          record.clearSecurityCapabilities();
        }
        session.writeFileRecord(record);

        outBuilder.setTruncateEpoch(newEpoch);
      }

      session.commit();
    }
  }

  /**
   * Returns the file's layout with a refreshed capability. Given an offset, it first makes sure a
   * segment covers that offset, adding one when needed. Segment 0 is the current segment; the
   * later ones are scanned in order, and the new layout is rebuilt by copying segments up to the
   * first gap before the offset, where the placed segment is inserted. A write capability is
   * required only when an offset is given, and every successful path commits once, directly or
   * inside fillSegmentResponse.
   */
  @Override
  public void get_or_create_segment(MRCHIGHLEVEL$GetOrCreateSegmentRequest arg, RpcCall call) throws ErrorResponseException {
    checkCapability(arg.getAccessCapability(), arg.hasOffset());

    GlobalFileIdBytes globalFileId =
            new GlobalFileIdBytes(arg.getAccessCapability().getGlobalFileIdBytes());
    MRCHIGHLEVEL$GetOrCreateSegmentResponse$Builder outBuilder
            = MRCHIGHLEVEL$GetOrCreateSegmentResponse.newBuilder();

    try (MetadataSession session = sessionFactory.openVolumeForRpcWithCallback(call,
            globalFileId.getVolumeUuidBytes(), IsolationMode.ISOLATED,
            new ResponseSender(outBuilder, call))) {
      call.addCancelListener(OperationMetrics.getInstance().startTimer(
              FileSystemOperation.GETSEGMENT, session.getVolumeUuidText(),
              session.getClusterName()));
      final long fileId = globalFileId.getLocalFileId();
      // The entry comes from getDeletedFileAttributes. A null entry, a null layout, a missing
      // record, a directory or any other non-file type each end the call with an error.
      final FileEntry entry = session.getDeletedFileAttributes(fileId);
      if (entry == null) {
        throw new ErrorResponseException(
                RPC$POSIXErrno.POSIX_ERROR_ENOENT,
                "file '%d' does not exist", fileId);
      }

      MRCDATAMODEL$FileLayout fileLayout = entry.getFileLayout();

      if (fileLayout == null) {
        throw new ErrorResponseException(
                RPC$POSIXErrno.POSIX_ERROR_ENOENT,
                "file '%d' does not exist", fileId);
      }

      FileMetadataRecord record = session.getFileById(fileId);

      if (record == null) {
        throw new ErrorResponseException(
                RPC$POSIXErrno.POSIX_ERROR_ENOENT,
                "file '%d' does not exist", fileId);
      }
      if (record.getType() == FileType.DIRECTORY) {
        throw new ErrorResponseException(
                RPC$POSIXErrno.POSIX_ERROR_EISDIR,
                "file '%d' is a directory", fileId);
      }

      if (record.getType() != FileType.FILE) {
        throw new ErrorResponseException(
                RPC$POSIXErrno.POSIX_ERROR_EINVAL,
                "file '%d' is no regular file", fileId);
      }

      // A key provider is built only when an offset is given, because only that path may place a
      // new segment.
      EncryptionKeyProvider encryptionKeyProvider = arg.hasOffset() ?
              new EncryptionKeyProvider(tokenSource, globalFileId.getVolumeUuidBytes()) : null;

      // Storage layout, segment parameters and encryption context come from the record, and the
      // layout itself comes from the entry.
      FileLayoutBuilder fileStorageDescriptorBuilder =
              new FileLayoutBuilder(encryptionKeyProvider)
                      .setLayoutParameters(record.getSegmentCreationParameters())
                      .setStorageLayout(record.getStorageLayout())
                      .setEncryptionContext(record.getEncryptionContext());

      if (arg.hasOffset()) {
        assert encryptionKeyProvider != null;
        // unlimited mode - need to grow the file layout
        MRCDATAMODEL$Segment currentSegment = fileLayout.getSegment(0);
        assert currentSegment.getLength() > 0: "Invalid client request for creating a new segment behind an unlimited segment: " + arg;

        if (currentSegment.getLength() == 0) {
          fillSegmentResponse(record, arg.getAccessCapability(), session, entry,
                  fileStorageDescriptorBuilder, outBuilder);
          return;
        }

        long newLogicalFileSize = arg.getOffset();
        // Offsets inside segment 0 need no growth. Example: with length 100, offset 40 returns the
        // current layout.
        if (newLogicalFileSize < currentSegment.getLength()) {
          // no need to grow the file layout
          fillSegmentResponse(record, arg.getAccessCapability(), session, entry,
                  fileStorageDescriptorBuilder, outBuilder);
          return;
        }

        // The rebuilt layout starts as a copy of the old one with its segment list emptied, then
        // gets segment 0 back.
        MRCDATAMODEL$FileLayout$Builder newLayout =
                fileLayout.toBuilder().clearSegment();

        newLayout.addSegment(currentSegment);

        int segmentsCount = fileLayout.getSegmentCount();
        MRCDATAMODEL$Segment nextUnlimitedSquareSegment = null;
        long endOfSegmentInBytes;
        // Segment 1 is checked before the loop because it is kept as nextUnlimitedSquareSegment
        // for pickFailureDomain. An offset inside it needs no change. An offset before its start
        // gets a new segment between segments 0 and 1. Otherwise segment 1 is copied and scanning
        // continues.
        if (segmentsCount > 1) {
          nextUnlimitedSquareSegment = fileLayout.getSegment(1);
          endOfSegmentInBytes = nextUnlimitedSquareSegment.getStartOffset() +
                  nextUnlimitedSquareSegment.getLength();

          if ((nextUnlimitedSquareSegment.getStartOffset() <= newLogicalFileSize) &&
                  (newLogicalFileSize < endOfSegmentInBytes)) {
            fillSegmentResponse(record, arg.getAccessCapability(), session, entry,
                    fileStorageDescriptorBuilder, outBuilder);
            return;
          } else if (newLogicalFileSize < nextUnlimitedSquareSegment.getStartOffset()) {
            GLOBALCONFIGURATION$FailureDomainType failureDomainToUse =
                    pickFailureDomain(session.getStore(), record, fileLayout, newLogicalFileSize,
                            currentSegment, nextUnlimitedSquareSegment, call.getClientIdentity(),
                            encryptionKeyProvider, newLayout);

            // Everything from segment 1 onward follows the new segment, so the stored order stays
            // by start offset.
            newLayout.addAllSegment(fileLayout.getSegmentList().subList(1, segmentsCount));
            updateFileLayout(session, record, entry, fileLayout, newLayout, failureDomainToUse);
            fillSegmentResponse(record, arg.getAccessCapability(), session, entry,
                    fileStorageDescriptorBuilder, outBuilder);
            return;
          } else {
            newLayout.addSegment(nextUnlimitedSquareSegment);
          }
        }

        GLOBALCONFIGURATION$FailureDomainType failureDomainToUse = null;
        MRCDATAMODEL$Segment currentUnlimitedSquareSegment;
        // Example: segment 0 covers 100 bytes, segment 1 starts at 100 with length 50, and segment
        // 2 starts at 300. Offset 250 lies past segment 1, so segment 1 is copied. At i = 2, 250
        // is before 300, so a new segment is placed, the segments from 2 on are appended after it,
        // and the layout is saved.
        for (int i = 2; i < segmentsCount; i++) {
          currentUnlimitedSquareSegment = fileLayout.getSegment(i);

          endOfSegmentInBytes = currentUnlimitedSquareSegment.getStartOffset() +
                  currentUnlimitedSquareSegment.getLength();

          if ((currentUnlimitedSquareSegment.getStartOffset() <= newLogicalFileSize) &&
                  (newLogicalFileSize < endOfSegmentInBytes)) {
            fillSegmentResponse(record, arg.getAccessCapability(), session, entry,
                    fileStorageDescriptorBuilder, outBuilder);
            return;
          } else if (newLogicalFileSize < currentUnlimitedSquareSegment.getStartOffset()) {
            failureDomainToUse = pickFailureDomain(session.getStore(), record, fileLayout, newLogicalFileSize,
                    currentSegment, nextUnlimitedSquareSegment,
                    call.getClientIdentity(), encryptionKeyProvider, newLayout);

            newLayout.addAllSegment(fileLayout.getSegmentList().subList(i, segmentsCount));
            updateFileLayout(session, record, entry, fileLayout, newLayout, failureDomainToUse);
            fillSegmentResponse(record, arg.getAccessCapability(), session, entry,
                    fileStorageDescriptorBuilder, outBuilder);
            return;
          }

          newLayout.addSegment(currentUnlimitedSquareSegment);
        }

        // The offset lies past every segment, so the new segment is appended at the end.
        failureDomainToUse = pickFailureDomain(session.getStore(), record, fileLayout, newLogicalFileSize,
                currentSegment, nextUnlimitedSquareSegment,
                call.getClientIdentity(), encryptionKeyProvider, newLayout);

        updateFileLayout(session, record, entry, fileLayout, newLayout, failureDomainToUse);
        fillSegmentResponse(record, arg.getAccessCapability(), session, entry,
                fileStorageDescriptorBuilder, outBuilder);
      } else {
        // Without an offset the stored layout is returned as is, with a capability refreshed for
        // the entry's devices, and the session commits here.
        fileStorageDescriptorBuilder.setFileLayout(entry.getLayout(this.deviceRegistry.getDeviceTable()));

        fileStorageDescriptorBuilder.setAccessCapability(
                renewCredentialsHandler.capabilityFor(record, arg.getAccessCapability(), session,
                        entry.getDeviceIds()));

        fileStorageDescriptorBuilder.fillResponse(outBuilder);

        session.commit();
      }
    }
  }

  /**
   * Builds a placement context sized from segment 0 and places one new segment at the aligned
   * start for newLogicalFileSize. The segment is appended to newLayout, and the method returns its
   * effective failure-domain spread, or null when it has none. Callers must already have copied
   * every preceding segment into newLayout, because the segment is appended in order.
   */
  private GLOBALCONFIGURATION$FailureDomainType pickFailureDomain(
          VolumeMetadataStore metadataStore, FileMetadataRecord record,
          MRCDATAMODEL$FileLayout fileLayout, long newLogicalFileSize,
          MRCDATAMODEL$Segment currentSegment,
          MRCDATAMODEL$Segment nextUnlimitedSquareSegment,
          ClientIdentity clientIdentity,
          EncryptionKeyProvider encryptionKeyProvider,
          MRCDATAMODEL$FileLayout$Builder newLayout) {
    InetAddress clientAddress = clientIdentity.getClientAddress().getAddress();
    PlacementContext2 placementCtx = ioPolicyResolver.createSegmentLayout(metadataStore, record,
            ClientContext.of(clientIdentity),
            false, currentSegment.getLength(),
            nextUnlimitedSquareSegment);

    MRCDATAMODEL$Segment$Builder newSegmentBuilder =
            segmentPlacer.createSegment(placementCtx, record,
                    fileLayout, alignOffset(currentSegment.getLength(),
                            placementCtx.getSegmentSizeBytes(),
                            newLogicalFileSize),
                    clientAddress, encryptionKeyProvider);
    newLayout.addSegment(newSegmentBuilder);

    return newSegmentBuilder.hasEffectiveFailureDomainSpread() ?
            newSegmentBuilder.getEffectiveFailureDomainSpread() : null;
  }

  /**
   * Returns the start of the segment containing offset, when the first segment has its own size
   * and each later one has sizeOfConsecutiveSegments. Examples with first 100 and later 50: offset
   * 80 gives 0, and offset 230 gives 230 - (130 % 50) = 200. When the later size is 0 or negative,
   * the first size is the step: first 100 with offset 250 gives 200.
   */
  static long alignOffset(long sizeOfFirstSegment, long sizeOfConsecutiveSegments, long offset) {
    if (offset < sizeOfFirstSegment) {
      return 0;
    }

    if (sizeOfConsecutiveSegments > 0) {
      return offset - ((offset - sizeOfFirstSegment) % sizeOfConsecutiveSegments);
    } else {
      return offset - (offset % sizeOfFirstSegment);
    }
  }

  /**
   * Installs newLayout with a version one above the old, requiring it to keep at least as many
   * segments. It merges the new failure domain into the recorded one and rewrites the file entry.
   * The old per-OSD layout-version map is captured before the layout changes, so updateFileMaps
   * receives both the old and the new map.
   */
  private static void updateFileLayout(
          MetadataSession session,
          FileMetadataRecord record,
          FileEntry entry,
          MRCDATAMODEL$FileLayout fileLayout,
          MRCDATAMODEL$FileLayout$Builder newLayout,
          GLOBALCONFIGURATION$FailureDomainType newFailureDomain) {
    GLOBALCONFIGURATION$FailureDomainType oldFailureDomain = entry.getFailureDomain();
    Map<Long, Long> oldOsdsToLayoutVersionMap = entry.getOsdLayoutVersions();

    newLayout.setVersion(fileLayout.getVersion() + 1);
    // Throws IllegalStateException when the new layout has fewer segments than the old one.
    Preconditions.checkState(newLayout.getSegmentCount() >= fileLayout.getSegmentCount(),
            "invalid file layout update old: %s, new: %s", fileLayout, newLayout);
    entry.setFileLayout(newLayout.build());

    session.setFailureDomain(record, oldFailureDomain,
            SegmentLayout.combineFailureDomains(oldFailureDomain, newFailureDomain));
    session.writeFileEntry(record, entry);

    session.updateFileMaps(record.getId(), oldOsdsToLayoutVersionMap, entry.getOsdLayoutVersions());
  }

  /**
   * Common tail of get_or_create_segment. It refreshes the capability for the entry's devices,
   * sets the rendered layout, copies the descriptor into the reply and commits. Callers return
   * right after it, so no path commits twice.
   */
  private void fillSegmentResponse(FileMetadataRecord record,
                                   FILEDATAMODEL$FileAccessCapability accessCapability,
                                   MetadataSession session, FileEntry entry,
                                   FileLayoutBuilder fileStorageDescriptorBuilder,
                                   MRCHIGHLEVEL$GetOrCreateSegmentResponse$Builder outBuilder) {
    fileStorageDescriptorBuilder.setAccessCapability(
            renewCredentialsHandler.capabilityFor(record, accessCapability,
                    session, entry.getDeviceIds()));

    fileStorageDescriptorBuilder.setFileLayout(entry.getLayout(this.deviceRegistry.getDeviceTable()));

    fileStorageDescriptorBuilder.fillResponse(outBuilder);

    session.commit();
  }

  @Override
  public void setAcl(MRCHIGHLEVEL$setaclRequest arg, RpcCall call) {

    FilePath path = new FilePath(arg.getVolumeUuidBytes(),
            arg.getPath());

    MRCHIGHLEVEL$setaclResponse$Builder outBuilder = MRCHIGHLEVEL$setaclResponse.newBuilder();

    try (MetadataSession session = sessionFactory.openVolumeWithCallback(
            arg.getVolumeUuidBytes(), IsolationMode.ISOLATED,
            new ResponseSender(outBuilder, call))) {
      ByteString userIdBytes = session.getVolumeUuid();

      call.addCancelListener(OperationMetrics.getInstance().startTimer(
              FileSystemOperation.SETACL, session.getVolumeUuidText(),
              session.getClusterName()));

      // resolve file
      AccessContext access = accessResolver.createContext(call.getClientIdentity(), call, userIdBytes,
              arg.getVolumeUuidBytes(), false, session.isAccessible(), session.getVolumeIds());

      FileResolver fileResolver = new FileResolver(session, path, null);
      AccessChecker.checkPath(fileResolver.getPathEntries(), access);
      fileResolver.checkExists();

      boolean snapVersionEquals = (fileResolver.getSnapshotVersion() == session.getSnapshotVersion());
      // snapshot root dir can only be read
      if (!snapVersionEquals || fileResolver.getFile().getId() == session.getSnapshotRootId()) {
        AccessChecker.denySnapshotAttributeChange();
      }

      FileMetadataRecord cfg = fileResolver.getFile();

      aclSetter.setAccessControl(session, access, cfg, arg.getAcl());

      session.writeFileRecord(cfg);

      outBuilder.setNewMtimeS(TimeSync.currentTimeSeconds());

      session.commit();
    }
  }

  /**
   * Checks if a {@link FILEDATAMODEL.FileAccessCapability} is valid
   */
  private void checkCapability(FILEDATAMODEL$FileAccessCapability cap, boolean writeOperation)
          throws ErrorResponseException {
    // A bad signature fails with CAPABILITY_INVALID before the mode is looked at. For write
    // operations only READ_WRITE and READ_WRITE_NO_EXTEND pass; read operations accept any mode
    // with a valid signature.
    SignedCapability signedCap = new SignedCapability(capabilityKeyStore, cap);
    if (!signedCap.hasValidSignature()) {
      throw new ErrorResponseException(
              RPC$ErrorType.CAPABILITY_INVALID, "request has invalid signature");
    }

    if (writeOperation &&
            (cap.getAccessMode() != FILEDATAMODEL$FileAccessCapability$Mode.READ_WRITE
                    && cap.getAccessMode() != FILEDATAMODEL$FileAccessCapability$Mode.READ_WRITE_NO_EXTEND)) {
      throw new ErrorResponseException(
              RPC$ErrorType.CAPABILITY_INVALID, "request has not write capability");
    }
  }

  /**
   * Reports the stored size and truncate epoch of a file named by a capability of any mode. It
   * opens a non-isolated session without the RPC call and is timed under the GETATTR operation. A
   * null stat leaves both fields unset.
   */
  @Override
  public void getFileSizeAndTruncateEpoch(MRCHIGHLEVEL$GetFileSizeAndTruncateEpochRequest arg,
                                          RpcCall call) throws ErrorResponseException {

    checkCapability(arg.getAccessCapability(), false);
    GlobalFileIdBytes globalFileId =
            new GlobalFileIdBytes(arg.getAccessCapability().getGlobalFileIdBytes());
    MRCHIGHLEVEL$GetFileSizeAndTruncateEpochResponse$Builder outBuilder =
            MRCHIGHLEVEL$GetFileSizeAndTruncateEpochResponse.newBuilder();

    try (MetadataSession session = sessionFactory.openVolume(globalFileId.getVolumeUuidBytes(), IsolationMode.NON_ISOLATED)) {
      call.addCancelListener(OperationMetrics.getInstance().startTimer(
              FileSystemOperation.GETATTR, session.getVolumeUuidText(),
              session.getClusterName()));

      FileMetadataRecord record = FileTimes.loadFile(session, globalFileId.getLocalFileId());

      MRCLOWLEVEL$Stat stat = record.toStat(0, true, false, false);

      if (stat != null) {
        outBuilder.setFileSize(stat.getPosixAttrs().getSize());
        outBuilder.setTruncateEpoch(stat.getSystemAttrs().getTruncateEpoch());
      }
    }

    sendResponse(call, outBuilder);
  }

  /**
   * Builds the message and hands it to the other overload.
   */
  private void sendResponse(RpcCall call,
                            com.google.protobuf.Message.Builder outBuilder) {
    sendResponse(call, outBuilder.build());
  }

  /**
   * Send failures are logged and swallowed, so a handler whose work is done does not fail just
   * because its reply could not be delivered.
   */
  private void sendResponse(RpcCall call,
                            Message response) {
    try {
      call.sendResponse(response, null);
    } catch (Throwable e) {
      Logging.logError(Logging.LEVEL_ERROR, this, e);
    }
  }

  /**
   * Converts stored allocated-size records to the wire form in the same order, mapping each device
   * class. A class other than HDD, SSD or NVME throws UnsupportedOperationException.
   */
  static Collection<MRCLOWLEVEL$AllocatedSizeRecord> toLowLevelAllocatedSizes(
          Collection<MRCDATAMODEL$SystemAttributes$AllocatedSizeRecord> records) {
    List<MRCLOWLEVEL$AllocatedSizeRecord> result = new ArrayList<>(records.size());
    BitSet processedDeviceClasses =
            new BitSet(MRCDATAMODEL$DeviceClass.values().length);
    for (MRCDATAMODEL$SystemAttributes$AllocatedSizeRecord record : records) {
      GlobalTypes$DeviceClass deviceClass = toGlobalDeviceClass(record.getDeviceClass());
      processedDeviceClasses.set(deviceClass.ordinal());
      result.add(MRCLOWLEVEL$AllocatedSizeRecord.newBuilder()
              .setDeviceClass(deviceClass)
              .setAllocatedSizeInBytes(record.getAllocatedSizeInBytes())
              .setPhysicalSizeInBytes(record.getPhysicalSizeInBytes())
              .build());
    }

    return result;
  }

  /**
   * Maps HDD, SSD and NVME by name; any other constant falls through and throws.
   */
  private static GlobalTypes$DeviceClass toGlobalDeviceClass(MRCDATAMODEL$DeviceClass from) {
    switch (from) {
      case HDD:
        return GlobalTypes$DeviceClass.HDD;
      case SSD:
        return GlobalTypes$DeviceClass.SSD;
      case NVME:
        return GlobalTypes$DeviceClass.NVME;
    }

    throw new UnsupportedOperationException("Unsupported device class: " + from);
  }

  /**
   * Converts reported sizes to the stored form and rejects a request with two entries for the same
   * device class. Example: HDD, SSD, HDD fails at the third entry.
   */
  private static Collection<MRCDATAMODEL$SystemAttributes$AllocatedSizeRecord> toProtoAllocatedSizes(
          Collection<MRCLOWLEVEL$AllocatedSizeRecord> records) {
    List<MRCDATAMODEL$SystemAttributes$AllocatedSizeRecord> result =
            new ArrayList<>(records.size());
    BitSet processedDeviceClasses =
            new BitSet(MRCDATAMODEL$DeviceClass.values().length);
    for (MRCLOWLEVEL$AllocatedSizeRecord record : records) {
      MRCDATAMODEL$DeviceClass dc = toProtoDeviceClass(record.getDeviceClass());
      RpcChecks.checkArgument(!processedDeviceClasses.get(dc.ordinal()),
              "allocated size record must only contain one entry for class %s", dc);
      processedDeviceClasses.set(dc.ordinal());
      result.add(MRCDATAMODEL$SystemAttributes$AllocatedSizeRecord.newBuilder()
              .setDeviceClass(dc)
              .setAllocatedSizeInBytes(record.getAllocatedSizeInBytes())
              .setPhysicalSizeInBytes(record.getPhysicalSizeInBytes())
              .build());
    }

    return result;
  }

  /**
   * The reverse of toGlobalDeviceClass: HDD, SSD and NVME map by name, and any other constant
   * throws.
   */
  private static MRCDATAMODEL$DeviceClass toProtoDeviceClass(GlobalTypes$DeviceClass from) {
    switch (from) {
      case HDD:
        return MRCDATAMODEL$DeviceClass.HDD;
      case SSD:
        return MRCDATAMODEL$DeviceClass.SSD;
      case NVME:
        return MRCDATAMODEL$DeviceClass.NVME;
    }

    throw new UnsupportedOperationException("Unsupported device class: " + from);
  }
}
