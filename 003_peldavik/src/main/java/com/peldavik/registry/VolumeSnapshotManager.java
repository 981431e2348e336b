/*
 * While this registry is leader, periodically asks each volume's MRC to create a snapshot once the
 * policy interval has passed since the newest existing snapshot. onPrimaryChanged starts a
 * fixed-delay task on gaining leadership and cancels it on losing it. Each run goes through
 * VolumeSnapshotTask into runSnapshotCheck. That method skips volumes whose policy interval or
 * lifetime is not positive, lists the others' snapshots, and calls createSnapshotIfDue. When that
 * returns true, the snapshot store is notified. A RuntimeException for one volume is logged and
 * the remaining volumes are still checked.
 */
package com.peldavik.registry;

import com.google.protobuf.ByteString;
import com.peldavik.common.clients.ClientFactory;
import com.peldavik.constants.StringConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.d.model.VolumeSnapshotStore;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent$SubjectType;
import com.peldavik.proto.DIRDATAMODEL$FilesystemVolume;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.DIRTYPES$DatabaseSequenceNumber;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.MRCMANAGEMENT$CreateSnapshotRequest;
import com.peldavik.proto.MRCMANAGEMENT$ListSnapshotsRequest;
import com.peldavik.proto.MRCMANAGEMENT$VolumeSnapshot;
import com.peldavik.proto.MRCMANAGEMENTServiceClient;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.database.dao.VolumeSnapshotPolicy;
import com.peldavik.registry.database.dao.VolumeSnapshotPolicyFactory;
import com.peldavik.registry.database.dao.VolumeStore;
import com.peldavik.registry.service.AuditLogService;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RetryOptions;
import com.peldavik.rpc.RetryOptions$RetryBehavior;
import com.peldavik.util.IsoTimestamp;

import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Takes automatic snapshots based on volume specific policies.
 * 
 * - when leader, the manager periodically wakes up to check whether any new snapshot has to be created based on policies. - if
 * time interval between two snapshots has passed (i.e. snapshot is due), the manager contacts the MRC to create the new
 * snapshot. - if the specified time interval or lifetime is <= 0 then snapshots aren't taken
 * 
 */
public class VolumeSnapshotManager implements DatabaseListener {

    /**
     * Checks run every 5 minutes by default, so a snapshot falls due at the first check after its
     * interval has elapsed, not at the exact moment.
     */
    private static final TimeConstant snapshotInterval = new TimeConstant(
            "registry.volumeSnapshotCreationInterval", 5L, TimeUnit.MINUTES);

    private static final StringConstant snapshotNameFormat = new StringConstant(
            "registry.volumeSnapshotNameFormat", "yyyy-MM-dd'T'HHmmZ");

    /**
     * The formatter is built once from the configured pattern when the class loads. The default
     * pattern gives snapshot names at minute resolution with a zone offset.
     */
    private static final DateTimeFormatter timestampFormatter = DateTimeFormatter
            .ofPattern(snapshotNameFormat.get());

    private final ScheduledExecutorService scheduler;
    private final AuditLogService auditLog;
    private final VolumeStore volumeDatabase;
    private final VolumeSnapshotPolicyFactory policyFactory;
    private final ClientFactory clientFactory;
    private final VolumeSnapshotStore snapshotPolicyListener;

    private ScheduledFuture scheduledTask;

    /**
     * The parameter named settings is the audit log; policyListener is the snapshot store notified
     * after each creation.
     */
    public VolumeSnapshotManager(ChannelFactory channelfactory, ScheduledExecutorService scheduler,
            VolumeStore volumeDatabase, VolumeSnapshotPolicyFactory policyFactory, AuditLogService settings,
            VolumeSnapshotStore policyListener) {
        this.volumeDatabase = volumeDatabase;
        this.policyFactory = policyFactory;
        auditLog = settings;
        clientFactory = new ClientFactory(channelfactory);
        this.scheduler = scheduler;
        snapshotPolicyListener = policyListener;
    }

