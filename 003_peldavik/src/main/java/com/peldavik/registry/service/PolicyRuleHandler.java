/*
 * Serves the policy RPCs: reading rule sets, rules and presets, changing rules, and opening rule
 * streams to services. Every client-facing call first checks a Permission from the call's access
 * context. Writes build a PolicyChangeRequest from the current rules and the requested change,
 * pass it to the PolicyRuleManager, send the reply, and then run the Runnable that applyChanges
 * returned. Subject lookups go through a PolicyRuleView: for the current version a cached view,
 * built lazily and replaced through onViewChanged, and for any other version a view built on the
 * spot. Returned rule lists are sorted with PolicyRuleComparator.
 */
package com.peldavik.registry.service;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.common.access.AccessContext;
import com.peldavik.common.access.Permission;
import com.peldavik.common.access.RpcAccessControl;
import com.peldavik.common.policy.PolicyNameValidator;
import com.peldavik.common.policy.PolicyRuleView;
import com.peldavik.common.policy.PolicyViewListener;
import com.peldavik.common.policy.PolicyViewSource;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.net.IpAddressUtils;
import com.peldavik.proto.POLICIES;
import com.peldavik.proto.POLICIES$ChangePolicyRulePriorityRequest;
import com.peldavik.proto.POLICIES$ChangePolicyRulePriorityResponse;
import com.peldavik.proto.POLICIES$CreatePolicyRuleRequest;
import com.peldavik.proto.POLICIES$CreatePolicyRuleResponse;
import com.peldavik.proto.POLICIES$CreatePolicyRuleSetRequest;
import com.peldavik.proto.POLICIES$CreatePolicyRuleSetResponse;
import com.peldavik.proto.POLICIES$DeletePolicyRulesRequest;
import com.peldavik.proto.POLICIES$DeletePolicyRulesResponse;
import com.peldavik.proto.POLICIES$GetPolicyPresetsRequest;
import com.peldavik.proto.POLICIES$GetPolicyPresetsResponse;
import com.peldavik.proto.POLICIES$GetPolicyRuleSetsRequest;
import com.peldavik.proto.POLICIES$GetPolicyRuleSetsResponse;
import com.peldavik.proto.POLICIES$GetPolicyRulesRequest;
import com.peldavik.proto.POLICIES$GetPolicyRulesRequest$PolicySubject;
import com.peldavik.proto.POLICIES$GetPolicyRulesResponse;
import com.peldavik.proto.POLICIES$StreamPolicyRulesRequest;
import com.peldavik.proto.POLICIES$UpdatePolicyRulesRequest;
import com.peldavik.proto.POLICIES$UpdatePolicyRulesResponse;
import com.peldavik.proto.POLICIESDATAMODEL;
import com.peldavik.proto.POLICIESDATAMODEL$PolicyPreset;
import com.peldavik.proto.POLICIESDATAMODEL$PolicyRule;
import com.peldavik.proto.POLICIESServiceSkeleton;
import com.peldavik.registry.database.RegistryDatabase;
import com.peldavik.registry.policies.ClientScope;
import com.peldavik.registry.policies.FileScope;
import com.peldavik.registry.policies.PolicyChangeRequest;
import com.peldavik.registry.policies.PolicyPresetProvider;
import com.peldavik.registry.policies.PolicyRuleManager;
import com.peldavik.registry.policies.PolicyRuleStreamer;
import com.peldavik.registry.policies.TenantPolicySubject;
import com.peldavik.registry.policies.VolumePolicySubject;
import com.peldavik.rpc.RpcCall;
import com.peldavik.rpc.RpcChecks;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Service implementation for policy-related RPCs.
 */
public class PolicyRuleHandler extends POLICIESServiceSkeleton implements PolicyViewListener {

    /**
     * Order in which the rules are returned to the client.
     */
    private static final Comparator RULE_ORDER = new PolicyRuleComparator();

    /**
     * Used only to check readiness before a rule stream starts.
     */
    private final RegistryDatabase policyDatabase;
    /**
     * Holds the versioned rules; every read and change in this class goes through it, and this
     * handler registers with it as a view listener.
     */
    private final PolicyRuleManager ruleSetRegistry;
    /** For streaming policy rules to services. */
    private final PolicyRuleStreamer streamer;
    /** For looking up preset definitions. */
    private final PolicyPresetProvider presetProvider;
    /**
     * Gives the access context whose permission check opens each client-facing RPC.
     */
    private final RpcAccessControl auditor;

