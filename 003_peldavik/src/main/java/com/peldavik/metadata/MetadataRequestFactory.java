/*
 * Turns metadata maintenance operations into scheduled requests. Most methods build a request
 * object holding this factory, the service name and port, and an Operation key from
 * operationKeyFactory. That key combines an operation type name, a second value that varies by
 * method, and an endpoint usually derived from the volume. Each such request is submitted with the
 * caller's handler to the LocalRequestScheduler, and its execute later calls into backend. The
 * newXxx methods instead return unsubmitted objects wired to the same scheduler, backend and key
 * source. The interface methods near the end wrap Callbacks with forward and reuse the
 * handler-based methods.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.common.common.MaintenanceEndpoint;
import com.peldavik.foundation.async.Callback;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.range.RangeHandle;
import com.peldavik.metadata.attributes.model.NodeLocation;
import com.peldavik.metadata.attributes.storage.StorageLocation;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainType;
import com.peldavik.proto.MRCDATAMODEL$FileErrorDetails$ErrorCode;
import com.peldavik.proto.MRCMANAGEMENT$Condition;
import com.peldavik.proto.MRCMANAGEMENT$LogSequenceNumber;
import com.peldavik.proto.MRCMANAGEMENT$VolumeMode;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.copyfiles2.FilteredFileLister;
import com.peldavik.maintenance.progress.IdSource;
import com.peldavik.snapshotdeletion.SnapshotEntryDeleter;
import com.peldavik.task.throttle.FileProcessingPool;
import com.peldavik.task.throttle.LocalRequestScheduler;
import com.peldavik.task.throttle.TaskSubmitter;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * One instance serves all three interfaces, so callers of any of them share the same scheduler,
 * key source and backend.
 */
public class MetadataRequestFactory implements MetadataStore, MetadataLookup, VolumeMetadataClient {

    /**
     * Passed to the requests and tasks built here as their server identity; the request classes
     * name that parameter serverGuid.
     */
    private final String serviceName;
    private final int servicePort;
    /**
     * Gives each submitted request its Operation key. create is called once per submission with a
     * type name, a method-specific value and an endpoint; the newXxx builders receive the source
     * itself instead.
     */
    private final IdSource operationKeyFactory;
    final private LocalRequestScheduler dispatcher;
    /**
     * Package-private so the request classes of this package can read it as factory.backend inside
     * their execute methods.
     */
    final FileSystemContext backend;

    /**
     * The factory the RPC dispatcher of the metadata service is given; it builds no maintenance
     * requests.
     */
    public MetadataRequestFactory() {
        // Leaves name, key source, backend and scheduler null and the port 0. Any method that
        // reaches one of these therefore needs an instance made with the five-argument
        // constructor.
        this(null, 0, null, null, null);
    }

    /**
     * Stores the collaborators as given; none is checked for null here.
     */
    public MetadataRequestFactory(String serviceName,
            int servicePort,
            IdSource operationKeyFactory,
            FileSystemContext backend,
            LocalRequestScheduler dispatcher) {
        this.serviceName = serviceName;
        this.servicePort = servicePort;
        this.operationKeyFactory = operationKeyFactory;
        this.backend = backend;
        this.dispatcher = dispatcher;
    }

    public TaskSubmitter newNodeRequest(ByteString volumeUuid,
            long nodeId,
            NodeDescriptor node,
            NodeLocation location) {
        // Returned unsubmitted. The NodeRequest receives the scheduler and key source itself
        // rather than a key built here.
        return new NodeRequest(dispatcher, backend, serviceName, servicePort,
                volumeUuid, nodeId, node, location, operationKeyFactory);
    }

    public void eraseSnapshotFile(ByteString volumeUuid,
            ScannedFile snapshotInfo,
            ResultHandler handler) {
        // The key takes the scanned file's getKey() as its second value, so erasures of different
        // snapshot files get keys from different inputs.
        dispatcher.submit(new EraseSnapshotFileRequest(
                this, serviceName, servicePort,
                operationKeyFactory.create(
                        VolumeOperationType.ERASE_SNAPSHOT_FILE.toString(),
                        snapshotInfo.getKey(),
                        MaintenanceEndpoint.forVolume(volumeUuid.toStringUtf8())),
                volumeUuid, snapshotInfo), handler);
    }

    public void eraseDirectoryBacklink(ByteString volumeUuid,
            long parentDirNumber,
            ResultHandler handler) {
        // Runs as a RemoveEntryTask keyed by the parent directory number under
        // ERASE_DIRECTORY_BACKLINK.
        dispatcher.submit(new RemoveEntryTask(
                this, serviceName, servicePort,
                operationKeyFactory.create(
                        VolumeOperationType.ERASE_DIRECTORY_BACKLINK.toString(),
                        parentDirNumber,
                        MaintenanceEndpoint.forVolume(volumeUuid.toStringUtf8())),
                volumeUuid, parentDirNumber), handler);
    }

