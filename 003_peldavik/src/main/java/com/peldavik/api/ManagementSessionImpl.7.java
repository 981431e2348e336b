package com.peldavik.api;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.peldavik.common.clients.ClientFactory;
import com.peldavik.common.clients.MetadataClientFactory;
import com.peldavik.common.clients.PathInodeLookup;
import com.peldavik.common.clients.StorageClientFactory;
import com.peldavik.constants.LongConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.client.RpcControl$Scope;
import com.peldavik.proto.HEALTHMANAGER$GetHealthManagerStatusRequest;
import com.peldavik.proto.HEALTHMANAGERServiceClient;
import com.peldavik.proto.LABEL$DeleteLabelsRequest;
import com.peldavik.proto.LABELServiceClient;
import com.peldavik.proto.MGMTAPI$ChangePolicyRulePriorityRequest;
import com.peldavik.proto.MGMTAPI$ChangePolicyRulePriorityResponse;
import com.peldavik.proto.MGMTAPI$CreatePolicyRuleRequest;
import com.peldavik.proto.MGMTAPI$CreatePolicyRuleResponse;
import com.peldavik.proto.MGMTAPI$CreatePolicyRuleSetRequest;
import com.peldavik.proto.MGMTAPI$CreatePolicyRuleSetResponse;
import com.peldavik.proto.MGMTAPI$DeletePolicyRulesRequest;
import com.peldavik.proto.MGMTAPI$DeletePolicyRulesResponse;
import com.peldavik.proto.MGMTAPI$EditablePolicyRuleSet;
import com.peldavik.proto.MGMTAPI$ExportPolicyRulesRequest;
import com.peldavik.proto.MGMTAPI$ExportPolicyRulesResponse;
import com.peldavik.proto.MGMTAPI$FilterPolicyRulesRequest;
import com.peldavik.proto.MGMTAPI$FilterPolicyRulesRequest$PolicySubject;
import com.peldavik.proto.MGMTAPI$FilterPolicyRulesResponse;
import com.peldavik.proto.MGMTAPI$GetHealthManagerStatusRequest;
import com.peldavik.proto.MGMTAPI$GetHealthManagerStatusResponse;
import com.peldavik.proto.MGMTAPI$GetPolicyPresetsRequest;
import com.peldavik.proto.MGMTAPI$GetPolicyPresetsResponse;
import com.peldavik.proto.MGMTAPI$GetPolicyRuleSetsRequest;
import com.peldavik.proto.MGMTAPI$GetPolicyRuleSetsResponse;
import com.peldavik.proto.MGMTAPI$GetPolicyRulesRequest;
import com.peldavik.proto.MGMTAPI$GetPolicyRulesRequest$Builder;
import com.peldavik.proto.MGMTAPI$GetPolicyRulesRequest$PolicySubject;
import com.peldavik.proto.MGMTAPI$GetPolicyRulesRequest$PolicySubject$FilePolicySubject;
import com.peldavik.proto.MGMTAPI$GetPolicyRulesRequest$PolicySubject$TenantPolicySubject;
import com.peldavik.proto.MGMTAPI$GetPolicyRulesRequest$PolicySubject$VolumePolicySubject;
import com.peldavik.proto.MGMTAPI$GetPolicyRulesResponse;
import com.peldavik.proto.MGMTAPI$GetUnformattedDevicesRequest;
import com.peldavik.proto.MGMTAPI$GetVolumeListRequest;
import com.peldavik.proto.MGMTAPI$HealthManagerStatus;
import com.peldavik.proto.MGMTAPI$Label$EntityType;
import com.peldavik.proto.MGMTAPI$Label$Namespace;
import com.peldavik.proto.MGMTAPI$MakeDeviceRequest;
import com.peldavik.proto.MGMTAPI$MakeDeviceResponse;
import com.peldavik.proto.MGMTAPI$MakeDeviceSettings;
import com.peldavik.proto.MGMTAPI$MakeDeviceSettings$Builder;
import com.peldavik.proto.MGMTAPI$MakeDeviceSettings$FsType;
import com.peldavik.proto.MGMTAPI$PolicyRule;
import com.peldavik.proto.MGMTAPI$ResolvePolicyRuleNameRequest;
import com.peldavik.proto.MGMTAPI$ResolvePolicyRuleNameResponse;
import com.peldavik.proto.MGMTAPI$TaskPriority;
import com.peldavik.proto.MGMTAPI$TaskType;
import com.peldavik.proto.MGMTAPI$TenantDomainConfiguration;
import com.peldavik.proto.MGMTAPI$UnformattedDevice;
import com.peldavik.proto.MGMTAPI$UpdatePolicyRulesRequest;
import com.peldavik.proto.MGMTAPI$UpdatePolicyRulesResponse;
import com.peldavik.proto.MGMTAPI$Volume;
import com.peldavik.proto.MRCLOWLEVEL$GetAttrRequest;
import com.peldavik.proto.MRCLOWLEVEL$GetAttrRequest$Builder;
import com.peldavik.proto.MRCLOWLEVEL$PosixAttributes;
import com.peldavik.proto.MRCLOWLEVEL$Stat;
import com.peldavik.proto.MRCLOWLEVELServiceClient;
import com.peldavik.proto.POLICIESServiceClient;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RetryOptions$RetryBehavior;
import com.peldavik.rpc.RpcPreconditions;
import com.peldavik.util.ByteStringUtil;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import lombok.SneakyThrows;

