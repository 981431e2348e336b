/*
 * Stores user configurations in one table keyed by user id and serves both user management and
 * access-key authentication from it. Each mutating method opens its own transaction and, where the
 * user must exist, loads it through loadForUpdate. It then builds a changed copy with the protobuf
 * builder, puts that copy back, registers a notifier object as a change on the transaction and
 * commits. Access keys are stored inside their owner's record, so any lookup by key id scans every
 * user through getAccessKeyOwner. Checks that need no transaction, such as tenant existence, run
 * before the transaction is opened.
 */
package com.peldavik.registry.database.dao;

import com.google.common.base.Strings;
import com.google.protobuf.ByteString;
import com.peldavik.authorization.CryptoUtility;
import com.peldavik.common.access.AccessKeyCredentialsProvider;
import com.peldavik.common.access.ConfigurationInfo;
import com.peldavik.common.access.ConfigurationLookup;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.proto.RPC$UserCredentials$Builder;
import com.peldavik.proto.USERDATAMODEL$AccessKeyCredentials;
import com.peldavik.proto.USERDATAMODEL$AccessKeyType;
import com.peldavik.proto.USERDATAMODEL$UserConfiguration;
import com.peldavik.proto.USERDATAMODEL$UserConfiguration$Builder;
import com.peldavik.proto.USERDATAMODEL$UserRole;
import com.peldavik.proto.USERDATAMODEL$UserSource;
import com.peldavik.proto.USERDATAMODEL$UserSource$DirectoryType;
import com.peldavik.proto.USERMGMT$CreateAccessKeyCredentialsRequest;
import com.peldavik.proto.USERMGMT$CreateUserRequest;
import com.peldavik.proto.USERMGMT$DeleteAccessKeyCredentialsRequest;
import com.peldavik.proto.USERMGMT$ImportAccessKeysRequest;
import com.peldavik.proto.USERMGMT$UpdateUserRequest;
import com.peldavik.registry.config.SystemConfigurationService;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.Table;
import com.peldavik.registry.database.Transaction;
import com.peldavik.registry.database.store.PasswordHash;
import com.peldavik.registry.streaming.UserListener;
import lombok.SneakyThrows;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The user accounts of the internal user database and of users first seen through a directory,
 * keyed by user id, with their access keys. Passwords are stored salted and hashed as
 * "salt:hash". The user listener hears of every committed change.
 */
public class UserConfigurationDao implements ConfigurationLookup, AccessKeyCredentialsProvider {
    /**
     * The alphabet has 32 characters, so each random index picks one of them uniformly. Twenty
     * positions give 32^20 = 2^100 possible ids.
     */
    private static final String ACCESS_KEY_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    private static final int ACCESS_KEY_LENGTH = 20;

    private final Table table;
    public final UserListener userChangeListener;
    private final TenantManager tenants;
    private final SystemConfigurationService configuration;
    /**
     * A single SecureRandom instance draws every access key id character.
     */
    private final SecureRandom random = new SecureRandom();

    public UserConfigurationDao(Table table, UserListener userChangeListener, TenantManager tenants,
            SystemConfigurationService configuration) {
        this.table = table;
        this.userChangeListener = userChangeListener;
        this.tenants = tenants;
        this.configuration = configuration;
    }

    /**
     * This exposes the table's transactions so that callers can group several save or
     * putUserConfiguration calls into one commit.
     */
    public DatabaseTransaction beginTransaction() {
        return table.beginTransaction();
    }

    /** Re-reads the users; the table is kept current in memory, so there is nothing to drop. */
    public void reload() {
        // Sends onUserUpdated for every stored user, one call per id.
        for (Object user : table.getAll()) {
            userChangeListener.onUserUpdated(((USERDATAMODEL$UserConfiguration) user).getId());
        }
    }

    public boolean isEmpty() {
        return table.isEmpty();
    }

    @SuppressWarnings("unchecked")
    public List<USERDATAMODEL$UserConfiguration> findAllUsers() {
        return table.getAll();
    }

    public USERDATAMODEL$UserConfiguration findUser(String userId) {
        return (USERDATAMODEL$UserConfiguration) table.get(userId);
    }

    @Override
    public USERDATAMODEL$UserConfiguration findConfiguration(ByteString userName) {
        // The user name bytes are decoded as UTF-8 and used directly as the user id key.
        return findUser(userName.toStringUtf8());
    }