    // Conditions accepted by newReplicaSetRequest; all other requests accept every condition.
    private final static Set<MRCMANAGEMENT$Condition> okConditions = Collections.unmodifiableSet(
                    EnumSet.of(
                            MRCMANAGEMENT$Condition.OK,
                            MRCMANAGEMENT$Condition.DEVICE_NOT_IN_XLOC,
                            MRCMANAGEMENT$Condition.REPLICA_SET_DOES_NOT_MATCH_POLICY,
				            MRCMANAGEMENT$Condition.FILE_LAYOUT_REQUIRES_RECODING,
                            MRCMANAGEMENT$Condition.SEGMENT_NOT_IN_LAYOUT));
	/**
	 * Built from every constant of the enum and wrapped unmodifiable like okConditions.
	 * Modification attempts through the shared set throw instead of changing what other requests
	 * see.
	 */
	private final static Set<MRCMANAGEMENT$Condition> allConditions  = Collections.unmodifiableSet(EnumSet.allOf(MRCMANAGEMENT$Condition.class));

    public TaskSubmitter newReplicaSetRequest(ByteString volumeUuid,
                           Set<Long> segmentNumbers,
                           long type,
                           long zoneId,
                           boolean strictCheck) {
        // The only builder here that passes okConditions and forwards strictCheck. It places type
        // before -1, where newBoundedReplicaSetRequest places -1 before type.
        return new ReplicaSetRequest(
                dispatcher, backend, serviceName, servicePort,
                volumeUuid,
                segmentNumbers,
                zoneId,
                false,
                false,
                false,
                strictCheck,
                type,
                -1,
                null,
					   operationKeyFactory,
					   okConditions);
    }

    public TaskSubmitter newBoundedReplicaSetRequest(ByteString volumeUuid,
			       Set<Long> segmentNumbers,
			       long type,
			       long zoneId) {
        // Compared with newReplicaSetRequest, this accepts allConditions, passes false in the slot
        // that strictCheck fills there, and puts type after -1.
        return new ReplicaSetRequest(
                dispatcher, backend, serviceName, servicePort,
                volumeUuid,
                segmentNumbers,
			       zoneId,
                false,
                false,
                false,
                false,
                -1,
                type,
                null,
					   operationKeyFactory,
					   allConditions);
    }

    public TaskSubmitter newFailureDomainReplicaSetRequest(ByteString volumeUuid,
                           Set<Long> segmentNumbers,
                           long zoneId,
                           boolean clearPendingSetId,
                           GLOBALCONFIGURATION$FailureDomainType failureDomainType) {
        // The only builder here that passes true as the first flag after zoneId and a failure
        // domain type. clearPendingSetId fills the third flag.
        return new ReplicaSetRequest(
                dispatcher, backend, serviceName, servicePort,
                volumeUuid,
                segmentNumbers,
                zoneId,
                true,
                false,
                clearPendingSetId,
                false,
                -1,
                -1,
                failureDomainType,
					   operationKeyFactory,
					   allConditions);
    }

    public TaskSubmitter newVolumeReplicaSetRequest(ByteString volumeUuid,
                           long zoneId) {
        // Passes an empty segment set, all four flags false, both numeric arguments -1 and no
        // failure domain type.
        return new ReplicaSetRequest(
                dispatcher, backend, serviceName, servicePort,
                volumeUuid,
                Collections.emptySet(),
                zoneId,
                false,
                false,
                false,
                false,
                -1,
                -1,
                null,
					   operationKeyFactory,
					   allConditions);
    }

    public TaskSubmitter newPathPairRequest(ByteString sourceParentDirUuid,
                                          ByteString sourceName) {
        return new PathPairRequest(dispatcher, backend,
                                   serviceName, servicePort,
                                   sourceParentDirUuid, sourceName,
                                   operationKeyFactory);
    }

    public FilteredFileLister newFilteredFileLister(ByteString volId,
                                         long volumeInfoVersion,
                                         ByteString rootPath,
                                         ByteString criteria,
                                         ResultHandler handler) {
        // The lister is given this factory, a null second argument and an empty list. The parallel
        // limit is read from FileProcessingPool at this moment, so the lister gets whatever value
        // is current when it is built.
        return new FilteredFileLister(
                this,
                null,
                volId,
                volumeInfoVersion,
                rootPath,
                FileProcessingPool.parallelFilesProcessingLimit.get(),
                Collections.emptyList(),
                criteria,
                handler);
    }

    public SnapshotEntryDeleter newSnapshotEntryDeleter(ByteString volumeUuid,
                                  byte[] tag) {
        // Returned unsubmitted; tag is handed over as the caller's array, not a copy.
        return new SnapshotEntryDeleter(dispatcher, backend, serviceName, servicePort, operationKeyFactory, volumeUuid, tag);
    }

    public TaskSubmitter newGetFilesRequest(ByteString volumeUuid, byte[] position) {
        // Takes a byte-array position as given; newEmptySetRequest builds the same request type
        // from a long.
        return new GetFilesRequest(dispatcher, backend, serviceName, servicePort, volumeUuid, position, true, operationKeyFactory);
    }

