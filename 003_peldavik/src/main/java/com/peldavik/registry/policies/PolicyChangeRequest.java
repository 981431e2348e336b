package com.peldavik.registry.policies;

import com.google.common.base.Strings;
import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.POLICIES$ChangePolicyRulePriorityRequest$PriorityChange;
import com.peldavik.proto.POLICIESDATAMODEL$PolicyPreset;
import com.peldavik.proto.POLICIESDATAMODEL$PolicyRule;
import com.peldavik.proto.POLICIESDATAMODEL$PolicyRule$Builder;
import com.peldavik.proto.RPC$ErrorType;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A validated set of policy rule changes: the rules to delete, to update and to create, as they
 * are to be stored. Rules referring to a preset are stored with the preset's ID only; the preset
 * must be known to the {@link PolicyPresetProvider}. New rules get a fresh UUID, their creator
 * and an ordering number after all existing rules.
 */
public class PolicyChangeRequest {
    private final ByteString username;
    private final List<POLICIESDATAMODEL$PolicyRule> deletedRules;
    private final List<POLICIESDATAMODEL$PolicyRule> updatedRules;
    private final List<POLICIESDATAMODEL$PolicyRule> createdRules;

    private PolicyChangeRequest(ByteString username, List<POLICIESDATAMODEL$PolicyRule> deletedRules,
            List<POLICIESDATAMODEL$PolicyRule> updatedRules,
            List<POLICIESDATAMODEL$PolicyRule> createdRules) {
        this.username = username;
        this.deletedRules = Collections.unmodifiableList(deletedRules);
        this.updatedRules = Collections.unmodifiableList(updatedRules);
        this.createdRules = Collections.unmodifiableList(createdRules);
    }

    /**
     * Builds a change request from whole rules.
     *
     * @param username     the user making the change.
     * @param presets      the known presets.
     * @param currentRules the rules in effect now.
     * @param deleted      rules to delete (only their UUIDs count).
     * @param updated      rules to replace, matched by UUID.
     * @param created      new rules.
     */
    public static PolicyChangeRequest create(ByteString username, PolicyPresetProvider presets,
            Collection currentRules, Collection deleted, Collection updated, Collection created)
            throws ErrorResponseException {
        List<String> deleteUuids = new ArrayList<>();
        for (Object rule : deleted) {
            deleteUuids.add(((POLICIESDATAMODEL$PolicyRule) rule).getUuid());
        }
        return forChanges(username, presets, currentRules, deleteUuids, updated, created);
    }