    public USERDATAMODEL$UserConfiguration getUserConfiguration(String userId) {
        return findUser(userId);
    }

    public USERDATAMODEL$UserConfiguration getUserConfiguration(String userId, Transaction txn) {
        // Reading through txn returns the transaction's view of the user, including its own
        // uncommitted puts.
        return (USERDATAMODEL$UserConfiguration) table.get(userId, txn);
    }

    /** The given users, all users for null or an empty list; unknown ids are left out. */
    public List<USERDATAMODEL$UserConfiguration> getUsers(Collection<String> userIds) {
        // Both null and an empty collection select every user.
        if (userIds == null || userIds.isEmpty()) {
            return findAllUsers();
        }
        List<USERDATAMODEL$UserConfiguration> users = new ArrayList<>();
        for (String userId : userIds) {
            USERDATAMODEL$UserConfiguration user = findUser(userId);
            if (user != null) {
                users.add(user);
            }
        }
        return users;
    }

    @SuppressWarnings("unchecked")
    public List<USERDATAMODEL$UserConfiguration> getSuperUsers() {
        return table.filter(new SuperUserFilter(this));
    }

    @SuppressWarnings("unchecked")
    public List<USERDATAMODEL$UserConfiguration> getTenantAdmins(String tenantId) {
        return table.filter(new TenantAdminPredicate(this, tenantId));
    }

    public void putUserConfiguration(String userId, USERDATAMODEL$UserConfiguration user, Transaction txn) {
        // The put and the notifier change join the caller's transaction and are not committed
        // here. txn must be a DatabaseTransaction because the change is added through that type.
        table.put(userId, user, txn);
        ((DatabaseTransaction) txn).addChange(new UserIdNotifier(this, userId));
    }

    /** Stores a user, in txn or, for null, on its own. */
    public void save(String userId, USERDATAMODEL$UserConfiguration user, Transaction txn) {
        // With a caller's transaction, committing is the caller's responsibility.
        if (txn != null) {
            putUserConfiguration(userId, user, txn);
            return;
        }
        // The transaction reaches commit only if the put succeeds, and it is closed on every path.
        try (DatabaseTransaction own = beginTransaction()) {
            putUserConfiguration(userId, user, own);
            own.commit();
        }
    }

    public void delete(String userId) {
        // Unlike deleteUser, this method does not first check that the user exists.
        try (DatabaseTransaction txn = beginTransaction()) {
            table.delete(userId, txn);
            txn.addChange(new UserNameNotifier(this, userId));
            txn.commit();
        }
    }

    private static String hashPassword(String password) {
        PasswordHash hash = PasswordHash.create(password, true);
        // The stored form is the salt, a colon, then the hash, all produced by PasswordHash.
        return hash.getSalt() + ":" + hash.getHash();
    }