    @Override
    public void resolvePath(ByteString volumeUuid,
                  ByteString path,
                  ResultHandler handler) {
        // This override submits a MergeKeysTask, while resolvePathEntry submits a
        // ResolvePathRequest. Both build their key from RESOLVE_PATH and the path.
        dispatcher.submit(new MergeKeysTask(
        	      this, serviceName, servicePort,
        	      operationKeyFactory.create(
        	              VolumeOperationType.RESOLVE_PATH.toString(),
                            path,
        	              MaintenanceEndpoint.forVolume(volumeUuid.toStringUtf8())),
        	      volumeUuid, path), handler);
    }

    public void resolvePathEntry(ByteString volumeUuid,
                  ByteString path,
                  ResultHandler handler) {
        dispatcher.submit(new ResolvePathRequest(
                this, serviceName, servicePort,
                operationKeyFactory.create(
                        VolumeOperationType.RESOLVE_PATH.toString(),
                        path,
                        MaintenanceEndpoint.forVolume(volumeUuid.toStringUtf8())),
                volumeUuid, path), handler);
    }

    public void filterFiles(RPC$UserCredentials userCreds,
                  ByteString volumeId,
                  Long volumeInfoVersion,
                  byte[] position,
                  int maxResults,
                  boolean recursive,
                  Predicate<FileMetadataRecord> filter,
                  ResultHandler handler)
    {
        // The key's second value is volumeInfoVersion. The request's flag parameter, named
        // decompress there, is filled from recursive.
        dispatcher.submit(new FilterFilesRequest(this, serviceName, servicePort,
            operationKeyFactory.create(
                VolumeOperationType.FILTER_FILES.toString(),
                volumeInfoVersion,
                MaintenanceEndpoint.forVolume(volumeId.toStringUtf8())),
            userCreds, volumeId, volumeInfoVersion, position, maxResults, recursive, filter),
        handler);
    }

    public void resetBackLinks(ByteString volumeUuid,
                  int volumeNumber,
                  long width,
                  int count,
                  ResultHandler handler) {
        // Keyed by the volume uuid. volumeNumber, width and count reach the KeyedReadHandler only,
        // in that order.
        dispatcher.submit(new KeyedReadHandler(
                this, serviceName, servicePort,
                operationKeyFactory.create(
                        VolumeOperationType.RESET_BACK_LINKS.toString(),
                 volumeUuid,
                 MaintenanceEndpoint.forVolume(volumeUuid.toStringUtf8())),
                 volumeUuid, volumeNumber, width, count), handler);
    }

    public void checkBackLinks(ByteString volumeUuid,
                  int volumeNumber,
                  byte[] position,
                  ResultHandler handler) {
        // Keyed by the volume uuid like resetBackLinks; position is passed as the caller's array.
        dispatcher.submit(new KeyedBytesHandler(
                this, serviceName, servicePort,
                operationKeyFactory.create(
                        VolumeOperationType.CHECK_BACK_LINKS.toString(),
                 volumeUuid,
                 MaintenanceEndpoint.forVolume(volumeUuid.toStringUtf8())),
                 volumeUuid, volumeNumber, position), handler);
    }

    public void moveDirTreeIndex(ByteString volumeUuid,
                 int volumeNumber,
                 int targetIndex,
                 byte[] volId,
                 boolean dryRun,
                 ResultHandler handler) {
        // targetIndex, volId and dryRun reach the task only; the key carries the volume uuid.
        dispatcher.submit(new KeyedBytesFlagHandler(
                this, serviceName, servicePort,
                operationKeyFactory.create(
                        VolumeOperationType.MOVE_DIR_TREE_INDEX.toString(),
                 volumeUuid,
                 MaintenanceEndpoint.forVolume(volumeUuid.toStringUtf8())),
                 volumeUuid, volumeNumber, targetIndex, volId, dryRun), handler);
    }

    public void verifyPlacement(ByteString volumeUuid,
                  long volumeInfoVersion,
                  Set<Long> segmentNumbers,

                  ResultHandler handler) {
        // Keyed by volumeInfoVersion; the segment set goes to the task as given.
        dispatcher.submit(new SetQueryHandler(
        	      this, serviceName, servicePort,
        	      operationKeyFactory.create(
        	              VolumeOperationType.VERIFY_PLACEMENT.toString(),
        	              volumeInfoVersion,
        	              MaintenanceEndpoint.forVolume(volumeUuid.toStringUtf8())),
        	      volumeUuid, volumeInfoVersion, segmentNumbers), handler);
    }

    public void addReplica(ByteString volumeUuid,
                  long volumeInfoVersion,
                  long volId,
                  int replication,
                  long sizeInMb,
                  long generation,
                  ResultHandler handler) {
        // The key takes volumeInfoVersion as its second value. volId, replication, sizeInMb and
        // generation reach only the task.
        dispatcher.submit(new RangeQueryTask(
        	      this, serviceName, servicePort,
        	      operationKeyFactory.create(
        	              VolumeOperationType.ADD_REPLICA.toString(),
        	              volumeInfoVersion,
        	              MaintenanceEndpoint.forVolume(volumeUuid.toStringUtf8())),
        	      volumeUuid, volumeInfoVersion, volId, replication, sizeInMb, generation), handler);
    }