    /**
     * Builds a change request that deletes the rules with the given UUIDs, replaces the given
     * rules and creates new ones.
     *
     * @throws ErrorResponseException ENTITY_NOT_FOUND for a UUID not among the current rules,
     *     INVALID_ARGUMENTS for a rule without name or with an unknown preset.
     */
    public static PolicyChangeRequest forChanges(ByteString username, PolicyPresetProvider presets,
            Collection currentRules, Collection deleteUuids, Collection updated, Collection created)
            throws ErrorResponseException {
        Map<String, POLICIESDATAMODEL$PolicyRule> current = byUuid(currentRules);
        List<POLICIESDATAMODEL$PolicyRule> toDelete = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Object o : deleteUuids) {
            String uuid = (String) o;
            POLICIESDATAMODEL$PolicyRule rule = current.get(uuid);
            if (rule == null) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND,
                        "Policy rule %s does not exist", uuid);
            }
            if (seen.add(uuid)) {
                toDelete.add(rule);
            }
        }
        List<POLICIESDATAMODEL$PolicyRule> toUpdate = new ArrayList<>();
        for (Object o : updated) {
            POLICIESDATAMODEL$PolicyRule rule = (POLICIESDATAMODEL$PolicyRule) o;
            POLICIESDATAMODEL$PolicyRule existing = current.get(rule.getUuid());
            if (existing == null) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND,
                        "Policy rule %s does not exist", rule.getUuid());
            }
            POLICIESDATAMODEL$PolicyRule$Builder builder = rule.toBuilder();
            // The creator and the position are kept unless the update sets them.
            if (!rule.hasCreator()) builder.setCreatorBytes(existing.getCreatorBytes());
            if (!rule.hasOrderingNumber()) builder.setOrderingNumber(existing.getOrderingNumber());
            toUpdate.add(validate(builder.build(), presets));
        }
        int nextOrdering = nextOrderingNumber(current.values());
        List<POLICIESDATAMODEL$PolicyRule> toCreate = new ArrayList<>();
        for (Object o : created) {
            POLICIESDATAMODEL$PolicyRule rule = (POLICIESDATAMODEL$PolicyRule) o;
            POLICIESDATAMODEL$PolicyRule$Builder builder = rule.toBuilder()
                    .setUuid(UUID.randomUUID().toString())
                    .setOrderingNumber(nextOrdering++);
            if (Strings.isNullOrEmpty(rule.getCreator())) {
                builder.setCreatorBytes(username);
            }
            if (!rule.hasEnabled()) {
                builder.setEnabled(true);
            }
            toCreate.add(validate(builder.build(), presets));
        }
        return new PolicyChangeRequest(username, toDelete, toUpdate, toCreate);
    }

    /**
     * Builds a change request that replaces all non-default rules with the given ones. Default
     * rules stay.
     */
    @SneakyThrows
    public static PolicyChangeRequest forRuleSet(ByteString username, PolicyPresetProvider presets,
            Collection currentRules, Collection newRules) {
        List<String> deleteUuids = new ArrayList<>();
        for (POLICIESDATAMODEL$PolicyRule rule : byUuid(currentRules).values()) {
            if (!rule.getDefault()) {
                deleteUuids.add(rule.getUuid());
            }
        }
        // Keep only the default rules when numbering the new ones.
        List<POLICIESDATAMODEL$PolicyRule> kept = new ArrayList<>();
        for (POLICIESDATAMODEL$PolicyRule rule : byUuid(currentRules).values()) {
            if (rule.getDefault()) kept.add(rule);
        }
        PolicyChangeRequest deletions = forChanges(username, presets, currentRules, deleteUuids,
                Collections.emptyList(), Collections.emptyList());
        PolicyChangeRequest creations = forChanges(username, presets, kept,
                Collections.emptyList(), Collections.emptyList(), newRules);
        return new PolicyChangeRequest(username, new ArrayList<>(deletions.deletedRules),
                new ArrayList<POLICIESDATAMODEL$PolicyRule>(), new ArrayList<>(creations.createdRules));
    }

    /**
     * Builds a change request that moves the rule one position up (INCREASE) or down (DECREASE) in
     * the order of evaluation, by swapping ordering numbers with its neighbour. A rule already at
     * the end gives an empty change.
     */
    @SneakyThrows
    public static PolicyChangeRequest forPriorityChange(ByteString username,
            PolicyPresetProvider presets, Collection currentRules, String uuid,
            POLICIES$ChangePolicyRulePriorityRequest$PriorityChange change) {
        List<POLICIESDATAMODEL$PolicyRule> ordered = new ArrayList<>(byUuid(currentRules).values());
        ordered.sort(Comparator.comparingInt(POLICIESDATAMODEL$PolicyRule::getOrderingNumber));
        int index = -1;
        for (int i = 0; i < ordered.size(); i++) {
            if (ordered.get(i).getUuid().equals(uuid)) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND,
                    "Policy rule %s does not exist", uuid);
        }
        // A lower ordering number is evaluated first, i.e. has the higher priority.
        int other = change == POLICIES$ChangePolicyRulePriorityRequest$PriorityChange.INCREASE
                ? index - 1 : index + 1;
        List<POLICIESDATAMODEL$PolicyRule> updates = new ArrayList<>();
        if (other >= 0 && other < ordered.size()) {
            POLICIESDATAMODEL$PolicyRule a = ordered.get(index);
            POLICIESDATAMODEL$PolicyRule b = ordered.get(other);
            int na = a.getOrderingNumber();
            int nb = b.getOrderingNumber();
            if (na == nb) {
                nb = change == POLICIES$ChangePolicyRulePriorityRequest$PriorityChange.INCREASE
                        ? na - 1 : na + 1;
            }
            updates.add(stored(a.toBuilder().setOrderingNumber(nb).build()));
            updates.add(stored(b.toBuilder().setOrderingNumber(na).build()));
        }
        return new PolicyChangeRequest(username, new ArrayList<POLICIESDATAMODEL$PolicyRule>(),
                updates, new ArrayList<POLICIESDATAMODEL$PolicyRule>());
    }

    private static Map<String, POLICIESDATAMODEL$PolicyRule> byUuid(Collection rules) {
        Map<String, POLICIESDATAMODEL$PolicyRule> result = new LinkedHashMap<>();
        if (rules != null) {
            for (Object o : rules) {
                POLICIESDATAMODEL$PolicyRule rule = (POLICIESDATAMODEL$PolicyRule) o;
                result.put(rule.getUuid(), rule);
            }
        }
        return result;
    }

    private static int nextOrderingNumber(Collection<POLICIESDATAMODEL$PolicyRule> rules) {
        int max = -1;
        for (POLICIESDATAMODEL$PolicyRule rule : rules) {
            max = Math.max(max, rule.getOrderingNumber());
        }
        return max + 1;
    }

    /** Checks the rule and strips an expanded preset down to its ID. */
    private static POLICIESDATAMODEL$PolicyRule validate(POLICIESDATAMODEL$PolicyRule rule,
            PolicyPresetProvider presets) throws ErrorResponseException {
        if (Strings.isNullOrEmpty(rule.getName())) {
            throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                    "Policy rule %s has no name", rule.getUuid());
        }
        if (rule.hasPolicyPreset()) {
            String id = rule.getPolicyPreset().getId();
            if (presets != null && !presets.hasPreset(id)) {
                throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                        "Unknown policy preset '%s' in policy rule '%s'", id, rule.getName());
            }
            if (rule.hasPolicies()) {
                throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                        "Policy rule '%s' has both a preset and policies", rule.getName());
            }
        }
        return stored(rule);
    }

    /** The form a rule is stored in: a preset by its ID only. */
    private static POLICIESDATAMODEL$PolicyRule stored(POLICIESDATAMODEL$PolicyRule rule) {
        if (!rule.hasPolicyPreset()) return rule;
        return rule.toBuilder().setPolicyPreset(POLICIESDATAMODEL$PolicyPreset.newBuilder()
                .setId(rule.getPolicyPreset().getId())).build();
    }

    public ByteString getUsername() {
        return username;
    }

    public List getDeletedRules() {
        return deletedRules;
    }

    public List getUpdatedRules() {
        return updatedRules;
    }

    public List getCreatedRules() {
        return createdRules;
    }

    /** The rules this request adds, i.e. the created ones, with their assigned UUIDs. */
    public List<POLICIESDATAMODEL$PolicyRule> getAddedRules() {
        return createdRules;
    }
}
