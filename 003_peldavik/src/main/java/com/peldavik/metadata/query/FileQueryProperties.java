/*
 * Resolves named query properties of a single file entry into typed values: strings, raw byte
 * strings, longs, bit sets and booleans, each picked by a switch on the property enum. Most cases
 * read the entry's metadata record and return null when it is absent, so a missing record yields
 * no value rather than an error. Path and directory properties go through the shared PathResolver
 * together with the caller's MetadataSession. The layout-derived properties share three private
 * helpers that classify segment creation, coding method and redundancy. A property that a getter
 * does not handle raises a NOT_IMPLEMENTED error response.
 */
package com.peldavik.metadata.query;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.TransactionAbortException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.proto.FILEDATAMODEL$DistributionSchema$CodingMethod;
import com.peldavik.proto.MRCDATAMODEL$DeviceClass;
import com.peldavik.proto.MRCDATAMODEL$FileLayout;
import com.peldavik.proto.MRCDATAMODEL$FileMetadata$SegmentCreationType;
import com.peldavik.proto.MRCDATAMODEL$ReplicaSet;
import com.peldavik.proto.MRCDATAMODEL$Segment;
import com.peldavik.proto.MRCDATAMODEL$StorageLayout;
import com.peldavik.proto.MRCDATAMODEL$SystemAttributes$AllocatedSizeRecord;
import com.peldavik.proto.MRCQUERYRUNNER$QueryProperty;
import com.peldavik.proto.RPC$ErrorType;

import java.util.BitSet;

import lombok.SneakyThrows;

/**
 * The only state is the resolver given at construction, and each getter reads only its arguments
 * and that resolver, so the getters need no particular call order.
 */
class FileQueryProperties {
    /**
     * Prefix of S3 user metadata keys; the extended attribute cases in the string and long getters
     * look up a key first as given and then with this prefix prepended.
     */
    private static final String XATTR_PREFIX = "s3.x-amz-meta-";

    // Name reported for the root directory of the volume.
    private static final ByteString dotName = ByteString.copyFromUtf8(".");

    /**
     * Builds the full path or the parent directory of a metadata record within the volume; used by
     * the path cases of both the string and the raw byte string getter.
     */
    private final PathResolver pathResolver;

    FileQueryProperties(PathResolver pathResolver) {
        this.pathResolver = pathResolver;
    }