    public void removeReplica(ByteString volumeUuid,
                  long versionNumber,
                  long volId,
                  int zoneId,
                  long type,
                  long generation,
                  ResultHandler handler) {
        // Same key shape as addReplica, using versionNumber, but the work runs as a
        // RangeQueryUncachedTask.
        dispatcher.submit(new RangeQueryUncachedTask(this, serviceName, servicePort,
        		operationKeyFactory.create(
        		          VolumeOperationType.REMOVE_REPLICA.toString(),
        	              versionNumber,
        	              MaintenanceEndpoint.forVolume(volumeUuid.toStringUtf8())),
                   volumeUuid, versionNumber, volId, zoneId, type, generation), handler);
    }

    public void updateReplicationFactor(ByteString volumeUuid,
                  FileMetadataRecord metadata,
                  int replicationFactor,
                  ResultHandler handler) {
        // The key calls metadata.getId(), so metadata must be non-null before this submits
        // anything; a null throws NullPointerException on the caller's thread.
        dispatcher.submit(new ApplyConfigTask(
        	      this, serviceName, servicePort,
        	      operationKeyFactory.create(
        	              VolumeOperationType.UPDATE_REPLICATION_FACTOR.toString(),
        	              metadata.getId(),
        	              MaintenanceEndpoint.forVolume(volumeUuid.toStringUtf8())),
        	      volumeUuid, metadata, replicationFactor), handler);
    }

    public void replaceStripes(ByteString volumeUuid,
                  long zoneId,
                  long volumeInfoVersion,
                  Collection<StripeBufferInfo> stripeBufferInfos,
                  ResultHandler handler) {
        // Keyed by zoneId. The stripe collection is handed to the task as given, together with
        // volumeInfoVersion.
        dispatcher.submit(new BatchQueryTask(this, serviceName, servicePort,
    		  operationKeyFactory.create(
    		       		  VolumeOperationType.REPLACE_STRIPES.toString(),
    		       		  zoneId,
    		       		  MaintenanceEndpoint.forVolume(volumeUuid.toStringUtf8())),
    		  volumeUuid, zoneId, volumeInfoVersion, stripeBufferInfos), handler);
	}

	public void unlinkFile(ByteString volumeUuid,
                  long volumeInfoVersion,
                  long segmentType,
                ResultHandler handler) {
        // Keyed by segmentType rather than by volumeInfoVersion.
        dispatcher.submit(new TimedQueryTask(
        	  this, serviceName, servicePort,
        	  operationKeyFactory.create(
        			  VolumeOperationType.UNLINK_FILE.toString(),
        			  segmentType,
        			  MaintenanceEndpoint.forVolume(volumeUuid.toStringUtf8())),
        	  volumeUuid, volumeInfoVersion, segmentType), handler);
	}

	public void forgetOrphanedFile(ByteString volumeUuid,
                  long volumeInfoVersion,
                ResultHandler handler) {
        // Keyed by volumeInfoVersion, which is also the only value besides the uuid that the task
        // receives.
        dispatcher.submit(new SingleKeyQueryTask(
        	  this, serviceName, servicePort,
        	  operationKeyFactory.create(
        			  VolumeOperationType.FORGET_ORPHANED_FILE.toString(),
        			  volumeInfoVersion,
        			  MaintenanceEndpoint.forVolume(volumeUuid.toStringUtf8())),
        	  volumeUuid, volumeInfoVersion
        	  ), handler);
	}

    public void getPath(ByteString volumeUuid,
                long fileNumber,
                  ResultHandler handler) {
        // Keyed by fileNumber under GET_PATH.
        dispatcher.submit(new LookupTask(
        	      this, serviceName, servicePort,
        	      operationKeyFactory.create(
        			  VolumeOperationType.GET_PATH.toString(),
        			  fileNumber,
        			  MaintenanceEndpoint.forVolume(volumeUuid.toStringUtf8())),
        	      volumeUuid, fileNumber), handler);
    }

    public void getFileMetadataEntry(ByteString volumeUuid, long fileNumber,
                  ResultHandler handler) {
    	// Also the target of loadFile, which reaches it with a UTF-8 ByteString built from its
    	// uuid string.
    	dispatcher.submit(new GetValueTask(
    			this, serviceName, servicePort,
    			operationKeyFactory.create(
    					VolumeOperationType.GET_FILE_METADATA_ENTRY.toString(),
    					fileNumber,
    					MaintenanceEndpoint.forVolume(volumeUuid.toStringUtf8())),
    			volumeUuid, fileNumber), handler);
    }

