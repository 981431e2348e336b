package com.peldavik.metadata;

import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.common.FilePath;
import com.peldavik.common.capability.CapabilityIssuer;
import com.peldavik.common.devices.DeviceRegistry;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.StringConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.concurrent.RequestTrace;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.PlacementResolver;
import com.peldavik.metadata.access.AccessChecker;
import com.peldavik.metadata.access.AccessContext;
import com.peldavik.metadata.attributes.IsolationMode;
import com.peldavik.metadata.attributes.storage.index.DirectoryTreeKeyType;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.attributes.VersioningMode;
import com.peldavik.metadata.attributes.VolumeManager;
import com.peldavik.metadata.fileops.AccessControlUpdater;
import com.peldavik.metadata.fileops.AttributeSetter;
import com.peldavik.metadata.fileops.CreateResult;
import com.peldavik.metadata.fileops.DirectoryRemover;
import com.peldavik.metadata.fileops.FileCreator;
import com.peldavik.metadata.fileops.FileForgetter;
import com.peldavik.metadata.fileops.FileTimes;
import com.peldavik.metadata.fileops.FileUnlinker;
import com.peldavik.metadata.fileops.LinkHandler;
import com.peldavik.metadata.fileops.NodeCreator;
import com.peldavik.metadata.fileops.OpenResult;
import com.peldavik.metadata.fileops.ReaddirHandler;
import com.peldavik.metadata.fileops.ReaddirResult;
import com.peldavik.metadata.fileops.ReadlinkHandler;
import com.peldavik.metadata.fileops.Renamer;
import com.peldavik.metadata.fileops.SpecialFileCreator;
import com.peldavik.metadata.fileops.StatBuilder;
import com.peldavik.metadata.fileops.XAttrReader;
import com.peldavik.metadata.fileops.XattrHandler;
import com.peldavik.metadata.fileops.XattrLister;
import com.peldavik.metadata.layout.FileLayoutFactory;
import com.peldavik.metadata.layout.FilePlacementEngine;
import com.peldavik.metadata.layout.PolicyView;
import com.peldavik.metadata.changestream.FileChangeEvent;
import com.peldavik.metadata.changestream.KafkaChangeStream;
import com.peldavik.metadata.changestream.EventType;
import com.peldavik.metadata.policy.PolicyListener;
import com.peldavik.metadata.lucene.LuceneIndex;
import com.peldavik.proto.MRCDATAMODEL$FileLayout;
import com.peldavik.proto.MRCDATAMODEL$RemoteFileStub;
import com.peldavik.proto.MRCLOWLEVEL$AccessRequest;
import com.peldavik.proto.MRCLOWLEVEL$AccessResponse;
import com.peldavik.proto.MRCLOWLEVEL$CreateOrOpenRequest;
import com.peldavik.proto.MRCLOWLEVEL$CreateSpecialFileRequest;
import com.peldavik.proto.MRCLOWLEVEL$CreateSpecialFileResponse;
import com.peldavik.proto.MRCLOWLEVEL$ForgetRequest;
import com.peldavik.proto.MRCLOWLEVEL$ForgetResponse;
import com.peldavik.proto.MRCLOWLEVEL$GetAclRequest;
import com.peldavik.proto.MRCLOWLEVEL$GetAttrRequest;
import com.peldavik.proto.MRCLOWLEVEL$GetAttrResponse;
import com.peldavik.proto.MRCLOWLEVEL$GetXattrRequest;
import com.peldavik.proto.MRCLOWLEVEL$GetXattrResponse;
import com.peldavik.proto.MRCLOWLEVEL$LinkRequest;
import com.peldavik.proto.MRCLOWLEVEL$LinkResponse;
import com.peldavik.proto.MRCLOWLEVEL$ListXattrRequest;
import com.peldavik.proto.MRCLOWLEVEL$ListXattrResponse;
import com.peldavik.proto.MRCLOWLEVEL$LookupRequest;
import com.peldavik.proto.MRCLOWLEVEL$MkdirRequest;
import com.peldavik.proto.MRCLOWLEVEL$MkdirResponse;
import com.peldavik.proto.MRCLOWLEVEL$QueryVolumeRequest;
import com.peldavik.proto.MRCLOWLEVEL$QueryVolumeResponse;
import com.peldavik.proto.MRCLOWLEVEL$ReaddirRequest;
import com.peldavik.proto.MRCLOWLEVEL$ReaddirResponse;
import com.peldavik.proto.MRCLOWLEVEL$ReadlinkRequest;
import com.peldavik.proto.MRCLOWLEVEL$ReadlinkResponse;
import com.peldavik.proto.MRCLOWLEVEL$RemoveXattrRequest;
import com.peldavik.proto.MRCLOWLEVEL$RenameRequest;
import com.peldavik.proto.MRCLOWLEVEL$RenameResponse;
import com.peldavik.proto.MRCLOWLEVEL$RmdirRequest;
import com.peldavik.proto.MRCLOWLEVEL$RmdirResponse;
import com.peldavik.proto.MRCLOWLEVEL$SetAclRequest;
import com.peldavik.proto.MRCLOWLEVEL$SetAclResponse;
import com.peldavik.proto.MRCLOWLEVEL$SetAttrRequest;
import com.peldavik.proto.MRCLOWLEVEL$SetAttrResponse;
import com.peldavik.proto.MRCLOWLEVEL$SetXattrRequest;
import com.peldavik.proto.MRCLOWLEVEL$SetXattrResponse;
import com.peldavik.proto.MRCLOWLEVEL$SetXattrsRequest;
import com.peldavik.proto.MRCLOWLEVEL$Stat;
import com.peldavik.proto.MRCLOWLEVEL$StatFilter;
import com.peldavik.proto.MRCLOWLEVEL$SymlinkRequest;
import com.peldavik.proto.MRCLOWLEVEL$SymlinkResponse;
import com.peldavik.proto.MRCLOWLEVEL$UnlinkRequest;
import com.peldavik.proto.MRCLOWLEVEL$UnlinkResponse;
import com.peldavik.proto.MRCLOWLEVEL$WhoAmIRequest;
import com.peldavik.proto.MRCLOWLEVEL$WhoAmIResponse;
import com.peldavik.proto.MRCLOWLEVEL$XATTR_FLAGS;
import com.peldavik.proto.MRCLOWLEVEL$XattrKeyValue;
import com.peldavik.proto.MRCLOWLEVEL$openResponse;
import com.peldavik.proto.MRCLOWLEVEL$CreateSpecialFileResponse$Builder;
import com.peldavik.proto.MRCLOWLEVEL$ForgetResponse$Builder;
import com.peldavik.proto.MRCLOWLEVEL$GetAttrResponse$Builder;
import com.peldavik.proto.MRCLOWLEVEL$GetXattrResponse$Builder;
import com.peldavik.proto.MRCLOWLEVEL$LinkResponse$Builder;
import com.peldavik.proto.MRCLOWLEVEL$ListXattrResponse$Builder;
import com.peldavik.proto.MRCLOWLEVEL$MkdirResponse$Builder;
import com.peldavik.proto.MRCLOWLEVEL$QueryVolumeResponse$Builder;
import com.peldavik.proto.MRCLOWLEVEL$ReaddirResponse$Builder;
import com.peldavik.proto.MRCLOWLEVEL$ReadlinkResponse$Builder;
import com.peldavik.proto.MRCLOWLEVEL$RenameResponse$Builder;
import com.peldavik.proto.MRCLOWLEVEL$RmdirResponse$Builder;
import com.peldavik.proto.MRCLOWLEVEL$SetAclResponse$Builder;
import com.peldavik.proto.MRCLOWLEVEL$SetAttrResponse$Builder;
import com.peldavik.proto.MRCLOWLEVEL$SetXattrResponse$Builder;
import com.peldavik.proto.MRCLOWLEVEL$SymlinkResponse$Builder;
import com.peldavik.proto.MRCLOWLEVEL$UnlinkResponse$Builder;
import com.peldavik.proto.MRCLOWLEVEL$WhoAmIResponse$AuthenticationSource;
import com.peldavik.proto.MRCLOWLEVEL$WhoAmIResponse$Builder;
import com.peldavik.proto.MRCLOWLEVEL$openResponse$Builder;
import com.peldavik.proto.MRCLOWLEVELServiceSkeleton;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.RpcCall;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.db.log.LogSequenceNumber;
import lombok.SneakyThrows;

import java.util.List;

/**
 * Implementation for low-level optimized meta data operations.
 */
public class MetadataLowLevelService extends MRCLOWLEVELServiceSkeleton {
    /**
     * Read once, in the public constructor, and handed to the FileCreator as a plain boolean, so
     * changing the setting later does not affect an instance that already exists.
     */
    static final BooleanConstant crossCheckDuplicateFileIds = new BooleanConstant(
            "metadata.crossCheckForDuplicateFileIds", false);
    /**
     * Read at the start of every createSpecialFile call, before any session is opened, so with the
     * setting off the call fails with NOT_IMPLEMENTED without touching the volume.
     */
    public static final BooleanConstant specialFilesEnabled = new BooleanConstant(
            "metadata.enableSpecialFiles", true);

    /**
     * Only the first character of this setting is used, through getVersionDelimiter; with the
     * default, lookupEntry accepts names of the form report#2 as a request for version 2 of
     * report.
     */
    private static final StringConstant versionHandleDelimiter = new StringConstant(
            "metadata.versionHandleDelimiter", "#");

    /**
     * Compared byte for byte with the looked-up name, so lookupEntry resolves the parent entry
     * from the directory record itself instead of searching the directory for it.
     */
    private static final ByteString parentDirectoryName = ByteString.copyFromUtf8("..");

    /**
     * Used by getAttr, readdir and lookupEntry when the request has no stat filter of its own:
     * extended attributes are left out of every stat, while the ACL and posix attributes stay in.
     */
    private static final MRCLOWLEVEL$StatFilter defaultStatFilter = MRCLOWLEVEL$StatFilter.newBuilder().setExcludeXattrs(true)
            .setExcludeAcl(false).build();

    /**
     * Only createContext is called on this instance; it turns the client identity, call and volume
     * into the AccessContext each handler passes on. Permission checks themselves go through the
     * static AccessChecker methods.
     */
    private final AccessChecker requestContextFactory;
    /**
     * Opens the per-call MetadataSession, supplies the tenant domain and metadata devices, and is
     * also handed into every FileChangeEvent this class creates.
     */
    private final VolumeManager transactionManager;
    /**
     * Supplies the device table used to decode a file's stored layout in createOrOpen, and is
     * given to the FileCreator, XAttrReader and FileForgetter at construction.
     */
    private final DeviceRegistry serverConfig;
    /**
     * Builds the effective policy view when createOrOpen needs no fresh placement, and is shared
     * with the creator, readlink, node, special-file and readdir handlers.
     */
    private final FileLayoutFactory identityProvider;
    /**
     * When true, readlink and readdir are told to serve as they would on an accessible volume, and
     * createOrOpen never updates the access time of an opened file.
     */
    private final boolean readOnly;
    /**
     * Events are built and published only while isEnabled() returns true, and always after
     * session.commit() has returned, so an exception during the transaction publishes nothing.
     */
    private final KafkaChangeStream changeLog;

    /**
     * Used by createOrOpen for four steps: creating a new file, truncating an existing one into a
     * replacement record, placing a file that needs a layout, and issuing the access capability.
     */
    private final FileCreator fileLockTable;
    private final AttributeSetter setAttrHandler;
    private final StatBuilder statHandler;
    private final ReadlinkHandler readlinkHandler;
    private final NodeCreator createHandler;
    private final FileUnlinker unlinkHandler;
    private final DirectoryRemover removeDirectoryHandler;
    private final SpecialFileCreator symlinkHandler;
    private final Renamer renameHandler;
    private final LinkHandler linkHandler;
    private final ReaddirHandler readdirHandler;
    private final XattrHandler xattrWriteHandler;
    private final XAttrReader xattrReadHandler;
    private final XattrLister xattrListHandler;
    private final FileForgetter forgetHandler;
    private final AccessControlUpdater aclWriteHandler;
    /**
     * Never used directly; each createOrOpen call wraps it in an EncryptionKeyProvider bound to
     * the request's volume before it reaches the descriptor builder or the placement code.
     */
    private final EncryptionKeyStore openHandlerFactory;
    /**
     * Cached copy of getVersionDelimiter() taken at construction; parseVersionSuffix compares
     * single name bytes against it on every lookup that misses.
     */
    private final char versionDelimiterChar;

