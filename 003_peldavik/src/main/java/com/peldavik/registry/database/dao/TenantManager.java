/*
 * Keeps tenant configurations in a Table keyed by tenant id and enforces the rules for creating,
 * changing and deleting them. createTenant and createTenantAudited open a transaction, set or
 * generate the id and hand off to saveTenant. saveTenant treats the id as a create or a modify
 * depending on whether a record exists, then checks privileges, networks and names. It writes the
 * record, logs an audit event and queues a TenantChangeNotifier before the caller commits.
 * deleteTenant refuses while the volume index reports a non-deleted volume for the tenant.
 * Listeners added through addListener are reached only through the queued notifiers.
 */
package com.peldavik.registry.database.dao;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.network.AddressParser;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent$SubjectType;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfiguration;
import com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfiguration$Builder;
import com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfiguration$VolumeAccess;
import com.peldavik.proto.TENANTDATAMODEL$TenantDomainConfigurationOrBuilder;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.Table;
import com.peldavik.registry.service.AuditLogService;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.util.EndpointListFormatter;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Manages the {@link TENANTDATAMODEL$TenantDomainConfiguration} configuration information in the
 * registry database.
 */
public class TenantManager {

    /**
     * Prefix for generated names: defaultName("t1") gives "Unnamed tenant t1".
     */
    public static final String UNNAMED_TENANT = "Unnamed tenant";

    /**
     * Type label passed to every audit record this class writes.
     */
    private static final String TENANT_TYPE = "TENANT";
    /**
     * The backslashes are regex escapes inside NAME_PATTERN's negated class. They forbid # , @ : =
     * / and tab, CR, LF, vertical whitespace and form feed.
     */
    private static final String ID_FORBIDDEN_CHARS = "#\\,@:=/\\t\\r\\n\\v\\f";

    /** Patterns for names. */
    private static final Pattern NAME_PATTERN = Pattern.compile("[^" + ID_FORBIDDEN_CHARS + "]+");
    /**
     * The whole id must be one or more characters with no whitespace and no slash. For example "a
     * b" and "" fail, while "abc-1" passes.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("[^\\s\\t\\r\\n\\v\\f/]+");

    private final Table database;
    /**
     * Raw list appended to by addListener and iterated by the two notifiers at commit.
     */
    final List listeners;
    /**
     * Read only by isUnreferenced when deciding whether a tenant can be deleted.
     */
    private final VolumeStore volumeIndex;
    private final AuditLogService auditLog;

    public TenantManager(Table database, VolumeStore volumeIndex, AuditLogService auditLog) {
        this.database = database;
        this.volumeIndex = volumeIndex;
        this.auditLog = auditLog;

        listeners = new ArrayList();
    }

    /**
     * There is no duplicate check, so a listener added twice is called twice per change.
     */
    public void addListener(TenantListener listener) {
        listeners.add(listener);
    }

    /**
     * Creates a new tenant configuration with the given id and configuration
     * information.
     *
     * @param tenantId - id of the tenant, must be unique.
     * @param name - name of the new tenant, may not be null.
     * @param restrictToNetworks - optional list of networks to restrict the tenant to.
     * @param volumeAccesses optional list of per volume network restrictions.
     * @throw  ErrorResponseException if configuration is invalid.
     */
    public synchronized String createTenant(String tenantId, String name,
                                            Collection<String> restrictToNetworks,
                                            Collection<TENANTDATAMODEL$TenantDomainConfiguration$VolumeAccess> volumeAccesses)
    {
        final TENANTDATAMODEL$TenantDomainConfiguration$Builder tenantBuilder
                = TENANTDATAMODEL$TenantDomainConfiguration.newBuilder()
                        .setName(name)
                        .addAllRestrictToNetwork(restrictToNetworks)
                        .addAllVolumeAccess(volumeAccesses);
        // The id is set before validateName so the name-equals-id check can compare against it.
        tenantBuilder.setTenantId(tenantId);
        // If any check below throws, the transaction is closed by try-with-resources without
        // reaching commit.
        try (DatabaseTransaction transaction = openTransaction()) {
            validateName(tenantBuilder, transaction);
            // The existence check runs inside the open transaction, so it also sees keys already
            // written in it.
            RpcChecks.checkArgument(!tenantIdExists(tenantId, transaction),
                    "Tenant id '" + tenantId + "' already exists.");
            // The empty user id and isSuperUser=true make saveTenant's create-path privilege check
            // pass. The audit entry then carries an empty user id.
            String result = saveTenant(ByteString.EMPTY, true,
                    tenantBuilder.getTenantId(), tenantBuilder.build(), transaction);
            transaction.commit();
            return result;
        }
    }