    public void getFileMetadata(ByteString volumeUuid, long fileNumber,
                  ResultHandler handler) {
        // Uses LookupByIdTask, whereas getFileMetadataEntry uses GetValueTask. The two key by
        // fileNumber under different operation type names.
        dispatcher.submit(new LookupByIdTask(
        	      this, serviceName, servicePort,
        	      operationKeyFactory.create(
        			  VolumeOperationType.GET_FILE_METADATA.toString(),
        			  fileNumber,
        			  MaintenanceEndpoint.forVolume(volumeUuid.toStringUtf8())),
        	      volumeUuid, fileNumber), handler);
    }

    public void getSizeAndFileCount(ByteString volumeUuid,
                  ReplicaPlacement replicaPlacement,
                  Set<Long> segmentNumbers,
                  ResultHandler handler) {
        // Callers needing FAILURE_DOMAIN_TARGET_DEMAND must use
        // getSizeAndFileCountByFailureDomain, since this path passes null as the domain type. The
        // assert runs only when the JVM has assertions enabled.
        assert replicaPlacement != ReplicaPlacement.FAILURE_DOMAIN_TARGET_DEMAND;
        getSizeAndFileCountByFailureDomain(volumeUuid, replicaPlacement, segmentNumbers, null, handler);
    }

    public void getSizeAndFileCountByFailureDomain(ByteString volumeUuid,
                  ReplicaPlacement replicaPlacement,
                  Set<Long> segmentNumbers,
                  GLOBALCONFIGURATION$FailureDomainType failureDomainType,
                  ResultHandler handler) {
        // Keyed by the volume uuid. failureDomainType may be null, as it is when
        // getSizeAndFileCount calls this.
        dispatcher.submit(new PlacementQueryTask(this, serviceName, servicePort,
   		   operationKeyFactory.create(
                      VolumeOperationType.GET_SIZE_AND_FILE_COUNT.toString(),
                      volumeUuid,
                      MaintenanceEndpoint.forVolume(volumeUuid.toStringUtf8())),
   		   volumeUuid, replicaPlacement, segmentNumbers, failureDomainType), handler);
    }

    public void setLastScrubTimestamp(ByteString volumeUuid,
                  long modificationTimeMsec,
                  ResultHandler handler) {
        // Keyed by the timestamp itself under SET_LAST_SCRUB_TIMESTAMP.
        dispatcher.submit(new DeleteEntryTask(
            this, serviceName, servicePort,
            operationKeyFactory.create(
                VolumeOperationType.SET_LAST_SCRUB_TIMESTAMP.toString(),
                modificationTimeMsec,
                MaintenanceEndpoint.forVolume(volumeUuid.toStringUtf8())),
            volumeUuid, modificationTimeMsec), handler);
    }

    public boolean hasVolume(ByteString volumeUuid) {
        // Answers on the caller's thread straight from the backend, without the scheduler or an
        // operation key.
        return backend.hasVolume(volumeUuid);
    }

    public void syncLocalVolumeUuids(long modificationTimeMsec,
                  ResultHandler handler) {
        // The only submission here whose endpoint comes from ConfigHelper.forDevice, given the
        // timestamp and the metadata device type, rather than from a volume.
        dispatcher.submit(new GetVolumeTask(this, serviceName, servicePort,
          operationKeyFactory.create(
                VolumeOperationType.SYNC_LOCAL_VOLUME_UUIDS.toString(),
                modificationTimeMsec,
                ConfigHelper.forDevice(
				    modificationTimeMsec, DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE)),
          modificationTimeMsec), handler);
    }

    public void syncLocalReplica(long deviceId, String modificationToken,
                  ResultHandler handler) {
        // The endpoint is built from modificationToken through forVolume, and deviceId is the
        // key's second value.
        dispatcher.submit(new RenameVolumeTask(this, serviceName, servicePort,
        		  operationKeyFactory.create(
        			VolumeOperationType.SYNC_LOCAL_REPLICA.toString(),
        			deviceId,
        			MaintenanceEndpoint.forVolume(modificationToken)),
        		  deviceId, modificationToken), handler);
    }

    public void disconnectMirroredVolume(String volumeName,
                  ResultHandler handler) {
        // This and the following name-based methods use the volume name both as the key's second
        // value and, through forVolume, as its endpoint.
        dispatcher.submit(new DisconnectMirrorTask(this, serviceName, servicePort,
        		  operationKeyFactory.create(
            				VolumeOperationType.DISCONNECT_MIRRORED_VOLUME.toString(),
            				volumeName,
            				MaintenanceEndpoint.forVolume(volumeName)),
        		  volumeName), handler);
    }

    public void deleteVolume(String volumeName,
                  ResultHandler handler) {
        dispatcher.submit(new DeleteVolumeTask(this, serviceName, servicePort,
        		  operationKeyFactory.create(
        	      		VolumeOperationType.DELETE_VOLUME.toString(),
        				volumeName,
        				MaintenanceEndpoint.forVolume(volumeName)),
        		  volumeName), handler);
    }