    /** Lazily initialized view, replaced on any update. */
    private volatile PolicyRuleView cachedView;

    public PolicyRuleHandler(RegistryDatabase policyDatabase,
            PolicyRuleManager ruleSetRegistry,
            PolicyRuleStreamer streamer,
            PolicyPresetProvider presetProvider,
            RpcAccessControl auditor) {
        this.policyDatabase = policyDatabase;
        this.ruleSetRegistry = ruleSetRegistry;
        this.streamer = streamer;
        this.presetProvider = presetProvider;
        this.auditor = auditor;
        // Registering as listener lets onViewChanged keep cachedView in step with the manager once
        // the first lookup has built it.
        ruleSetRegistry.addListener(this);
    }

    @Override
    public void getPolicyRuleSets(POLICIES$GetPolicyRuleSetsRequest request,
                                  RpcCall call) {
        // Returns getAllRules as the manager gives them, without the sorting that getPolicyRules
        // applies.
        auditor.getAccessContext(call).checkPermission(Permission.POLICY_RULE_GET);
        call.sendResponse(POLICIES$GetPolicyRuleSetsResponse.newBuilder()
                .addAllPolicyRuleSet(ruleSetRegistry.getAllRules())
                .build(), null);
    }

    @Override
    public void getPolicyRules(POLICIES$GetPolicyRulesRequest request,
                               RpcCall call) {
        auditor.getAccessContext(call).checkPermission(Permission.POLICY_RULE_GET);

        // validate the policy subject, if one is given
        if (request.hasPolicySubject()) {
            POLICIES$GetPolicyRulesRequest$PolicySubject policySubject = request.getPolicySubject();
            // A global subject skips every further check; tenant, volume, file and client fields
            // are validated only when the subject is not global.
            if (!policySubject.getGlobal()) {
                // The tenant is always required with both UUID and name, and each narrower scope
                // needs the broader ones; for example, a file given without a volume fails with
                // "Missing volume".
                RpcChecks.checkArgument(policySubject.hasTenant(),
                        "Missing tenant: " + request);
                RpcChecks.checkArgument(!Strings.isNullOrEmpty(policySubject.getTenant().getUuid()),
                        "Missing tenant UUID: " + request);
                RpcChecks.checkArgument(!Strings.isNullOrEmpty(policySubject.getTenant().getName()),
                        "Missing tenant name: " + request);
                // The volume is optional, but when present it needs both UUID and name.
                if (policySubject.hasVolume()) {
                    RpcChecks.checkArgument(!Strings.isNullOrEmpty(policySubject.getVolume().getUuid()),
                            "Missing volume UUID: " + request);
                    RpcChecks.checkArgument(!Strings.isNullOrEmpty(policySubject.getVolume().getName()),
                            "Missing volume name: " + request);
                }
                if (policySubject.hasFile()) {
                    RpcChecks.checkArgument(policySubject.hasVolume(),
                            "Missing volume: " + request);
                    RpcChecks.checkArgument(!Strings.isNullOrEmpty(policySubject.getFile().getName()),
                            "Missing file name: " + request);
                    RpcChecks.checkArgument(!Strings.isNullOrEmpty(policySubject.getFile().getOwner()),
                            "Missing file owner: " + request);
                    // Size and both ages must be set and non-negative: a size of 0 passes, while
                    // -1 fails with the size message.
                    RpcChecks.checkArgument(policySubject.getFile().hasSizeBytes()
                            && policySubject.getFile().getSizeBytes() >= 0,
                            "Missing or invalid file size: " + request);
                    RpcChecks.checkArgument(policySubject.getFile().hasLastAccessAgeS()
                            && policySubject.getFile().getLastAccessAgeS() >= 0,
                            "Missing or invalid file atime: " + request);
                    RpcChecks.checkArgument(policySubject.getFile().hasLastModificationAgeS()
                            && policySubject.getFile().getLastModificationAgeS() >= 0,
                            "Missing or invalid file mtime: " + request);
                }
                // A client needs both volume and file, so resolveRules reaches getClientRules only
                // with a full file scope.
                if (policySubject.hasClient()) {
                    RpcChecks.checkArgument(policySubject.hasVolume(),
                            "Missing volume: " + request);
                    RpcChecks.checkArgument(policySubject.hasFile(),
                            "Missing file: " + request);
                    // The empty check comes first, so an empty address gets its own message rather
                    // than "Invalid IP address".
                    RpcChecks.checkArgument(!policySubject.getClient().getClientIpAddress().isEmpty(),
                            "Missing client IP address: " + request);
                    RpcChecks.checkArgument(isValidIpAddress(policySubject.getClient().getClientIpAddress()),
                            "Invalid IP address: " + request);
                    RpcChecks.checkArgument(policySubject.getClient().hasClientType(),
                            "Missing client type: " + request);
                }
            }
        }

        // Without an explicit version the manager's current version is used, which lets
        // resolveRules take the cached view.
        long version = (request.hasPolicyRuleSetVersion()) ?
                request.getPolicyRuleSetVersion() : ruleSetRegistry.getVersion();

        // With a subject, rules come from a view of the rules at the version; without one, the
        // full rule list at the version. The list is sorted in place below, so both sources must
        // return a mutable list.
        List<POLICIESDATAMODEL$PolicyRule> rules =
                (request.hasPolicySubject()) ?
                resolveRules(request.getPolicySubject(), version) :
                ruleSetRegistry.getRulesAt(version);

        // Sort the rules before returning them
        rules.sort(RULE_ORDER);
        call.sendResponse(POLICIES$GetPolicyRulesResponse.newBuilder()
                .addAllPolicyRule(rules)
                .build(), null);
    }