/**
 * This implements the management API by translating API protos to and from the internal service
 * protos through ProtoConverter. Policy subjects are assembled here from tenant, volume, label and
 * file metadata lookups.
 */
class ManagementSessionImpl implements ManagementSession {

    /**
     * The default is 1024 * 1024 * 10 = 10,485,760 bytes (10 MiB). It can be overridden through
     * the named configuration key.
     */
    private static final LongConstant segmentDumpSizeLimit = new LongConstant(
            "api.fileMetadataDump.segmentDumpSizeLimit", 1024 * 1024 * 10);

    private static final int DEFAULT_TIMEOUT = 504;
    private static final Function RESPONSE_CONVERTER = new LabelConverter();
    private final ClientFactory channelStore;

    private final StorageClientFactory clientCache;
    private final MetadataClientFactory deviceCache;
    private final ChannelFactory channelFactory;
    private final POLICIESServiceClient policiesClient;

    private final LABELServiceClient labelClient;
    private final HEALTHMANAGERServiceClient healthManagerClient;

    @Override
    public void deleteLabels(Iterable labels) {
        labelClient.deleteLabels(LABEL$DeleteLabelsRequest.newBuilder()
                .addAllLabel(validateLabels(labels)).build());
    }

    @Override
    @SneakyThrows
    public MGMTAPI$MakeDeviceResponse makeDevice(MGMTAPI$MakeDeviceRequest request) {
        Preconditions.checkArgument(request.hasDeviceType(), "Please provide device type");
        Preconditions.checkArgument(request.hasHandleId(), "Please provide handle id");
        // A handle id must be "serviceUuid:diskName" with exactly one colon. String.split drops
        // trailing empty parts, so "uuid:" yields one part and is rejected, as is "a:b:c".
        String[] parts = request.getHandleId().split(":");
        if (parts.length != 2) {
            throw new IllegalArgumentException("Invalid handle ID: " + request.getHandleId());
        }
        String deviceServiceUuid = parts[0];
        String diskName = parts[1];
        List<MGMTAPI$UnformattedDevice> unusedDevices = getUnformattedDevices(
                MGMTAPI$GetUnformattedDevicesRequest.newBuilder()
                        .setServiceUuid(deviceServiceUuid)
                        .build()).getUnformattedDeviceList();
        boolean validHandleId = false;
        String hostName = null;
        // The disk is accepted only if the service currently reports it as unformatted. If several
        // entries share the disk name, the first match supplies the hostname.
        for (MGMTAPI$UnformattedDevice device : unusedDevices) {
            if (device.getDiskName().equals(diskName)) {
                validHandleId = true;
                hostName = device.getHostname();
                break;
            }
        }
        if (validHandleId) {
            MGMTAPI$MakeDeviceSettings$Builder makeDeviceSettingsB =
                    MGMTAPI$MakeDeviceSettings.newBuilder()
                            .setDevicePath(diskName)
                            .setServiceUuid(deviceServiceUuid)
                            .setDeviceType(request.getDeviceType())
                            .setFsType(request.hasFsType() ? request.getFsType()
                                            : MGMTAPI$MakeDeviceSettings$FsType.EXT4);
            // Tags are copied only when the request has at least one.
            if (request.getInitialDeviceTagCount() > 0) {
                makeDeviceSettingsB.addAllInitialDeviceTag(request.getInitialDeviceTagList());
            }
            return MGMTAPI$MakeDeviceResponse.newBuilder()
                    .setTaskId(createTask(
                            MGMTAPI$TaskType.MAKE_DEVICE,
                            null,
                            null,
                            null,
                            makeDeviceSettingsB.build(),
                            null,
                            null,
                            Collections.emptyList(),
                            Collections.emptyList(),
                            request.getComment(),
                            MGMTAPI$TaskPriority.NORMAL
                    ))
                    .setHostName(hostName == null ? "" : hostName)
                    .setDeviceName(diskName)
                    .build();
        }
        // @SneakyThrows lets this checked IOException escape even though the method does not
        // declare it. The same applies to the ErrorResponseException thrown by the lookup helpers.
        throw new IOException("Wrong handle id. Please check the id and try again.");
    }