    /**
     * Builds the default handler set from the shared services and delegates to the full
     * constructor; the quota checker, capability issuer and placement resolver are consumed only
     * by the handlers created here.
     */
    public MetadataLowLevelService(AccessChecker requestContextFactory, VolumeManager transactionManager,
                                   DeviceRegistry serverConfig, CapabilityIssuer capabilityIssuer,
                                   FileLayoutFactory identityProvider, FilePlacementEngine filePlacementEngine,
                                   boolean readOnly, QuotaChecker quotaChecker,
                                   QuotaService quotaService, KafkaChangeStream changeLog,
                                   EncryptionKeyStore openHandlerFactory,
                                   PlacementResolver statsResolver) {
        this(
                requestContextFactory,
                transactionManager,
                serverConfig,
                identityProvider,
                readOnly, changeLog,
                new FileCreator(serverConfig, filePlacementEngine, identityProvider,
                        capabilityIssuer, quotaChecker, crossCheckDuplicateFileIds.get()),
                new AttributeSetter(quotaChecker),
                new StatBuilder(),
                new ReadlinkHandler(identityProvider),
                new NodeCreator(identityProvider),
                new FileUnlinker(),
                new DirectoryRemover(),
                new SpecialFileCreator(identityProvider),
                new Renamer(),
                new LinkHandler(),
                new ReaddirHandler(identityProvider),
                new XattrHandler(statsResolver),
                new XAttrReader(serverConfig, quotaService, statsResolver),
                new XattrLister(),
                new FileForgetter(capabilityIssuer, serverConfig),
                new AccessControlUpdater(),
                openHandlerFactory);
    }

    /**
     * Takes every handler ready-made and only stores them; the single derived value is the version
     * delimiter, which is read from configuration at the end.
     */
    MetadataLowLevelService(AccessChecker requestContextFactory,
                            VolumeManager transactionManager,
                            DeviceRegistry serverConfig,
                            FileLayoutFactory identityProvider, boolean readOnly,
                            KafkaChangeStream changeLog,
                            FileCreator fileLockTable,
                            AttributeSetter setAttrHandler,
                            StatBuilder statHandler,
                            ReadlinkHandler readlinkHandler,
                            NodeCreator createHandler,
                            FileUnlinker unlinkHandler,
                            DirectoryRemover removeDirectoryHandler,
                            SpecialFileCreator symlinkHandler,
                            Renamer renameHandler,
                            LinkHandler linkHandler,
                            ReaddirHandler readdirHandler,
                            XattrHandler xattrWriteHandler,
                            XAttrReader xattrReadHandler,
                            XattrLister xattrListHandler,
                            FileForgetter forgetHandler,
                            AccessControlUpdater aclWriteHandler,
                            EncryptionKeyStore openHandlerFactory) {
        this.requestContextFactory = requestContextFactory;
        this.transactionManager = transactionManager;
        this.serverConfig = serverConfig;
        this.identityProvider = identityProvider;
        this.readOnly = readOnly;
        this.changeLog = changeLog;
        this.fileLockTable = fileLockTable;
        this.setAttrHandler = setAttrHandler;
        this.statHandler = statHandler;
        this.readlinkHandler = readlinkHandler;
        this.createHandler = createHandler;
        this.unlinkHandler = unlinkHandler;
        this.removeDirectoryHandler = removeDirectoryHandler;
        this.symlinkHandler = symlinkHandler;
        this.renameHandler = renameHandler;
        this.linkHandler = linkHandler;
        this.readdirHandler = readdirHandler;
        this.xattrWriteHandler = xattrWriteHandler;
        this.xattrReadHandler = xattrReadHandler;
        this.xattrListHandler = xattrListHandler;
        this.forgetHandler = forgetHandler;
        this.aclWriteHandler = aclWriteHandler;
        this.openHandlerFactory = openHandlerFactory;
        // Reading the delimiter once saves a configuration lookup per lookupEntry miss, but a
        // later change of the setting is not seen by parseVersionSuffix on this instance.
        this.versionDelimiterChar = getVersionDelimiter();
    }

    /**
     * Applies attribute changes in an isolated transaction and replies with the resulting stat
     * plus whether the caller's own permissions became narrower; the reply is sent through the
     * ResponseSender registered with the session.
     */
    @Override
    public void setAttr(MRCLOWLEVEL$SetAttrRequest request, RpcCall rpcCall) throws ErrorResponseException {
        MRCLOWLEVEL$SetAttrResponse$Builder responseBuilder = MRCLOWLEVEL$SetAttrResponse.newBuilder();

        try (MetadataSession session = transactionManager.openVolumeForRpcWithCallback(rpcCall,
                request.getVolumeUuidBytes(), IsolationMode.ISOLATED,
                new ResponseSender(responseBuilder, rpcCall))) {
            ByteString volumeUuid = session.getVolumeUuid();
            // The metric timer for this operation is registered among the call's cancel listeners;
            // every handler except queryVolume and whoAmI does the same with its own operation
            // type.
            rpcCall.addCancelListener(OperationMetrics.getInstance().startTimer(FileSystemOperation.SETATTR,
                    session.getVolumeUuidText(), session.getClusterName()));

            ClientIdentity requestClientUid = rpcCall.getClientIdentity();
            // mayServe is false because the call changes the file; the read handlers pass true
            // instead.
            AccessContext requestContext = requestContextFactory.createContext(requestClientUid, rpcCall, volumeUuid,
                    request.getVolumeUuidBytes(),
                    false/*mayServe*/, session.isAccessible(), session.getVolumeIds());

            FileMetadataRecord fileModel = FileTimes.lookupFile(
                    session, request.getFileOrDirectoryId(),
                    request.getSnapshotVersion());
            FileMetadataRecord file = fileModel;
            // Snapshot guard: a positive snapshot version that differs from the session's current
            // one, or the snapshots directory itself, is refused. Example: with current version 7,
            // requests for 0 or 7 pass and a request for 5 fails.
            if ((request.getSnapshotVersion() > 0 &&
                    request.getSnapshotVersion() != session.getSnapshotVersion()) ||
                    fileModel.getId() == session.getSnapshotsDirectoryId()) {
                // this transaction accesses an older version of the file
                AccessChecker.failSnapshotModification();
            }

            boolean permissionsNarrowed = false;
            // if already applied for this request, don't apply setattr again, but only
            // check if permissions have narrowed
            if (fileModel.getLastMetadataUpdateByRpcRequestId() != null &&
                (rpcCall.getRequestId() == fileModel.getLastMetadataUpdateByRpcRequestId())) {
                // On a retry the change is already stored, so nothing is written again and only
                // the narrowing flag is recomputed from the same requested attributes for the
                // reply.
                permissionsNarrowed = AttributeSetter.narrowsPermissions(request.getToSet());
            } else {
                boolean checkPermissions = true;
                // Applies the requested attributes with permission checks and returns whether they
                // narrow the caller's permissions; storing the request id just below is what
                // routes a later retry into the branch above.
                permissionsNarrowed = setAttrHandler.setAttributes(session, requestContext, fileModel,
                        request.getToSet(), request.getStbuf(), checkPermissions);

                // remember the message id for which we did this action
                fileModel.setLastMetadataUpdateByRpcRequestId(rpcCall.getRequestId());

                // Security capabilities are cleared only on a first application; a retry skips
                // this along with the rest of the change.
                if (request.getClearSpecialCapabilities()) {
                    fileModel.clearSecurityCapabilities();
                }
                // The changed record is stored in the session before the stat is built and the
                // transaction commits.
                session.updateFile(fileModel);
            }

            // file and fileModel are the same object, so the stat shows the attributes just
            // applied, or on a retry the ones stored by the first attempt.
            responseBuilder
                    .setPermissionsHaveNarrowedForUser(permissionsNarrowed)
                    .setStbuf(AccessChecker.buildStat(file, requestContext));
            session.commit();
        }
    }

    /**
     * Reads one file's stat in a non-isolated session that is never committed; the reply goes out
     * after the try block, so an exception raised inside skips the send and propagates to the
     * caller.
     */
    @Override
    public void getAttr(MRCLOWLEVEL$GetAttrRequest request, RpcCall rpcCall) throws ErrorResponseException {
        MRCLOWLEVEL$GetAttrResponse$Builder responseBuilder = MRCLOWLEVEL$GetAttrResponse.newBuilder();

        try (MetadataSession session = transactionManager.openVolumeForRpc(rpcCall,
                request.getVolumeUuidBytes(), IsolationMode.NON_ISOLATED)) {

            ByteString volumeUuid = session.getVolumeUuid();
            rpcCall.addCancelListener(OperationMetrics.getInstance().startTimer(FileSystemOperation.GETATTR,
                    session.getVolumeUuidText(), session.getClusterName()));

            ClientIdentity requestClientUid = rpcCall.getClientIdentity();
            AccessContext requestContext = requestContextFactory.createContext(requestClientUid, rpcCall, volumeUuid,
                    request.getVolumeUuidBytes(),
                    true/*mayServe*/, session.isAccessible(), session.getVolumeIds());

            FileMetadataRecord file = FileTimes.lookupFile(
                    session, request.getFileOrDirectoryId(),
                    request.getSnapshotVersion());

            // A request without its own filter falls back to defaultStatFilter, which drops
            // extended attributes from the stat.
            MRCLOWLEVEL$StatFilter statFilter = request.hasStatFilter() ? request.getStatFilter() : defaultStatFilter;
            MRCLOWLEVEL$Stat fileAttributes = statHandler.statWithFilter(session,
                    requestContext,
                    file,
                    statFilter);
            // A null stat leaves the response without one, and that empty response is still sent
            // after the session closes.
            if (fileAttributes != null) {
                responseBuilder.setStat(fileAttributes);
            }
        }

        sendResponseFromBuilder(rpcCall, responseBuilder);
    }

    /**
     * Returns a symlink's target path in an isolated session that commits like the writing
     * handlers and replies through the ResponseSender.
     */
    @Override
    public void readlink(MRCLOWLEVEL$ReadlinkRequest request, RpcCall rpcCall) throws ErrorResponseException {
        MRCLOWLEVEL$ReadlinkResponse$Builder responseBuilder = MRCLOWLEVEL$ReadlinkResponse.newBuilder();

        try (MetadataSession session = transactionManager.openVolumeForRpcWithCallback(
                rpcCall, request.getVolumeUuidBytes(), IsolationMode.ISOLATED,
                new ResponseSender(responseBuilder, rpcCall))) {

            ByteString volumeUuid = session.getVolumeUuid();
            rpcCall.addCancelListener(OperationMetrics.getInstance().startTimer(FileSystemOperation.READLINK,
                    session.getVolumeUuidText(), session.getClusterName()));

            ClientIdentity requestClientUid = rpcCall.getClientIdentity();
            // The context is built but not kept; the call is still made, so whatever it refuses
            // for this caller stops the read before the link is looked up.
            requestContextFactory.createContext(requestClientUid,  rpcCall, volumeUuid,
                    request.getVolumeUuidBytes(),
                    true/*mayServe*/, session.isAccessible(), session.getVolumeIds());

            FileMetadataRecord fileOrLink = FileTimes.lookupFile(
                    session, request.getFileOrDirectoryId(),
                    request.getSnapshotVersion());

            // Permissions for the link come from a policy listener for the client identity rather
            // than from an AccessContext; the last argument is true when the volume is accessible
            // or this service is read-only.
            ByteString link = readlinkHandler.readLink(session, PolicyListener.forClient(rpcCall.getClientIdentity()),
                    fileOrLink, session.isAccessible() || readOnly);

            responseBuilder.setLinkTargetPathBytes(link);
            session.commit();
        }
    }