    /**
     * Lombok's SneakyThrows lets checked exceptions, such as the ErrorResponseException raised
     * below, leave the method without a throws clause.
     */
    @SneakyThrows
    String getStringProperty(MRCQUERYRUNNER$QueryProperty property, String parameter, FileEntry entry,
            MetadataSession session) {
        try {
            switch (property) {
            case VOLUME_UUID:
                return session.getClusterName();
            case TENANT_UUID:
                return session.getVolumeUuidText();
            case FILEMETADATA_NAME:
                if (entry.getMetadata() == null) {
                    return null;
                }
                // File id 1 is the root directory.
                if (entry.getFileId() == 1) {
                    return ".";
                }
                return entry.getMetadata().getFileName().toStringUtf8();
            case FILEMETADATA_NAME_EXTENSION:
                if (entry.getMetadata() == null) {
                    return null;
                }
                // The split drops trailing empty strings, so "archive.tar.gz" gives
                // ["archive","tar","gz"] and returns "gz", "noext" and "file." both give a single
                // element and return null, and ".bashrc" gives ["","bashrc"], which the empty
                // first element rejects.
                String[] splitted = entry.getMetadata().getFileName().toStringUtf8().split("\\.");
                if (splitted.length > 1 && !splitted[0].isEmpty()) {
                    // Names starting with a dot are treated as having no extension.
                    return splitted[splitted.length - 1];
                } else {
                    return null;
                }
            case GLOBAL_FILE_ID:
                // Joins the session's cluster name and the file id with a colon, so file id 42
                // yields the cluster name followed by ":42".
                return session.getClusterName() + ":" + Long.toString(entry.getFileId());
            case PATH_IN_VOLUME:
                if (entry.getMetadata() == null) {
                    return null;
                }
                return pathResolver.getPath(session, entry.getMetadata()).toStringUtf8();
            case DIRECTORY_IN_VOLUME:
                if (entry.getMetadata() == null) {
                    return null;
                }
                return pathResolver.getDirectory(session, entry.getMetadata()).toStringUtf8();
            case VOLUME_UUID_PATH:
                if (entry.getMetadata() == null) {
                    return null;
                }
                // Same path as PATH_IN_VOLUME, with the cluster name and a slash put in front.
                return session.getClusterName() + "/" +
                    pathResolver.getPath(session, entry.getMetadata()).toStringUtf8();
            case FILEMETADATA_TYPE:
                if (entry.getMetadata() == null) {
                    return null;
                }
                return entry.getMetadata().getFileType().name();
            case FILEMETADATA_MODE_OCTAL:
                if (entry.getMetadata() == null) {
                    return null;
                }
                // The mode is printed in base eight, so a decimal mode of 420 comes out as "644".
                return Long.toOctalString(entry.getMetadata().getMode());
            case FILEMETADATA_SYMLINK_TARGET:
                if (entry.getMetadata() == null) {
                    return null;
                }
                // The posix attribute flag decides whether a target exists; without it null is
                // returned instead of reading the target field.
                if (!entry.getMetadata().getPosixAttrs().hasSymlinkTarget()) {
                    return null;
                }
                return entry.getMetadata().getSymlinkTarget().toStringUtf8();
            case FILEMETADATA_USER:
                if (entry.getMetadata() == null) {
                    return null;
                }
                return entry.getMetadata().getOwnerBytes().toStringUtf8();
            case FILEMETADATA_GROUP:
                if (entry.getMetadata() == null) {
                    return null;
                }
                return entry.getMetadata().getGroupBytes().toStringUtf8();
            case EFFECTIVE_FAILURE_DOMAIN:
                return entry.getLayoutInfo().getEffectiveFailureDomain();
            case FILE_ERROR_CODE:
              if (entry.getFileError() == null) {
                return null;
              }
              return entry.getFileError().getErrorCode().name();
            case FILE_ERROR_DETAILS:
              if (entry.getFileError() == null) {
                return null;
              }
              return entry.getFileError().getDetails();
            case DEVICE_CLASS:
                if (entry.getMetadata() == null) {
                    return null;
                }
                // Only regular files get a device class; directories and other types give null.
                if (entry.getMetadata().getFileType() != FileType.FILE) {
                    return null;
                }
                MRCDATAMODEL$DeviceClass result = null;
                // Keeps the device class of the first allocated size record and returns MIXED as
                // soon as a later record differs, so classes A, A, B give MIXED on the third
                // record; with no records the result stays null and EMPTY_FILE is reported.
                for (MRCDATAMODEL$SystemAttributes$AllocatedSizeRecord record :
                      entry.getMetadata().getSystemAttrs().getAllocatedSizeRecordList()) {
                    if (result == null) {
                        result = record.getDeviceClass();
                        continue;
                    }
                    if (result != record.getDeviceClass()) {
                        return "MIXED";
                    }
                }
                return result == null ? "EMPTY_FILE" : result.name();
            case REDUNDANCY_TYPE:
                FileMetadataRecord meta = entry.getMetadata();
                if (meta == null) {
                    return null;
                }
                if (meta.getFileType() != FileType.FILE) {
                    return null;
                }
                MRCDATAMODEL$StorageLayout layout = meta.getStorageLayout();
                // A uniformly created file is described by its file-level storage layout alone;
                // otherwise the segments are checked first, and MIXED is reported when the second
                // segment's coding method differs from the file's.
                if (isUniformSegmentCreation(meta)) {
                    return describeRedundancy(layout);
                }
                if (isMixedCodingMethod(entry.getLayoutInfo().getFileLayout(), layout)) {
                    return "MIXED";
                }
                return describeRedundancy(layout);
            case EXTENDED_ATTRIBUTE:
                if (entry.getMetadata() == null) {
                    return null;
                }
                // The key as given takes precedence; for parameter "color" the second lookup uses
                // "s3.x-amz-meta-color", and null comes back only when neither key is present.
                ByteString xattrValue =
                        entry.getMetadata().getXAttr(ByteString.copyFromUtf8(parameter));
                if (xattrValue != null) {
                    return xattrValue.toStringUtf8();
                }
                // Fall back to the key with the S3 user metadata prefix.
                xattrValue =
                        entry.getMetadata().getXAttr(
                                ByteString.copyFromUtf8(XATTR_PREFIX + parameter));
                if (xattrValue != null) {
                    return xattrValue.toStringUtf8();
                }
                return null;
            default:
                // Properties of other value types reach this branch too, since each getter handles
                // only its own set.
                throw new ErrorResponseException(RPC$ErrorType.NOT_IMPLEMENTED,
                        "Unknown string property " + property);
            }
        } catch (TransactionAbortException ex) {
            // A transaction abort is treated as impossible here: with assertions enabled the
            // assert fails, otherwise the abort becomes an INTERNAL_SERVER_ERROR response.
            assert false;
            throw new ErrorResponseException(RPC$ErrorType.INTERNAL_SERVER_ERROR,
                    "Unexpected transaction abort");
        }
    }