    @Override
    public MGMTAPI$GetHealthManagerStatusResponse getHealthManagerStatus(
            MGMTAPI$GetHealthManagerStatusRequest request) {
        // The internal health manager status is converted to its API form before being wrapped in
        // the response.
        MGMTAPI$HealthManagerStatus status =
                ProtoConverter.convertToApi(healthManagerClient.getHealthManagerStatus(
                        HEALTHMANAGER$GetHealthManagerStatusRequest.newBuilder().build())
                        .getHealthManagerStatus());
        return MGMTAPI$GetHealthManagerStatusResponse.newBuilder().setHealthManagerStatus(status)
                .build();
    }

    @Override
    public MGMTAPI$GetPolicyRuleSetsResponse getPolicyRuleSets(
            MGMTAPI$GetPolicyRuleSetsRequest request) {
        // This and the other policy methods below are plain pass-throughs. They convert the
        // request to the internal form, call the policies service, and convert the response back.
        return ProtoConverter.convertToApi(
                policiesClient.getPolicyRuleSets(ProtoConverter.convertFromApi(request)));
    }

    @Override
    public MGMTAPI$GetPolicyRulesResponse getPolicyRules(MGMTAPI$GetPolicyRulesRequest request) {
        return ProtoConverter.convertToApi(
                policiesClient.getPolicyRules(ProtoConverter.convertFromApi(request)));
    }

    @Override
    public MGMTAPI$FilterPolicyRulesResponse filterPolicyRules(
            MGMTAPI$FilterPolicyRulesRequest request) throws ErrorResponseException {
        // This translates the filter request into a plain rules query. The rule set version and
        // subject are copied only when present, so an empty filter returns the same result as an
        // unfiltered getPolicyRules call.
        MGMTAPI$GetPolicyRulesRequest$Builder b =
                MGMTAPI$GetPolicyRulesRequest.newBuilder();
        if (request.hasPolicyRuleSetVersion()) {
            b.setPolicyRuleSetVersion(request.getPolicyRuleSetVersion());
        }
        if (request.hasPolicySubject()) {
            b.setPolicySubject(toPolicySubject(request.getPolicySubject()));
        }
        MGMTAPI$GetPolicyRulesResponse rules = getPolicyRules(b.build());
        return MGMTAPI$FilterPolicyRulesResponse.newBuilder()
                .addAllPolicyRule(rules.getPolicyRuleList()).build();
    }