    /**
     * Creates a directory under a parent at the session's current snapshot version and returns its
     * stat; replay detection is left to the NodeCreator, which reports it in the CreateResult.
     */
    @Override
    public void mkdir(MRCLOWLEVEL$MkdirRequest request, RpcCall rpcCall) throws ErrorResponseException {
        MRCLOWLEVEL$MkdirResponse$Builder responseBuilder = MRCLOWLEVEL$MkdirResponse.newBuilder();

        try (MetadataSession session = transactionManager.openVolumeForRpcWithCallback(rpcCall,
                request.getVolumeUuidBytes(), IsolationMode.ISOLATED,
                new ResponseSender(responseBuilder, rpcCall))) {

            ByteString volumeUuid = session.getVolumeUuid();
            rpcCall.addCancelListener(OperationMetrics.getInstance().startTimer(FileSystemOperation.MKDIR,
                    session.getVolumeUuidText(), session.getClusterName()));

            ClientIdentity requestClientUid = rpcCall.getClientIdentity();
            AccessContext requestContext = requestContextFactory.createContext(requestClientUid,  rpcCall, volumeUuid,
                    request.getVolumeUuidBytes(),
                    false/*mayServe*/, session.isAccessible(), session.getVolumeIds());

            // The parent is resolved at the requested snapshot version, while the new directory is
            // created at the session's current one.
            FileMetadataRecord parentDirectory = FileTimes.lookupFile(
                    session, request.getParentId(), request.getSnapshotVersion());

            long nextVersion = session.getSnapshotVersion();
            // The requested mode is first mapped through session.getDirectoryCreateMode; the true
            // flag selects directory creation, and the call's request id lets the creator
            // recognise a retry.
            CreateResult createResult = createHandler.create(session, requestContext,
                    parentDirectory, request.getName(),
                    session.getDirectoryCreateMode(request.getMode()), request.getUmask(),
                    request.getSnapshotVersion(), nextVersion, true /* isDirectory */,
                    rpcCall.getRequestId());
            // On a replay the directory and its attributes are already stored, so only the stat is
            // returned; a fresh directory gets its attributes written under the parent's id and
            // its own name.
            if (!createResult.isReplay()) {
                FileMetadataRecord createdDirectory = createResult.getFile();
                session.updateFileAttributes(createdDirectory, null, parentDirectory.getId(),
                        createdDirectory.getFileName());
            }
            responseBuilder.setStat(createResult.getStat());
            session.commit();

            // The event takes the file id from the stat just placed in the response and is skipped
            // on replay, so a retried mkdir publishes the creation only once.
            if (changeLog.isEnabled() && !createResult.isReplay()) {
                changeLog.publish(new FileChangeEvent(
                        EventType.CREATE_DIRECTORY, transactionManager, request.getVolumeUuidBytes(),
                        responseBuilder.getStat().getFileId(), requestContext));
            }
        }
    }

    /**
     * Removes one name from a directory, optionally guarded by the file's expected atime and
     * ctime, and returns the unlink time with the file's resulting stat.
     */
    @Override
    public void unlink(MRCLOWLEVEL$UnlinkRequest request, RpcCall rpcCall) throws ErrorResponseException {
        // The XOR accepts only matching halves: ctime 5 with atime set gives true^false and
        // passes, neither set gives false^true and passes, ctime set without atime or atime
        // without a positive ctime gives false and is rejected.
        RpcChecks.checkArgument((request.getExpectedCtime() > 0) ^
                        !request.hasExpectedAtime(),
                "Expected atime and ctime must be set either together or not at all: %s", new Object[]{request});
        MRCLOWLEVEL$UnlinkResponse$Builder responseBuilder = MRCLOWLEVEL$UnlinkResponse.newBuilder();

        try (MetadataSession session = transactionManager.openVolumeForRpcWithCallback(rpcCall,
                request.getVolumeUuidBytes(), IsolationMode.ISOLATED,
                new ResponseSender(responseBuilder, rpcCall))) {

            ByteString volumeUuid = session.getVolumeUuid();
            rpcCall.addCancelListener(OperationMetrics.getInstance().startTimer(FileSystemOperation.UNLINK,
                    session.getVolumeUuidText(), session.getClusterName()));

            ClientIdentity requestClientUid = rpcCall.getClientIdentity();
            AccessContext requestContext = requestContextFactory.createContext(requestClientUid,  rpcCall, volumeUuid,
                    request.getVolumeUuidBytes(),
                    false/*mayServe*/, session.isAccessible(), session.getVolumeIds());

            // this transaction accesses an older version of the file
            if (request.getSnapshotVersion() > 0) {
                // Namespace changes are never allowed on a snapshot, so any positive snapshot
                // version fails here before any record is read.
                AccessChecker.failSnapshotNamespaceChange();
            }

            // From here on the request addresses the current version, which is what the lookups
            // below are given.
            assert (request.getSnapshotVersion() == 0) : request;

            FileMetadataRecord parentDirectory = FileTimes.lookupFile(
                    session, request.getParentId(), request.getSnapshotVersion());
            // Resolves the child by parent id and name at the current version; the call's request
            // id is passed along with the lookup.
            FileMetadataRecord file = FileTimes.lookupChild(
                    session, request.getParentId(), request.getName(), request.getSnapshotVersion(),
                    rpcCall.getRequestId());

            // A file already marked as deleted by this very request id means the unlink was
            // applied before: the parent's stored ctime and the current stat are returned, the
            // transaction commits, and no event is published.
            if (file.getDeletedByRpcRequestId() != null
                    && file.getDeletedByRpcRequestId() == rpcCall.getRequestId()) {
                responseBuilder.setTimestampUnlinkS(parentDirectory.getCtimeS())
                        .setStat(AccessChecker.buildStat(file, requestContext));
                session.commit();
                return;
            }

            // The timestamp guard runs only when the client supplied expected values, which the
            // argument check above forces to arrive as a pair.
            if (request.getExpectedCtime() > 0) {
                file.checkTimestamps(request.getExpectedAtime(), request.getExpectedCtime());
            }

            FileChangeEvent changeEvent = null;
            if (changeLog.isEnabled()) {
                // prepare the event before the file is unlinked
                changeEvent = new FileChangeEvent(
                        EventType.DELETE_FILE, transactionManager,
                        request.getVolumeUuidBytes(), file.getId(),
                        requestContext);
            }

            // One clock reading is both the time handed to the unlinker and the timestamp returned
            // to the client, so the two always agree.
            long nowTimeS = TimeSync.getMillisFromMicros();
            unlinkHandler.unlinkFile(session, requestContext, request.getName(),
                    file, parentDirectory, nowTimeS, rpcCall.getRequestId());

            // A tombstone is marked only when no link is left and the client asked for one; a file
            // still reachable under another name is just written back.
            if (file.hasNoLinks() &&
                    request.getCreateMetadataTombstone()) {
                file.markCopyFileTombstone();
            }
            // Every non-replay path writes the record back here, whether or not it was tombstoned.
            session.updateFile(file);

            responseBuilder.setTimestampUnlinkS(nowTimeS)
                    .setStat(AccessChecker.buildStat(file, requestContext));
            session.commit();
            // Publishing after commit means a transaction that throws before or inside commit
            // leaves no DELETE_FILE event behind.
            if (changeLog.isEnabled()) {
                assert (changeEvent != null);
                changeLog.publish(changeEvent);
            }
        }
    }

    /**
     * Works in two sessions: a non-isolated pass first checks that the named entry exists, is a
     * directory and is empty, and only then does an isolated transaction repeat the lookup and
     * remove it. A missing, non-directory or non-empty entry therefore fails before the isolated
     * transaction is opened.
     */
    @Override
    public void rmdir(MRCLOWLEVEL$RmdirRequest request, RpcCall rpcCall) throws ErrorResponseException {
        try (MetadataSession session = transactionManager.openVolumeForRpc(rpcCall,
                request.getVolumeUuidBytes(), IsolationMode.NON_ISOLATED)) {

            // this transaction accesses an older version of the file
            if (request.getSnapshotVersion() > 0) {
                AccessChecker.failSnapshotNamespaceChange();
            }

            assert (request.getSnapshotVersion() == 0) : request;

            // session.createFile is called with the parent, name, version and request id; its
            // result is the record for that entry, as requireDirectory and the emptiness check
            // below use it.
            FileMetadataRecord directory = session.createFile(request.getParentId(),
                    request.getName(), request.getSnapshotVersion(),
                    rpcCall.getRequestId());
            FileTimes.requireDirectory(directory);
            VersioningMode versioningMode = session.getFormatVersion();
            // The emptiness check reads the directory by id and also receives the name and the
            // volume's format version.
            removeDirectoryHandler.checkDirectoryEmpty(session, directory.getId(), request.getName(), versioningMode);
        }

        MRCLOWLEVEL$RmdirResponse$Builder responseBuilder = MRCLOWLEVEL$RmdirResponse.newBuilder();
        // The checks are repeated inside the isolated transaction because the directory can change
        // between the first session closing and this one opening.
        try (MetadataSession session = transactionManager.openVolumeForRpcWithCallback(rpcCall,
                request.getVolumeUuidBytes(), IsolationMode.ISOLATED,
                new ResponseSender(responseBuilder, rpcCall))) {

            ByteString volumeUuid = session.getVolumeUuid();
            rpcCall.addCancelListener(OperationMetrics.getInstance().startTimer(FileSystemOperation.RMDIR,
                    session.getVolumeUuidText(), session.getClusterName()));

            ClientIdentity requestClientUid = rpcCall.getClientIdentity();
            AccessContext requestContext = requestContextFactory.createContext(requestClientUid,  rpcCall, volumeUuid,
                    request.getVolumeUuidBytes(),
                    false/*mayServe*/, session.isAccessible(), session.getVolumeIds());

            // this transaction accesses an older version of the file
            if (request.getSnapshotVersion() > 0) {
                AccessChecker.failSnapshotNamespaceChange();
            }

            assert (request.getSnapshotVersion() == 0) : request;

            FileMetadataRecord directoryModel = session.createFile(request.getParentId(),
                    request.getName(), request.getSnapshotVersion(),
                    rpcCall.getRequestId());
            FileTimes.requireDirectory(directoryModel);
            FileMetadataRecord parentDirectory = FileTimes.lookupFile(
                    session, request.getParentId(), request.getSnapshotVersion());
            FileMetadataRecord directory = directoryModel;

            // A directory already marked deleted by this request id is a retry: the parent's
            // stored ctime and the directory id are returned and the transaction commits without
            // publishing an event.
            if (directoryModel.getDeletedByRpcRequestId() != null
                    && directoryModel.getDeletedByRpcRequestId() == rpcCall.getRequestId()) {
                responseBuilder.setTimestampS(parentDirectory.getCtimeS())
                        .setDirectoryId(directory.getId());
                session.commit();
                return;
            }

            FileChangeEvent changeEvent = null;
            if (changeLog.isEnabled()) {
                // prepare the event before the directory is removed
                changeEvent = new FileChangeEvent(
                        EventType.DELETE_DIRECTORY, transactionManager,
                        request.getVolumeUuidBytes(), directory.getId(),
                        requestContext);
            }
            // One reading serves as both the removal time given to the handler and the timestamp
            // in the response.
            long nowTimeS = TimeSync.getMillisFromMicros();

            // The handler removes the entry from parentDirectory under the shared time and request
            // id; the response then carries that time and the removed directory's id.
            removeDirectoryHandler.removeDirectory(session, requestContext, request.getName(),
                    directory, parentDirectory, nowTimeS, rpcCall.getRequestId());

            responseBuilder.setTimestampS(nowTimeS).setDirectoryId(directory.getId());
            session.commit();
            if (changeLog.isEnabled()) {
                assert (changeEvent != null);
                changeLog.publish(changeEvent);
            }
        }
    }

