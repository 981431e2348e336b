/*
 * Answers extended-attribute reads for file records. getXAttr checks read access, then either
 * returns a stored attribute or, for keys with the system prefix, computes a value in
 * readSystemXAttr. readSystemXAttr maps the rest of the key to a SystemAttribute and builds the
 * value from the session, the file's attributes, the device table, the quota service, the
 * placement resolver or the caller's access context, mostly as decimal text or JSON. A null from
 * any branch means no value, which getXAttr reports as ENODATA. Each injected collaborator is
 * needed only by the branches that use it.
 */
package com.peldavik.metadata.fileops;

import com.peldavik.foundation.json.JsonParseException;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protobuf.ByteString;
import com.peldavik.common.GlobalFileIdBytes;
import com.peldavik.common.devices.DeviceRegistry;
import com.peldavik.common.devices.DeviceTable;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.json.JsonCodec;
import com.peldavik.maintenance.PlacementResolver;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.FileEntry;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.MetadataLowLevelService;
import com.peldavik.metadata.QuotaService;
import com.peldavik.metadata.access.AccessChecker;
import com.peldavik.metadata.access.AccessContext;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.attributes.NamedVersion;
import com.peldavik.metadata.attributes.VolumeMetadataStore;
import com.peldavik.proto.MRCDATAMODEL$DeviceClass;
import com.peldavik.proto.MRCDATAMODEL$ReplicaSet;
import com.peldavik.proto.MRCDATAMODEL$Segment;
import com.peldavik.proto.MRCDATAMODEL$StorageLayout;
import com.peldavik.proto.POLICIESDATAMODEL$FileRetentionPolicy$RetentionProperty;
import com.peldavik.proto.QUOTADATAMODEL$QuotaResourceUsage;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.util.IsoTimestamp;
import lombok.SneakyThrows;

import java.net.InetAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

public class XAttrReader {
    public static final String SNAPSHOT_NAME_KEY = "snapshot_name";
    public static final String SNAPSHOT_TIMESTAMP_KEY = "snapshot_timestamp";
    public static final String HANDLE_KEY = "handle";
    /**
     * Prepended to each version label to form the handle reported by the versions attribute.
     */
    private static final char HANDLE_PREFIX = MetadataLowLevelService.getVersionDelimiter();

    private final DeviceRegistry locator;
    private final QuotaService quotaService;
    private final PlacementResolver placementResolver;

    public XAttrReader(DeviceRegistry locator, QuotaService quotaService,
                       PlacementResolver placementResolver) {
        this.locator = locator;
        this.quotaService = quotaService;
        this.placementResolver = placementResolver;
    }