    /**
     * Audited variant of {@link #createTenant(String, String, Collection, Collection)}.
     * Users must pass their UID such that the audit log entry can be properly attributed
     * to the actual user who created the new tenant.
     */
    public String createTenantAudited(ByteString userId, boolean isSuperUser, String name,
            Collection<String> restrictToNetworks,
            Collection<TENANTDATAMODEL$TenantDomainConfiguration$VolumeAccess> volumeAccesses)
    {
        final TENANTDATAMODEL$TenantDomainConfiguration$Builder tenantBuilder
                = TENANTDATAMODEL$TenantDomainConfiguration.newBuilder()
                .setName(name)
                .addAllRestrictToNetwork(restrictToNetworks)
                .addAllVolumeAccess(volumeAccesses);
        try (DatabaseTransaction transaction = openTransaction()) {
            // The id comes from generateTenantId within the same transaction, so it is not yet a
            // key and saveTenant takes the create path.
            tenantBuilder.setTenantId(generateTenantId(tenantBuilder, transaction));
            validateName(tenantBuilder, transaction);
            // The caller's real privilege is passed through. For a non-super user, current is null
            // for the fresh id, so checkAllowed in saveTenant rejects the request.
            final String result = saveTenant(userId, isSuperUser,
                    tenantBuilder.getTenantId(), tenantBuilder.build(), transaction);
            transaction.commit();
            return result;
        }
    }

    /**
     * Finds a tenant id that is not in use.
     */
    public synchronized String generateTenantId(TENANTDATAMODEL$TenantDomainConfigurationOrBuilder tenant,
                                                DatabaseTransaction transaction) {
        String machineId;

        // Draws random UUIDs until one is neither a key in the table (seen through the
        // transaction) nor equal to the tenant's name. Equal to the name would later fail
        // validateName.
        do {
            machineId = UUID.randomUUID().toString();
        } while (database.contains(machineId, transaction) ||
                tenant.getName().equals(machineId));

        return machineId;
    }

    public static boolean isValidTenantId(String tenantId) {
        // matches() requires the whole string to fit the pattern, not just a prefix.
        return ID_PATTERN.matcher(tenantId).matches();
    }

    public static boolean isValidTenantName(String tenantName) {
        return NAME_PATTERN.matcher(tenantName).matches();
    }

    /**
     * Modifies a given {@link TENANTDATAMODEL$TenantDomainConfiguration}.
     *
     * @throws RuntimeException If any one tries to modify tenant configuration, but provided
     * id does not match one from configuration.
     */
    @SneakyThrows
    public String saveTenant(ByteString userId, boolean isSuperUser,
                             String tenantConfigId,
                             TENANTDATAMODEL$TenantDomainConfiguration tenantConfig,
                             DatabaseTransaction transaction) {

        // Network strings are validated before any lookup, so a malformed network fails both
        // create and modify.
        validateNetworks(tenantConfig);

        TENANTDATAMODEL$TenantDomainConfiguration current = null;
        // Validate the id to be equal only if provided.
        String tenantId;
        // A non-empty id selects the record to look up. A null or empty id means create with a
        // fresh UUID.
        if (!Strings.isNullOrEmpty(tenantConfigId)) {
            tenantId = tenantConfigId;
            RpcChecks.checkArgument(tenantConfig.getTenantId().equals(tenantId),
                    "Ambiguous configuration key and tenant configuration id");
            // A null result marks this as a create. A found record marks it as a modify of that
            // tenant.
            current = (TENANTDATAMODEL$TenantDomainConfiguration) database.get(tenantId, transaction);
        } else {
            tenantId = generateTenantId(tenantConfig, transaction);
            // Protobuf messages are immutable, so the generated id goes into a rebuilt copy.
            tenantConfig = tenantConfig.toBuilder().setTenantId(tenantId).build();
        }

        if (current == null) {
            // Create: check role and name and set id etc. before persisting
            assert !Strings.isNullOrEmpty(tenantId)
                    : "Tenant ids are supposed to be generated if not given.";

            // Only the create path demands super-user rights.
            RpcChecks.checkAllowed(isSuperUser, "Super user privileges are required to create tenants.");
            RpcChecks.checkArgument(!tenantId.contains("/"), "Malformed tenant id: " + tenantId);

            // An empty name on create is replaced, e.g. id "t1" gets "Unnamed tenant t1".
            if (tenantConfig.getNameBytes().isEmpty()) {
                tenantConfig = tenantConfig.toBuilder().setName(defaultName(tenantId)).build();
            }
            validateName(tenantConfig, transaction);
            // The id format check runs after name validation, so a request with both problems
            // reports the name first.
            if (!isValidTenantId(tenantId)) {
                throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                        "Tenant id '%s' must match '%s'", tenantId,ID_PATTERN);
            }
        } else {
            // Modify: check to only allow networks to be changed if super user, name otherwise
            if (!isSuperUser) {
                // Comparing as sets ignores order and repeats. For example, [a,b] and [b,a,a]
                // count as unchanged, so a non-super user may reorder them.
                RpcChecks.checkAllowed(Sets.newHashSet(tenantConfig.getRestrictToNetworkList()).equals(
                        Sets.newHashSet(current.getRestrictToNetworkList())),
                        "Modifying the network restrictions is only permitted to super users.");
            }
            // Only validate name if it changed, otherwise the name might have been generated
            // and filled, taking it as a rename operation
            if (!current.getNameBytes().equals(tenantConfig.getNameBytes())) {
                // Clearing the name on modify also falls back to the default name.
                if (tenantConfig.getNameBytes().isEmpty()) {
                    tenantConfig = tenantConfig.toBuilder().setName(defaultName(tenantId)).build();
                }
                validateName(tenantConfig, transaction);
            }
        }