    private static boolean isMixedCodingMethod(MRCDATAMODEL$FileLayout layout,
            MRCDATAMODEL$StorageLayout meta) {
        // With two or more segments, compares the file's coding method with that of the
        // second segment.
        int numSegments = layout.getSegmentCount();
        // Zero or one segment leaves nothing to compare against, so such a layout never counts as
        // mixed.
        if (numSegments == 0 || numSegments == 1) {
            return false;
        }
        assert(numSegments >= 2);
        MRCDATAMODEL$StorageLayout segmentLayout = layout.getSegment(1).getStorageLayout();
        return meta.getDistribution().getCodingMethod() !=
                segmentLayout.getDistribution().getCodingMethod();
    }

    private static boolean isUniformSegmentCreation(FileMetadataRecord meta) {
        // Callers test this first, so uniform files skip the segment comparison entirely.
        return meta.getSegmentCreationType() ==
                MRCDATAMODEL$FileMetadata$SegmentCreationType.UNIFORM;
    }

    private static String describeRedundancy(MRCDATAMODEL$StorageLayout meta) {
        // Reed-Solomon coding is reported as EC whatever the replication factor; otherwise a
        // factor of exactly 1 is UNREPLICATED and any other factor, such as 3, is REPLICATED.
        if (meta.getDistribution().getCodingMethod() ==
                FILEDATAMODEL$DistributionSchema$CodingMethod.REED_SOLOMON) {
            return "EC";
        } else {
            return meta.getReplicationFactor() == 1 ? "UNREPLICATED" : "REPLICATED";
        }
    }

    ByteString getByteStringProperty(MRCQUERYRUNNER$QueryProperty property, FileEntry file,
            MetadataSession session) throws ErrorResponseException {
        switch (property) {
        // Raw variants return the stored bytes without UTF-8 decoding, so names that are not valid
        // UTF-8 keep their exact bytes instead of being altered by toStringUtf8.
        case FILEMETADATA_NAME_RAW:
            if (file.getMetadata() == null) {
                return null;
            }
            // File id 1 is the root directory.
            if (file.getFileId() == 1) {
                // ByteString is immutable, so this one shared instance serves every root lookup.
                return dotName;
            }
            return file.getMetadata().getFileName();
        case PATH_IN_VOLUME_RAW:
            if (file.getMetadata() == null) {
                return null;
            }
            return pathResolver.getPath(session, file.getMetadata());
        case DIRECTORY_IN_VOLUME_RAW:
            if (file.getMetadata() == null) {
                return null;
            }
            return pathResolver.getDirectory(session, file.getMetadata());
        default:
            throw new ErrorResponseException(RPC$ErrorType.NOT_IMPLEMENTED,
                    "Unknown bytestring property " + property);
        }
    }

    // Returns age in seconds relative to current time.
    private static long ageInSeconds(long dateInSeconds) {
        return TimeSync.getMillisFromMicros() - dateInSeconds;
    }