    public void getMetadataLayoutVersion(String volumeName,
                  ResultHandler handler) {
        dispatcher.submit(new GetVolumeInfoTask(this, serviceName, servicePort,
        		  operationKeyFactory.create(
        	      		VolumeOperationType.GET_METADATA_LAYOUT_VERSION.toString(),
        				volumeName,
        				MaintenanceEndpoint.forVolume(volumeName)),
        		  volumeName), handler);
    }

    public void setMetadataLayoutVersion(String volumeName, int expectedMetadataLayoutVersion,
                  ResultHandler handler) {
        // expectedMetadataLayoutVersion reaches only the task, not the key.
        dispatcher.submit(new SetVolumeLimitTask(this, serviceName, servicePort,
      		  operationKeyFactory.create(
              			VolumeOperationType.SET_METADATA_LAYOUT_VERSION.toString(),
              			volumeName,
              			MaintenanceEndpoint.forVolume(volumeName)),
        		  volumeName, expectedMetadataLayoutVersion), handler);
    }

    public void setVolumeMode(String volumeName,
                  MRCMANAGEMENT$VolumeMode newVolumeMode,
                  int expectedMetadataLayoutVersion,
                  ResultHandler handler) {
        // newVolumeMode and expectedMetadataLayoutVersion go to the task; the key depends only on
        // volumeName.
        dispatcher.submit(new SetVolumeModeTask(this, serviceName, servicePort,
        		  operationKeyFactory.create(
              			VolumeOperationType.SET_VOLUME_MODE.toString(),
              			volumeName,
              			MaintenanceEndpoint.forVolume(volumeName)),
              			volumeName, newVolumeMode, expectedMetadataLayoutVersion), handler);
    }

    public void resetVolumeSnapshotsAndAccounting(String volumeName,
                  ResultHandler handler) {
        dispatcher.submit(new ClearVolumeTask(this, serviceName, servicePort,
        		  operationKeyFactory.create(
              			VolumeOperationType.RESET_VOLUME_SNAPSHOTS_AND_ACCOUNTING.toString(),
              			volumeName,
              			MaintenanceEndpoint.forVolume(volumeName)),
              			volumeName), handler);
    }

    public void createVolumeCheckpoint(ByteString volumeUuid, ResultHandler handler) {
        // Submitted with a third argument true, as are iterateVolumeAccountingDbLog and
        // writeNewVolumeAccounting. All other submissions here use the two-argument form.
        dispatcher.submit(new GetMetadataTask(this, serviceName, servicePort,
        		  operationKeyFactory.create(
        		      		VolumeOperationType.CREATE_VOLUME_CHECKPOINT.toString(),
        					volumeUuid,
        					MaintenanceEndpoint.forVolume(volumeUuid.toStringUtf8())),
        		  volumeUuid), handler, true);
    }

    public void iterateVolumeAccountingCheckpoint(StorageLocation checkpoint, ByteString volumeUuid,
            MRCMANAGEMENT$LogSequenceNumber highestLSN,
            ResultHandler handler) {
        // Each call starts at updated LSN 0. The caller's handler is wrapped in an
        // IterateVolumeAccountingCallback that also holds this factory, the checkpoint, uuid and
        // highestLSN, so the submitted task reports to that callback rather than to the caller.
        final long getCheckpointLSN = 0L;
        IterateVolumeAccountingCallback callback =  new IterateVolumeAccountingCallback(
                this, checkpoint, volumeUuid, highestLSN, handler);
        iterateVolumeAccountingCheckpointFrom(checkpoint, volumeUuid, highestLSN, getCheckpointLSN, callback );
    }

    private void iterateVolumeAccountingCheckpointFrom(StorageLocation checkpoint, ByteString volumeUuid,
            MRCMANAGEMENT$LogSequenceNumber highestLSN,
            long updatedLSN,
            ResultHandler handler) {
        // The key is built from the type name and uuid only, so it doesn't change with updatedLSN.
        dispatcher.submit(new LogRangeTask(this, serviceName, servicePort,
                operationKeyFactory.create(
                        VolumeOperationType.ITERATE_VOLUME_ACCOUNTING_CHECKPOINT.toString(), volumeUuid,
                        MaintenanceEndpoint.forVolume(volumeUuid.toStringUtf8())),
                checkpoint, volumeUuid, highestLSN, updatedLSN), handler);
    }

    public void iterateVolumeAccountingDbLog(StorageLocation checkpoint, ByteString volumeUuid,
            MRCMANAGEMENT$LogSequenceNumber highestLSN, MRCMANAGEMENT$LogSequenceNumber lsn,
            ResultHandler handler) {
        // Both LSN values reach the task unchanged; the key carries only the volume uuid.
        dispatcher.submit(new LogAppendTask(this, serviceName, servicePort,
                operationKeyFactory.create(
                        VolumeOperationType.ITERATE_VOLUME_ACCOUNTING_DB_LOG.toString(), volumeUuid,
                        MaintenanceEndpoint.forVolume(volumeUuid.toStringUtf8())),
                checkpoint, volumeUuid, highestLSN, lsn), handler, true);
    }