    /**
     * Creates a symlink under a parent in an isolated transaction and replies with the new link's
     * stat and its ctime.
     */
    @Override
    public void symlink(MRCLOWLEVEL$SymlinkRequest request, RpcCall rpcCall) throws ErrorResponseException {
        MRCLOWLEVEL$SymlinkResponse$Builder responseBuilder = MRCLOWLEVEL$SymlinkResponse.newBuilder();

        try (MetadataSession session = transactionManager.openVolumeForRpcWithCallback(rpcCall,
                request.getVolumeUuidBytes(), IsolationMode.ISOLATED,
                new ResponseSender(responseBuilder, rpcCall))) {

            ByteString volumeUuid = session.getVolumeUuid();
            rpcCall.addCancelListener(OperationMetrics.getInstance().startTimer(FileSystemOperation.SYMLINK,
                    session.getVolumeUuidText(), session.getClusterName()));

            ClientIdentity requestClientUid = rpcCall.getClientIdentity();
            AccessContext requestContext = requestContextFactory.createContext(requestClientUid,  rpcCall, volumeUuid,
                    request.getVolumeUuidBytes(),
                    false/*mayServe*/, session.isAccessible(), session.getVolumeIds());

            FileMetadataRecord parentDirectory = FileTimes.lookupFile(
                    session, request.getParentId(), request.getSnapshotVersion());
            // A positive request version is used as given; zero or below means the session's
            // current version. Example: request 0 with session version 12 yields 12, request 9
            // yields 9.
            long snapshotVersion = (request.getSnapshotVersion() > 0) ? request.getSnapshotVersion() : session.getSnapshotVersion();
            MRCLOWLEVEL$Stat stat = symlinkHandler.createSymlink(session, requestContext, request.getLink(),
                    parentDirectory, request.getName(), snapshotVersion,
                    rpcCall.getRequestId());
            // The reported timestamp is the ctime inside the stat the handler returned, so both
            // fields of the reply come from one record.
            responseBuilder.setTimestampS(stat.getPosixAttrs().getCtimeS())
                    .setStat(stat);
            session.commit();
        }
    }

    /**
     * Creates a special file through the same SpecialFileCreator as symlink, forwarding the
     * request's mode, umask and rdev, and replies with its stat.
     */
    @Override
    public void createSpecialFile(MRCLOWLEVEL$CreateSpecialFileRequest request,
                                  RpcCall rpcCall) throws ErrorResponseException {
        // Checked on every call before any session is opened.
        if (!specialFilesEnabled.get()) {
            throw new ErrorResponseException(RPC$ErrorType.NOT_IMPLEMENTED,
                    "Special files not implemented, please update example-server");
        }

        MRCLOWLEVEL$CreateSpecialFileResponse$Builder responseBuilder = MRCLOWLEVEL$CreateSpecialFileResponse.newBuilder();
        try (MetadataSession session = transactionManager.openVolumeForRpcWithCallback(rpcCall,
                request.getVolumeUuidBytes(), IsolationMode.ISOLATED,
                new ResponseSender(responseBuilder, rpcCall))) {

            ByteString volumeUuid = session.getVolumeUuid();
            rpcCall.addCancelListener(OperationMetrics.getInstance().startTimer(FileSystemOperation.CREATE_SPECIAL_FILE,
                    session.getVolumeUuidText(), session.getClusterName()));

            ClientIdentity requestClientUid = rpcCall.getClientIdentity();
            AccessContext requestContext = requestContextFactory.createContext(requestClientUid,  rpcCall, volumeUuid,
                    request.getVolumeUuidBytes(),
                    false/*mayServe*/, session.isAccessible(), session.getVolumeIds());

            FileMetadataRecord parentDirectory = FileTimes.lookupFile(
                    session, request.getParentId(), request.getSnapshotVersion());
            // Same version choice as in symlink: the request's version when positive, otherwise
            // the session's current one.
            long snapshotVersion = (request.getSnapshotVersion() > 0) ?
                    request.getSnapshotVersion() : session.getSnapshotVersion();
            MRCLOWLEVEL$Stat s = symlinkHandler.createSpecialFile(session, requestContext,
                    parentDirectory, request.getName(),
                    snapshotVersion, rpcCall.getRequestId(),
                    request.getMode(), request.getUmask(), null, request.getRdev());
            responseBuilder.setStat(s);
            session.commit();
        }
    }


    /**
     * Moves an entry to a new parent and name, optionally refusing an existing target or checking
     * its expected timestamps, and reports the id of the target entry the renamer returns.
     */
    @Override
    public void rename(MRCLOWLEVEL$RenameRequest request, RpcCall rpcCall) throws ErrorResponseException {
        // Same pairing rule as in unlink, applied to the target's expected atime and ctime.
        RpcChecks.checkArgument((request.getExpectedTargetCtime() > 0) ^
                        !request.hasExpectedTargetAtime(),
                "Expected target atime and ctime must be set either together or not at all: %s",
                new Object[]{request});

        MRCLOWLEVEL$RenameResponse$Builder responseBuilder = MRCLOWLEVEL$RenameResponse.newBuilder();

        try (MetadataSession session = transactionManager.openVolumeForRpcWithCallback(rpcCall,
                request.getVolumeUuidBytes(), IsolationMode.ISOLATED,
                new ResponseSender(responseBuilder, rpcCall))) {

            ByteString volumeUuid = session.getVolumeUuid();
            rpcCall.addCancelListener(OperationMetrics.getInstance().startTimer(FileSystemOperation.RENAME,
                    session.getVolumeUuidText(), session.getClusterName()));

            ClientIdentity requestClientUid = rpcCall.getClientIdentity();
            AccessContext requestContext = requestContextFactory.createContext(requestClientUid,  rpcCall, volumeUuid,
                    request.getVolumeUuidBytes(),
                    false/*mayServe*/, session.isAccessible(), session.getVolumeIds());

            // this transaction accesses an older version of the file
            if (request.getSnapshotVersion() > 0) {
                // Renames change the namespace, so any positive snapshot version is refused.
                AccessChecker.failSnapshotNamespaceChange();
            }

            assert (request.getSnapshotVersion() == 0) : request;

            FileMetadataRecord sourceDirectory = FileTimes.lookupFile(
                    session, request.getParentId(), request.getSnapshotVersion());
            FileMetadataRecord fileModel = FileTimes.lookupChild(session, request.getParentId(),
                    request.getName(), request.getSnapshotVersion(),
                    rpcCall.getRequestId());
            FileMetadataRecord file = fileModel;
            // A source already marked deleted by this request id means the rename happened before;
            // its current stat and ctime are returned and the target directory is never looked up.
            if (fileModel.getDeletedByRpcRequestId() != null
                    && fileModel.getDeletedByRpcRequestId() == rpcCall.getRequestId()) {
                MRCLOWLEVEL$Stat stat = AccessChecker.buildStat(file, requestContext);
                responseBuilder.setTimestampRenameS(stat.getPosixAttrs().getCtimeS())
                        .setStat(stat);
                session.commit();
                return;
            }

            FileMetadataRecord targetDirectory = FileTimes.lookupFile(
                    session, request.getNewParentId(), request.getSnapshotVersion());
            FileMetadataRecord target = null;
            // The longer overload runs when either guard is requested: failIfTargetExists, or a
            // positive expected target ctime, which also turns on the timestamp comparison.
            // Otherwise the plain overload is used.
            if (request.getFailIfTargetExists() || request.getExpectedTargetCtime() > 0) {
                target = renameHandler.rename(session, requestContext,
                        fileModel, sourceDirectory, request.getName(), targetDirectory,
                        request.getNewName(), request.getFailIfTargetExists(),
                        request.getExpectedTargetCtime() > 0,
                        request.getExpectedTargetAtime(), request.getExpectedTargetCtime(),
                        rpcCall.getRequestId(), !request.getNoUpdateTargetParentDirectoryTimestamps());
            } else {
                // The last argument is the negated opt-out flag, so the target parent's timestamps
                // are updated unless the client set noUpdateTargetParentDirectoryTimestamps.
                target = renameHandler.rename(
                        session, requestContext,
                        fileModel, sourceDirectory, request.getName(), targetDirectory,
                        request.getNewName(),
                        rpcCall.getRequestId(), !request.getNoUpdateTargetParentDirectoryTimestamps());
            }
            // The moved record is written back whether or not a target entry came back.
            session.updateFile(fileModel);

            // A non-null result is the entry the renamer returned for the new name; its id goes to
            // the client and, if requested, it is marked as a tombstone and stored too.
            if (target != null) {
                responseBuilder.setTargetFileId(target.getId());
                if (request.getCreateMetadataTombstoneForTarget()) {
                    target.markCopyFileTombstone();
                    session.updateFile(target);
                }
            }

            // The rename time reported is the ctime inside the moved file's stat.
            MRCLOWLEVEL$Stat stat = AccessChecker.buildStat(file, requestContext);
            responseBuilder.setTimestampRenameS(stat.getPosixAttrs().getCtimeS());
            responseBuilder.setStat(stat);
            session.commit();
        }
    }

    /**
     * Adds a hard link to an existing file under a new parent and name, returning the file's stat.
     */
    @Override
    public void link(MRCLOWLEVEL$LinkRequest request, RpcCall rpcCall) throws ErrorResponseException {
        MRCLOWLEVEL$LinkResponse$Builder responseBuilder = MRCLOWLEVEL$LinkResponse.newBuilder();

        try (MetadataSession session = transactionManager.openVolumeForRpcWithCallback(rpcCall,
                request.getVolumeUuidBytes(), IsolationMode.ISOLATED,
                new ResponseSender(responseBuilder, rpcCall))) {

            ByteString volumeUuid = session.getVolumeUuid();
            rpcCall.addCancelListener(OperationMetrics.getInstance().startTimer(FileSystemOperation.LINK,
                    session.getVolumeUuidText(), session.getClusterName()));

            ClientIdentity requestClientUid = rpcCall.getClientIdentity();
            AccessContext requestContext = requestContextFactory.createContext(requestClientUid,  rpcCall, volumeUuid,
                    request.getVolumeUuidBytes(),
                    false/*mayServe*/, session.isAccessible(), session.getVolumeIds());

            FileMetadataRecord fileModel = FileTimes.lookupFile(
                    session, request.getFileOrDirectoryId(), request.getSnapshotVersion());
            FileMetadataRecord file = fileModel;
            FileMetadataRecord newParentDirectory = FileTimes.lookupFile(
                    session, request.getNewParentId(), request.getSnapshotVersion());

            long nowTimeS = TimeSync.getMillisFromMicros();
            long snapshotVersion = session.getSnapshotVersion();
            // The handler reports whether the record changed; only then is it written back, while
            // the stat is returned and the transaction commits either way.
            if (linkHandler.link(session, requestContext, file, newParentDirectory,
                    request.getNewName(), nowTimeS,
                    request.getSnapshotVersion(), snapshotVersion,
                    rpcCall.getRequestId())) {
                session.updateFile(fileModel);
            }
            responseBuilder.setStat(AccessChecker.buildStat(file, requestContext));
            session.commit();
        }
    }

