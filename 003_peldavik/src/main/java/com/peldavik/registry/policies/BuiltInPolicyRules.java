/*
 * Builds the two fixed policy rules that PolicyRuleManager.initialize installs: one tied to the
 * metadata replication preset and one tied to the data replication preset. Both are built once as
 * protobuf messages and handed out through one shared, unmodifiable collection, which initialize
 * passes into a change request with systemCreator as the requesting user.
 */
package com.peldavik.registry.policies;

import com.google.protobuf.ByteString;
import com.peldavik.common.policy.PolicyConstants;
import com.peldavik.common.policy.PolicyPresets;
import com.peldavik.proto.POLICIESDATAMODEL$PolicyPreset;
import com.peldavik.proto.POLICIESDATAMODEL$PolicyRule;
import com.peldavik.proto.POLICIESDATAMODEL$PolicyScope;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Built-in policy rules that are installed when the policy rule table is initialized.
 */
class BuiltInPolicyRules {
    /**
     * Also used by PolicyRuleManager.initialize as the username of the install request, so each
     * rule's creator matches the user who installed it.
     */
    static final ByteString systemCreator = PolicyConstants.SYSTEM_USER;

    /**
     * Enabled but not marked default, with global scope. The preset carries only its ID;
     * PolicyRuleManager fills in the full preset from its preset provider whenever rules are read.
     */
    private static final POLICIESDATAMODEL$PolicyRule automaticMetadataRule = POLICIESDATAMODEL$PolicyRule.newBuilder()
            .setName("Automatic metadata replication")
            .setDescription("Automatically enables metadata replication when there are enough " +
                    "metadata devices provisioned.")
            .setCreatorBytes(systemCreator)
            .setEnabled(true)
            .setDefault(false)
            .setScope(POLICIESDATAMODEL$PolicyScope.newBuilder()
                    .setGlobal(true))
            .setPolicyPreset(POLICIESDATAMODEL$PolicyPreset.newBuilder()
                    .setId(PolicyPresets.METADATA_REPLICATION.getId()))
            .build();

    private static final POLICIESDATAMODEL$PolicyRule automaticDataRule = POLICIESDATAMODEL$PolicyRule.newBuilder()
            .setName("Automatic data replication")
            .setDescription("Automatically enables data replication when there are enough " +
                    "data devices provisioned.")
            .setCreatorBytes(systemCreator)
            .setEnabled(true)
            .setDefault(false)
            .setScope(POLICIESDATAMODEL$PolicyScope.newBuilder()
                    .setGlobal(true))
            .setPolicyPreset(POLICIESDATAMODEL$PolicyPreset.newBuilder()
                    .setId(PolicyPresets.DATA_REPLICATION.getId()))
            .build();

    /**
     * Arrays.asList fixes the order as metadata rule first, then data rule, and the unmodifiable
     * wrapper stops callers adding or removing rules from the shared collection.
     */
    private static final Collection builtInRules =
            Collections.unmodifiableCollection(Arrays.asList(automaticMetadataRule, automaticDataRule));

    static Collection getBuiltInRules() {
        return builtInRules;
    }
}