    /**
     * SneakyThrows again lets the checked ErrorResponseException from the default branch escape
     * undeclared.
     */
    @SneakyThrows
    Long getLongProperty(MRCQUERYRUNNER$QueryProperty property, String parameter, FileEntry file) {
        switch (property) {
        case EXTENDED_ATTRIBUTE:
            if (file.getMetadata() == null) {
                return null;
            }
            // The value must parse as a decimal long; a raw key that exists but holds non-numeric
            // text returns null at once, and the prefixed key is tried only when the raw key is
            // absent.
            ByteString result =
                    file.getMetadata().getXAttr(ByteString.copyFromUtf8(parameter));
            if (result != null) {
                return parseLongValue(result);
            }
            // Fall back to the key with the S3 user metadata prefix.
            result =
                    file.getMetadata().getXAttr(
                            ByteString.copyFromUtf8(XATTR_PREFIX + parameter));
            if (result != null) {
                return parseLongValue(result);
            }
            return null;
        case FILEMETADATA_ID:
            // The id needs no metadata record, so it is returned even when getMetadata is null.
            return file.getFileId();
        case FILEMETADATA_SIZE:
            if (file.getMetadata() == null) {
                return null;
            }
            return file.getMetadata().getPosixAttrs().getSize();
        case FILEMETADATA_ATIME:
            if (file.getMetadata() == null) {
                return null;
            }
            return file.getMetadata().getPosixAttrs().getAtime();
        case FILEMETADATA_ATIME_AGE:
            if (file.getMetadata() == null) {
                return null;
            }
            return ageInSeconds(file.getMetadata().getPosixAttrs().getAtime());
        case FILEMETADATA_MTIME:
            if (file.getMetadata() == null) {
                return null;
            }
            return file.getMetadata().getPosixAttrs().getMtime();
        case FILEMETADATA_MTIME_AGE:
            if (file.getMetadata() == null) {
                return null;
            }
            return ageInSeconds(file.getMetadata().getPosixAttrs().getMtime());
        case FILEMETADATA_CTIME:
            if (file.getMetadata() == null) {
                return null;
            }
            return file.getMetadata().getPosixAttrs().getCtime();
        case FILEMETADATA_CTIME_AGE:
            if (file.getMetadata() == null) {
                return null;
            }
            return ageInSeconds(file.getMetadata().getPosixAttrs().getCtime());
        case FILEMETADATA_CRTIME:
            if (file.getMetadata() == null) {
                return null;
            }
            return file.getMetadata().getPosixAttrs().getCrtime();
        case FILEMETADATA_CRTIME_AGE:
            if (file.getMetadata() == null) {
                return null;
            }
            return ageInSeconds(file.getMetadata().getPosixAttrs().getCrtime());
        case FILEMETADATA_MODE:
            if (file.getMetadata() == null) {
                return null;
            }
            // Mode and link count are cast to long to match the common return type.
            return (long) file.getMetadata().getPosixAttrs().getMode();
        case FILEMETADATA_NLINKS:
            if (file.getMetadata() == null) {
                return null;
            }
            return (long) file.getMetadata().getPosixAttrs().getNlinks();
        case FILEMETADATA_ALLOCATED_SIZE:
            if (file.getMetadata() == null) {
                return null;
            }
            return file.getMetadata().getPosixAttrs().getAllocatedBytes();
        case FILEMETADATA_PHYSICAL_SIZE:
            if (file.getMetadata() == null) {
                return null;
            }
            return file.getMetadata().getPosixAttrs().getPhysicalBytes();
        case FILEMETADATA_PARENTID:
            if (file.getMetadata() == null) {
                return null;
            }
            return file.getMetadata().getParentId();
        case FILEMETADATA_WINDOWS_ATTRIBUTES:
            if (file.getMetadata() == null) {
                return null;
            }
            return file.getMetadata().getWindowsAttributes();
        case MINORITY_REPAIRED_TIME: {
            // A timestamp of zero or below is treated as unset and reported as null, for both the
            // time and its age.
            long timestamp = file.getLayoutInfo().getRepairedFromMinorityTimestampS();
            if (timestamp <= 0) {
                return null;
            }
            return timestamp;
        }
        case MINORITY_REPAIRED_TIME_AGE: {
            long timestamp = file.getLayoutInfo().getRepairedFromMinorityTimestampS();
            if (timestamp <= 0) {
                return null;
            }
            return ageInSeconds(timestamp);
        }
        case DATA_STRIPES: {
            FileMetadataRecord meta = file.getMetadata();
            if (meta == null) {
                return null;
            }
            if (meta.getFileType() != FileType.FILE) {
                return null;
            }
            MRCDATAMODEL$StorageLayout layout = meta.getStorageLayout();
            // The data stripe count is reported for any coding method; null comes only from
            // missing metadata, a non-file, or a non-uniform file whose second segment has a
            // different coding method.
            if (isUniformSegmentCreation(meta)) {
                return (long) layout.getDistribution().getDataStripeCount();
            }
            if (isMixedCodingMethod(file.getLayoutInfo().getFileLayout(), layout)) {
                return null;
            }
            return (long) layout.getDistribution().getDataStripeCount();
        }
        case CODING_STRIPES: {
            FileMetadataRecord meta = file.getMetadata();
            if (meta == null) {
                return null;
            }
            if (meta.getFileType() != FileType.FILE) {
                return null;
            }
            MRCDATAMODEL$StorageLayout layout = meta.getStorageLayout();

            // Coding stripes are reported only for Reed-Solomon layouts; any other coding method
            // yields null on both the uniform and the non-uniform path.
            if (isUniformSegmentCreation(meta)) {
                if (layout.getDistribution().getCodingMethod() ==
                        FILEDATAMODEL$DistributionSchema$CodingMethod.REED_SOLOMON) {
                    return (long) layout.getDistribution().getCodeStripeCount();
                }
                return null;
            }
            if (isMixedCodingMethod(file.getLayoutInfo().getFileLayout(), layout)) {
                return null;
            }
            return layout.getDistribution().getCodingMethod() ==
                    FILEDATAMODEL$DistributionSchema$CodingMethod.REED_SOLOMON ?
                    (long) layout.getDistribution().getCodeStripeCount() :
                    null;
        }
        case REPLICATION_FACTOR: {
            FileMetadataRecord meta = file.getMetadata();
            if (meta == null) {
                return null;
            }
            if (meta.getFileType() != FileType.FILE) {
                return null;
            }
            MRCDATAMODEL$StorageLayout layout = meta.getStorageLayout();
            // The mirror of CODING_STRIPES: Reed-Solomon layouts give null, any other coding
            // method gives the replication factor cast to long.
            if (isUniformSegmentCreation(meta)) {
                if (layout.getDistribution().getCodingMethod() ==
                        FILEDATAMODEL$DistributionSchema$CodingMethod.REED_SOLOMON) {
                    return null;
                }
                return (long) layout.getReplicationFactor();
            }
            if (isMixedCodingMethod(file.getLayoutInfo().getFileLayout(), layout)) {
                return null;
            }
            if (layout.getDistribution().getCodingMethod() ==
                    FILEDATAMODEL$DistributionSchema$CodingMethod.REED_SOLOMON) {
                return null;
            }
            return (long) layout.getReplicationFactor();
        }
        case FILE_ERROR_TIME: {
            // A file without a recorded error has no error time or age.
            if (file.getFileError() == null) {
                return null;
            }
            return file.getFileError().getTimestampS();
        }
        case FILE_ERROR_TIME_AGE: {
            if (file.getFileError() == null) {
                return null;
            }
            return ageInSeconds(file.getFileError().getTimestampS());
        }
        default:
            throw new ErrorResponseException(RPC$ErrorType.NOT_IMPLEMENTED,
                    "Unknown long property " + property);
        }
    }