    public void subscribeToUpdateStream(StorageLocation checkpoint, ByteString volumeUuid,
            ResultHandler handler) {
        // Passes uuid then checkpoint to the task, the reverse of the order the accounting
        // requests use.
        dispatcher.submit(new LookupEntryTask(this, serviceName, servicePort,
                operationKeyFactory.create(
                                VolumeOperationType.SUBSCRIBE_TO_UPDATE_STREAM.toString(), volumeUuid,
                                MaintenanceEndpoint.forVolume(volumeUuid.toStringUtf8())),
                volumeUuid, checkpoint), handler);
    }

    public void notifyVolume(ByteString volumeUuid) {
        // A direct backend call like hasVolume: nothing is scheduled and no handler is involved.
        backend.notifyVolume(volumeUuid);
    }

    public void writeNewVolumeAccounting(StorageLocation checkpoint, ByteString volumeUuid, ResultHandler handler) {
        dispatcher.submit(new WriteNewVolumeAccountingRequest(this, serviceName, servicePort,
                operationKeyFactory.create(
                                VolumeOperationType.WRITE_NEW_VOLUME_ACCOUNTING.toString(), volumeUuid,
                                MaintenanceEndpoint.forVolume(volumeUuid.toStringUtf8())),
                checkpoint, volumeUuid), handler, true);
    }

    public void removeCatchUpRequired(ByteString volumeUuid, long zoneId, long oldReplicationFactor,
            List<NodeInfo> oldReplicas, List<NodeInfo> newReplicas, ResultHandler handler) {
        // RemoveCatchUpRequiredRequest names its slots startLSN, endLSN, addedList and
        // removedList. They are filled from zoneId, oldReplicationFactor, oldReplicas and
        // newReplicas in that order.
        dispatcher.submit(new RemoveCatchUpRequiredRequest(this, serviceName, servicePort,
                operationKeyFactory.create(
                        VolumeOperationType.REMOVE_CATCH_UP_REQUIRED.toString(),
                        zoneId,
                        MaintenanceEndpoint.forVolume(volumeUuid.toStringUtf8())),
                volumeUuid, zoneId, oldReplicationFactor, oldReplicas, newReplicas), handler);
    }

    public void cleanupFileIdIndex(ByteString volId, int volumeNumber,
            long width,
            ResultHandler handler) {
        // width fills the request's startKey.
        dispatcher.submit(new CleanupFileIdIndexRequest(
                this, serviceName, servicePort,
                operationKeyFactory.create(
                        VolumeOperationType.CLEANUP_FILE_ID_INDEX.toString(),
                        volId,
                        MaintenanceEndpoint.forVolume(volId.toStringUtf8())),
                volId, volumeNumber, width), handler);
    }

    public void cleanupDirTreeIndex(ByteString volId, boolean constraintSimulation,
            int batchSize,
            byte[] offset,
            ResultHandler handler) {
        // offset is handed over as the caller's array, not a copy.
        dispatcher.submit(new CleanupDirTreeIndexRequest(
                this, serviceName, servicePort,
                operationKeyFactory.create(
                        VolumeOperationType.CLEANUP_DIR_TREE_INDEX.toString(),
                        volId,
                        MaintenanceEndpoint.forVolume(volId.toStringUtf8())),
                volId, constraintSimulation, batchSize, offset), handler);
    }

    public void setFileError(ByteString volumeUuid,
            long fileId,
            MRCDATAMODEL$FileErrorDetails$ErrorCode errorCode,
            String errorDetails,
            ResultHandler handler) {
        // Keyed by the volume uuid, not fileId, so the key's value is the same for every file of
        // that volume.
        dispatcher.submit(new SetFileErrorRequest(
                this, serviceName, servicePort,
                operationKeyFactory.create(
                        VolumeOperationType.SET_FILE_ERROR.toString(),
                        volumeUuid,
                        MaintenanceEndpoint.forVolume(volumeUuid.toStringUtf8())),
                volumeUuid, fileId, errorCode, errorDetails), handler);
    }

    public void clearFileError(ByteString volumeUuid,
            long fileId,
            ResultHandler handler) {
        // Same key shape as setFileError, with CLEAR_FILE_ERROR as the type name.
        dispatcher.submit(new ClearFileErrorRequest(
                this, serviceName, servicePort,
                operationKeyFactory.create(
                        VolumeOperationType.CLEAR_FILE_ERROR.toString(),
                        volumeUuid,
                        MaintenanceEndpoint.forVolume(volumeUuid.toStringUtf8())),
                volumeUuid, fileId), handler);
    }

    /**
     * Returns an unsubmitted request for all files of the volume after the position, each with the
     * storage descriptor of its data (for deleting it).
     */
    public TaskSubmitter newEmptySetRequest(ByteString volumeUuid, long position) {
        // ByteBuffer writes big-endian, so position 5 becomes the eight bytes 00 00 00 00 00 00 00
        // 05. A position of 0 or any negative value gives null instead of an array.
        return new GetFilesRequest(dispatcher, backend, serviceName, servicePort, volumeUuid,
                position > 0 ? java.nio.ByteBuffer.allocate(Long.BYTES).putLong(position).array() : null, true,
                operationKeyFactory);
    }