    @Override
    public void onPrimaryChanged(boolean isLeader, DIRTYPES$DatabaseSequenceNumber lastAppliedRecord) {
        // Errors while starting or stopping are logged and never reach the caller that reports the
        // leadership change.
        try {
            if (isLeader) {
                Logging.logMessage(Logging.LEVEL_INFO, this, "Volume Snapshot Manager started");
                scheduleSnapshotCheck();
            } else {
                Logging.logMessage(Logging.LEVEL_INFO, this, "Volume Snapshot Manager stopped");
                shutdown();
            }
        } catch (Throwable e) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Error while %s Volume Snapshot Manager: %s", isLeader ? "starting" : "stopping", e);
        }
    }

    /**
     * An empty list yields 0, which createSnapshotIfDue treats as "no snapshot yet"; the due time
     * is then the interval past the epoch, so a snapshot is created at once.
     */
    private long latestSnapshotTimestamp(List<MRCMANAGEMENT$VolumeSnapshot> snapshots) {
        long maxTimestamp = 0;
        for (MRCMANAGEMENT$VolumeSnapshot snapshot : snapshots) {
            maxTimestamp = Math.max(snapshot.getTimestamp(), maxTimestamp);
        }
        return maxTimestamp;
    }

    /**
     * A snapshot is due when currentTimeMs >= latestSnapshotTs + snapshotIntervalMs. For example,
     * a latest timestamp of 1,000,000 ms and an interval of 3,600,000 ms make it due from
     * 4,600,000 ms. Returns true only after both the create call and the audit record complete.
     * Exceptions from either call propagate to runSnapshotCheck.
     */
    boolean createSnapshotIfDue(long currentTimeMs, long latestSnapshotTs, long snapshotIntervalMs,
            MRCMANAGEMENTServiceClient mrc, String volumeUuid) {
        long nextSnapshotNotBefore = latestSnapshotTs + snapshotIntervalMs;
        if (currentTimeMs >= nextSnapshotNotBefore) {
            // The name comes from the current time through the configured formatter, not from
            // currentTimeMs.
            String snapshotName = IsoTimestamp.getIsoTimestamp(timestampFormatter);
            mrc.createSnapshot(MRCMANAGEMENT$CreateSnapshotRequest.newBuilder().setVolumeUuid(volumeUuid)
                    .setComment("auto-generated").setPinned(false).setName(snapshotName).build());
            String description = "Triggered by Volume Snapshot Manager because ";
            if (latestSnapshotTs == 0) {
                description += "no snapshot has been created yet.";
            } else {
                description += "latest existing snapshot was created at least "
                        + snapshotIntervalMs / 1000
                        + " seconds ago: "
                        + IsoTimestamp.getIsoTimestamp(latestSnapshotTs);
            }
            // The description travels as UTF-8 bytes, and the subject is the volume UUID.
            auditLog
                    .record(ByteString.copyFromUtf8("VolumeSnapshotManager"),
                            "Created new snapshot " + snapshotName + " on volume " + volumeUuid,
                            DIRDATAMODEL$AuditEvent$SubjectType.VOLUME, volumeUuid, ByteString.copyFromUtf8(description));
            return true;
        }
        return false;
    }

    final void runSnapshotCheck() {
        List<DIRDATAMODEL$FilesystemVolume> volumes;
        try {
            volumes = volumeDatabase.getVolumes();
        } catch (ErrorResponseException e) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Volume snapshot manager could not retrieve volume list from local registry database: %s",
                    e.getMessage());
            // If the volume list cannot be read, the whole run is skipped until the next scheduled
            // check.
            return;
        }
        // One timestamp is taken before the loop and used for every volume, so later volumes are
        // judged against the time the run started.
        long currentTimeMs = TimeSync.getMillis();
        for (DIRDATAMODEL$FilesystemVolume volume : volumes) {
            try {
                VolumeSnapshotPolicy policy = policyFactory.getPolicy(volume);
                int snapshotIntervalS = policy.getSettings().getSnapshotIntervalS();
                int snapshotLifetimeS = policy.getSettings().getSnapshotLifetimeS();
                // A non-positive interval or lifetime disables automatic snapshots for the volume;
                // lifetime is used only in this check.
                if (snapshotIntervalS > 0 && snapshotLifetimeS > 0) {
                    MRCMANAGEMENTServiceClient mrc = clientFactory.createManagementClientAt(
                            "volume:" + volume.getUuid(), RetryOptions$RetryBehavior.ONCE_PER_TARGET);
                    List<MRCMANAGEMENT$VolumeSnapshot> snapshots = mrc
                            .listSnapshots(
                                    MRCMANAGEMENT$ListSnapshotsRequest.newBuilder()
                                            .setVolumeUuid(volume.getUuid()).build()).getSnapshotList();
                    long latestSnapshotTs = latestSnapshotTimestamp(snapshots);
                    // Multiplying by 1000L forces long arithmetic: an interval of 3,000,000 s
                    // gives 3,000,000,000 ms, beyond the int range.
                    boolean created = createSnapshotIfDue(currentTimeMs, latestSnapshotTs, snapshotIntervalS * 1000L,
                            mrc, volume.getUuid());
                    if (created) {
                        snapshotPolicyListener.onSnapshotCreated(volume.getUuid(), policy.getSettings());
                    }
                }
            } catch (RuntimeException e) {
                Logging.logMessage(Logging.LEVEL_INFO, this, "Unable to manage snapshots for volume %s/%s: %s",
                        volume.getName(), volume.getUuid(), e);
            }
        }
    }

    private void scheduleSnapshotCheck() {
        // A new task is scheduled only if none exists or the previous one was cancelled, so
        // repeated leader notifications do not stack tasks.
        if (scheduledTask == null || scheduledTask.isCancelled()) {
            scheduledTask = scheduler.scheduleWithFixedDelay(new VolumeSnapshotTask(this),
                    snapshotInterval.getInMs(), snapshotInterval.getInMs(), TimeUnit.MILLISECONDS);
        }
    }

    private void shutdown() {
        if (scheduledTask != null) {
            // The field keeps the cancelled future, so the next scheduleSnapshotCheck sees
            // isCancelled and schedules again.
            scheduledTask.cancel(true);
        }
    }

}