        // The write joins the caller's transaction; saveTenant never commits itself.
        database.put(tenantId, tenantConfig, transaction);

        // The audit text says Created or Changed depending on whether a record existed. The
        // payload is the configuration formatted by EndpointListFormatter as UTF-8.
        auditLog.record(userId,
                (current == null ? "Created" : "Changed") + " tenant configuration '" + tenantId + "'.",
                DIRDATAMODEL$AuditEvent$SubjectType.CONFIGURATION,
                TENANT_TYPE,
                ByteString.copyFromUtf8(EndpointListFormatter.format(tenantConfig)),
                transaction);

        // Listeners are reached only through this queued change, not directly from here.
        transaction.addChange(new TenantChangeNotifier(this, tenantId));
        // Returns the given id, or the generated one when none was passed.
        return tenantId;
    }

    /**
     * Deletes the tenant that matches the given id. Tenants are
     * only deleted if no volume references them anymore. Non-existing
     * tenants are ignored.
     *
     * @throw ErrorResponseException{INVALID_ARGUMENTS} if some volumes are
     * still in the tenant.
     */
    public void deleteTenant(ByteString userId, String tenantId,
                             DatabaseTransaction transaction) {
        // A tenant missing from the transaction's view makes the call a silent no-op, with no
        // audit and no notification.
        TENANTDATAMODEL$TenantDomainConfiguration tenantConfiguration =
                getTenantInTransaction(tenantId, transaction);
        if (tenantConfiguration == null) {
            return;
        }
        // The reference check asks the volume index rather than the transaction.
        RpcChecks.checkArgument(isUnreferenced(tenantId),
                "Tenant configuration is still referenced by volumes, delete volumes in tenant first");
        database.delete(tenantId, transaction);

        // Deletion audits carry no configuration payload.
        auditLog.record(userId, "Deleted tenant configuration '" + tenantId + "'.",
                DIRDATAMODEL$AuditEvent$SubjectType.CONFIGURATION,
                TENANT_TYPE, null, transaction);
        transaction.addChange(new TenantDeleteNotifier(this, tenantId));
    }


    public List<TENANTDATAMODEL$TenantDomainConfiguration> getTenants(Collection<String> tenantsToGet) {
        // A null or empty collection returns every tenant, as getAllTenants relies on.
        if (tenantsToGet == null || tenantsToGet.isEmpty()) {
            return database.getAll();
        }

        List<TENANTDATAMODEL$TenantDomainConfiguration> list = Lists.newArrayList();
        Iterator<String> iterator = tenantsToGet.iterator();
        // Results follow input order. Unknown ids are skipped and repeated ids give repeated
        // entries.
        while (iterator.hasNext()) {
            TENANTDATAMODEL$TenantDomainConfiguration tenantDomainConfiguration =
                    (TENANTDATAMODEL$TenantDomainConfiguration) database.get(iterator.next());
            if (tenantDomainConfiguration == null) {
                continue;
            }
            list.add(tenantDomainConfiguration);
        }
        return list;
    }

    /**
     * @return true if the given tenant id exists
     */
    public boolean containsTenant(String tenantId) {
        // Unlike tenantIdExists, this lookup takes no transaction.
        return database.contains(tenantId);
    }


    /**
     * Check if tenant id exists (even within running transaction)
     */
    public boolean tenantIdExists(String tenantId, DatabaseTransaction transaction) {
        return database.contains(tenantId, transaction);
    }

    /**
     * Returns the tenant configuration from an running transaction.
     */
    public TENANTDATAMODEL$TenantDomainConfiguration getTenantInTransaction(String tenantId, DatabaseTransaction transaction) {
        return (TENANTDATAMODEL$TenantDomainConfiguration) database.get(tenantId, transaction);
    }

    /**
     * @return the tenant that has a given id
     */
    public TENANTDATAMODEL$TenantDomainConfiguration getTenant(String tenantId) {
        return (TENANTDATAMODEL$TenantDomainConfiguration) database.get(tenantId);
    }

    /**
     * @return the tenant that has a given tenant name
     */
    public TENANTDATAMODEL$TenantDomainConfiguration getTenantByName(String tenantName) {
        // An empty or null name is rejected before the table is scanned.
        RpcChecks.checkArgument(!Strings.isNullOrEmpty(tenantName), "Tenant name must not be empty.");

        // TenantNameMatcher fills slot 0 on the first exact name match; it stays null when none
        // matches.
        final TENANTDATAMODEL$TenantDomainConfiguration[] result = new TENANTDATAMODEL$TenantDomainConfiguration[1];
        database.visitAll(new TenantNameMatcher(this, tenantName, result));
        return result[0];
    }

    private void validateNetworks(TENANTDATAMODEL$TenantDomainConfigurationOrBuilder tenantConfig)
            throws ErrorResponseException {
        // Each network string is parsed only so that a malformed one throws; the parsed value is
        // discarded.
        for (String network : tenantConfig.getRestrictToNetworkList()) {
            AddressParser.parseNetwork(network);
        }

        for (TENANTDATAMODEL$TenantDomainConfiguration$VolumeAccess access
                : tenantConfig.getVolumeAccessList()) {
            // Volume access entries without their own network restriction are not checked.
            if (access.hasRestrictToNetwork()) {
                AddressParser.parseNetwork(access.getRestrictToNetwork());
            }
        }
    }

    /**
     * SneakyThrows lets the checked ErrorResponseException escape without a throws clause.
     */
    @SneakyThrows
    private void validateName(TENANTDATAMODEL$TenantDomainConfigurationOrBuilder tenantConfig,
            DatabaseTransaction transaction) {
        final String tenantName = tenantConfig.getName();
        RpcChecks.checkArgument(!Strings.isNullOrEmpty(tenantName), "Tenant name must not be empty.");
        // Checks run in this order: empty name, name equal to own id, name already used as an id,
        // pattern, then name taken by another tenant.
        RpcChecks.checkArgument(!tenantName.equals(tenantConfig.getTenantId()),
                "Tenant name and id (" + tenantName + ") must not be the same.");
        // The name may not collide with any tenant id key, because names and ids can both be used
        // to find a tenant.
        RpcChecks.checkArgument(!database.contains(tenantName, transaction),
                "Tenant name '" + tenantName + "' already exists as a tenant id.");

        if (!isValidTenantName(tenantName)) {
            throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                    "Tenant name '%s' must match '%s'", tenantName, NAME_PATTERN);
        }
        // The scan uses getTenantByName, which does not take the transaction.
        if (getTenantByName(tenantName) != null) {
            throw new ErrorResponseException(RPC$ErrorType.ENTITY_EXISTS_ALREADY,
                    tenantName + " already exists");
        }
    }

    private boolean isUnreferenced(String id) {
        // The one-element array lets ActiveVolumeVisitor report back. found[0] turns true on the
        // first non-deleted volume of the tenant.
        final boolean[] found = new boolean[1];
        volumeIndex.visitVolumesOfTenant(id, new ActiveVolumeVisitor(this, found));
        return !found[0];
    }

    private static String defaultName(String tenantId) {
        return UNNAMED_TENANT + " " + tenantId;
    }

    /**
     * Returns all tenant configurations.
     */
    public Collection<TENANTDATAMODEL$TenantDomainConfiguration> getAllTenants() {
        // The null argument routes to the return-all branch of getTenants.
        return getTenants((Collection<String>) null);
    }

    public int getTenantCount() {
        // Counting loads every configuration through getAll.
        return database.getAll().size();
    }

    public TENANTDATAMODEL$TenantDomainConfiguration findTenant(String name) {
        // Looks the argument up as an id key, exactly as getTenant does; no name matching happens.
        return getTenant(name);
    }

    public DatabaseTransaction openTransaction() {
        // The caller owns the returned transaction and must commit and close it.
        return database.beginTransaction();
    }
}