    @Override
    @SneakyThrows
    public void createOrOpen(MRCLOWLEVEL$CreateOrOpenRequest request, RpcCall rpcCall) {
        // A local copy of the request flags, so the truncate adjustment below does not change the
        // request itself.
        int flags = request.getFlags();
        // truncation implies write access
        if ((flags & 0x200) != 0) {
            // Example: flags 0x200 become 0x201; 0x201 & 0xb is then 1, so every truncating open
            // counts as wanting write.
            flags |= 1;
        }
        // The create, exclusive and truncate bits are read from the adjusted copy; setting the low
        // bit leaves them unchanged.
        final boolean o_creat = (flags & 0x100) != 0;
        final boolean o_excl = (flags & 0x400) != 0;
        final boolean o_trunc = (flags & 0x200) != 0;
        // wantsWrite only feeds mayServe below; whether the capability allows writing is decided
        // by writeAccess.
        boolean wantsWrite = (flags & 0xb) != 0;

        RequestTrace.logLine("LowLevel:createOrOpen:start");

        // Assigned either from the stored layout of an existing file or from the placement result;
        // every path that reaches the capability step has assigned one of the two.
        FileLayoutBuilder descriptorBuilder = null;

        MRCLOWLEVEL$openResponse$Builder responseBuilder = MRCLOWLEVEL$openResponse.newBuilder();
        try (MetadataSession session = transactionManager.openVolumeForRpcWithCallback(rpcCall,
                request.getVolumeUuidBytes(), IsolationMode.ISOLATED,
                new ResponseSender(responseBuilder, rpcCall))) {

            rpcCall.addCancelListener(OperationMetrics.getInstance().startTimer(FileSystemOperation.OPEN,
                    session.getVolumeUuidText(), session.getClusterName()));

            ClientIdentity requestClientUid = rpcCall.getClientIdentity();
            // mayServe is granted only for a plain read: no write bits, no create and no truncate.
            AccessContext requestContext = requestContextFactory.createContext(requestClientUid,  rpcCall, session.getVolumeUuid(),
                    request.getVolumeUuidBytes(),
                    /*mayServe*/!wantsWrite && !o_creat && !o_trunc, session.isAccessible(), session.getVolumeIds());

            RequestTrace.logLine("LowLevel:createOrOpen:startTransaction");

            // doPlacement starts as the request's placement-if-missing flag; creating a file or
            // truncating into a new one forces it on, and a usable stored layout turns it off.
            boolean doPlacementIfMissing = request.getDoPlacementIfMissing();
            boolean doPlacement = doPlacementIfMissing;
            // accessible, createNew, writeAccess and isForLastSuccessRequestId together decide
            // which persist branch runs near the end.
            boolean accessible = session.isAccessible();
            boolean createNew = false;
            boolean writeAccess = true;
            // set when this request already created the file before (retry)
            boolean isForLastSuccessRequestId = false;
            // Holds the old record when a truncate is turned into a new file, so it can be moved
            // aside and its hard links reported.
            FileMetadataRecord lockedFile = null;
            FileEntry fileEntry = null;
            // Ids returned to the client as links; filled only on the two truncate paths below.
            List previousVersionLinkTargetFileIds = null;

            // The requested snapshot version is validated against the volume before any lookup.
            session.checkVolumeSnapshotVersion(request.getSnapshotVersion());
            long nextVersion = session.getSnapshotVersion();
            // Example: request 0 with session version 12 gives 12; request 9 gives 9, and a
            // version other than nextVersion triggers snapshot access checks below.
            long requestedSnapVersion = request.getSnapshotVersion() > 0 ?
                    request.getSnapshotVersion() : nextVersion;

            FileMetadataRecord file;
            // An open by id needs only openFileId; otherwise a non-empty name and a parent id are
            // required, and anything else fails as an invalid argument that quotes the request.
            if (request.hasOpenFileId()) {
                file = session.getFileById(request.getOpenFileId());
                RequestTrace.logLine("LowLevel:createOrOpen:lookupFile");
            } else if (!request.getFileName().isEmpty() && request.hasParentId()) {
                // The name is resolved at the chosen version with a null request id; a null result
                // is what the branch below treats as a missing file.
                file = session.createFile(request.getParentId(),
                        request.getFileName(), requestedSnapVersion,
                        null);
                RequestTrace.logLine("LowLevel:createOrOpen:lookupFile");
            } else {
                throw new ErrorResponseException(RpcChecks.invalidArgument(
                        "Open request has missing parameters. (request: "
                                + request.toString() + ")"));
            }

            long nowMillis = TimeSync.getMillisFromMicros();
            // Access time is recorded for ordinary clients only; service contexts leave it
            // unchanged.
            if (!requestContext.isService()) {
                session.recordAccessTime(nowMillis);
            }
            if (file == null) { // file is created
                RequestTrace.logLine("LowLevel:createOrOpen:fileDoesNotExist");
                // Without the create flag a missing file is ENOENT.
                if (!o_creat) {
                    throw new ErrorResponseException(RpcChecks.posixError(
                            RPC$POSIXErrno.POSIX_ERROR_ENOENT, "file does not exist"));
                }
                // Creating a file in a version other than the current one must first pass the
                // snapshot access check with mode 2, the same mode the parent check uses below.
                if (requestedSnapVersion != nextVersion) {
                    AccessChecker.checkSnapshotAccess(2);
                }
                createNew = true;
                doPlacement = true;
            } else { // file exists

                // A file whose creating request id equals this call's id was made by an earlier
                // attempt of the same request; that retry flag suppresses the exclusive-create
                // error, the permission check and a second truncate epoch.
                final Long recentMessageIdOrNull = file.getCreatedByRpcRequestId();
                if (recentMessageIdOrNull != null && recentMessageIdOrNull == rpcCall.getRequestId()) {
                    isForLastSuccessRequestId = true;
                }

                if (o_creat && o_excl && !isForLastSuccessRequestId) {
                    throw new ErrorResponseException(RpcChecks.posixError(RPC$POSIXErrno.POSIX_ERROR_EEXIST,
                            "file cannot be created because it exists already"));
                }

                // Directories give EISDIR and any other non-regular type gives EOPNOTSUPP, so only
                // plain files continue.
                if (file.getType() == FileType.DIRECTORY) {
                    throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EISDIR, "open on directory is not supported");
                }
                if (file.getType() != FileType.FILE) {
                    throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EOPNOTSUPP, "open on special file not supported");
                }

                // The required mode comes from the adjusted flags, so a truncate also demands what
                // a write needs; an older version adds a snapshot access check for that mode.
                int required = AccessChecker.toAccessMode(flags);
                if (requestedSnapVersion != nextVersion) {
                    AccessChecker.checkSnapshotAccess(required);
                }

                // On a retry the permission check is skipped and writeAccess stays true.
                if (!isForLastSuccessRequestId) {
                    writeAccess = AccessChecker.checkPermission(file, requestContext, required);
                }

                RequestTrace.logLine("LowLevel:createOrOpen:checkOpenPermissions");

                // Truncate-as-new applies only on a volume that is not accessible, on a first
                // attempt, when the range from the file's creation version to nextVersion is live
                // and no placement-if-missing was asked for; the truncate then creates a
                // replacement record and forces placement.
                if (o_trunc &&
                        !accessible &&
                        !isForLastSuccessRequestId &&
                        session.isRangeLive(file.getCreatedAtSnapshotVersion(), nextVersion) &&
                        !doPlacementIfMissing) {
                    createNew = true;
                    doPlacement = true;
                    RequestTrace.logLine("LowLevel:createOrOpen:oTruncCreateNew");
                } else {
                    // Otherwise a retried truncate on a volume without inline versions, whose file
                    // has a previous version id, collects the file's hard links for the response.
                    if (o_trunc && isForLastSuccessRequestId &&
                            session.getInlineVersion() == DirectoryTreeKeyType.NO_INLINE_VERSION
                            && file.getPreviousVersionFileId() > 0L) {
                        previousVersionLinkTargetFileIds = file.getHardLinks();
                    }

                    // The descriptor starts from the stored storage layout and segment parameters,
                    // and from the encryption context unless the client asked for no encryption
                    // keys.
                    EncryptionKeyProvider keyProvider = new EncryptionKeyProvider(openHandlerFactory,
                            request.getVolumeUuidBytes());
                    descriptorBuilder = new FileLayoutBuilder(keyProvider)
                            .setStorageLayout(file.getStorageLayout())
                            .setLayoutParameters(file.getSegmentCreationParameters());
                    if (!request.getNoEncryptionKeys()) {
                        descriptorBuilder.setEncryptionContext(file.getEncryptionContext());
                    }
                    fileEntry = session.getFileAttributes(file.getId());
                    // A stored layout counts only if it has at least one segment or carries a
                    // version; then no fresh placement is made, even when placement-if-missing was
                    // requested.
                    MRCDATAMODEL$FileLayout layout = fileEntry.getLayout(serverConfig.getDeviceTable());
                    if (layout != null && (layout.getSegmentCount() != 0 || layout.hasVersion())) {
                        descriptorBuilder.setFileLayout(layout);
                        doPlacement = false;
                    } else if (!doPlacement) {
                        // With no usable layout and no placement planned, the open continues with
                        // a layout-less descriptor and logs a warning naming the file.
                        Logging.logMessage(Logging.LEVEL_WARN, this, "Opening file w/o file layout: %s", file);
                    }
                    RequestTrace.logLine("LowLevel:createOrOpen:getFileLayout");
                }
            }

            if (createNew) {
                assert !accessible : "Mirroring should never trigger createNew:" + request;
                if (file == null) {
                    assert o_creat : "Unexpected createNew msg:" + request;

                    // Only now, once a new file is certain, is write permission on the parent
                    // checked with mode 2; creating directly inside the snapshots directory also
                    // needs snapshot access.
                    FileMetadataRecord parentDirectory = FileTimes.lookupFile(
                            session, request.getParentId(), request.getSnapshotVersion());
                    RequestTrace.logLine("LowLevel:createOrOpen:retrieveParent");
                    AccessChecker.checkPermission(parentDirectory, requestContext, 2);
                    if (parentDirectory.getId() == session.getSnapshotsDirectoryId()) {
                        AccessChecker.checkSnapshotAccess(2);
                    }
                    RequestTrace.logLine("LowLevel:createOrOpen:checkParentPerms");
                    // The new record takes the request's mode, umask and attributes, the shared
                    // timestamp and the call's request id.
                    file = fileLockTable.createFile(session, requestContext, parentDirectory,
                            request.getFileName(), request.getMode(), request.getUmask(),
                            request.getAttributes(), nowMillis,
                            rpcCall.getRequestId());
                } else {
                    assert o_trunc : "Unexpected createNew file exists:" + file + " msg:" + request;
                    // The old record is kept as lockedFile while truncateFile returns the record
                    // that replaces it; the persist chain later moves the old one aside.
                    lockedFile = file;
                    file = fileLockTable.truncateFile(session, lockedFile, nowMillis,
                            rpcCall.getRequestId());
                }
                assert doPlacement;
            } else if (!accessible && request.getClearSpecialCapabilities()) {
                file.clearSecurityCapabilities();
                session.updateFile(file);
            }

            PolicyView policyView;
            // Placement uses the estimated size, the client info and a key provider for the
            // volume; the result supplies the policy view, fresh layout metadata and a descriptor
            // builder that replaces any built above.
            if (doPlacement) {
                OpenResult openResult = fileLockTable.openFile(session.getStore(), file,
                        request.getEstimatedFileSize(), requestContext.getClientInfo(), rpcCall,
                        new EncryptionKeyProvider(openHandlerFactory, request.getVolumeUuidBytes()));
                policyView = openResult.getPlacement();

                // keep the remote file stub of the previous entry
                MRCDATAMODEL$RemoteFileStub remoteFileStub = null;
                // A remote file stub on the previous entry is carried over onto the freshly placed
                // entry, so placing the file again does not drop it.
                if (fileEntry != null && fileEntry.getRemoteFileStub() != null) {
                    remoteFileStub = fileEntry.getRemoteFileStub();
                }
                fileEntry = openResult.getLayoutMetadata();
                if (remoteFileStub != null) {
                    fileEntry.setRemoteFileStub(remoteFileStub);
                }
                descriptorBuilder = openResult.getDescriptor();
            } else {
                // Without placement the policy view is computed from the file, all its names and
                // the client's policy listener.
                policyView =
                        identityProvider.createPolicyView(session.getStore(),
                                file, file.getFileNames(), PolicyListener.forClient(rpcCall.getClientIdentity()));
            }
            assert (policyView != null);

            // Only an in-place truncate on a first attempt moves to a new truncate epoch; new
            // files, truncate-as-new and retries skip it.
            if (o_trunc && !createNew && !isForLastSuccessRequestId) {
                // increase truncate epoch, issued first
                file.setIssuedTruncateEpoch(Math.max(file.getIssuedTruncateEpoch(), file.getTruncateEpoch() + 1L));
                // Example: epoch 4 with issued 6 gives issued 6 and epoch 5; epoch 4 with issued 4
                // gives issued 5 and epoch 5, so the issued epoch never falls behind the live one.
                file.setTruncateEpoch(file.getTruncateEpoch() + 1L);
                // the size reports of the new epoch grow it from 0
                file.setSize(0L);
            }

            // The capability is issued after placement and any epoch change, with write granted
            // only when writeAccess is true.
            descriptorBuilder.setAccessCapability(fileLockTable.issueCapability(session, file, fileEntry, writeAccess));

