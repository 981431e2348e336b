/*
 * Keeps the registry's policy rules, answers rule lookups, applies rule change requests and
 * publishes the resulting rule list to listeners through PolicyRuleNotifier. Rules live in a
 * versioned store under keys of the form version, a comma, then the UUID. Reading at a version
 * combines every rule stored under that prefix with the rules given to the constructor, and each
 * rule that names a preset gets the full preset from PolicyPresetProvider. applyChanges writes
 * deletes, updates and creations in one transaction, records an audit event for each rule and
 * returns a RulesPublishTask for the caller to run. When this registry becomes primary,
 * PrimaryInitTask raises version to the highest one in the rules table and publishes; each publish
 * rebuilds the deprecated-preset metric.
 */
package com.peldavik.registry.policies;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protobuf.ByteString;
import com.peldavik.common.policy.PolicyConstants;
import com.peldavik.common.policy.PolicyRuleNotifier;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Metric3;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent$Builder;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent$SubjectType;
import com.peldavik.proto.DIRTYPES$DatabaseSequenceNumber;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.POLICIESDATAMODEL$PolicyPreset$Builder;
import com.peldavik.proto.POLICIESDATAMODEL$PolicyRule;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.Table;
import com.peldavik.registry.service.AuditLogService;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public class PolicyRuleManager extends PolicyRuleNotifier implements DatabaseListener, PolicyRuleSource {

    public static final String POLICY_RULE_TYPE = "policy-rule";
    public static final String PRESET_TYPE = "preset";
    public static final long INITIAL_VERSION = 0;
    /**
     * Weight set for each labelled entry of deprecatedPresetMetric, giving one entry per rule that
     * uses a deprecated preset.
     */
    public static final double WEIGHT = 1;
    /**
     * Static, so every manager in the process shares it; it is cleared on each publish and when
     * the registry stops being primary.
     */
    public static final Metric3 deprecatedPresetMetric =
            new Metric3("/policies/rules_with_deprecated_presets", Metrics$MetricDescription$Unit.NO_UNIT,
                        "Policy rules with deprecated presets.");


    /**
     * Example: version 3 gives "3,", and ruleKey("abc", 3) gives "3,abc". The trailing comma ends
     * the prefix at the separator, so a prefix lookup for version 3 does not also match keys of
     * version 31.
     */
    private static String versionPrefix(long version) {
        return Long.toString(version) + ",";
    }

    public static String ruleKey(String uuid, long version) {
        return versionPrefix(version) + uuid;
    }

    /**
     * Plain decimal form with no trailing comma, unlike versionPrefix.
     */
    public static String formatVersion(long version) {
        return Long.toString(version);
    }

    /**
     * Table of rule sets; PrimaryInitTask scans it for the highest version, and getAllRules
     * returns its whole contents.
     */
    final Table rulesTable;
    /**
     * Policy rules stored under keys made of version and UUID.
     */
    private final Table versionedStore;
    /**
     * Rules passed in at construction, used when a rule is not found in the versioned store.
     */
    private final Map currentRules;

    private final PolicyPresetProvider presetProvider;
    private final AuditLogService auditLog;
    private final Executor executor;
    /**
     * The current version of the rules.
     */
    long version;


    public PolicyRuleManager(final Table rulesTable,
                             final Table versionedStore,
                             final Collection currentRules,
                             PolicyPresetProvider presetProvider,
                             AuditLogService auditLog,
                             Executor executor) {
        this.rulesTable = rulesTable;
        this.versionedStore = versionedStore;
        // The caller's collection is copied into a UUID-keyed map sized for it; when two rules
        // share a UUID, the one later in the collection replaces the earlier one.
        this.currentRules = Maps.newHashMapWithExpectedSize(currentRules.size());
        this.auditLog = auditLog;

        for (POLICIESDATAMODEL$PolicyRule rule : (Collection<POLICIESDATAMODEL$PolicyRule>) currentRules) {
            this.currentRules.put(rule.getUuid(), rule);
        }

        this.presetProvider = presetProvider;
        this.executor = executor;
        // From here on, preset changes reach this manager through onPresetsChanged.
        this.presetProvider.addListener(this);

        this.version = INITIAL_VERSION;
    }


    /**
     * Installs the built-in rules at INITIAL_VERSION, so their keys look like "0,<uuid>". The
     * writes go into the caller's transaction, and this method does not commit it. The request is
     * built with a new preset provider over a ServiceCounts made from null, three empty lists and
     * the built-in rules.
     */
    public static void initialize(Table rulesTable,
                                  DatabaseTransaction txn) throws ErrorResponseException {
        assert rulesTable.isEmpty() : "Policy rule(s) already exist(s).";

        // Install built-in rules.
        applyRuleChanges(rulesTable, txn, PolicyChangeRequest
                .create(BuiltInPolicyRules.systemCreator, new PolicyPresetProvider(new ServiceCounts(null)), new ArrayList(0), new ArrayList(0), new ArrayList(0),
                                BuiltInPolicyRules.getBuiltInRules()), INITIAL_VERSION);
    }


    @Override
    public void onPrimaryChanged(boolean isPrimary,
                                 DIRTYPES$DatabaseSequenceNumber garbageNodeId) {
        // Loading runs on the executor rather than on the calling thread. A rejected submission is
        // only logged at debug level, so no rules are published for that change.
        if (isPrimary) {
            try {
                executor.execute(new PrimaryInitTask(this));
            } catch (RejectedExecutionException ree) {
                if (Logging.isDebug()) {
                    Logging.logMessage(Logging.LEVEL_DEBUG, this,
                            "Could not initialize policy rule changes, service is terminating");
                }
            }
        } else {
            // Clearing on loss of primary means that only the primary reports deprecated presets.
            deprecatedPresetMetric.clear();
        }
    }

    @Override
    public long getVersion() {
        return version;
    }

    public synchronized Collection getAllRules() {
        // Returns the rule-set table's contents, not entries from the versioned store.
        return rulesTable.getAll();
    }

    /**
     * Returns the rule with the given UUID at the given version, falling back to the rules
     * passed in at construction.
     */
    public synchronized POLICIESDATAMODEL$PolicyRule getRule(String uuid, long version)
            throws ErrorResponseException {
        // The versioned store is checked first, so a rule stored at that version wins over a
        // constructor rule with the same UUID.
        POLICIESDATAMODEL$PolicyRule rule = (POLICIESDATAMODEL$PolicyRule) versionedStore.get(ruleKey(uuid, version));
        if (rule != null) return rule;

        rule = (POLICIESDATAMODEL$PolicyRule) currentRules.get(uuid);
        if (rule != null) return rule;

        // Reached only when neither source has the UUID; the message names the version that was
        // asked for.
        throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND,
                "Policy rule with UUID " + uuid + " does not exist in version " + Long
                        .toString(version) + ".");
    }


    @Override
    public List getRules() {
        // Uses the current value of the version field, so results change once PrimaryInitTask
        // raises it.
        return getRulesAt(version);
    }

    /**
     * Returns all the rules that are active at the given version.
     */
    public List getRulesAt(final long version) {
        // For version 2 the prefix is "2,", so only keys of the form "2,<uuid>" are returned.
        final Collection generic = versionedStore.getByPrefix(versionPrefix(version));

        // Stored rules come first, then constructor rules; no duplicates are removed, so a UUID
        // present in both sources appears twice.
        final ArrayList resolvedRules =
                Lists.newArrayListWithCapacity(generic.size() + currentRules.size());

        addResolvedRules(generic, resolvedRules);

        addResolvedRules(currentRules.values(), resolvedRules);

        return resolvedRules;
    }

    /**
     * A rule with a preset is copied with its preset replaced by the provider's current builder
     * for that ID, so returned rules carry full preset details while stored rules keep only the
     * ID. Rules without a preset are added unchanged, and protobuf immutability leaves the source
     * rules as they were.
     */
    private void addResolvedRules(final Collection ruleColl, final Collection collection) {
        for (final POLICIESDATAMODEL$PolicyRule genericRule : (Collection<POLICIESDATAMODEL$PolicyRule>) ruleColl) {
            if (genericRule.hasPolicyPreset()) {
                POLICIESDATAMODEL$PolicyPreset$Builder presetBuilder =
                        presetProvider.getPresetBuilder(genericRule.getPolicyPreset().getId());

                POLICIESDATAMODEL$PolicyRule concreteRule = genericRule.toBuilder()
                        .setPolicyPreset(presetBuilder)
                        .build();

                collection.add(concreteRule);
            } else {
                collection.add(genericRule);
            }
        }
    }


    /**
     * Applies rule changes to the versioned store, audits them and returns a task that
     * publishes the resulting rules.
     */
    @SneakyThrows
    public Runnable applyChanges(PolicyChangeRequest ruleChangeRequest) {
        // Read once so that every write in this request uses the same key prefix.
        final long ruleVersion = version;

        // try-with-resources closes the transaction whether or not commit is reached.
        try (DatabaseTransaction txn = versionedStore.beginTransaction()) {
            applyRuleChanges(versionedStore, txn, ruleChangeRequest, ruleVersion);
            txn.commit();

            final ByteString username = ruleChangeRequest.getUsername();
            final long timestamp = TimeSync.getMicros();

            // Audit events are recorded only after the commit succeeds, in the order deleted,
            // updated, created, and all of them share one username and timestamp.
            audit(username, timestamp, "Deleted", null, ruleChangeRequest.getDeletedRules());
            audit(username, timestamp, "Updated", null, ruleChangeRequest.getUpdatedRules());
            audit(username, timestamp, "Created", null, ruleChangeRequest.getCreatedRules());

            version = ruleVersion;

            // Rules are resolved now, on the calling thread, so the task publishes the list as it
            // stood right after this commit, not as it stands when the task runs.
            final List rules = getRules();

            // Listeners are not told anything here; the caller must run the returned task to
            // publish.
            return new RulesPublishTask(this, rules);

        } catch (Exception e) {
            // Any failure, including the INVALID_ARGUMENTS error from applyRuleChanges, is wrapped
            // in a new ErrorResponseException, which SneakyThrows lets escape without a throws
            // clause.
            throw new ErrorResponseException(e);
        }
    }


    /**
     * Writes into whichever table it is given: the rules table for initialize and the versioned
     * store for applyChanges. Deletes run first, and an unknown UUID throws before any later
     * delete, update or creation is written. Updates and creations are written the same way
     * without checks, so a created rule whose UUID already exists at that version replaces the
     * stored one.
     */
    private static void applyRuleChanges(final Table targetTable,
                                         final DatabaseTransaction txn,
                                         final PolicyChangeRequest ruleChangeRequest,
                                         final long version) throws ErrorResponseException {
        for (POLICIESDATAMODEL$PolicyRule toDelete : (Collection<POLICIESDATAMODEL$PolicyRule>) ruleChangeRequest.getDeletedRules()) {
            final String key = ruleKey(toDelete.getUuid(), version);
            // Existence is checked only at this request's version; for version 4 the key looked up
            // is "4,<uuid>".
            if (!targetTable.contains(key)) {
                throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                        "Can't delete non-existing policy rule: " + toDelete.getUuid());
            }

            // A delete stores null under the key within the transaction.
            targetTable.put(key, null, txn);
        }

        for (POLICIESDATAMODEL$PolicyRule rule : (Collection<POLICIESDATAMODEL$PolicyRule>) ruleChangeRequest.getUpdatedRules()) {
            targetTable.put(ruleKey(rule.getUuid(), version), rule, txn);
        }

        for (POLICIESDATAMODEL$PolicyRule rule : (Collection<POLICIESDATAMODEL$PolicyRule>) ruleChangeRequest.getCreatedRules()) {
            targetTable.put(ruleKey(rule.getUuid(), version), rule, txn);
        }
    }


    @Override
    public void onPresetsChanged(Set presetIds) {
        try {
            // Every rule is republished because resolved rules embed preset contents; only rules
            // that name one of the changed IDs are audited, with the system user and a fixed
            // comment.
            final List rules = getRules();

            // Rules that use one of the changed presets
            final List _rules = Lists.newArrayListWithCapacity(rules.size());

            for (final POLICIESDATAMODEL$PolicyRule rule : (List<POLICIESDATAMODEL$PolicyRule>) rules) {
                if (rule.hasPolicyPreset() && presetIds.contains(rule.getPolicyPreset().getId())) {
                    _rules.add(rule);
                }
            }

            audit(PolicyConstants.SYSTEM_USER, TimeSync.getMicros(), "Updated",
                    "The preset has been updated.", _rules);

            onRulesLoaded(version, rules);
        } catch (RuntimeException ree) {
            Logging.logError(this,
                    "Failed to notify about changed policy presets with IDs: " +
                            Arrays.toString(presetIds.toArray()) +
                            " Policy rules using them might be out of date." +
                            " Check them and restart the registry, if necessary.",
                    ree);
        }
    }


    private void audit(final ByteString username,
                       final long timestamp,
                       final String action,
                       final String comment,
                       final Collection rules) {
        // One builder serves every rule. Username, timestamp, subject type and any comment stay
        // set, while subject ID and action are overwritten before each build. Example: "Created"
        // for rule "Nightly" with UUID u gives "Created policy rule 'Nightly' (u)". An empty
        // collection records nothing.
        final DIRDATAMODEL$AuditEvent$Builder auditBuilder = DIRDATAMODEL$AuditEvent.newBuilder()
                .setUsernameBytes(username)
                .setTimestampMs(timestamp)
                .setSubjectType(DIRDATAMODEL$AuditEvent$SubjectType.POLICY_RULE);
        // Left unset when null, since protobuf setters reject null.
        if (comment != null) {
            auditBuilder.setComment(comment);
        }

        for (final POLICIESDATAMODEL$PolicyRule rule : (Collection<POLICIESDATAMODEL$PolicyRule>) rules) {
            final String auditEntry = action + " policy rule '" + rule.getName() + "' (" +
                    rule.getUuid() + ")";
            final DIRDATAMODEL$AuditEvent auditEvent = auditBuilder
                    .setSubjectIdBytes(rule.getUuidBytes())
                    .setAction(auditEntry)
                    .build();

            auditLog.record(auditEvent);
        }
    }

    @Override
    protected void onRulesLoaded(long version, Collection rules) {
        // The metric is rebuilt from scratch on each publish, so a rule that no longer uses a
        // deprecated preset drops out. The deprecated flag comes from the resolved preset that
        // getRules supplies.
        deprecatedPresetMetric.clear();
        for (POLICIESDATAMODEL$PolicyRule rule : (Collection<POLICIESDATAMODEL$PolicyRule>) rules) {
            if (rule.hasPolicyPreset() && rule.getPolicyPreset().getDeprecated()) {
                // Labels pair the rule UUID with the preset ID, for example "policy-rule=u" and
                // "preset=p".
                deprecatedPresetMetric.set(new String[]{
                                "policy-rule=" + rule.getUuid(),
                                "preset=" + rule.getPolicyPreset().getId()
                        },
                        WEIGHT
                );
            }
        }
        // Hands the rules on to PolicyRuleNotifier only after the metric is rebuilt.
        super.onRulesLoaded(version, rules);
    }

}