    @SneakyThrows
    private void checkTenants(Collection<String> tenantIds) {
        for (String tenantId : tenantIds) {
            if (!tenants.containsTenant(tenantId)) {
                throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS, "Unknown tenant %s", tenantId);
            }
        }
    }

    @SneakyThrows
    public USERDATAMODEL$UserConfiguration createUser(USERMGMT$CreateUserRequest request) {
        if (Strings.isNullOrEmpty(request.getUserName())) {
            throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS, "No user name given");
        }
        // Tenants are validated before any transaction opens, so a bad tenant fails without
        // touching the table.
        checkTenants(request.getAdminOfTenantIdList());
        checkTenants(request.getMemberOfTenantIdList());
        try (DatabaseTransaction txn = beginTransaction()) {
            // The existence check and the put share one transaction, so the check applies to the
            // same view that the write goes into.
            if (table.contains(request.getUserName(), txn)) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_EXISTS_ALREADY,
                        "User %s exists already", request.getUserName());
            }
            // The new record has a single user source: the internal database, with the user name
            // as id and the current synchronized time.
            USERDATAMODEL$UserConfiguration user = USERDATAMODEL$UserConfiguration.newBuilder()
                    .setId(request.getUserName())
                    .setPasswordHash(hashPassword(request.getPassword()))
                    .setEmail(request.getEmail())
                    .addAllRole(request.getRoleList())
                    .setPrimaryGroup(request.getPrimaryGroup())
                    .addAllGroup(request.getGroupList())
                    .addAllAdminOfTenantId(request.getAdminOfTenantIdList())
                    .addAllMemberOfTenantId(request.getMemberOfTenantIdList())
                    .addUserSource(USERDATAMODEL$UserSource.newBuilder()
                            .setDirectoryType(USERDATAMODEL$UserSource$DirectoryType.INTERNAL_DATABASE)
                            .setUserId(request.getUserName())
                            .setLastUpdateTimestampMillis(TimeSync.getMillis()))
                    .build();
            table.put(user.getId(), user, txn);
            // The notifier receives the whole request, not just the id.
            txn.addChange(new CreateUserNotifier(this, request));
            txn.commit();
            return user;
        }
    }

    private USERDATAMODEL$UserConfiguration loadForUpdate(String userId, DatabaseTransaction txn)
            throws ErrorResponseException {
        USERDATAMODEL$UserConfiguration user = getUserConfiguration(userId, txn);
        // A missing user becomes ENTITY_NOT_FOUND, which every update, key and delete method
        // relies on.
        if (user == null) {
            throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND, "User %s does not exist", userId);
        }
        return user;
    }

    /** Sets what the request gives: email, password, roles, groups and tenants. */
    @SneakyThrows
    public USERDATAMODEL$UserConfiguration updateUser(USERMGMT$UpdateUserRequest request) {
        checkTenants(request.getAdminOfTenantIdList());
        checkTenants(request.getMemberOfTenantIdList());
        try (DatabaseTransaction txn = beginTransaction()) {
            USERDATAMODEL$UserConfiguration$Builder user = loadForUpdate(request.getUserName(), txn).toBuilder();
            // Scalar fields change only when the request has them set. Repeated fields are
            // replaced only when the request's list is non-empty, so an empty list leaves the
            // stored list unchanged and cannot clear it.
            if (request.hasEmail()) {
                user.setEmail(request.getEmail());
            }
            if (request.hasPassword()) {
                user.setPasswordHash(hashPassword(request.getPassword()));
            }
            if (request.getRoleCount() > 0) {
                user.clearRole().addAllRole(request.getRoleList());
            }
            if (request.hasPrimaryGroup()) {
                user.setPrimaryGroup(request.getPrimaryGroup());
            }
            if (request.getGroupCount() > 0) {
                user.clearGroup().addAllGroup(request.getGroupList());
            }
            if (request.getAdminOfTenantIdCount() > 0) {
                user.clearAdminOfTenantId().addAllAdminOfTenantId(request.getAdminOfTenantIdList());
            }
            if (request.getMemberOfTenantIdCount() > 0) {
                user.clearMemberOfTenantId().addAllMemberOfTenantId(request.getMemberOfTenantIdList());
            }
            USERDATAMODEL$UserConfiguration updated = user.build();
            // The id is not changed by the builder, so this overwrites the same record that was
            // loaded.
            table.put(updated.getId(), updated, txn);
            txn.addChange(new UpdateUserNotifier(this, request));
            txn.commit();
            return updated;
        }
    }

    /** A user's own change of email and password; null leaves a value unchanged. */
    @SneakyThrows
    public USERDATAMODEL$UserConfiguration changePassword(String userId, ByteString email, String password) {
        try (DatabaseTransaction txn = beginTransaction()) {
            USERDATAMODEL$UserConfiguration$Builder user = loadForUpdate(userId, txn).toBuilder();
            // A null argument keeps the stored value. The email is set from raw bytes without
            // being decoded.
            if (email != null) {
                user.setEmailBytes(email);
            }
            if (password != null) {
                user.setPasswordHash(hashPassword(password));
            }
            USERDATAMODEL$UserConfiguration updated = user.build();
            table.put(userId, updated, txn);
            txn.addChange(new UserKeyNotifier(this, userId));
            txn.commit();
            return updated;
        }
    }

    @SneakyThrows
    public void deleteUser(String userId) {
        // Only null is rejected here. Any other id, including an empty one, reaches loadForUpdate
        // and fails there if no such user exists.
        if (userId == null) {
            throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS, "No user name given");
        }
        try (DatabaseTransaction txn = beginTransaction()) {
            // The call is made only for its not-found error; the loaded record is not used.
            loadForUpdate(userId, txn);
            table.delete(userId, txn);
            txn.addChange(new UserNameNotifier(this, userId));
            txn.commit();
        }
    }

    private String newAccessKeyId() {
        StringBuilder id = new StringBuilder(ACCESS_KEY_LENGTH);
        for (int i = 0; i < ACCESS_KEY_LENGTH; i++) {
            id.append(ACCESS_KEY_CHARACTERS.charAt(random.nextInt(ACCESS_KEY_CHARACTERS.length())));
        }
        return id.toString();
    }

    /** A new key for the user, for the tenant the request names or else the user's first one. */
    @SneakyThrows
    public USERDATAMODEL$AccessKeyCredentials createAccessKeyCredentials(
            USERMGMT$CreateAccessKeyCredentialsRequest request) {
        try (DatabaseTransaction txn = beginTransaction()) {
            USERDATAMODEL$UserConfiguration user = loadForUpdate(request.getUserName(), txn);
            // The tenant is chosen in this order: the request's tenant, then the user's first
            // member tenant, then the first admin tenant, otherwise the empty string. For example,
            // with member ["t2"], admin ["t1"] and no tenant in the request, the result is "t2".
            String tenantId = request.hasTenantId() ? request.getTenantId()
                    : user.getMemberOfTenantIdCount() > 0 ? user.getMemberOfTenantId(0)
                    : user.getAdminOfTenantIdCount() > 0 ? user.getAdminOfTenantId(0) : "";
            String accessKeyId;
            // A candidate id is redrawn for as long as any user already holds it.
            do {
                accessKeyId = newAccessKeyId();
            } while (getAccessKeyOwner(accessKeyId) != null);
            USERDATAMODEL$AccessKeyCredentials credentials = USERDATAMODEL$AccessKeyCredentials.newBuilder()
                    .setAccessKeyId(accessKeyId)
                    .setSecretAccessKey(CryptoUtility.generateS3SecretAccessKey())
                    .setTenantId(tenantId)
                    .setType(request.hasType() ? request.getType() : USERDATAMODEL$AccessKeyType.GENERAL_ACCESS_KEY)
                    .setValidUntilTimestampMs(request.getValidUntilTimestampMs())
                    .build();
            // The new key is appended to the record loaded in this transaction, and the call
            // returns the credentials including their secret.
            table.put(user.getId(), user.toBuilder().addAccessKeyCredentials(credentials).build(), txn);
            txn.addChange(new CreateAccessKeyNotifier(this, request));
            txn.commit();
            return credentials;
        }
    }

    /** Adds keys made elsewhere to the user; a key id in use already is refused. */
    @SneakyThrows
    public void importAccessKeys(USERMGMT$ImportAccessKeysRequest request) {
        try (DatabaseTransaction txn = beginTransaction()) {
            USERDATAMODEL$UserConfiguration user = loadForUpdate(request.getUserName(), txn);
            Set<String> seen = new HashSet<>();
            for (USERDATAMODEL$AccessKeyCredentials key : request.getAccessKeyCredentialsList()) {
                // A key is refused if any user already holds its id, or if it repeats an id
                // earlier in the same request: seen.add returns false on a repeat. For ids [A, A],
                // the second A fails. The loop finishes before the put, so a refusal writes
                // nothing.
                if (getAccessKeyOwner(key.getAccessKeyId()) != null || !seen.add(key.getAccessKeyId())) {
                    throw new ErrorResponseException(RPC$ErrorType.ENTITY_EXISTS_ALREADY,
                            "Access key %s exists already", key.getAccessKeyId());
                }
            }
            // The imported keys are stored exactly as given, including their secrets, tenants and
            // expiry.
            table.put(user.getId(), user.toBuilder()
                    .addAllAccessKeyCredentials(request.getAccessKeyCredentialsList()).build(), txn);
            txn.addChange(new ImportAccessKeysNotifier(this, request));
            txn.commit();
        }
    }

    @SneakyThrows
    public void deleteAccessKeyCredentials(USERMGMT$DeleteAccessKeyCredentialsRequest request) {
        try (DatabaseTransaction txn = beginTransaction()) {
            USERDATAMODEL$UserConfiguration user = loadForUpdate(request.getUserName(), txn);
            // The list is rebuilt without the matching id, so every entry with that id is removed.
            USERDATAMODEL$UserConfiguration$Builder updated = user.toBuilder().clearAccessKeyCredentials();
            boolean found = false;
            for (USERDATAMODEL$AccessKeyCredentials key : user.getAccessKeyCredentialsList()) {
                if (key.getAccessKeyId().equals(request.getAccessKeyId())) {
                    found = true;
                } else {
                    updated.addAccessKeyCredentials(key);
                }
            }
            // An id the user does not hold raises an error, and nothing is written.
            if (!found) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND,
                        "Access key %s of user %s does not exist", request.getAccessKeyId(), request.getUserName());
            }
            table.put(user.getId(), updated.build(), txn);
            txn.addChange(new DeleteAccessKeyNotifier(this, request));
            txn.commit();
        }
    }

    /** The user holding the access key, or null. */
    private USERDATAMODEL$UserConfiguration getAccessKeyOwner(String accessKeyId) {
        // A linear scan over all users and all their keys, returning the first user that holds the
        // id.
        for (USERDATAMODEL$UserConfiguration user : findAllUsers()) {
            for (USERDATAMODEL$AccessKeyCredentials key : user.getAccessKeyCredentialsList()) {
                if (key.getAccessKeyId().equals(accessKeyId)) {
                    return user;
                }
            }
        }
        return null;
    }

    private static USERDATAMODEL$AccessKeyCredentials findKey(USERDATAMODEL$UserConfiguration user,
            String accessKeyId) {
        for (USERDATAMODEL$AccessKeyCredentials key : user.getAccessKeyCredentialsList()) {
            if (key.getAccessKeyId().equals(accessKeyId)) {
                return key;
            }
        }
        return null;
    }

    /** What authentication needs to know of an access key, or null for an unknown key. */
    public ConfigurationInfo getAccessKey(ByteString accessKeyId) {
        USERDATAMODEL$UserConfiguration user = getAccessKeyOwner(accessKeyId.toStringUtf8());
        if (user == null) {
            return null;
        }
        // key is non-null here because the owner was found by the same id.
        USERDATAMODEL$AccessKeyCredentials key = findKey(user, accessKeyId.toStringUtf8());
        List<String> tenantIds = new ArrayList<>();
        // The tenant list contains only the key's tenant, not the user's other tenants. The role
        // is the user's first role, or an unprivileged user when the user has none.
        tenantIds.add(key.getTenantId());
        return new ConfigurationInfo(user.getId(), key.getSecretAccessKey().getBytes(), tenantIds,
                user.getGroupList(), user.getRoleCount() > 0 ? user.getRole(0) : USERDATAMODEL$UserRole.UNPRIVILEGED_USER,
                key.getValidUntilTimestampMs());
    }

    /** The credentials requests signed with the access key act with. */
    @SneakyThrows
    public RPC$UserCredentials getCredentialsByAccessKeyId(String accessKeyId) {
        USERDATAMODEL$UserConfiguration user = getAccessKeyOwner(accessKeyId);
        if (user == null) {
            // Unknown keys are reported as ACCESS_DENIED rather than as not found.
            throw new ErrorResponseException(RPC$ErrorType.ACCESS_DENIED, "Unknown access key %s", accessKeyId);
        }
        USERDATAMODEL$AccessKeyCredentials key = findKey(user, accessKeyId);
        RPC$UserCredentials$Builder credentials = RPC$UserCredentials.newBuilder()
                .setUsername(user.getId())
                .addAllGroups(user.getGroupList())
                .setTenantDomain(key.getTenantId())
                .setAccessKeyId(accessKeyId);
        // The role is set by name only when the user has at least one role; otherwise it stays
        // unset.
        if (user.getRoleCount() > 0) {
            credentials.setRole(user.getRole(0).name());
        }
        return credentials.build();
    }

    /** The credentials requests signed with the access key act with, or null for an unknown key. */
    @Override
    public RPC$UserCredentials getCredentialsForAccessKey(String accessKeyId) {
        // The check comes first so that an unknown key yields null instead of the exception. Known
        // keys are scanned twice, once here and once in getCredentialsByAccessKeyId.
        if (getAccessKeyOwner(accessKeyId) == null) {
            return null;
        }
        return getCredentialsByAccessKeyId(accessKeyId);
    }
}