    private MGMTAPI$GetPolicyRulesRequest$PolicySubject toPolicySubject(
            MGMTAPI$FilterPolicyRulesRequest$PolicySubject subject) throws ErrorResponseException {
        // The order of these checks matters. global takes precedence over everything else, and
        // client is tested before file because a client subject is built on top of the file
        // subject, reusing its file and volume fields.
        if (subject.getGlobal()) {
            return MGMTAPI$GetPolicyRulesRequest$PolicySubject.newBuilder()
                    .setGlobal(true).build();
        } else if (subject.hasClient()) {
            return buildClientSubject(subject);
        } else if (subject.hasFile()) {
            return buildFileSubject(subject);
        } else if (subject.hasVolume()) {
            return buildVolumeSubject(subject);
        } else if (subject.hasTenant()) {
            return buildTenantSubject(subject);
        }
        // This is reached when the subject has no global flag and no client, file, volume or
        // tenant set.
        throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                "No policy subject set.");
    }

    @SneakyThrows
    private MGMTAPI$TenantDomainConfiguration getTenantByUuid(String tenantUuid) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(tenantUuid), "Tenant uuid must be set");
        List<MGMTAPI$TenantDomainConfiguration> tenants =
                getTenants(ImmutableList.of(tenantUuid));
        if (tenants.size() != 1) {
            throw new ErrorResponseException(
                    RPC$ErrorType.ENTITY_NOT_FOUND,
                    "Failed to find tenant with UUID: " + tenantUuid);
        }
        return tenants.get(0);
    }

    @SneakyThrows
    private MGMTAPI$Volume getVolumeByUuid(String volumeUuid) {
        // This requires exactly one matching volume. Both zero matches and several matches are
        // reported as ENTITY_NOT_FOUND.
        Preconditions.checkArgument(
                !Strings.isNullOrEmpty(volumeUuid),
                "Volume uuid must be set");
        List<MGMTAPI$Volume> volumes =
                getVolumeList(MGMTAPI$GetVolumeListRequest.newBuilder().addVolumeUuid(volumeUuid)
                        .build());
        if (volumes.size() != 1) {
            throw new ErrorResponseException(
                    RPC$ErrorType.ENTITY_NOT_FOUND,
                    "Failed to find volume with UUID: " + volumeUuid);
        }
        return volumes.get(0);
    }

    private MRCLOWLEVEL$Stat getFileStat(ByteString volumeUuidBytes, ByteString filePathBytes) {
        Preconditions.checkArgument(
                !ByteStringUtil.isNullOrEmpty(volumeUuidBytes),
                "Volume uuid must be set");
        Preconditions.checkArgument(
                !ByteStringUtil.isNullOrEmpty(filePathBytes),
                "File path must be set");

        // The metadata client is looked up by the volume UUID string, with retries limited to once
        // per target.
        MRCLOWLEVELServiceClient MRCLOWLEVELServiceClient =
                deviceCache.getClient(volumeUuidBytes.toStringUtf8(),
                        RetryOptions$RetryBehavior.ONCE_PER_TARGET);
        MRCLOWLEVEL$GetAttrRequest$Builder request = MRCLOWLEVEL$GetAttrRequest.newBuilder();
        // The inode resolution and getAttr run inside one RpcControl scope, and the scope is
        // closed on every exit path, including exceptions.
        try (RpcControl$Scope scope = RpcControl.openScope()) {
            long fileId = new PathInodeLookup(volumeUuidBytes, MRCLOWLEVELServiceClient)
                    .resolveInode(filePathBytes);
            request.setVolumeUuidBytes(volumeUuidBytes).setFileOrDirectoryId(fileId);
            return MRCLOWLEVELServiceClient.getAttr(request.build()).getStat();
        }
    }

    private MGMTAPI$GetPolicyRulesRequest$PolicySubject buildTenantSubject(
            MGMTAPI$FilterPolicyRulesRequest$PolicySubject subject) {
        MGMTAPI$GetPolicyRulesRequest$PolicySubject$TenantPolicySubject tenantSubject =
                buildTenantPolicySubject(subject.getTenant().getUuid());
        return MGMTAPI$GetPolicyRulesRequest$PolicySubject.newBuilder()
                .setTenant(tenantSubject)
                .build();
    }

    private MGMTAPI$GetPolicyRulesRequest$PolicySubject buildVolumeSubject(
            MGMTAPI$FilterPolicyRulesRequest$PolicySubject subject) {
        // The volume subject also carries the tenant of the volume's tenant domain, so this makes
        // one volume lookup, one tenant lookup and two label queries.
        MGMTAPI$Volume volume = getVolumeByUuid(subject.getVolume().getUuid());
        MGMTAPI$GetPolicyRulesRequest$PolicySubject$TenantPolicySubject tenantSubject =
                buildTenantPolicySubject(volume.getTenantDomain());
        MGMTAPI$GetPolicyRulesRequest$PolicySubject$VolumePolicySubject volumeSubject =
                buildVolumePolicySubject(volume);
        return MGMTAPI$GetPolicyRulesRequest$PolicySubject.newBuilder()
                .setTenant(tenantSubject)
                .setVolume(volumeSubject)
                .build();
    }

    /**
     * The volume UUID is read from the subject's volume field, not from the file field, so a file
     * subject without a volume fails the non-empty checks. Each ancestor directory costs one extra
     * path lookup and one getAttr call, so deep paths mean many round trips.
     */
    private MGMTAPI$GetPolicyRulesRequest$PolicySubject buildFileSubject(
            MGMTAPI$FilterPolicyRulesRequest$PolicySubject subject) {
        MGMTAPI$Volume volume = getVolumeByUuid(subject.getVolume().getUuid());
        ByteString filePathBytes = subject.getFile().getPathBytes();
        MRCLOWLEVEL$Stat file = getFileStat(subject.getVolume().getUuidBytes(), filePathBytes);
        MRCLOWLEVEL$PosixAttributes posixAttrs = file.getPosixAttrs();
        XAttrConverter converter = new XAttrConverter(this);
        // Collections2.transform returns a lazy view, so the converter runs each time the
        // collection is iterated, including when the builder copies it.
        Collection xattrs =
                Collections2.transform(file.getXattrs().getXattrsList(), converter);
        List directoryXattrs = Lists.newArrayList();
        List recursiveDirectoryXattrs = Lists.newArrayList();
        List<String> ancestorPaths = splitAncestorPaths(filePathBytes.toStringUtf8());
        // gather the xattrs of all ancestor directories, nearest first:
        // /foo/bar/baz -> /foo/bar -> /foo, and add them to recursive_directory_xattr;
        // the xattrs of the direct parent dir also go to directory_xattr
        for (int i = 0; i < ancestorPaths.size(); i++) {
            String path = ancestorPaths.get(i);
            MRCLOWLEVEL$Stat ancestorFile =
                    getFileStat(subject.getVolume().getUuidBytes(),
                            ByteString.copyFromUtf8(path.toString()));
            Collection ancestorAttrs =
                    Collections2.transform(
                            ancestorFile.getXattrs().getXattrsList(), converter);
            // Only the nearest ancestor, the direct parent, feeds directory_xattr. Every ancestor
            // feeds recursive_directory_xattr. For a file directly under the volume root, both
            // lists stay empty.
            if (i == 0) {
                directoryXattrs.addAll(ancestorAttrs);
            }
            recursiveDirectoryXattrs.addAll(ancestorAttrs);
        }
        MGMTAPI$GetPolicyRulesRequest$PolicySubject$TenantPolicySubject tenantSubject =
                buildTenantPolicySubject(volume.getTenantDomain());
        MGMTAPI$GetPolicyRulesRequest$PolicySubject$VolumePolicySubject volumeSubjectBuilder =
                buildVolumePolicySubject(volume);
        MGMTAPI$GetPolicyRulesRequest$PolicySubject$FilePolicySubject.Builder fileBuilder =
                MGMTAPI$GetPolicyRulesRequest$PolicySubject$FilePolicySubject.newBuilder()
                        .setName(Paths.get(subject.getFile().getPath()).getFileName().toString())
                        .setOwnerBytes(posixAttrs.getOwnerBytes())
                        .setSizeBytes(posixAttrs.getSize())
                        .setLastAccessAgeS(posixAttrs.getAtimeS())
                        .setLastModificationAgeS(posixAttrs.getMtimeS())
                        .addAllFileXattr(xattrs)
                        .addAllDirectoryXattr(directoryXattrs)
                        .addAllRecursiveDirectoryXattr(recursiveDirectoryXattrs);
        return MGMTAPI$GetPolicyRulesRequest$PolicySubject.newBuilder()
                .setTenant(tenantSubject)
                .setVolume(volumeSubjectBuilder)
                .setFile(fileBuilder)
                .build();
    }

    /**
     * Returns the ancestor directories of an absolute path, nearest first, never including the
     * path itself or the root. For example, "/foo/bar/baz" gives ["/foo/bar", "/foo"], "/foo"
     * gives an empty list, and "/" gives an empty list from the early return. Repeated or trailing
     * slashes are dropped by omitEmptyStrings, so "/foo//bar/" behaves like "/foo/bar".
     */
    static List<String> splitAncestorPaths(String path) {
        RpcPreconditions.checkArgument(path.startsWith("/"),
                "Invalid file path: " + path + ". Missing \"/\" at the begining.", new Object[0]);
        List<String> pathSegments = Splitter.on("/").omitEmptyStrings().splitToList(path);
        if (pathSegments.isEmpty()) {
            return pathSegments;
        }
        // An ancestor count of one less than the segment count is always at least zero here,
        // because the empty case has already returned.
        List<String> ancestorPaths = new ArrayList<>(pathSegments.size() - 1);
        for (int i = pathSegments.size() - 2; i >= 0; i--) {
            StringBuilder path1 = new StringBuilder();
            for (int j = 0; j <= i; j++) {
                path1.append("/").append(pathSegments.get(j));
            }
            ancestorPaths.add(path1.toString());
        }
        return ancestorPaths;
    }

    /**
     * A client subject is a complete file subject, including its tenant, volume, ancestor xattrs
     * and RPCs, with the client field added on top. It therefore needs the same file and volume
     * fields.
     */
    private MGMTAPI$GetPolicyRulesRequest$PolicySubject buildClientSubject(
            MGMTAPI$FilterPolicyRulesRequest$PolicySubject subject) {
        MGMTAPI$GetPolicyRulesRequest$PolicySubject filePolicySubject =
                buildFileSubject(subject);
        return MGMTAPI$GetPolicyRulesRequest$PolicySubject.newBuilder(filePolicySubject)
                .setClient(subject.getClient()).build();
    }

    /**
     * This resolves the tenant, failing unless exactly one matches, and attaches its
     * SYSTEM-namespace labels converted by RESPONSE_CONVERTER.
     */
    private MGMTAPI$GetPolicyRulesRequest$PolicySubject$TenantPolicySubject buildTenantPolicySubject(
            String uuid) {
        MGMTAPI$TenantDomainConfiguration tenant = getTenantByUuid(uuid);
        Collection labels =
                Collections2.transform(getLabels(
                        MGMTAPI$Label$Namespace.SYSTEM,
                        uuid,
                        MGMTAPI$Label$EntityType.TENANT,
                        null
                ), RESPONSE_CONVERTER);
        return MGMTAPI$GetPolicyRulesRequest$PolicySubject$TenantPolicySubject.newBuilder()
                .setUuidBytes(tenant.getTenantIdBytes())
                .setNameBytes(tenant.getNameBytes())
                .addAllLabel(labels)
                .build();
    }

    /**
     * The volume labels come from the SYSTEM namespace only, keyed by the volume UUID.
     */
    private MGMTAPI$GetPolicyRulesRequest$PolicySubject$VolumePolicySubject buildVolumePolicySubject(
            MGMTAPI$Volume volume) {
        Collection volumeLabels =
                Collections2.transform(getLabels(
                        MGMTAPI$Label$Namespace.SYSTEM,
                        volume.getVolumeUuid(),
                        MGMTAPI$Label$EntityType.VOLUME,
                        null
                ), RESPONSE_CONVERTER);

        return MGMTAPI$GetPolicyRulesRequest$PolicySubject$VolumePolicySubject.newBuilder()
                .setUuidBytes(volume.getVolumeUuidBytes())
                .setNameBytes(volume.getNameBytes())
                .addAllLabel(volumeLabels)
                .build();
    }
    // POLICIES

    @Override
    public MGMTAPI$CreatePolicyRuleResponse createPolicyRule(
            MGMTAPI$CreatePolicyRuleRequest request) {
        return ProtoConverter.convertToApi(policiesClient
                .createPolicyRule(ProtoConverter.convertFromApi(request)));
    }

    @Override
    public MGMTAPI$UpdatePolicyRulesResponse updatePolicyRules(
            MGMTAPI$UpdatePolicyRulesRequest request) {
        return ProtoConverter.convertToApi(policiesClient
                .updatePolicyRules(ProtoConverter.convertFromApi(request)));
    }

    @Override
    public MGMTAPI$DeletePolicyRulesResponse deletePolicyRules(
            MGMTAPI$DeletePolicyRulesRequest request) {
        return ProtoConverter.convertToApi(policiesClient
                .deletePolicyRules(ProtoConverter.convertFromApi(request)));
    }

    @Override
    public MGMTAPI$CreatePolicyRuleSetResponse createPolicyRuleSet(
            MGMTAPI$CreatePolicyRuleSetRequest request) {
        return ProtoConverter.convertToApi(policiesClient
                .createPolicyRuleSet(ProtoConverter.convertFromApi(request)));
    }

    @Override
    public MGMTAPI$ChangePolicyRulePriorityResponse changePolicyRulePriority(
            MGMTAPI$ChangePolicyRulePriorityRequest request) {
        return ProtoConverter.convertToApi(policiesClient
                .changePolicyRulePriority(ProtoConverter.convertFromApi(request)));
    }

    @Override
    public MGMTAPI$GetPolicyPresetsResponse getPolicyPresets(
            MGMTAPI$GetPolicyPresetsRequest request) {
        return ProtoConverter.convertToApi(policiesClient
                .getPolicyPresets(ProtoConverter.convertFromApi(request)));
    }

    @Override
    public MGMTAPI$ResolvePolicyRuleNameResponse resolvePolicyRuleName(
            MGMTAPI$ResolvePolicyRuleNameRequest request) {

        // This fetches every rule with an unfiltered request and matches names by exact byte
        // equality. A second match fails as ambiguous, and no match fails as nonexistent, so
        // exactly one rule must carry the name.
        Collection<MGMTAPI$PolicyRule> policyRules =
                getPolicyRules(MGMTAPI$GetPolicyRulesRequest.getDefaultInstance())
                        .getPolicyRuleList();
        MGMTAPI$ResolvePolicyRuleNameResponse response = null;
        for (MGMTAPI$PolicyRule policyRule : policyRules) {
            if (policyRule.getNameBytes().equals(request.getPolicyRuleNameBytes())) {
                RpcPreconditions.checkArgument(response == null,
                        "Policy rule name is ambiguous: " + request.getPolicyRuleName(),
                        new Object[0]);
                response = MGMTAPI$ResolvePolicyRuleNameResponse.newBuilder()
                        .setPolicyRuleUuidBytes(policyRule.getUuidBytes()).build();
            }
        }
        RpcPreconditions.checkArgument(response != null,
                "Policy rule \"" + request.getPolicyRuleName() + "\" does not exist.",
                new Object[0]);
        return response;
    }

    @Override
    public MGMTAPI$ExportPolicyRulesResponse exportPolicyRules(
            MGMTAPI$ExportPolicyRulesRequest request) {

        List<MGMTAPI$PolicyRule> policyRules =
                getPolicyRules(MGMTAPI$GetPolicyRulesRequest.getDefaultInstance())
                        .getPolicyRuleList();
        // Unless default rules are requested, the rules pass through DefaultRulePredicate(false).
        // A UUID lookup below then searches only these selected rules, so a rule that was filtered
        // out is reported as nonexistent.
        Collection<MGMTAPI$PolicyRule> selectedPolicyRules =
                request.getIncludeDefaultPolicyRules() ? policyRules
                        : Collections2.filter(policyRules, new DefaultRulePredicate(false));

        MGMTAPI$EditablePolicyRuleSet editablePolicyRuleSet = null;
        if (request.hasPolicyRuleUuid()) {
            for (MGMTAPI$PolicyRule policyRule : selectedPolicyRules) {
                if (policyRule.getUuidBytes().equals(request.getPolicyRuleUuidBytes())) {
                    editablePolicyRuleSet =
                            MGMTAPI$EditablePolicyRuleSet.newBuilder().addPolicyRule(policyRule)
                                    .build();
                    break;
                }
            }
            RpcPreconditions.checkArgument(editablePolicyRuleSet != null, "Policy rule with UUID " +
                    request.getPolicyRuleUuid() + " does not exist.", new Object[0]);
        } else {
            editablePolicyRuleSet = MGMTAPI$EditablePolicyRuleSet.newBuilder()
                    .addAllPolicyRule(selectedPolicyRules).build();
        }

        // The dump is the text-format rendering of the rule set produced by toString.
        return MGMTAPI$ExportPolicyRulesResponse.newBuilder()
                .setProtoDump(editablePolicyRuleSet.toString()).build();
    }
}
