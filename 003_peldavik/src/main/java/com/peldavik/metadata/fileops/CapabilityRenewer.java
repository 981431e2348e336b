/*
 * Issues fresh file access capabilities for already open files, either when an open response
 * passes through filterOpenResponse or when a client asks refreshCapability to renew one. Both
 * paths read the file record and its attributes from a MetadataSession, pick the capability mode
 * in buildCapability or buildCapabilityForDevices, and pack the result with the current layout
 * into a FileLayoutBuilder. The mode choice consults the quota checker over the physical space
 * units, so a write capability drops to no-extend while quota is exceeded and can return to
 * read-write once it is not. refreshCapability may also bump the file's atime in a separate
 * isolated transaction.
 */
package com.peldavik.metadata.fileops;

import com.google.protobuf.ByteString;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.client.OpenResponseHook;
import com.peldavik.common.devices.DeviceRegistry;
import com.peldavik.constants.TimeConstant;
import com.peldavik.database.transaction.TransactionAbortException;
import com.peldavik.foundation.ErrorReporter;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.metadata.EncryptionKeyProvider;
import com.peldavik.metadata.FileEntry;
import com.peldavik.metadata.FileLayoutBuilder;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.QuotaChecker;
import com.peldavik.metadata.attributes.IsolationMode;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.attributes.VolumeManager;
import com.peldavik.proto.FILEDATAMODEL$FileAccessCapability;
import com.peldavik.proto.FILEDATAMODEL$FileAccessCapability$Mode;
import com.peldavik.proto.MRCDATAMODEL$FileLayout;
import com.peldavik.proto.MRCHIGHLEVEL$RenewedCredentials$Builder;
import com.peldavik.proto.MRCHIGHLEVEL$RenewedCredentialsError;
import com.peldavik.proto.MRCLOWLEVEL$openResponse;
import com.peldavik.proto.QUOTADATAMODEL$Resource$Unit;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.rpc.RpcChecks;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Renews FS capabilities associated with open descriptors.
 */
public class CapabilityRenewer implements OpenResponseHook {
    
    // time period since last atime update after which a capability renewal
    // also updates the atime
    static private final TimeConstant atimeUpdatePeriod = new TimeConstant(
            "metadata.highLevel.aTimeUpdateTimePeriodForCapabilityRenew", 5, TimeUnit.MINUTES); // 5min
    
    // Renewals for open responses are performed unless the expiration time
    // is within this threshold.
    static private final TimeConstant openResponseExpiryThreshold = new TimeConstant(
            "metadata.maintenance.openResponseExpiryThreshold", 1, TimeUnit.MINUTES);

    /**
     * Quota resources checked before granting a capability that can grow the file; the whole set
     * is passed to isQuotaExceeded.
     */
    static private final Set physicalSpaceUnits = Collections.unmodifiableSet(EnumSet.of(
            QUOTADATAMODEL$Resource$Unit.LOGICAL_DISK_SPACE, 
            QUOTADATAMODEL$Resource$Unit.PHYSICAL_DISK_SPACE,
            QUOTADATAMODEL$Resource$Unit.HDD_PHYSICAL_DISK_SPACE,
            QUOTADATAMODEL$Resource$Unit.HDD_ALLOCATED_DISK_SPACE,
            QUOTADATAMODEL$Resource$Unit.SSD_PHYSICAL_DISK_SPACE,
            QUOTADATAMODEL$Resource$Unit.SSD_ALLOCATED_DISK_SPACE));

    /**
     * Modes that count as write access when a negative access_mode asks buildCapability to keep
     * the current mode.
     */
    static private final Set writeAccessModes = Collections.unmodifiableSet(EnumSet.of(
            FILEDATAMODEL$FileAccessCapability$Mode.READ_WRITE,
            FILEDATAMODEL$FileAccessCapability$Mode.READ_WRITE_NO_EXTEND));

