/*
 * Opens one volume's metadata store on a device when applied to the volume's name bytes, and
 * records the outcome in caller-owned one-element arrays: the store in results, or the
 * ErrorResponseException in errors, in which case null is returned. It looks up the database on
 * the device, requires a prior instantiation notification held by the VolumeManager, and wires a
 * backend, an optional Lucene index and, for async-replicated volumes, a mirror. It then builds
 * and starts the store. For databases that already existed, it also pushes a newer stored replica
 * set to the replica store.
 */
package com.peldavik.metadata.attributes;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.NullSink;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.ReplicaSet;
import com.peldavik.metadata.attributes.backend.VolumeBackend;
import com.peldavik.metadata.lucene.LuceneIndex;
import com.peldavik.metadata.lucene.LuceneIndexFactory;
import com.peldavik.metadata.mirror.VolumeMirror;
import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.proto.RPC;
import com.peldavik.storage.ReplicaDevice;
import com.peldavik.storage.database.Volume;
import com.peldavik.replication.ReplicaSet2;

import java.io.IOException;
import java.util.function.Function;

/**
 * A {@link Function} that synchronously opens a volume and returns the resulting {@link VolumeMetadataStore} in
 * {@link #results}.
 * <p>
 * The callers have to create the output arrays externally so that they can examine the outputs.
 */
class VolumeOpener implements Function<ByteString, VolumeMetadataStore> {

    final VolumeManager owner;
    final ReplicaDevice device;
    final boolean createIfMissing;
    final long deviceId;
    final DIRVOLUMES.RegisteredVolume volume;
    final VolumeMetadataStore[] results;
    final ErrorResponseException[] errors;

    VolumeOpener(VolumeManager owner, ReplicaDevice device, boolean createIfMissing, long deviceId,
                 DIRVOLUMES.RegisteredVolume volume,
                 VolumeMetadataStore[] results, ErrorResponseException[] errors) {
        this.owner = owner;
        this.device = device;
        this.createIfMissing = createIfMissing;
        this.deviceId = deviceId;
        this.volume = volume;
        this.results = results;
        this.errors = errors;
    }

    @Override
    public VolumeMetadataStore apply(ByteString nameBytes) {
        try {
            final String name = nameBytes.toStringUtf8();
            final Volume volumeDatabase = device.getVolumes().getVolume(name);
            // A missing database is an error only when the caller did not ask for creation; with
            // createIfMissing the code goes on with a null volumeDatabase, which is why the
            // replica-set step below runs only when createIfMissing is false.
            if (volumeDatabase == null && !createIfMissing) {
                throw new ErrorResponseException(RPC.ErrorType.UNKNOWN_RPC_TARGET,
                        "Supposedly existing volume " + "database %s not found on device d:%d", name, deviceId);
            }
            assert volumeDatabase != null || createIfMissing : "d:" + deviceId + " " + name + " " + volumeDatabase
                    + " creating: " + createIfMissing;

            // The notification is looked up by device id text and volume name; its absence yields
            // RETRY, so the caller can try again once instantiation has been announced.
            final DatabaseNotification n = owner.notifications.get(owner.notificationKey(Long.toString(deviceId),
                    name));
            if (n == null) {
                throw new ErrorResponseException(RPC.ErrorType.RETRY,
                        "Missing database instantiation notification " + "for %s on d:%d " + "(registered: %s)", name,
                        deviceId, owner.registeredDevices.contains(deviceId));
            }

            final VolumeBackend backend = new VolumeBackend(device.getVolumes(), device.getStorage(),
                    volume.getTenantDomainBytes(), nameBytes);

            LuceneIndex luceneIndex = null;
            // An IOException while opening the index is logged and the volume opens with a null
            // index, so an index I/O failure does not block the open.
            if (LuceneIndexFactory.luceneEnabled.get()) {
                try {
                    LuceneIndexFactory interk = owner.luceneIndexes.get(deviceId);
                    luceneIndex = interk.openIndex(name);
                } catch (IOException e) {
                    Logging.logError(this, "Failed to enable Lucene for volume " + name + ". Continuing without " +
                            "it. Reason: " + e.getMessage(), e);
                }
            }

            final boolean isMirror = VolumeMirror.hasAsyncReplication(volume);
            VolumeMirror mirror = null;
            if (isMirror) {
                mirror = new VolumeMirror(deviceId, nameBytes, backend, owner.backendFactory, owner.scheduler,
                        owner.volumeSource, owner, owner.metadataDevices, owner.tenantMetadata,
                        owner.replicationClient);

                // A mirror whose replication backend is not ready turns into a RETRY error before
                // any store is created.
                if (!mirror.isReadyToMirror()) {
                    throw new ErrorResponseException(RPC.ErrorType.RETRY, "Async. replicated " +
                            "backend for " + name + " is not yet ready");
                }
            }
            VolumeMetadataStore store = VolumeMetadataStore.create(deviceId, nameBytes,
                    volume.getTenantDomainBytes(), backend, n.volumeState, n.snapshotIndex, n.lsnIndex,
                    owner.accountingTracker, owner.replicaStore, mirror, luceneIndex);

            // The mirror is built before the store and gets the store as its backend only once the
            // store exists, closing the two-way link.
            if (mirror != null) {
                mirror.setBackend(store);
            }

            store.setPolicyEngine(owner.policyEngines.forVolume(nameBytes));

            // Mirrored volumes start through the mirror path with a handler that only reports
            // errors; all other volumes are initialized directly.
            if (isMirror) {
                assert mirror != null;
                store.startMirroredVolume(new UnexpectedCallHandler(this));
            } else {
                assert mirror == null;
                store.initialize();
            }

            // Only for databases that already existed: if the stored replica set's version is
            // above the registered one, for example 5 against 3, the newer set is sent to the
            // replica store and its outcome discarded.
            if (!createIfMissing) {
                try {
                    final ReplicaSet2 replicaSet2 = volumeDatabase.getReplicaSet(false);
                    if (replicaSet2 != null && replicaSet2.getVersion() > volume.getReplicaSetVersion()) {
                        owner.replicaStore.updateReplicaSet(nameBytes, new ReplicaSet(replicaSet2),
                                NullSink.getInstance());
                    }
                } catch (ErrorResponseException e) {
                    // we know the volume does exist
                }
            }

            // The store is written to the shared array as well as returned, because callers
            // examine the arrays.
            results[0] = store;
            return store;
        } catch (ErrorResponseException e) {
            errors[0] = e;
            return null;
        }
    }
}