    /**
     * @return true if this is an IPv4 or IPv6 address, false otherwise
     */
    private static boolean isValidIpAddress(String ip) {
        // Accepts the string if either the IPv4 test or the IPv6 test passes, and rejects it only
        // when both fail.
        if (!IpAddressUtils.isInet4Address(ip)) {
            if (!IpAddressUtils.isInet6Address(ip)) {
                return false;
            }
        }
        return true;
    }

    // gets the rules that are applicable for the specified scope.
    private List<POLICIESDATAMODEL$PolicyRule> resolveRules(
            POLICIES$GetPolicyRulesRequest$PolicySubject policySubject, long atVersion) {

        // The view is read once into a local, so all lookups in this call use the same snapshot
        // even if onViewChanged replaces cachedView meanwhile. Another version gets a view of the
        // rules at that version.
        PolicyRuleView ruleVisibility = atVersion == ruleSetRegistry.getVersion() ? currentView()
                : new PolicyViewSource(atVersion, ruleSetRegistry.getRulesAt(atVersion)).createView();
        // Global wins over any other fields; otherwise the most specific scope present is used, in
        // the order client, file, volume, tenant.
        if (policySubject.getGlobal()) {
            return ruleVisibility.getGlobalRules();
        } else {
            // Each narrower scope wraps the broader one, so a file scope carries its volume and
            // tenant with it.
            TenantPolicySubject tenantScope = new TenantPolicySubject(policySubject.getTenant());
            if (policySubject.hasVolume()) {
                VolumePolicySubject volumeScope = new VolumePolicySubject(tenantScope, policySubject.getVolume());
                if (policySubject.hasFile()) {
                    FileScope fileScope = new FileScope(volumeScope,
                            policySubject.getFile());
                    if (policySubject.hasClient()) {
                        return ruleVisibility.getClientRules(
                                ClientScope.create(fileScope, policySubject.getClient()));
                    } else {
                        return ruleVisibility.getFileRules(fileScope);
                    }
                }
                // Reached when a volume is given without a file.
                return ruleVisibility.getVolumeRules(volumeScope);
            }
            return ruleVisibility.getTenantRules(tenantScope);
        }
    }