            // The persist branches form one chain in which the first match wins. Order matters: a
            // doPlacementIfMissing placement of an existing file is stored even on an accessible
            // volume (a new file is stored by the createNew branch), and an accessible volume never
            // reaches the createNew or mtime/atime branches.
            if (request.getDoPlacementIfMissing() && doPlacement && !createNew) {
                session.writeFileEntry(file, fileEntry);
                session.updateFile(file);
                session.writeFileAttributes(file, fileEntry);
                nowMillis = 0L;
            } else if (accessible) {
                nowMillis = 0L;
                if (o_trunc && !createNew) {
                    session.updateFile(file);
                }
            } else if (createNew) {
                if (o_creat) {
                    assert lockedFile == null : "Unexpected oCreat - file: " + file + " msg:" + request;
                    session.updateFileAttributes(file, fileEntry, request.getParentId(), request.getFileName());
                } else {
                    assert o_trunc && lockedFile != null : "Unexpected createNew file:" + file + " msg:" + request;
                    session.moveFile(lockedFile, file, fileEntry);
                    previousVersionLinkTargetFileIds = lockedFile.getHardLinks();
                }
                // Both creation cases then attach the attributes to the stored entry.
                session.attachFileAttributes(file, fileEntry);
            } else if (o_trunc) {
                // update timestamps
                FileTimes.updateModificationTime(file, nowMillis);
                // An in-place truncate sets the modification time to nowMillis and stores the
                // record; the same value is reported as the new mtime.
                session.updateFile(file);
            } else if (!readOnly && !request.getNoAtimeUpdate()) {
                // A plain open updates atime only when the policy's update interval says it is
                // due; nowMillis is reported either way.
                if (FileTimes.shouldUpdateAtime(file, nowMillis,
                        policyView.getTimestampUpdatePolicy().getUpdateFileAtimeAfterSeconds())) {
                    session.markFileVersion(file, nowMillis);
                }
            } else if (!isForLastSuccessRequestId) {
                // Reached when the service is read-only or the client asked for no atime update: a
                // first attempt reports 0, while a retry keeps nowMillis.
                nowMillis = 0L;
            }

            RequestTrace.logLine("LowLevel:createOrOpen:updateMetadata");

            // fileWasCreated is also true on a retry of the request that created the file, so the
            // repeated call reports the same creation.
            responseBuilder
                    .setFileStorageDescriptor(descriptorBuilder.build())
                    .setEffectiveIoPolicy(policyView.toIoPolicy())
                    .setNewMtimeS(nowMillis)
                    .setFileWasCreated(createNew ||
                            isForLastSuccessRequestId)
                    .setStat(AccessChecker.buildStat(file, requestContext))
                    .setTruncateEpoch(file.getTruncateEpoch())
                    .addAllAllocatedSizeRecord(MetadataHighLevelService.toLowLevelAllocatedSizes(file.getAllocatedSizeRecords()));

            // The flag is read from the record after any clearing above.
            responseBuilder.setHasSpecialCapabilites(file.hasSecurityCapabilities());

            if (request.getParentId() == 0L) {
                // opened by id: the client does not know the name and parent yet
                responseBuilder.setFileName(file.getFileName())
                        .setParentId(file.getParentId());
            } else {
                assert (!request.getFileName().isEmpty());
                responseBuilder.setFileName(request.getFileName())
                        .setParentId(request.getParentId());
            }

            // The encryption context is added only when the file has one.
            if (file.getEncryptionContext() != null) {
                responseBuilder.setEncryptionContext(file.getEncryptionContext());
            }

            if (file.getEncryptionContext() != null) {
                responseBuilder.setEncryptionContext(file.getEncryptionContext());
            }

            // Ids collected on the truncate paths are returned as links.
            if (previousVersionLinkTargetFileIds != null) {
                responseBuilder.addAllLinks(previousVersionLinkTargetFileIds);
            }
            RequestTrace.logLine("LowLevel:createOrOpen:prepareResponse");

