/*
 * Sets extended attributes on a file record. Keys with the system prefix have it stripped and are
 * matched by name to a system attribute, each with its own checks: a retention time, a replication
 * factor for plain replicated files, and an enforce-placement request limited by the placement
 * resolver. Other keys are user attributes that honour the create and replace flags. Both paths
 * check access first and end by updating the file's ctime; failures are thrown as
 * ErrorResponseException through SneakyThrows.
 */
package com.peldavik.metadata.fileops;

import com.google.common.base.Preconditions;
import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.maintenance.PlacementResolver;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.access.AccessChecker;
import com.peldavik.metadata.access.AccessContext;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.attributes.VolumeMetadataStore;
import com.peldavik.proto.FILEDATAMODEL$DistributionSchema$CodingMethod;
import com.peldavik.proto.MRCLOWLEVEL$XATTR_FLAGS;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.rpc.RpcChecks;

import lombok.SneakyThrows;

import java.time.Instant;
import java.time.format.DateTimeParseException;

public class XattrHandler {

    /**
     * Inclusive upper bound: factors 1 through 5 are accepted.
     */
    static final int MAX_REPLICATION_FACTOR = 5;

    private final PlacementResolver placementLimiter;

    public XattrHandler(PlacementResolver placementLimiter) {
        this.placementLimiter = placementLimiter;
    }

    @SneakyThrows
    public void setXattr(MetadataSession m, AccessContext context,
                         FileMetadataRecord file, ByteString key, ByteString value,
                         int flags, long currentMicros) {
        // The boolean passed to checkAccess differs between system keys and user keys.
        if (key.startsWith(VolumeMetadataStore.SYSTEM_XATTR_PREFIX)) {
            AccessChecker.checkAccess(file, context, false);
            setSystemAttribute(m, context, file,
                key.substring(VolumeMetadataStore.SYSTEM_XATTR_PREFIX.size()),
                value);
        } else {
            AccessChecker.checkAccess(file, context, true);
            boolean exists = file.getXAttr(key) != null;
            // Flags are compared for equality, so any value other than CREATE or REPLACE sets the
            // attribute whether or not it exists.
            if (exists && flags == MRCLOWLEVEL$XATTR_FLAGS.XATTR_FLAGS_CREATE.getNumber()) {
                throw new ErrorResponseException(
                        RpcChecks.posixError(RPC$POSIXErrno.POSIX_ERROR_EEXIST,
                                "attribute '" + key.toStringUtf8()
                                        + "' exists already"));
            }
            if (!exists && flags == MRCLOWLEVEL$XATTR_FLAGS.XATTR_FLAGS_REPLACE.getNumber()) {
                throw new ErrorResponseException(
                        RpcChecks.posixError(RPC$POSIXErrno.POSIX_ERROR_ENODATA,
                                "attribute '" + key.toStringUtf8()
                                        + "' does not exist. Therefore, cannot be replaced."));
            }
            file.setXAttr(key, value);
        }
        // Runs after both paths, including enforce_placement, which changes no field of the file
        // here.
        FileTimes.updateCtime(file, TimeSync.getMillisFromMicros());
    }

    @SneakyThrows
    private void setSystemAttribute(MetadataSession m, AccessContext context,
                                    FileMetadataRecord file,
                                    ByteString key, ByteString value) {
        SystemAttribute attr;
        try {
            // valueOf needs an exact match with a constant name, for example
            // "retention_timestamp"; anything else becomes EINVAL.
            attr = SystemAttribute.valueOf(key.toStringUtf8());
        } catch (IllegalArgumentException e) {
            throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EINVAL,
                    "unknown system attribute '" + key.toStringUtf8() + "'");
        }

        switch (attr) {
        case retention_timestamp:
            if (value.isEmpty()) {
                throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EINVAL,
                        "no timestamp given");
            }
            try {
                // Instant.parse accepts an ISO-8601 instant ending in Z; the value is kept as
                // epoch seconds.
                long timestamp = Instant.parse(value.toStringUtf8()).getEpochSecond();
                if (timestamp <= TimeSync.getMillisFromMicros()) {
                    throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EINVAL,
                            "timestamp in the past");
                }
                // Runs inside the try, so only parse failures are mapped by the catch below;
                // errors thrown here pass through unchanged.
                setRetentionTimestamp(m, context, file, timestamp);
            } catch (DateTimeParseException e) {
                throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EINVAL,
                        "cannot parse timestamp: " + e.getMessage());
            }
            break;
        case target_replication_factor:
            // Checks run in order: regular file, uniform layout, no coding method, non-empty
            // value; the first failure decides the error message.
            if (file.getFileType() != FileType.FILE) {
                throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EINVAL,
                        file.getFileName().toStringUtf8() + " is not a regular file");
            }
            if (file.hasMixedLayout()) {
                throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EINVAL,
                        file.getFileName().toStringUtf8() + " may have different replication factors accross segments");
            }
            if (file.getStorageLayout().getDistribution().getCodingMethod()
                != FILEDATAMODEL$DistributionSchema$CodingMethod.NONE) {
                throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EINVAL,
                        file.getFileName().toStringUtf8() + " is not a replicated file");
            }
            if (value.isEmpty()) {
                throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EINVAL,
                        "no replication factor given");
            }
            String replicasAsString = value.toStringUtf8();
            int newReplicationFactor;
            try {
                // NumberFormatException and the Preconditions failure are both
                // IllegalArgumentException, so "abc", "0" and "6" all end in the same EINVAL.
                newReplicationFactor = Integer.parseInt(replicasAsString);
                Preconditions.checkArgument(newReplicationFactor > 0);
                Preconditions.checkArgument(newReplicationFactor <= MAX_REPLICATION_FACTOR);
            } catch (IllegalArgumentException e) {
                throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EINVAL,
                        "invalid replication factor " + replicasAsString);
            }
            // Only the replication factor changes; the rest of the storage layout is copied
            // through the proto builder.
            file.setStorageLayout(file.getStorageLayout().toBuilder()
                    .setReplicationFactor(newReplicationFactor).build());
            break;
        case enforce_placement:
            // A false answer from the resolver becomes EINVAL; on success nothing else is changed
            // here.
            if (!placementLimiter.tryAcquire(file)) {
                throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EINVAL,
                        "Too many single file enforce placements in progress at the moment. " +
                                "Please retry later.");

            }
            break;
        // Any system attribute without a case above is rejected as immutable.
        default:
            throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EINVAL,
                    "system attribute " + key.toStringUtf8() + " is immutable");
        }
    }

    /**
     * The retention property must exist before the timestamp access check runs and the value is
     * stored.
     */
    private void setRetentionTimestamp(MetadataSession m, AccessContext context, FileMetadataRecord file, long timestamp) throws ErrorResponseException {
        if (file.getFileRetentionLock() == null) {
            throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EINVAL, "file has no retention property");
        }
        AccessChecker.checkTimestampAccess(file, context, timestamp);
        file.setRetentionTimestampS(timestamp);
    }
}