    @Override
    public void createPolicyRule(POLICIES$CreatePolicyRuleRequest request,
                                 RpcCall call) {
        AccessContext accessContext = auditor.getAccessContext(call);
        accessContext.checkPermission(Permission.POLICY_RULE_CREATE);
        
        PolicyNameValidator.validateName(request.getPolicyRule().getName());

        if (!request.hasPolicyRule()) {
            call.sendError(RpcChecks.invalidArgument("Missing policy rule"));
            return;
        }

        PolicyChangeRequest changeRequest;
        Runnable responseDispatcher;
        POLICIESDATAMODEL$PolicyRule updatedRule;
        try {
            // Built against the manager's current rules, with this single new rule and no deletes
            // or updates.
            changeRequest = PolicyChangeRequest.forChanges(
                    accessContext.getUserNameBytes(),
                    presetProvider, ruleSetRegistry.getRules(),
                    /* delete uuids */ ImmutableList.of(),
                    /* update rules */ ImmutableList.of(),
                    /* new rule */ ImmutableList.of(request.getPolicyRule()));

            // The returned Runnable is run only after the reply has been sent.
            responseDispatcher = ruleSetRegistry.applyChanges(changeRequest);
            // The rule is read back from the change request rather than from the RPC request, so
            // the UUID returned is the one the change request holds.
            updatedRule = changeRequest
                    .getAddedRules()
                    .iterator()
                    .next();
        } catch (ErrorResponseException e) {
            call.sendError(e.getErrorResponse());
            return;
        }
        call.sendResponse(POLICIES$CreatePolicyRuleResponse.newBuilder()
                .setPolicyRuleUuid(updatedRule.getUuid())
                .build(), null);
        // Runs after sendResponse, so the client's reply is issued before this follow-up work
        // starts.
        responseDispatcher.run();
    }

    @Override
    public void updatePolicyRules(POLICIES$UpdatePolicyRulesRequest request,
                                  RpcCall call) {
        AccessContext accessContext = auditor.getAccessContext(call);
        accessContext.checkPermission(Permission.POLICY_RULE_UPDATE);

        // Every rule name is validated, even before the empty-list shortcut and before any change
        // request is built.
        for (POLICIESDATAMODEL$PolicyRule rule : request.getPolicyRuleList()) {
            PolicyNameValidator.validateName(rule.getName());
        }

        // An empty update list is answered at once without building or applying a change request.
        if (request.getPolicyRuleList().isEmpty()) {
            call.sendResponse(POLICIES$UpdatePolicyRulesResponse.getDefaultInstance(), null);
            return;
        }

        PolicyChangeRequest changeRequest;
        Runnable responseDispatcher;
        try {
            // Same flow as createPolicyRule, but the request's rules go into the update slot and
            // nothing is added or deleted.
            changeRequest = PolicyChangeRequest.forChanges(
                    accessContext.getUserNameBytes(),
                    presetProvider, ruleSetRegistry.getRules(),
                    /* delete uuids */ ImmutableList.of(),
                    /* update rules */ request.getPolicyRuleList(),
                    /* new rules */ ImmutableList.of());

            responseDispatcher = ruleSetRegistry.applyChanges(changeRequest);
        } catch (ErrorResponseException e) {
            call.sendError(e.getErrorResponse());
            return;
        }
        call.sendResponse(POLICIES$UpdatePolicyRulesResponse.getDefaultInstance(), null);
        responseDispatcher.run();
    }

    @Override
    public void deletePolicyRules(POLICIES$DeletePolicyRulesRequest request,
                                  RpcCall call) {
        AccessContext accessContext = auditor.getAccessContext(call);
        accessContext.checkPermission(Permission.POLICY_RULE_DELETE);

        // An empty UUID list is answered at once with no change applied.
        if (request.getPolicyRuleUuidList().isEmpty()) {
            call.sendResponse(POLICIES$DeletePolicyRulesResponse.getDefaultInstance(), null);
            return;
        }

        PolicyChangeRequest changeRequest;
        Runnable responseDispatcher;
        try {
            // Only the delete slot is filled, with the UUIDs exactly as sent.
            changeRequest = PolicyChangeRequest.forChanges(
                    accessContext.getUserNameBytes(),
                    presetProvider, ruleSetRegistry.getRules(),
                    /* delete uuids */ request.getPolicyRuleUuidList(),
                    /* update rules */ ImmutableList.of(),
                    /* new rules */ ImmutableList.of());

            responseDispatcher = ruleSetRegistry.applyChanges(changeRequest);
        } catch (ErrorResponseException e) {
            call.sendError(e.getErrorResponse());
            return;
        }
        call.sendResponse(POLICIES$DeletePolicyRulesResponse.getDefaultInstance(), null);
        responseDispatcher.run();
    }

