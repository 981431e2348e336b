/*
 * Builds a volume's metadata and snapshot configuration. getPolicy picks the enabled rules whose
 * scope matches the volume's tenant and UUID, sorts them, and gathers the required and forbidden
 * device tags of each rule's file tag based placement into two sets. The replication factor and
 * the snapshot interval and lifetime are taken from the settings and do not depend on any rule.
 * The lifecycle and tenant default checks read flags of the volume itself.
 */
package com.peldavik.registry.database.dao;

import com.peldavik.constants.IntegerConstant;
import com.peldavik.d.model.VolumeStateResolver;
import com.peldavik.proto.DIRDATAMODEL$FilesystemVolume;
import com.peldavik.proto.DIRDATAMODEL$FilesystemVolumeOrBuilder;
import com.peldavik.proto.POLICIESDATAMODEL$FileTagBasedPlacement;
import com.peldavik.proto.POLICIESDATAMODEL$PolicyRule;
import com.peldavik.proto.POLICIESDATAMODEL$PolicyScope;
import com.peldavik.proto.VOLUMECONFIGURATION$DeviceTags;
import com.peldavik.proto.VOLUMECONFIGURATION$PlacementConfiguration;
import com.peldavik.proto.VOLUMECONFIGURATION$VolumeMetadataConfiguration;
import com.peldavik.proto.VOLUMECONFIGURATION$VolumeSnapshotConfiguration;
import com.peldavik.registry.policies.PolicyRuleManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Derives a volume's configuration from the enabled policy rules in the current rule version, in
 * the order of their ordering numbers: the tag based placement of every rule that applies is
 * combined. The metadata replication factor and the snapshot schedule come from the settings.
 */
public class PolicyLookup implements VolumeSnapshotPolicyFactory, VolumeStateResolver {
    /**
     * The defaults are a replication factor of 1 and a snapshot interval and lifetime of 0
     * seconds.
     */
    static final IntegerConstant metadataReplicationFactor =
            new IntegerConstant("volume.metadataReplicationFactor", 1);
    static final IntegerConstant snapshotIntervalS = new IntegerConstant("volume.snapshotIntervalS", 0);
    static final IntegerConstant snapshotLifetimeS = new IntegerConstant("volume.snapshotLifetimeS", 0);

    private final PolicyRuleManager rules;
    private final TenantManager tenants;
    private final LabelStore labels;

    public PolicyLookup(PolicyRuleManager rules, TenantManager tenants, LabelStore labels) {
        this.rules = rules;
        this.tenants = tenants;
        this.labels = labels;
    }

    /** A volume is in its active life until it is deleted or its erasure is requested. */
    @Override
    public boolean isLifecycleActive(DIRDATAMODEL$FilesystemVolumeOrBuilder volume) {
        // A volume that is not deleted and has no erasure request timestamp is active; either one
        // alone makes it inactive.
        return !volume.getDeleted() && !volume.hasErasureRequestTimestampMs();
    }

    @Override
    public boolean isTenantDefault(DIRDATAMODEL$FilesystemVolumeOrBuilder volume) {
        return volume.getS3Metadata().getTenantDefault();
    }

    /** The configuration the policy rules give the volume. */
    @Override
    public VolumeSnapshotPolicy getVolumeUsage(DIRDATAMODEL$FilesystemVolumeOrBuilder volume) {
        // Both volume overloads hand only the tenant id, UUID and name to the string overload, and
        // the name plays no part in the matching there.
        return getPolicy(volume.getTenantId(), volume.getUuid(), volume.getName());
    }

    @Override
    public VolumeSnapshotPolicy getPolicy(DIRDATAMODEL$FilesystemVolume volume) {
        return getPolicy(volume.getTenantId(), volume.getUuid(), volume.getName());
    }

    @Override
    @SuppressWarnings("unchecked")
    public VolumeSnapshotPolicy getPolicy(String tenantId, String volumeUuid, String volumeName) {
        List<POLICIESDATAMODEL$PolicyRule> applicable = new ArrayList<>();
        for (POLICIESDATAMODEL$PolicyRule rule : (List<POLICIESDATAMODEL$PolicyRule>) rules.getRules()) {
            POLICIESDATAMODEL$PolicyScope scope = rule.getScope();
            // Because && binds tighter than ||, a global scope matches every volume. Otherwise a
            // scope with a file or client part never matches, and an empty tenant or volume list
            // matches any value. For example, tenants [t1] with no volume list matches every
            // volume of t1 and no volume of t2.
            if (rule.getEnabled() && (scope.getGlobal() || !scope.hasFile() && !scope.hasClient()
                    && (scope.getTenantIdCount() == 0 || scope.getTenantIdList().contains(tenantId))
                    && (scope.getVolumeUuidCount() == 0 || scope.getVolumeUuidList().contains(volumeUuid)))) {
                applicable.add(rule);
            }
        }
        // List.sort is stable, so rules with equal ordering numbers keep the order in which
        // getRules returned them.
        applicable.sort(Comparator.comparingInt(POLICIESDATAMODEL$PolicyRule::getOrderingNumber));
        // Linked sets drop repeated tags but keep the order in which they were first seen. A tag
        // required by the first and the third rule appears once, at the first rule's place. A tag
        // that one rule requires and another forbids ends up in both sets.
        Set<String> required = new LinkedHashSet<>();
        Set<String> forbidden = new LinkedHashSet<>();
        for (POLICIESDATAMODEL$PolicyRule rule : applicable) {
            // When a rule carries a policy preset, the preset's placement is used and the rule's
            // own policies are ignored.
            POLICIESDATAMODEL$FileTagBasedPlacement placement = rule.hasPolicyPreset()
                    ? rule.getPolicyPreset().getPolicies().getFileTagBasedPlacement()
                    : rule.getPolicies().getFileTagBasedPlacement();
            required.addAll(placement.getRequiredTagList());
            forbidden.addAll(placement.getForbiddenTagList());
        }
        // With no matching rule, both tag lists are empty and only the values from the settings
        // remain.
        VOLUMECONFIGURATION$VolumeMetadataConfiguration configuration = VOLUMECONFIGURATION$VolumeMetadataConfiguration
                .newBuilder()
                .setReplicationFactor(metadataReplicationFactor.get())
                .setPlacementConfiguration(VOLUMECONFIGURATION$PlacementConfiguration.newBuilder()
                        .setRequiredDeviceTags(VOLUMECONFIGURATION$DeviceTags.newBuilder().addAllTags(required))
                        .setForbiddenDeviceTags(VOLUMECONFIGURATION$DeviceTags.newBuilder().addAllTags(forbidden)))
                .build();
        return new VolumeSnapshotPolicy(configuration, VOLUMECONFIGURATION$VolumeSnapshotConfiguration.newBuilder()
                .setSnapshotIntervalS(snapshotIntervalS.get())
                .setSnapshotLifetimeS(snapshotLifetimeS.get())
                .build());
    }
}