    /**
     * Read access is checked before the key is inspected. For example, the system prefix followed
     * by num_files on the entry with id 1 returns the file count. The same key on any other entry
     * gets null from readSystemXAttr and fails here with ENODATA.
     */
    @SneakyThrows
    public ByteString getXAttr(MetadataSession session,
                               AccessContext context,
                               FileMetadataRecord fileEntry,
                               ByteString key) {
        // Both arguments are required; the asserts check this only when assertions are enabled.
        assert fileEntry != null;
        assert key != null;

        AccessChecker.checkReadAccess(fileEntry, context);
        ByteString xAttr = null;
        if (key.startsWith(VolumeMetadataStore.SYSTEM_XATTR_PREFIX)) {
            xAttr = XAttrReader.readSystemXAttr(session,
                    context,
                    locator,
                    quotaService,
                    placementResolver,
                    fileEntry,
                    key.substring(VolumeMetadataStore.SYSTEM_XATTR_PREFIX.size()));
        } else {
            // Any other key, prefix included, is looked up unchanged in the record's stored
            // extended attributes.
            xAttr = fileEntry.getXAttr(key);
        }
        if (xAttr == null) {
            throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_ENODATA, "XAttr not set.");
        }
        return xAttr;
    }

    /**
     * Handles requests to the magic system extended attributes ("system.*")
     */
    @SneakyThrows
    static ByteString readSystemXAttr(
            MetadataSession session,
            AccessContext context,
            DeviceRegistry locator,
            QuotaService quotaService,
            PlacementResolver placementResolver,
            FileMetadataRecord fileEntry,
            ByteString keySubstring) throws JsonParseException {

        // The key arrives with the system prefix already removed. An IllegalArgumentException from
        // the lookup becomes an EINVAL error quoting the key.
        SystemAttribute systemAttribute;
        try {
            systemAttribute = SystemAttribute.valueOf(keySubstring);
        } catch (IllegalArgumentException e) {
            throw new ErrorResponseException(RpcChecks.posixError(
                    RPC$POSIXErrno.POSIX_ERROR_EINVAL,
                    "unknown system attribute '" + keySubstring.toStringUtf8() + "'"));
        }

        // Branches that answer only for the entry with id 1 return null for every other entry.
        // target_replication_factor and minority_repaired instead throw EINVAL for anything that
        // is not a regular file.
        switch (systemAttribute) {
            case file_id:
                // The id is formatted together with the session's volume name, the same form used
                // for capabilities when files are forgotten.
                return GlobalFileIdBytes.format(session.getVolumeName(),
                        fileEntry.getId());
            case versions:
                // Each child version becomes a TreeMap, so JSON keys come out in sorted order.
                // handle is always present, snapshot_name only for a non-empty description, and
                // snapshot_timestamp only for a positive sequence, formatted as an ISO timestamp
                // with seconds.
                List<NamedVersion> namedVersions = session.listChildren(fileEntry);
                List<Map<String, Object>> namedVersionsIndexed = new ArrayList<>();
                for (NamedVersion namedVersion : namedVersions) {
                    Map<String, Object> versionEntry = new TreeMap<>();
                    // A char concatenated with a String yields the delimiter followed by the
                    // label.
                    versionEntry.put(HANDLE_KEY, HANDLE_PREFIX + namedVersion.label);
                    if (namedVersion.sequence > 0) {
                        versionEntry.put(SNAPSHOT_TIMESTAMP_KEY,
                                IsoTimestamp.getIsoTimestampWithSeconds(namedVersion.sequence));
                    }
                    if(!Strings.isNullOrEmpty(namedVersion.description)) {
                        versionEntry.put(SNAPSHOT_NAME_KEY,
                                namedVersion.description);
                    }
                    namedVersionsIndexed.add(versionEntry);
                }
                // The list is encoded with JsonCodec.encode, one object per version.
                return ByteString.copyFromUtf8(JsonCodec.encode(namedVersionsIndexed));
            case used_space:
                if (fileEntry.getId() == 1) {
                    // Physical bytes of the HDD, SSD and NVME device classes are summed into a
                    // single decimal string.
                    return ByteString.copyFromUtf8(
                            String.valueOf(
                                    session.getPhysicalBytesForDeviceClass(MRCDATAMODEL$DeviceClass.HDD) +
                                    session.getPhysicalBytesForDeviceClass(MRCDATAMODEL$DeviceClass.SSD) +
                                    session.getPhysicalBytesForDeviceClass(MRCDATAMODEL$DeviceClass.NVME))
                    );
                } else {
                    return null;
                }
            case num_files:
                if (fileEntry.getId() == 1) {
                    return ByteString.copyFromUtf8(
                            String.valueOf(session.getFileCount()));
                } else {
                    return null;
                }
            case num_dirs:
                if(fileEntry.getId() == 1) {
                    return ByteString.copyFromUtf8(String
                            .valueOf(session.getDirectoryCount()));
                } else {
                    return null;
                }
            case num_specialfiles:
                if(fileEntry.getId() == 1) {
                    return ByteString.copyFromUtf8(String.valueOf(session.getSpecialFileCount()));
                } else {
                    return null;
                }
            case info:
                FileEntry fileAttributes = session.getFileAttributes(fileEntry.getId());

                // The metadata is printed without its file layout. When a layout exists, its form
                // resolved against the device table is appended instead. This branch dereferences
                // the locator.
                return ByteString.copyFromUtf8(fileEntry.toString() +
                        fileAttributes.getMetadata().toBuilder().clearFileLayout().build().toString() +
                        (fileAttributes.getFileLayout() == null ?
                                "" : fileAttributes.getLayout(locator.getDeviceTable()).toString()));
            case target_replication_factor:
                // Only regular files carry a replication factor; it comes from the record's
                // storage layout as decimal text.
                if(fileEntry.getFileType() != FileType.FILE) {
                    throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EINVAL,
                            fileEntry.getFileName().toStringUtf8() + " is not a regular file");
                }

                return ByteString.copyFromUtf8(
                        String.valueOf(
                                fileEntry.getStorageLayout().getReplicationFactor()));
            case physical_layout:
                // Yields null for non-files and for files without a layout. Without a mixed
                // layout, object_size, block_size and stripe_count sit at the top level, taken
                // from the file's storage layout. With a mixed layout, each segment carries them,
                // taken from the segment's own storage layout when set and from the file's
                // otherwise.
                if (fileEntry.getFileType() != FileType.FILE) {
                    return null;
                } else {
                    FileEntry file =
                            session.getFileAttributes(fileEntry.getId());
                    if (file.getFileLayout() == null) {
                        return null;
                    }

                    MRCDATAMODEL$StorageLayout fileLayout =
                            fileEntry.getStorageLayout();

                    Map<String, Object> resultMap = Maps.newHashMap();
                    if(!fileEntry.hasMixedLayout()) {
                        resultMap.put("object_size", fileLayout.getOnDiskFormat().getObjectSizeBytes());
                        resultMap.put("block_size", (long) fileLayout.getOnDiskFormat().getBlockSizeBytes());
                        resultMap.put("stripe_count", fileLayout.getDistribution().getDataStripeCount());
                    }

                    List<Map<String, Object>> partitions = Lists.newArrayList();
                    DeviceTable devices = locator.getDeviceTable();
                    for (MRCDATAMODEL$Segment segment : file.getFileLayout().getSegmentList()) {
                        Map<String, Object> segmentMap = Maps.newHashMap();
                        List<List<String>> stripes = Lists.newArrayListWithCapacity(segment.getStripeCount());
                        for (MRCDATAMODEL$ReplicaSet stripe : segment.getStripeList()) {
                            List<String> partitionHosts = Lists.newArrayListWithCapacity(stripe.getDeviceIdCount());
                            // A device whose primary address is null is skipped, so a stripe's
                            // host list can be shorter than its device id list. getHostName may
                            // perform a reverse name lookup for each device.
                            for (long deviceId: stripe.getDeviceIdList()) {
                                InetAddress address = devices.getDevice(deviceId).getPrimaryAddress();
                                if(address != null) {
                                    partitionHosts.add(address.getHostName());
                                }
                            }
                            stripes.add(partitionHosts);
                        }

                        segmentMap.put("start", segment.getStartOffset());
                        segmentMap.put("length", segment.getLength());
                        segmentMap.put("stripes", stripes);
                        if(fileEntry.hasMixedLayout()) {
                            MRCDATAMODEL$StorageLayout segmentLayout =
                                    segment.hasStorageLayout() ? segment.getStorageLayout() :
                                            fileLayout;
                            segmentMap.put("object_size", segmentLayout.getOnDiskFormat().getObjectSizeBytes());
                            segmentMap.put("block_size", (long) segmentLayout.getOnDiskFormat().getBlockSizeBytes());
                            segmentMap.put("stripe_count", segmentLayout.getDistribution().getDataStripeCount());
                        }
                        partitions.add(segmentMap);
                    }

                    resultMap.put("segments", partitions);
                    // The result map is a HashMap, so key order in the JSON is not fixed.
                    return ByteString.copyFromUtf8(
                            JsonCodec.appendJson(resultMap, new StringBuilder())
                                    .toString());
                }
            case current_snapshot_version:
                if(fileEntry.getId() == 1) {
                    return ByteString.copyFromUtf8(
                            String.valueOf(session.getSnapshotVersion()));
                } else {
                    return null;
                }
            case quotas:
                // Quota usage is looked up for the caller's user name and group list on this
                // volume. Each result becomes one JSON object with usage, limit, unit type,
                // consuming entity id and entity type.
                assert context.getGroups().size() > 0 : "Empty group list for quota request";

                List<QUOTADATAMODEL$QuotaResourceUsage> quotas =
                        quotaService.getQuotaUsage(session.getVolumeUuid(), session.getVolumeName(),
                                context.getUserName(), context.getGroups());

                List<Map<String, Object>> result = Lists.newArrayList();
                for (QUOTADATAMODEL$QuotaResourceUsage quota : quotas) {
                    Map<String, Object> quotaEntry = Maps.newHashMap();
                    quotaEntry.put("usage", quota.getCurrentUsage().getValue());
                    quotaEntry.put("limit", quota.getLimit().getValue());
                    quotaEntry.put("type", quota.getLimit().getUnit().name());
                    quotaEntry.put("consuming_entity", quota.getConsumingEntity().getIdentifier());
                    quotaEntry.put("entity_type", quota.getConsumingEntity().getType().name());
                    result.add(quotaEntry);
                }
                return ByteString.copyFromUtf8(
                        JsonCodec.appendJson(result, new StringBuilder())
                                .toString());
            case retention_policy:
                // Flags are printed only when the lock has a retention timestamp. Each enum value
                // whose number shares a set bit with the flags is named, in enum order and joined
                // by a comma and space. For flags 5 with values numbered 1, 2 and 4, the values
                // numbered 1 and 4 are listed. A value numbered 0 can never match.
                if (fileEntry.getFileRetentionLock() == null ||
                    !fileEntry.getFileRetentionLock().hasRetentionTimestampS()) {
                    return null;
                } else {
                    StringJoiner joiner = new StringJoiner(", ");
                    for (POLICIESDATAMODEL$FileRetentionPolicy$RetentionProperty retentionProperty : POLICIESDATAMODEL$FileRetentionPolicy$RetentionProperty.values()) {
                        if ((fileEntry.getFileRetentionLock().getRetentionFlags() & retentionProperty.getNumber()) != 0) {
                            joiner.add(retentionProperty.name());
                        }
                    }
                    return ByteString.copyFromUtf8(joiner.toString());
                }
            case retention_timestamp:
                // A timestamp of zero counts as unset, like a missing one. Otherwise
                // Instant.toString renders the epoch seconds as an ISO-8601 instant in UTC.
                if (fileEntry.getFileRetentionLock() == null ||
                        !fileEntry.getFileRetentionLock().hasRetentionTimestampS() ||
                        fileEntry.getFileRetentionLock().getRetentionTimestampS() == 0) {

                    return null;
                } else {
                    return ByteString.copyFromUtf8(
                            Instant.ofEpochSecond(
                                    fileEntry.getFileRetentionLock().getRetentionTimestampS()
                            ).toString()
                    );
                }
            case minority_repaired:
                if (fileEntry.getFileType() != FileType.FILE) {
                    throw new ErrorResponseException(RPC$POSIXErrno.POSIX_ERROR_EINVAL,
                            "%s is not a regular file", fileEntry.getFileName().toStringUtf8());
                }
                // The repair timestamp is returned as decimal seconds even when it is zero, unlike
                // retention_timestamp.
                FileEntry file = session.getFileAttributes(fileEntry.getId());
                return ByteString.copyFromUtf8(
                        Long.toString(file.getRepairedFromMinorityTimestampS())
                );
            case enforce_placement:
                // A null placement means none is enforced and yields no value.
                String res = placementResolver.getEnforcedPlacement(fileEntry);
                return res == null ? null : ByteString.copyFromUtf8(res);
            case whoami:
                // The final username and groups values come from the caller's access context, not
                // from the file. privileged_access and authentication_source are copied from it
                // too.
                Map<String, Object> resultMap = Maps.newHashMap();
                resultMap.put("username", context.getUserName().toStringUtf8());
                resultMap.put("groups", context.getUserName().toStringUtf8());
                List<String> groups = Lists.newArrayList();
                for (ByteString groupId: context.getGroups()) {
                    groups.add(groupId.toStringUtf8());
                }

                List<String> foreignTenants = Lists.newArrayList();
                // foreign_tenant_access is true when the caller is not a member of the tenant
                // given by the volume UUID. tenants lists every tenant in the context, or is empty
                // when the context returns none.
                boolean foreignTenantAccess = !context.isMemberOfTenant(
                        session.getVolumeUuid());
                Collection<ByteString> allTenants = context.getTenants();
                if (allTenants != null) {
                    for (ByteString tenant : allTenants) {
                        foreignTenants.add(tenant.toStringUtf8());
                    }
                }

                resultMap.put("groups", groups);
                resultMap.put("tenants", foreignTenants);
                resultMap.put("privileged_access", context.hasPrivilegedAccess());
                resultMap.put("foreign_tenant_access", foreignTenantAccess);
                resultMap.put("authentication_source", context.getAuthenticationSource().toString());
                return ByteString.copyFromUtf8(
                        JsonCodec.appendJson(resultMap, new StringBuilder()).toString());
            // Attributes without a branch here have no value and surface as ENODATA through
            // getXAttr.
            default:
                return null;
        }
    }
}