    /**
     * Synchronized on this, which is the same monitor currentView takes for its lazy
     * initialisation.
     */
    @Override
    public synchronized void createPolicyRuleSet(POLICIES$CreatePolicyRuleSetRequest request,
                                                 RpcCall call) {
        AccessContext accessContext = auditor.getAccessContext(call);
        accessContext.checkPermission(Permission.POLICY_RULE_CREATE);

        // A rule set needs at least one rule and a non-empty creator; the creator is only checked,
        // since the principal passed on comes from the access context.
        RpcChecks.checkArgument(!request.getPolicyRuleList().isEmpty(),
                "Missing policy rules");
        RpcChecks.checkArgument(!Strings.isNullOrEmpty(request.getCreator()),
                "Missing creator");

        // Built and applied outside any try block, so an ErrorResponseException here leaves the
        // method instead of being answered with sendError.
        PolicyChangeRequest changeRequest = PolicyChangeRequest.forRuleSet(
                /* principal */accessContext.getUserNameBytes(),
                presetProvider, ruleSetRegistry.getRules(),
                request.getPolicyRuleList());
        Runnable responseDispatcher = ruleSetRegistry.applyChanges(changeRequest);
        call.sendResponse(POLICIES$CreatePolicyRuleSetResponse.getDefaultInstance(), null);
        responseDispatcher.run();
    }

    @Override
    public void changePolicyRulePriority(POLICIES$ChangePolicyRulePriorityRequest request,
                                         RpcCall rpcCall) {
        AccessContext accessContext = auditor.getAccessContext(rpcCall);
        accessContext.checkPermission(Permission.POLICY_RULE_UPDATE);
        RpcChecks.checkArgument(!Strings.isNullOrEmpty(request.getPolicyRuleUuid()),
                "Missing policy uuid");
        RpcChecks.checkArgument(request.hasPriorityChange(),
                "Missing priority change");
        // Needs a non-empty rule UUID and a priority change, and both go into the change request
        // together with the current rules.
        PolicyChangeRequest changeRequest = PolicyChangeRequest.forPriorityChange(
                /* principal */accessContext.getUserNameBytes(),
                presetProvider, ruleSetRegistry.getRules(),
                request.getPolicyRuleUuid(),
                request.getPriorityChange());
        Runnable responseDispatcher = ruleSetRegistry.applyChanges(changeRequest);
        rpcCall.sendResponse(POLICIES$ChangePolicyRulePriorityResponse
                .getDefaultInstance(), null);
        // A null result is tolerated here, and then nothing runs after the reply.
        if (responseDispatcher != null) {
            responseDispatcher.run();
        }
    }

    /**
     * The new view is built from the supplied source and installed with one volatile write, so
     * readers see either the old view or the new one whole.
     */
    @Override
    public void onViewChanged(long version,
            Collection<POLICIESDATAMODEL$PolicyRule> addedRules,
            PolicyViewSource newView) {
        // Replace the cached view with the one of the new state.
        this.cachedView = newView.createView();
    }

    @Override
    public void getPolicyPresets(POLICIES$GetPolicyPresetsRequest request,
                                 RpcCall call) {
        auditor.getAccessContext(call).checkPermission(Permission.POLICY_RULE_GET);
        Collection<POLICIESDATAMODEL$PolicyPreset> presets =
                presetProvider.getPresets();
        call.sendResponse(POLICIES$GetPolicyPresetsResponse.newBuilder()
                .addAllPolicyPreset(presets)
                .build(), null);
    }

    @Override
    public void streamPolicyRules(POLICIES$StreamPolicyRulesRequest request, RpcCall call) throws ErrorResponseException {
        // called by trusted services only
        policyDatabase.checkReady();
        ServiceAccessControl.allowOnlyServices(call);
        // A missing stream ID is answered with an invalid-argument error instead of opening a
        // stream.
        if (Strings.isNullOrEmpty(request.getId())) {
            call.sendError(RpcChecks.invalidArgument("Missing ID."));
            return;
        }
        // The call is handed to the streamer under the request ID; this method sends no response
        // itself.
        streamer.startStream(request.getId(), call);
    }

    // populates cachedView if it has not yet been done.
    private PolicyRuleView currentView() {
        // Double-checked locking: the volatile field is read without a lock on the fast path, and
        // the second null check under the monitor stops two first callers from both building a
        // view.
        if (cachedView == null) {
            synchronized (this) {
                if (cachedView == null) {
                    // Built from the manager's current view source; from then on, onViewChanged
                    // replaces it.
                    cachedView = ruleSetRegistry.getViewSource().createView();
                }
            }
        }
        // Reads the field again, so it may return a view installed by onViewChanged after the
        // checks; resolveRules keeps the result in a local.
        return cachedView;
    }

}