    /** Hands the outcome of a request to a callback of the maintenance tasks. */
    private static ResultHandler forward(Callback callback) {
        // A raw handler over Object. Results and errors pass to the callback unchanged, with no
        // conversion or filtering.
        return new ResultHandler<Object, Object>() {
            @Override
            public void onSuccess(Object result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Object error) {
                callback.onFailure(error);
            }
        };
    }

    // VolumeMetadataClient

    @Override
    public void fetchVolumeStatistics(ByteString volumeUuid, ReplicaPlacement usage, Set<Long> devices,
            Callback callback) {
        // Goes through getSizeAndFileCount, so its assert on the placement applies to usage too.
        getSizeAndFileCount(volumeUuid, usage, devices, forward(callback));
    }

    @Override
    public void getLayoutVersion(String volumeUuid, Callback callback) {
        // The String uuid serves as the volume name for both the key and the endpoint.
        getMetadataLayoutVersion(volumeUuid, forward(callback));
    }

    @Override
    public void setLayoutVersion(String volumeUuid, int layoutVersion, Callback callback) {
        setMetadataLayoutVersion(volumeUuid, layoutVersion, forward(callback));
    }

    @Override
    public void setVolumeMode(String volumeUuid, MRCMANAGEMENT$VolumeMode mode, int layoutVersion, Callback callback) {
        // forward returns a ResultHandler, so overload resolution picks the four-argument
        // setVolumeMode taking a ResultHandler. The call does not recurse into this Callback
        // override.
        setVolumeMode(volumeUuid, mode, layoutVersion, forward(callback));
    }

    /**
     * The scan of a volume's file id index keeps no position of its own (each batch is checked
     * anew), so an interrupted scan starts again at the first file.
     */
    @Override
    public void getVolumeStatus(String volumeUuid, Callback callback) {
        // Reports 0L at once for any uuid, on the caller's thread, without touching the scheduler
        // or backend.
        callback.onSuccess(0L);
    }

    @Override
    public void scanTreeIndex(ByteString volumeUuid, int batchSize, long offset, int targetLayoutVersion,
            Callback callback) {
        // Arguments map positionally onto resetBackLinks: batchSize as volumeNumber, offset as
        // width, and targetLayoutVersion as count.
        resetBackLinks(volumeUuid, batchSize, offset, targetLayoutVersion, forward(callback));
    }

    @Override
    public void processTreeIndexBatch(ByteString volumeUuid, int batchSize, byte[] startKey, Callback callback) {
        // batchSize lands in checkBackLinks's volumeNumber slot, and startKey in its position
        // slot.
        checkBackLinks(volumeUuid, batchSize, startKey, forward(callback));
    }

    @Override
    public void updateTreeIndex(ByteString volumeUuid, int targetLayoutVersion, int batchSize, byte[] startKey,
            boolean secondPass, Callback callback) {
        // Arguments map positionally onto moveDirTreeIndex: targetLayoutVersion fills
        // volumeNumber, batchSize fills targetIndex, startKey fills volId and secondPass fills
        // dryRun.
        moveDirTreeIndex(volumeUuid, targetLayoutVersion, batchSize, startKey, secondPass, forward(callback));
    }

    // MetadataStore

    @Override
    public void countFiles(ByteString volumeUuid, ReplicaPlacement mode, Set<Long> devices, Callback callback) {
        // Same route as fetchVolumeStatistics, including the placement assert.
        getSizeAndFileCount(volumeUuid, mode, devices, forward(callback));
    }

    @Override
    public void loadVolumeConfig(String volumeUuid, ResultHandler handler) {
        // The only key here built from a string literal rather than a VolumeOperationType name.
        // The backend call sits in a lambda that isn't invoked at submission, and BackendRequest
        // receives no factory reference.
        dispatcher.submit(new BackendRequest(serviceName, servicePort,
                operationKeyFactory.create("LOAD_VOLUME_CONFIG", volumeUuid,
                        MaintenanceEndpoint.forVolume(volumeUuid)),
                () -> backend.getVolumeConfiguration(volumeUuid)), handler);
    }

    @Override
    public RangeHandle openCatchUpRange(ByteString volumeUuid, Set<Long> devices, long fromFileId,
            long downtimeBeginMs, boolean onlyMarkedCatchUpRequired) {
        // Returned without submission, holding the scheduler, backend, key source, volume, device
        // set, start file id and flag.
        return new CatchUpRange(dispatcher, backend, serviceName, servicePort, operationKeyFactory, volumeUuid,
                devices, fromFileId, onlyMarkedCatchUpRequired);
    }

    @Override
    public void loadFile(String volumeUuid, long fileId, ResultHandler handler) {
        // Converts the String uuid with UTF-8 and reuses getFileMetadataEntry, so the result
        // arrives through a GetValueTask.
        getFileMetadataEntry(ByteString.copyFromUtf8(volumeUuid), fileId, handler);
    }
}