            // Commit first, then publish: CREATE_FILE goes out for every createNew outside a
            // retry, which includes a truncate turned into a new file.
            session.commit();
            if (changeLog.isEnabled() &&
                    createNew &&
                    !isForLastSuccessRequestId) {
                changeLog.publish(new FileChangeEvent(EventType.CREATE_FILE,
                        transactionManager, request.getVolumeUuidBytes(),
                        file.getId(), requestContext));
            }
            RequestTrace.logLine("LowLevel:createOrOpen:commitTransaction");
        }
    }

    /**
     * Lists one page of a directory from an iteration cursor, with per-entry detail chosen by the
     * stat filter, at the requested or current snapshot version.
     */
    @Override
    public void readdir(MRCLOWLEVEL$ReaddirRequest request, RpcCall rpcCall) throws ErrorResponseException {
        // The page limit must exceed 2: a limit of 3 is accepted, 2 or less is an invalid argument
        // before any session is opened.
        RpcChecks.checkArgument(request.getLimitDirectoryEntriesCount() > 2,
                "invalid read dir entries limit", new Object[0]);
        MRCLOWLEVEL$ReaddirResponse$Builder responseBuilder = MRCLOWLEVEL$ReaddirResponse.newBuilder();
        try (MetadataSession session = transactionManager.openVolumeForRpcWithCallback(rpcCall,
                request.getVolumeUuidBytes(), IsolationMode.ISOLATED,
                new ResponseSender(responseBuilder, rpcCall))) {

            ByteString volumeUuid = session.getVolumeUuid();
            rpcCall.addCancelListener(OperationMetrics.getInstance().startTimer(FileSystemOperation.READDIR,
                    session.getVolumeUuidText(), session.getClusterName()));

            ClientIdentity requestClientUid = rpcCall.getClientIdentity();
            AccessContext requestContext = requestContextFactory.createContext(requestClientUid,  rpcCall, volumeUuid,
                    request.getVolumeUuidBytes(),
                    true/*mayServe*/, session.isAccessible(), session.getVolumeIds());

            session.checkVolumeSnapshotVersion(request.getSnapshotVersion());

            // The requested snapshot version is turned into the log sequence number that fixes the
            // view the listing reads.
            LogSequenceNumber snapshot = session.toFileVersion(request.getSnapshotVersion());

            // find the directory to list
            FileMetadataRecord directory = FileTimes.lookupFile(
                    session, request.getDirectoryId(), request.getSnapshotVersion());

            ReaddirResult iterationResult;

            MRCLOWLEVEL$StatFilter statFilter = request.hasStatFilter() ? request.getStatFilter() : defaultStatFilter;
            // The handler takes an array of directories, here with one element; include flags are
            // the negated exclude flags, so with defaultStatFilter posix attributes and ACLs are
            // returned but extended attributes are not.
            iterationResult = readdirHandler.readDirectory(session, requestContext,
                    PolicyListener.forClient(rpcCall.getClientIdentity()), snapshot,
                    new FileMetadataRecord[]{directory}, request.getIterationCursor(),
                    !statFilter.getExcludePosixAttrs(),
                    !statFilter.getExcludeXattrs(),
                    !statFilter.getExcludeAcl(), request.getLimitDirectoryEntriesCount(),
                    session.isAccessible() || readOnly,
                    (request.getSnapshotVersion() > 0) ? request.getSnapshotVersion() : session.getSnapshotVersion());
            // The cursor in the reply lets the client continue where this page stopped.
            responseBuilder.addAllEntries(iterationResult.entries)
                    .setIterationCursor(iterationResult.cursor);
            session.commit();
        }
    }

    /**
     * Sets one extended attribute under the same snapshot guard as setAttr and returns the new
     * ctime.
     */
    @Override
    public void setXattr(MRCLOWLEVEL$SetXattrRequest request, RpcCall rpcCall) throws ErrorResponseException {
        MRCLOWLEVEL$SetXattrResponse$Builder responseBuilder = MRCLOWLEVEL$SetXattrResponse.newBuilder();
        try (MetadataSession session = transactionManager.openVolumeForRpcWithCallback(rpcCall,
                request.getVolumeUuidBytes(), IsolationMode.ISOLATED,
                new ResponseSender(responseBuilder, rpcCall))) {

            ByteString volumeUuid = session.getVolumeUuid();
            rpcCall.addCancelListener(OperationMetrics.getInstance().startTimer(FileSystemOperation.SETXATTR,
                    session.getVolumeUuidText(), session.getClusterName()));

            ClientIdentity requestClientUid = rpcCall.getClientIdentity();
            AccessContext requestContext = requestContextFactory.createContext(requestClientUid,  rpcCall, volumeUuid,
                    request.getVolumeUuidBytes(),
                    false/*mayServe*/, session.isAccessible(), session.getVolumeIds());

            FileMetadataRecord fileModel = FileTimes.lookupFile(
                    session, request.getFileOrDirectoryId(),
                    request.getSnapshotVersion());
            FileMetadataRecord file = fileModel;
            if ((request.getSnapshotVersion() > 0 &&
                    request.getSnapshotVersion() != session.getSnapshotVersion()) ||
                    fileModel.getId() == session.getSnapshotsDirectoryId()) {
                // this transaction accesses an older version of the file
                AccessChecker.failSnapshotModification();
            }
            // One reading is both the time handed to the handler and the ctime returned to the
            // client.
            long nowMillis = TimeSync.getMillisFromMicros();
            xattrWriteHandler.setXattr(session, requestContext, file,
                    request.getNameBytes(), request.getValue(), request.getFlags(),
                    nowMillis);
            // The record is stored once after the handler has changed it.
            session.updateFile(file);
            responseBuilder.setNewCtimeS(nowMillis);
            session.commit();
        }
    }

    /**
     * Applies several extended attributes in one transaction under the same snapshot guard; if any
     * pair throws, commit is never reached.
     */
    @Override
    public void setXattrs(MRCLOWLEVEL$SetXattrsRequest request, RpcCall rpcCall) throws ErrorResponseException {
        MRCLOWLEVEL$SetXattrResponse$Builder responseBuilder = MRCLOWLEVEL$SetXattrResponse.newBuilder();
        try (MetadataSession session = transactionManager.openVolumeForRpcWithCallback(rpcCall,
                request.getVolumeUuidBytes(), IsolationMode.ISOLATED,
                new ResponseSender(responseBuilder, rpcCall))) {

            ByteString volumeUuid = session.getVolumeUuid();
            rpcCall.addCancelListener(OperationMetrics.getInstance().startTimer(FileSystemOperation.SETXATTR,
                    session.getVolumeUuidText(), session.getClusterName()));

            ClientIdentity requestClientUid = rpcCall.getClientIdentity();
            AccessContext requestContext = requestContextFactory.createContext(requestClientUid,  rpcCall, volumeUuid,
                    request.getVolumeUuidBytes(),
                    false/*mayServe*/, session.isAccessible(), session.getVolumeIds());

            FileMetadataRecord fileModel = FileTimes.lookupFile(
                    session, request.getFileOrDirectoryId(),
                    request.getSnapshotVersion());
            FileMetadataRecord file = fileModel;
            if ((request.getSnapshotVersion() > 0 &&
                    request.getSnapshotVersion() != session.getSnapshotVersion()) ||
                    fileModel.getId() == session.getSnapshotsDirectoryId()) {
                // this transaction accesses an older version of the file
                AccessChecker.failSnapshotModification();
            }
            // One timestamp is shared by all pairs, so every attribute gets the same ctime; an
            // empty list still stores the record and returns that time.
            long nowMillis = TimeSync.getMillisFromMicros();
            for (MRCLOWLEVEL$XattrKeyValue kv : request.getKeyValueList()) {
                xattrWriteHandler.setXattr(session, requestContext, file, kv.getNameBytes(),
                        kv.getValue(), kv.getFlags(), nowMillis);
            }
            session.updateFile(file);
            responseBuilder.setNewCtimeS(nowMillis);
            session.commit();
        }
    }

    /**
     * Reads one extended attribute in an isolated session that is never committed; the value is
     * sent after the session closes.
     */
    @Override
    public void getXattr(MRCLOWLEVEL$GetXattrRequest request, RpcCall rpcCall) throws ErrorResponseException {
        MRCLOWLEVEL$GetXattrResponse$Builder responseBuilder = MRCLOWLEVEL$GetXattrResponse.newBuilder();
        try (MetadataSession session = transactionManager.openVolumeForRpc(
                rpcCall, request.getVolumeUuidBytes(), IsolationMode.ISOLATED)) {

            ByteString volumeUuid = session.getVolumeUuid();
            rpcCall.addCancelListener(OperationMetrics.getInstance().startTimer(FileSystemOperation.GETXATTR,
                    session.getVolumeUuidText(), session.getClusterName()));

            ClientIdentity requestClientUid = rpcCall.getClientIdentity();
            AccessContext requestContext = requestContextFactory.createContext(requestClientUid,  rpcCall, volumeUuid,
                    request.getVolumeUuidBytes(),
                    true/*mayServe*/, session.isAccessible(), session.getVolumeIds());

            FileMetadataRecord fileModel = FileTimes.lookupFile(
                    session, request.getFileOrDirectoryId(),
                    request.getSnapshotVersion());
            FileMetadataRecord file = fileModel;

            ByteString xattrValue = xattrReadHandler.getXAttr(session, requestContext, file,
                    request.getNameBytes());
            responseBuilder.setValue(xattrValue);
        }
        sendResponseFromBuilder(rpcCall, responseBuilder);
    }

    /**
     * Lists a file's extended attributes, passing the request's namesOnly flag to the handler, and
     * sends the list after the session closes.
     */
    @Override
    public void listXattr(MRCLOWLEVEL$ListXattrRequest request, RpcCall rpcCall) throws ErrorResponseException {
        MRCLOWLEVEL$ListXattrResponse$Builder responseBuilder = MRCLOWLEVEL$ListXattrResponse.newBuilder();
        try (MetadataSession session = transactionManager.openVolumeForRpc(
                rpcCall, request.getVolumeUuidBytes(), IsolationMode.ISOLATED)) {

            ByteString volumeUuid = session.getVolumeUuid();
            rpcCall.addCancelListener(OperationMetrics.getInstance().startTimer(FileSystemOperation.LISTXATTR,
                    session.getVolumeUuidText(), session.getClusterName()));

            ClientIdentity requestClientUid = rpcCall.getClientIdentity();
            AccessContext requestContext = requestContextFactory.createContext(requestClientUid,  rpcCall, volumeUuid,
                    request.getVolumeUuidBytes(),
                    true/*mayServe*/, session.isAccessible(), session.getVolumeIds());

            FileMetadataRecord fileModel = FileTimes.lookupFile(
                    session, request.getFileOrDirectoryId(),
                    request.getSnapshotVersion());
            FileMetadataRecord file = fileModel;

            responseBuilder.addAllXattrs(xattrListHandler.listXattrs(session, requestContext, file,
                    request.getNamesOnly()));
        }
        sendResponseFromBuilder(rpcCall, responseBuilder);
    }

    /**
     * Removes an extended attribute by setting it to an empty value with the REPLACE flag through
     * the same handler as setXattr, then stores the record and returns the new ctime.
     */
    @Override
    public void removeXattr(MRCLOWLEVEL$RemoveXattrRequest request, RpcCall rpcCall) throws ErrorResponseException {
        MRCLOWLEVEL$SetXattrResponse$Builder responseBuilder = MRCLOWLEVEL$SetXattrResponse.newBuilder();
        try (MetadataSession session = transactionManager.openVolumeForRpcWithCallback(
                rpcCall, request.getVolumeUuidBytes(), IsolationMode.ISOLATED,
                new ResponseSender(responseBuilder, rpcCall))) {

            ByteString volumeUuid = session.getVolumeUuid();
            rpcCall.addCancelListener(OperationMetrics.getInstance().startTimer(FileSystemOperation.REMOVEXATTR,
                    session.getVolumeUuidText(), session.getClusterName()));

            ClientIdentity requestClientUid = rpcCall.getClientIdentity();
            AccessContext requestContext = requestContextFactory.createContext(requestClientUid,  rpcCall, volumeUuid,
                    request.getVolumeUuidBytes(),
                    false/*mayServe*/, session.isAccessible(), session.getVolumeIds());

            FileMetadataRecord fileModel = FileTimes.lookupFile(
                    session, request.getFileOrDirectoryId(),
                    request.getSnapshotVersion());
            FileMetadataRecord file = fileModel;

            long nowMillis = TimeSync.getMillisFromMicros();
            xattrWriteHandler.setXattr(session, requestContext, file,
                    request.getNameBytes(), ByteString.EMPTY /* value */,
                    MRCLOWLEVEL$XATTR_FLAGS.XATTR_FLAGS_REPLACE.getNumber() /* flag */,
                    nowMillis);
            session.updateFile(file);
            responseBuilder.setNewCtimeS(nowMillis);
            session.commit();
        }
    }

    /**
     * Resolves one name in a directory and returns its stat; the name may be the parent entry or
     * carry a version suffix. Read-only: the session is never committed and the reply is sent
     * after it closes.
     */
    @Override
    @SneakyThrows
    public void lookupEntry(MRCLOWLEVEL$LookupRequest request, RpcCall rpcCall) {

        MRCLOWLEVEL$GetAttrResponse$Builder responseBuilder = MRCLOWLEVEL$GetAttrResponse.newBuilder();

        try (MetadataSession session = transactionManager.openVolumeForRpc(rpcCall,
                request.getVolumeUuidBytes(), IsolationMode.ISOLATED)) {

            ByteString volumeUuid = session.getVolumeUuid();
            rpcCall.addCancelListener(OperationMetrics.getInstance().startTimer(FileSystemOperation.LOOKUP,
                    session.getVolumeUuidText(), session.getClusterName()));

            ClientIdentity requestClientUid = rpcCall.getClientIdentity();
            AccessContext requestContext = requestContextFactory.createContext(requestClientUid,  rpcCall, volumeUuid,
                    request.getVolumeUuidBytes(),
                    true/*mayServe*/, session.isAccessible(), session.getVolumeIds());

            session.checkVolumeSnapshotVersion(request.getSnapshotVersion());

            // find parent directory
            FileMetadataRecord parentDirectory = FileTimes.lookupFile(session, request.getParentId(), request.getSnapshotVersion());
            // Lookup permission on the parent is checked before any name handling, including the
            // parent entry.
            AccessChecker.checkLookupPermission(parentDirectory, requestContext);
            FileMetadataRecord file = null;
            // The parent entry resolves to the parent's own parent record at the same snapshot
            // version.
            if (request.getName().equals(parentDirectoryName)) {
                // the root directory (id 1) is its own parent
                if (request.getParentId() == 1L) {
                    file = parentDirectory;
                } else {
                    file = FileTimes.lookupFile(session, parentDirectory.getParentId(),
                            request.getSnapshotVersion());
                }
            } else {
                // Inside a snapshot the root has no snapshots entry, so asking for it there is
                // ENOENT.
                if (request.getParentId() == 1L && request.getSnapshotVersion() > 0
                        && request.getName().equals(FilePath.SNAPSHOTS_DIR)) {
                    throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_ENOENT,
                            "No .snapshots in a snapshot's root directory");
                }
                long requestedSnapVersion = (request.getSnapshotVersion() > 0) ?
                        request.getSnapshotVersion() : session.getSnapshotVersion();

                // The plain lookup runs first, so a file actually named report#2 is found as-is
                // before any suffix parsing.
                file = session.createFile(request.getParentId(),
                        request.getName(), requestedSnapVersion, null);

                if (file == null) {
                    // Fallback: with a suffix, the name minus its last two bytes is looked up at
                    // that version. Example: report#2 looks up report with version 2.
                    Integer versionNr = parseVersionSuffix(request.getName());
                    if (versionNr != null) {
                        file = session.createFileWithVersion(request.getParentId(),
                                request.getName().substring(0, request.getName().size() - 2),
                                versionNr,
                                requestedSnapVersion);
                    }
                }

                // Both lookups found nothing, so the result is ENOENT.
                if (file == null) {
                    RequestTrace.logLine("PosixCallHelper:getFileIfExists:fileDoesNotExist");
                    throw new ErrorResponseException(RpcChecks.posixError(RPC$POSIXErrno.POSIX_ERROR_ENOENT,
                            "file or directory does not exist"));
                }
            }

            // The request's stat filter wins, otherwise defaultStatFilter; a null stat leaves the
            // reply without one.
            MRCLOWLEVEL$Stat stat = statHandler.statWithFilter(session, requestContext, file,
                    request.hasStatFilter() ? request.getStatFilter() : defaultStatFilter);

            if (stat != null) {
                responseBuilder.setStat(stat);
            }
        }
        sendResponseFromBuilder(rpcCall, responseBuilder);
    }

    /**
     * Parses a name ending in the version delimiter followed by a single digit,
     * e.g. file#1, and extracts that digit as version.
     * @return null if the name has no such suffix
     */
    Integer parseVersionSuffix(ByteString name) {
        // delimiterPos is the name length; the delimiter is expected at length minus 2 and the
        // digit at length minus 1.
        int delimiterPos = name.size();
        // Example: file#1 has length 6, byte 4 is the delimiter and byte 5 is 1, so 1 is returned;
        // #1 has length 2 and is rejected, as is a#x whose last byte is no digit.
        if (name.size() > 2 && name.byteAt(delimiterPos - 2) == versionDelimiterChar
                && name.byteAt(delimiterPos - 1) >= '0' && name.byteAt(delimiterPos - 1) <= '9') {
            // Subtracting the byte for 0 gives the digit's value, from 0 to 9.
            return (int)name.byteAt(delimiterPos - 1) - '0';
        }
        return null;
    }

    /**
     * Forgets files the client no longer holds and unlinks listed names, all in one isolated
     * transaction that replies with the storage descriptors of the forgotten files.
     */
    @Override
    @SneakyThrows
    public void forgetEntry(MRCLOWLEVEL$ForgetRequest request, RpcCall rpcCall) {
        // Names and parent ids are consumed pairwise by index, so their counts must match; file
        // ids form a separate list.
        RpcChecks.checkArgument(request.getNameCount() == request.getParentIdCount(),
                "Parents and names must be pairs", new Object[0]);

        MRCLOWLEVEL$ForgetResponse$Builder responseBuilder = MRCLOWLEVEL$ForgetResponse.newBuilder();

        try (MetadataSession session = transactionManager.openVolumeForRpcWithCallback(rpcCall,
                request.getVolumeUuidBytes(), IsolationMode.ISOLATED,
                new ResponseSender(responseBuilder, rpcCall))) {

            rpcCall.addCancelListener(OperationMetrics.getInstance().startTimer(FileSystemOperation.FORGET,
                    session.getVolumeUuidText(), session.getClusterName()));

            List<FileMetadataRecord> files = Lists.newArrayList();

            for (long fileId : request.getFileOrDirectoryIdList()) {
                // An id of 0 is skipped.
                if (fileId != 0) {
                    try {
                        // keeps the checked exception catch below valid
                        if (false) {
                            throw (ErrorResponseException) null;
                        }
                        // Always reads the current version, never a snapshot.
                        FileMetadataRecord file =
                                FileTimes.lookupCurrentFile(session, fileId);
                        // Only files that are not directories and have no links left are
                        // collected.
                        if (file.getType() != FileType.DIRECTORY) {
                            if (file.hasNoLinks()) {
                                files.add(file);
                            }
                        }
                    } catch (ErrorResponseException e) {
                        // Example: ids 0, 7 and 9 where 7 fails with an errno error: 0 and 7 are
                        // skipped and only 9 is examined; any other error type aborts the whole
                        // call.
                        if (e.getErrorType() == RPC$ErrorType.ERRNO) {
                            // skip entries that fail with an errno
                            continue;
                        } else {
                            throw e;
                        }
                    }
                }
            }

            // forgetAll turns the collected files into storage descriptors, which become the
            // reply.
            responseBuilder.addAllFileStorageDescriptor(forgetHandler.forgetAll(session, files));

            // Names are unlinked after the files are forgotten, each pair of parent id and name
            // once.
            for (int i = 0; i < request.getParentIdCount(); i++) {
                session.unlinkName(request.getParentId(i), request.getName(i));
            }
            session.commit();
        }
    }

    /**
     * Checks the caller's rights on a file and replies with an empty response; a failed check
     * throws before any reply is sent, and the session is never committed.
     */
    @Override
    public void access(MRCLOWLEVEL$AccessRequest request, RpcCall rpcCall) throws ErrorResponseException {
        try (MetadataSession session = transactionManager.openVolumeForRpc(rpcCall,
                request.getVolumeUuidBytes(), IsolationMode.ISOLATED)) {
            ByteString volumeUuid = session.getVolumeUuid();
            rpcCall.addCancelListener(OperationMetrics.getInstance().startTimer(FileSystemOperation.ACCESS,
                    session.getVolumeUuidText(), session.getClusterName()));

            ClientIdentity requestClientUid = rpcCall.getClientIdentity();
            AccessContext requestContext = requestContextFactory.createContext(requestClientUid,  rpcCall, volumeUuid,
                    request.getVolumeUuidBytes(),
                    true/*mayServe*/, session.isAccessible(), session.getVolumeIds());

            FileMetadataRecord fileModel = FileTimes.lookupFile(
                    session, request.getFileOrDirectoryId(),
                    request.getSnapshotVersion());
            FileMetadataRecord file = fileModel;

            // A version of 0 or below, or the session's own, counts as current; anything else, or
            // the snapshots directory, first passes a snapshot access check for the same mode.
            boolean isCurrentVersion = (request.getSnapshotVersion() <= 0 ||
                    request.getSnapshotVersion() == session.getSnapshotVersion());
            // Flags of 0 perform no checks, so the call only proves that the file resolves.
            if (request.getFlags() != 0) {
                // R_OK
                if ((request.getFlags() & 4) != 0) {
                    if (!isCurrentVersion || fileModel.getId() == session.getSnapshotsDirectoryId()) {
                        AccessChecker.checkSnapshotAccess(1);
                    }
                    AccessChecker.checkPermission(file, requestContext, 1);
                }
                // W_OK
                if ((request.getFlags() & 2) != 0) {
                    if (!isCurrentVersion || fileModel.getId() == session.getSnapshotsDirectoryId()) {
                        AccessChecker.checkSnapshotAccess(2);
                    }
                    AccessChecker.checkPermission(file, requestContext, 2);
                }
                // X_OK
                if ((request.getFlags() & 1) != 0) {
                    if (!isCurrentVersion || fileModel.getId() == session.getSnapshotsDirectoryId()) {
                        AccessChecker.checkSnapshotAccess(32);
                    }
                    AccessChecker.checkPermission(file, requestContext, 32);
                }
                // Bit 8 asks whether the entry may be changed in its parent; this needs the parent
                // record and is refused outright on an older version or inside the snapshots
                // directory.
                if ((request.getFlags() & 8) != 0) {
                    FileMetadataRecord parentDirectory = FileTimes.lookupFile(
                            session, file.getParentId(), request.getSnapshotVersion());
                    if (!isCurrentVersion || parentDirectory.getId() == session.getSnapshotsDirectoryId()) {
                        AccessChecker.failSnapshotNamespaceChange();
                    }
                    AccessChecker.checkModifyEntry(file, parentDirectory, requestContext);
                }
            }
        }
        // The default instance carries no fields; success is signalled by the reply arriving at
        // all.
        sendResponse(rpcCall, MRCLOWLEVEL$AccessResponse.getDefaultInstance());
    }

    /**
     * Replaces a file's ACL in an isolated transaction, refusing older snapshot versions and the
     * snapshots directory, and skips the change when the same request id already applied it.
     */
    @Override
    public void setAcl(MRCLOWLEVEL$SetAclRequest request, RpcCall rpcCall) throws ErrorResponseException {
        MRCLOWLEVEL$SetAclResponse$Builder responseBuilder = MRCLOWLEVEL$SetAclResponse.newBuilder();

        try (MetadataSession session = transactionManager.openVolumeForRpcWithCallback(rpcCall,
                request.getVolumeUuidBytes(), IsolationMode.ISOLATED,
                new ResponseSender(responseBuilder, rpcCall))) {

            ByteString volumeUuid = session.getVolumeUuid();
            rpcCall.addCancelListener(OperationMetrics.getInstance().startTimer(FileSystemOperation.SETACL,
                    session.getVolumeUuidText(), session.getClusterName()));

            ClientIdentity requestClientUid = rpcCall.getClientIdentity();
            AccessContext requestContext = requestContextFactory.createContext(requestClientUid,  rpcCall, volumeUuid,
                    request.getVolumeUuidBytes(),
                    false/*mayServe*/, session.isAccessible(), session.getVolumeIds());

            FileMetadataRecord fileModel = FileTimes.lookupFile(
                    session, request.getFileOrDirectoryId(), request.getSnapshotVersion());
            FileMetadataRecord file = fileModel;

            if ((request.getSnapshotVersion() > 0 &&
                    request.getSnapshotVersion() != session.getSnapshotVersion()) ||
                    fileModel.getId() == session.getSnapshotsDirectoryId()) {
                AccessChecker.failSnapshotModification();
            }

            // if already applied for this request, don't set again
            if (fileModel.getLastMetadataUpdateByRpcRequestId() == null ||
                    !(rpcCall.getRequestId() == fileModel.getLastMetadataUpdateByRpcRequestId())) {
                aclWriteHandler.setAccessControl(session, requestContext, file, request.getAcl());
                // remember the message id for which we did this action
                fileModel.setLastMetadataUpdateByRpcRequestId(rpcCall.getRequestId());
                session.updateFile(fileModel);
            }
            // Commit also runs on a retry, with nothing changed.
            session.commit();
        }
    }

    /**
     * Returns the file's stat from StatBuilder.stat, which takes no filter, in a non-isolated
     * session that is never committed.
     */
    @Override
    public void getAcl(MRCLOWLEVEL$GetAclRequest request, RpcCall rpcCall) throws ErrorResponseException {
        MRCLOWLEVEL$GetAttrResponse$Builder responseBuilder = MRCLOWLEVEL$GetAttrResponse.newBuilder();

        try (MetadataSession session = transactionManager.openVolumeForRpc(rpcCall,
                request.getVolumeUuidBytes(), IsolationMode.NON_ISOLATED)) {

            ByteString volumeUuid = session.getVolumeUuid();
            rpcCall.addCancelListener(OperationMetrics.getInstance().startTimer(FileSystemOperation.GETACL,
                    session.getVolumeUuidText(), session.getClusterName()));

            ClientIdentity requestClientUid = rpcCall.getClientIdentity();
            AccessContext requestContext = requestContextFactory.createContext(requestClientUid,  rpcCall, volumeUuid,
                    request.getVolumeUuidBytes(),
                    true/*mayServe*/, session.isAccessible(), session.getVolumeIds());

            FileMetadataRecord file = FileTimes.lookupFile(
                    session, request.getFileOrDirectoryId(),
                    request.getSnapshotVersion());

            MRCLOWLEVEL$Stat fileAttributes = statHandler.stat(session, requestContext, file);
            if (fileAttributes != null) {
                responseBuilder.setStat(fileAttributes);
            }
        }
        sendResponseFromBuilder(rpcCall, responseBuilder);
    }

    /**
     * Searches the volume's Lucene index with the request's query and a limit of 100, replying
     * with document ids; no session is opened and no access context is built.
     */
    @Override
    public void queryVolume(MRCLOWLEVEL$QueryVolumeRequest request, RpcCall rpcCall) {
        MRCLOWLEVEL$QueryVolumeResponse$Builder responseBuilder = MRCLOWLEVEL$QueryVolumeResponse.newBuilder();
        ByteString volumeId = request.getVolumeUuidBytes();

        LuceneIndex luceneIndex = transactionManager.getMetadataDevices().getVolume(volumeId).getLuceneIndex();
        // Without an index, an ENTITY_NOT_FOUND error is sent directly on the call and the method
        // returns.
        if (luceneIndex == null) {
            rpcCall.sendErrorResponse(RPC$RPCHeader$ErrorResponse.newBuilder()
                    .setErrorType(RPC$ErrorType.ENTITY_NOT_FOUND)
                    .setErrorMessage("Lucene indexing is disabled.").build());
            return;
        }
        responseBuilder.addAllDocumentId(luceneIndex.search(request.getQueryString(), 100));

        sendResponseFromBuilder(rpcCall, responseBuilder);
    }

    /**
     * Reports how the caller is seen on a volume: user name, groups, tenant memberships,
     * privilege, authentication source and whether the access crosses tenants.
     */
    @Override
    public void whoAmI(MRCLOWLEVEL$WhoAmIRequest request, RpcCall rpcCall) {
        // Opened with openVolume rather than openVolumeForRpc, and no operation timer is attached.
        try (MetadataSession session = transactionManager.openVolume(request.getVolumeUuidBytes(),
                IsolationMode.NON_ISOLATED)) {
            ByteString tenantDomain = transactionManager.getTenantDomain(request.getVolumeUuidBytes());

            // The tenant domain takes the place that the volume UUID holds in the other handlers.
            AccessContext requestContext = requestContextFactory.createContext(
                    rpcCall.getClientIdentity(), rpcCall, tenantDomain,
                    request.getVolumeUuidBytes(),
                    true/*mayServe*/, session.isAccessible(), session.getVolumeIds());

            MRCLOWLEVEL$WhoAmIResponse$Builder responseBuilder =  MRCLOWLEVEL$WhoAmIResponse.newBuilder();
            responseBuilder.setUsernameBytes(requestContext.getUsername());
            for (ByteString group : requestContext.getGroups()) {
                responseBuilder.addGroupBytes(group);
            }
            for (ByteString tenantId : requestContext.getTenantMembership()) {
                responseBuilder.addMemberOfTenantIdBytes(tenantId);
            }

            responseBuilder.setIsPrivileged(requestContext.isPrivileged());
            // Foreign tenant access is true exactly when the caller is not a member of the
            // volume's tenant domain.
            responseBuilder.setForeignTenantAccess(
                    !requestContext.isMemberOfTenant(tenantDomain));
            // Each known authentication source maps to the same-named response value; any other
            // value maps to UNKNOWN.
            switch (requestContext.getAuthSource()) {
                case TRUSTED_SERVICE:
                    responseBuilder.setAuthenticationSource(
                            MRCLOWLEVEL$WhoAmIResponse$AuthenticationSource.TRUSTED_SERVICE);
                    break;
                case CERTIFICATE:
                    responseBuilder.setAuthenticationSource(
                            MRCLOWLEVEL$WhoAmIResponse$AuthenticationSource.CERTIFICATE);
                    break;
                case ACCESS_KEY:
                    responseBuilder.setAuthenticationSource(MRCLOWLEVEL$WhoAmIResponse$AuthenticationSource.ACCESS_KEY);
                    break;
                case TENANT_IP:
                    responseBuilder.setAuthenticationSource(
                            MRCLOWLEVEL$WhoAmIResponse$AuthenticationSource.TENANT_IP);
                    break;
                case VOLUME_IP:
                    responseBuilder.setAuthenticationSource(MRCLOWLEVEL$WhoAmIResponse$AuthenticationSource.VOLUME_IP);
                    break;
                default:
                    responseBuilder.setAuthenticationSource(
                            MRCLOWLEVEL$WhoAmIResponse$AuthenticationSource.UNKNOWN);
                    break;
            }
            // Sent inside the try block, while the session is still open.
            sendResponseFromBuilder(rpcCall, responseBuilder);
        }
    }

    /**
     * Builds the message and hands it to sendResponse.
     */
    private void sendResponseFromBuilder(RpcCall rpcCall, Message.Builder responseBuilder) {
        sendResponse(rpcCall, responseBuilder.build());
    }

    /**
     * A failure while sending is logged and swallowed, so the handler returns normally even when
     * the reply did not go out.
     */
    private void sendResponse(RpcCall rpcCall, Message response) {
        try {
            rpcCall.sendResponse(response, null);
        } catch (Throwable t) {
            Logging.logError(Logging.LEVEL_ERROR, this, t);
        }
    }

    /**
     * Returns the first character of the configured delimiter; a configured value of ## yields #.
     */
    public static char getVersionDelimiter() {
        return versionHandleDelimiter.get().charAt(0);
    }
}