    java.util.BitSet getBitSetProperty(MRCQUERYRUNNER$QueryProperty property,
            FileEntry file) throws ErrorResponseException {
        switch (property) {
        case DEVICE_REFERENCES: {
            // Layout info and its file layout are both checked, so an entry lacking either yields
            // null rather than an empty set.
            com.peldavik.metadata.FileEntry attrs = file.getLayoutInfo();
            if (attrs == null) {
                return null;
            }
            MRCDATAMODEL$FileLayout layout = attrs.getFileLayout();
            if (layout == null) {
                return null;
            }

            // Collects every device that holds any stripe of any segment; devices 3 and 7 seen
            // across two segments give the set {3, 7}, and a device repeated in several stripes
            // sets its bit only once.
            BitSet resultSet = new BitSet();

            for (MRCDATAMODEL$Segment s : layout.getSegmentList()) {
                for (MRCDATAMODEL$ReplicaSet r : s.getStripeList()) {
                    for (Long deviceId : r.getDeviceIdList()) {
                        // The device id is used directly as the bit index, so the set's size grows
                        // with the largest id seen.
                        resultSet.set(deviceId.intValue());
                    }
                }
            }
            return resultSet;
        }
        default:
            throw new ErrorResponseException(RPC$ErrorType.NOT_IMPLEMENTED,
                    "Unknown long list property " + property);
        }
    }

    Boolean getBooleanProperty(MRCQUERYRUNNER$QueryProperty property, FileEntry file,
            MetadataSession session) throws ErrorResponseException {
        switch (property) {
        case FILEMETADATA_IS_IMMUTABLE:
            if (file.getMetadata() == null) {
                return null;
            }
            return file.getMetadata().getSystemAttrs().getImmutable();
        case IS_ENCRYPTED:
            if (file.getMetadata() == null) {
                return null;
            }
            // Encryption and ACL are judged only by whether the metadata returns a non-null
            // object, not by its contents.
            return file.getMetadata().getEncryptionContext() != null;
        case HAS_ACL:
            if (file.getMetadata() == null) {
                return null;
            }
            return file.getMetadata().getAcl() != null;
        case HAS_XATTR:
            if (file.getMetadata() == null) {
                return null;
            }
            // True when the record holds at least one extended attribute of any name, prefixed or
            // not.
            return !file.getMetadata().getXAttrs().isEmpty();
        default:
            throw new ErrorResponseException(RPC$ErrorType.NOT_IMPLEMENTED,
                    "Unknown boolean property " + property);
        }
    }

    /**
     * Shared by both extended attribute lookups in getLongProperty; it turns unparsable text into
     * null instead of an error.
     */
    private static Long parseLongValue(ByteString value) {
        if (value == null) {
            return null;
        }
        try {
            // Long.parseLong accepts an optional sign and decimal digits only, so "42" and "-7"
            // parse while " 42", "4.2" and values beyond the long range give null.
            return Long.parseLong(value.toStringUtf8());
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
