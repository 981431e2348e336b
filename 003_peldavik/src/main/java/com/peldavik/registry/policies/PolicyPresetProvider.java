package com.peldavik.registry.policies;

import com.peldavik.common.policy.PolicyPresets;
import com.peldavik.proto.POLICIESDATAMODEL$FileRedundancyPolicy;
import com.peldavik.proto.POLICIESDATAMODEL$FileRedundancyPolicy$Redundancy;
import com.peldavik.proto.POLICIESDATAMODEL$FileTagBasedPlacement;
import com.peldavik.proto.POLICIESDATAMODEL$FileTagBasedPlacement$AutomaticConstraints;
import com.peldavik.proto.POLICIESDATAMODEL$Policies;
import com.peldavik.proto.POLICIESDATAMODEL$Policies$Builder;
import com.peldavik.proto.POLICIESDATAMODEL$PolicyPreset;
import com.peldavik.proto.POLICIESDATAMODEL$PolicyPreset$Builder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Provides the policy presets, whose policies follow the provisioned services (see
 * {@link ServiceCounts}):
 * <ul>
 * <li>{@code data_replication} replicates files once there are at least two services with data
 * devices, and, when there are services with HDDs and services with SSDs, places them by device
 * type automatically;</li>
 * <li>{@code metadata_replication} carries no file policies; the metadata replication it stands
 * for is taken from the counts.</li>
 * </ul>
 * When a preset changes, the listeners are told the IDs of the changed presets.
 */
public class PolicyPresetProvider {
    private final ServiceCounts counts;
    private final List<PolicyRuleSource> listeners = new CopyOnWriteArrayList<>();
    private volatile Map<String, POLICIESDATAMODEL$PolicyPreset> presets;

    public PolicyPresetProvider(ServiceCounts counts) {
        this.counts = counts;
        this.presets = buildPresets(counts);
    }

    public void addListener(PolicyRuleSource listener) {
        listeners.add(listener);
    }

    /** Builds the presets from the current counts and tells the listeners what changed. */
    public void refresh() {
        Map<String, POLICIESDATAMODEL$PolicyPreset> updated = buildPresets(counts);
        Set<String> changed = new HashSet<>();
        synchronized (this) {
            Map<String, POLICIESDATAMODEL$PolicyPreset> previous = presets;
            for (Map.Entry<String, POLICIESDATAMODEL$PolicyPreset> e : updated.entrySet()) {
                if (!Objects.equals(previous.get(e.getKey()), e.getValue())) {
                    changed.add(e.getKey());
                }
            }
            presets = updated;
        }
        if (!changed.isEmpty()) {
            for (PolicyRuleSource listener : listeners) {
                listener.onPresetsChanged(changed);
            }
        }
    }

    public boolean hasPreset(String id) {
        return presets.containsKey(id);
    }

    /**
     * A builder of the preset with the given ID. An unknown ID gives a deprecated preset with that
     * ID and no policies, so rules referring to a preset that no longer exists stay readable.
     */
    public POLICIESDATAMODEL$PolicyPreset$Builder getPresetBuilder(String id) {
        POLICIESDATAMODEL$PolicyPreset preset = presets.get(id);
        if (preset == null) {
            return POLICIESDATAMODEL$PolicyPreset.newBuilder().setId(id).setDeprecated(true);
        }
        return preset.toBuilder();
    }

    public Collection<POLICIESDATAMODEL$PolicyPreset> getPresets() {
        return new ArrayList<>(presets.values());
    }

    static Map<String, POLICIESDATAMODEL$PolicyPreset> buildPresets(ServiceCounts counts) {
        Map<String, POLICIESDATAMODEL$PolicyPreset> result = new LinkedHashMap<>();
        result.put(PolicyPresets.METADATA_REPLICATION.getId(), POLICIESDATAMODEL$PolicyPreset
                .newBuilder()
                .setId(PolicyPresets.METADATA_REPLICATION.getId())
                .setPolicies(POLICIESDATAMODEL$Policies.getDefaultInstance())
                .build());

        POLICIESDATAMODEL$Policies$Builder data = POLICIESDATAMODEL$Policies.newBuilder();
        if (counts != null && counts.getReplicationRedundancyAny() >= 2) {
            data.setFileRedundancy(POLICIESDATAMODEL$FileRedundancyPolicy.newBuilder()
                    .setRedundancy(POLICIESDATAMODEL$FileRedundancyPolicy$Redundancy.REPLICATION));
        }
        if (counts != null && counts.getHddDataServiceCount() > 0
                && counts.getSsdDataServiceCount() > 0) {
            data.setFileTagBasedPlacement(POLICIESDATAMODEL$FileTagBasedPlacement.newBuilder()
                    .setAutomaticConstraints(
                            POLICIESDATAMODEL$FileTagBasedPlacement$AutomaticConstraints.AUTOMATIC_HDD_SSD));
        }
        result.put(PolicyPresets.DATA_REPLICATION.getId(), POLICIESDATAMODEL$PolicyPreset
                .newBuilder()
                .setId(PolicyPresets.DATA_REPLICATION.getId())
                .setPolicies(data)
                .build());
        return result;
    }
}