    /**
     * Source of the device table, used both for building layouts and for mapping allowed device
     * ids to hardware types for quota checks.
     */
    private final DeviceRegistry settings;
    /**
     * Creates every capability this class returns: read-only, read-write, no-extend, renewed, or
     * re-issued for a new device list.
     */
    private final com.peldavik.common.capability.CapabilityIssuer capabilityFactory;
    /**
     * Opens volume sessions for filterOpenResponse; refreshCapability instead works on the session
     * its caller passes in.
     */
    private final VolumeManager metadataStore;
    private final QuotaChecker quotaChecker;

    /*
     * update atime only if this many seconds have passed since the last atime
     * update
     */
    private final long atimeUpdateIntervalS;

    public CapabilityRenewer(DeviceRegistry settings, com.peldavik.common.capability.CapabilityIssuer factory,
            VolumeManager metadataStore, QuotaChecker quotaChecker) {
        this.settings = settings;
        this.capabilityFactory = factory;
        this.metadataStore = metadataStore;
        this.quotaChecker = quotaChecker;
        // Read once here, so the interval stays fixed for the lifetime of this instance.
        this.atimeUpdateIntervalS = atimeUpdatePeriod.getInS();
    }

    /**
     * Hook on open responses that replaces the file storage descriptor with one carrying a freshly
     * built capability, keeping the current capability's mode via capabilityFor. ENOENT errors
     * reach the caller; any other ErrorResponseException or an aborted transaction leaves the
     * original response in place.
     */
    @Override
    public MRCLOWLEVEL$openResponse filterOpenResponse(ByteString volumeId, long fileId, MRCLOWLEVEL$openResponse resp)
            throws ErrorResponseException {
        // Skips renewal when the capability's global expiration, less the one-minute threshold, is
        // below the current TimeSync reading; the response then goes back unchanged.
        if (resp.getFileStorageDescriptor().getAccessCapability().getGlobalExpirationTimestampMs() 
                - openResponseExpiryThreshold.getInMs() < TimeSync.getMicros()) {
            return resp;
        }
        // NON_ISOLATED read; try-with-resources closes the session on every exit, including the
        // rethrown ENOENT.
        try (MetadataSession session = metadataStore.openVolume(volumeId, IsolationMode.NON_ISOLATED)) {
            FileMetadataRecord file = session.getFileById(fileId);
            
            if (file == null) {
                throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_ENOENT, "file does not exist");
            }
            FileEntry attributes = session.getFileAttributes(fileId);
            // A record without a layout is reported exactly like a missing record.
            if (attributes.getFileLayout() == null) {
                throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_ENOENT, "file does not exist");
            }
            MRCDATAMODEL$FileLayout currentLayout = attributes.getLayout(settings.getDeviceTable());
                
            // Allowed devices come from the attributes, so the renewed capability follows the
            // file's current devices rather than those listed in the old capability.
            FILEDATAMODEL$FileAccessCapability newNoExtendCap = 
                    capabilityFor(file, resp.getFileStorageDescriptor().getAccessCapability(), session,
                    attributes.getDeviceIds());
                    
            // No encryption provider is passed and, unlike refreshCapability, no encryption
            // context is set on the builder.
            FileLayoutBuilder layoutBuilder = new FileLayoutBuilder(null).setAccessCapability(newNoExtendCap)
                    .setFileLayout(currentLayout).setLayoutParameters(file.getSegmentCreationParameters())
                    .setStorageLayout(file.getStorageLayout());
            return resp.toBuilder().setFileStorageDescriptor(layoutBuilder.build()).build();
        } catch (ErrorResponseException posix) {
            // Only ENOENT escapes; other POSIX errors fall through to the unchanged response
            // below.
            if (posix.getPosixErrno() == RPC$POSIXErrno.POSIX_ERROR_ENOENT) {
                // raise file not found to the caller
                throw posix;
            }
        } catch (TransactionAbortException taborted) {
            // A failed transaction is reported and the open still succeeds with the original
            // response.
            ErrorReporter.report(taborted);
        }
        return resp;
    }

    /**
     * Builds a renewed capability into result. Without a record or layout it reuses the current
     * capability's mode, apart from the no-extend upgrade; for a live file it applies access_mode
     * through buildCapability. A file with no links gets a DELETED_FILE permanent error and
     * nothing else is written to result.
     */
    public void refreshCapability(MetadataSession session, long fileId, FILEDATAMODEL$FileAccessCapability currentCap,
            int access_mode, ClientIdentity clientIdentity, boolean addMtime,
            EncryptionKeyProvider securityCtx, MRCHIGHLEVEL$RenewedCredentials$Builder result) {
        FileMetadataRecord file = session.getFileById(fileId);
        FileEntry attributes = session.getFileAttributes(fileId);
        assert attributes != null;

        FileLayoutBuilder layoutBuilder = new FileLayoutBuilder(securityCtx);

        // null tells buildCapabilityForDevices to keep the device list of currentCap.
        Set currentAllowedDevices = (attributes.getFileLayout() == null) ? null : attributes.getDeviceIds();

        FILEDATAMODEL$FileAccessCapability newCap;
        // Missing record or layout: the capability is rebuilt from currentCap alone, without
        // encryption context, storage layout or layout parameters.
        if (file == null || attributes.getFileLayout() == null) {
            newCap = buildCapabilityForDevices(session, currentCap, currentAllowedDevices);
        } else {
            // Checked before any builder setup, so a deleted file returns only the error.
            if (file.hasNoLinks()) {
                // file has been deleted in the meantime
                result.setPermanentError(MRCHIGHLEVEL$RenewedCredentialsError.DELETED_FILE);
                return;
            }

            layoutBuilder.setEncryptionContext(file.getEncryptionContext());
            layoutBuilder.setStorageLayout(file.getStorageLayout());
            newCap = buildCapability(file, currentCap, session, currentAllowedDevices, access_mode);
            layoutBuilder.setLayoutParameters(file.getSegmentCreationParameters());
        }
        layoutBuilder.setAccessCapability(newCap);

        // now is assigned inside the condition below, and only when addMtime holds and the record
        // exists, because of short-circuit evaluation.
        long now;
        // addMtime leads to an atime update only when more than atimeUpdateIntervalS has passed
        // since the stored atime.
        if (addMtime && file != null
                && (now = TimeSync.getMillisFromMicros()) > file.getAtimeS() + atimeUpdateIntervalS
           ) {

            // The atime change goes through its own ISOLATED transaction, committed only when the
            // re-read record qualifies.
            try (MetadataSession txSession = session.openTransaction(IsolationMode.ISOLATED)) {
                
                // Re-read inside the transaction instead of reusing file, so the check sees the
                // transaction's snapshot.
                FileMetadataRecord file_to_update = txSession.getFileById(fileId);
                // A record created at the transaction's own snapshot version is not updated; that
                // case and a vanished record both take the else branch.
                if (file_to_update != null && file_to_update.getCreatedAtSnapshotVersion() != txSession.getSnapshotVersion()) {
                    file_to_update.setAtimeS(now);
                    txSession.updateFile(file_to_update);
                    txSession.commit();
                } else {
                    // in case some other transaction updated the atime in the
                    // meantime, don't update, but set an appropriate (devices
                    // matching) capability
                    FILEDATAMODEL$FileAccessCapability txcap = buildCapabilityForDevices(txSession, currentCap,
                            currentAllowedDevices);
                    // Replaces the capability chosen earlier, so in this branch the result keeps
                    // currentCap's mode, subject to the no-extend upgrade, with the attributes'
                    // devices.
                    layoutBuilder.setAccessCapability(txcap);
                }
            }
        }
        
        // Only set when a layout exists; in the no-layout path the result carries the capability
        // and whatever else was set above.
        if (attributes.getFileLayout() != null) {
            MRCDATAMODEL$FileLayout currentLayout = attributes.getLayout(settings.getDeviceTable());
            assert currentLayout != null;
            layoutBuilder.setFileLayout(currentLayout);
        }
        // Rejects the request when neither the old capability nor the new one lists any allowed
        // device.
        RpcChecks.checkArgument(
                        !currentCap.getAllowedDeviceIdList().isEmpty() || (layoutBuilder.getAccessCapability() != null && 
                                            !layoutBuilder.getAccessCapability().getAllowedDeviceIdList().isEmpty()), 
                        "Invalid old capability %s", currentCap);

        // Assertion-only check: an empty device list on the new capability is acceptable only when
        // the file itself has no devices.
        assert layoutBuilder.getAccessCapability() != null
                && !layoutBuilder.getAccessCapability().getAllowedDeviceIdList().isEmpty() || attributes.getDeviceIds().isEmpty() : "Invalid empty allowed device list "
                + layoutBuilder.build().toString();
        // Copies the assembled layout and capability into the caller's builder.
        layoutBuilder.writeTo(result);
    }

    /**
     * Keeps the current capability's mode by passing a negative access_mode.
     */
    public FILEDATAMODEL$FileAccessCapability capabilityFor(FileMetadataRecord file,
            FILEDATAMODEL$FileAccessCapability currentCap, MetadataSession session, Collection allowedDeviceIdList) {

        return buildCapability(file, currentCap, session, allowedDeviceIdList, -1);
    }

    /**
     * access_mode 2, or a negative access_mode with currentCap in writeAccessModes, leads to the
     * quota check; anything else yields read-only. For example, -1 with a READ_WRITE_NO_EXTEND
     * capability returns read-write again once quota allows, while 0 with a READ_WRITE capability
     * returns read-only. file must not be null, as its owner and group feed the quota check.
     */
    private FILEDATAMODEL$FileAccessCapability buildCapability(FileMetadataRecord file,
            FILEDATAMODEL$FileAccessCapability currentCap, MetadataSession session, Collection allowedDeviceIdList,
            int access_mode) {

        ByteString globalId = currentCap.getGlobalFileIdBytes();

        // a negative access mode keeps the mode of the current capability
        if (access_mode == 2 || ((access_mode < 0) && writeAccessModes.contains(currentCap.getAccessMode()))) {
            // Quota is checked for the file's owner and group on this volume, limited to the
            // hardware types of the allowed devices.
            if (quotaChecker.isQuotaExceeded(physicalSpaceUnits, file.getOwnerBytes(), file.getGroupBytes(), session.getVolumeUuid(), session.getVolumeName(), settings.getDeviceTable().getHardwareTypes(allowedDeviceIdList))) {
                return capabilityFactory.readWriteNoExtend(globalId, allowedDeviceIdList);
            } else {
                return capabilityFactory.readWrite(globalId, allowedDeviceIdList);
            }
        } else {
            return capabilityFactory.readOnly(globalId, allowedDeviceIdList);
        }
    }
    
    /**
     * Re-issues currentCap for the given devices without consulting a file record; a null device
     * list keeps currentCap's own list.
     */
    private FILEDATAMODEL$FileAccessCapability buildCapabilityForDevices(MetadataSession session,
            FILEDATAMODEL$FileAccessCapability currentCap, Collection allowedDeviceIds) {

        // upgrade a no-extend capability once the quota allows it again
        if (currentCap.getAccessMode() == FILEDATAMODEL$FileAccessCapability$Mode.READ_WRITE_NO_EXTEND) {
            // With no record at hand, owner and group are passed as null; only a NO_EXTEND
            // capability is checked, so read-only and read-write ones go straight to renewal
            // below.
            if (!quotaChecker.isQuotaExceeded(
                            physicalSpaceUnits, null, null, session.getVolumeUuid(), session.getVolumeName(), 
                            settings.getDeviceTable().getHardwareTypes(allowedDeviceIds == null ? currentCap.getAllowedDeviceIdList()
                                            : allowedDeviceIds))) {
                return capabilityFactory.readWrite(currentCap.getGlobalFileIdBytes(), 
                        allowedDeviceIds == null ? currentCap.getAllowedDeviceIdList() : allowedDeviceIds);
            }
        }

        if (allowedDeviceIds == null) {
            // No new device list: the existing capability is renewed as is.
            return capabilityFactory.renew(currentCap);
        } else {
            // Otherwise the capability is re-issued for the attributes' device ids.
            return capabilityFactory.withDeviceIds(currentCap, allowedDeviceIds);
        }
    }
}
