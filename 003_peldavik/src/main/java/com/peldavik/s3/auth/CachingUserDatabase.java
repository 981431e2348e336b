/*
 * Serves the lookups from a volatile map snapshot that each successful reload replaces whole.
 * start loads once and then schedules reloads every refresh interval (60 s by default). A failed
 * reload leaves the previous map in place and records the error text for getStatistics. Lookups
 * made before any successful load trigger a reload on the calling thread.
 */
package com.peldavik.s3.auth;

import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.concurrent.PeriodicScheduler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.s3.request2.S3ErrorCode;
import com.peldavik.s3.request2.S3Exception;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

/**
 * Keeps the users of an external user source (LDAP, Keystone, password file) in memory, by access
 * key id, and reloads them periodically. A failed reload keeps the users loaded before.
 */
public class CachingUserDatabase implements UserStore2 {
    private static final TimeConstant REFRESH_INTERVAL =
            new TimeConstant("peldavik.s3.userDatabase.refreshInterval", 60, TimeUnit.SECONDS);

    private final PeriodicScheduler executor;
    private final RequestInfo source;
    private volatile Map<String, UserData> users;
    private volatile long lastLoadMs;
    private volatile String lastError;

    public CachingUserDatabase(PeriodicScheduler executor, RequestInfo source) {
        this.executor = executor;
        this.source = source;
    }

    @Override
    public void start() {
        reload();
        long period = REFRESH_INTERVAL.getInMs();
        // The first scheduled run waits a full period, because reload has just run.
        executor.schedulePeriodically(this::reload, period, period);
    }

    @SuppressWarnings("unchecked")
    void reload() {
        try {
            Map<String, UserData> loaded = (Map<String, UserData>) source.getUsers();
            // A null result becomes an empty map, so users is non-null after any successful load.
            // Lookups then stop reloading inline, and every key is rejected until the next reload.
            users = loaded == null ? Collections.emptyMap() : loaded;
            lastLoadMs = System.currentTimeMillis();
            lastError = null;
        } catch (Throwable t) {
            lastError = String.valueOf(t);
            Logging.logMessage(Logging.LEVEL_ERROR, this, "Users could not be loaded: %s", t);
        }
    }

    private UserData user(String accessKeyId) throws S3Exception {
        Map<String, UserData> current = users;
        // If nothing has ever loaded (before start, or after only failed loads), one load is tried
        // inline. If it also fails, current stays null and the key is rejected.
        if (current == null) {
            reload();
            current = users;
        }
        UserData data = current == null || accessKeyId == null ? null : current.get(accessKeyId);
        // A missing user and an incomplete user are both reported as InvalidAccessKeyId.
        if (data == null || data.isIncomplete()) {
            throw new S3Exception(S3ErrorCode.InvalidAccessKeyId);
        }
        return data;
    }

    @Override
    @SneakyThrows
    public String lookupSecret(String accessKeyId) {
        // The S3Exception from user() is rethrown through @SneakyThrows without being declared.
        return user(accessKeyId).getSecretKey(accessKeyId);
    }

    @Override
    @SneakyThrows
    public S3Principal findUser(String accessKeyId) {
        UserData data = user(accessKeyId);
        return new S3Principal(data.getUserName(), data.getGroups(), accessKeyId, data.getTenant(), data.getEmail());
    }

    /** The tenant (canonical id) of the one user with this e-mail address. */
    @Override
    @SneakyThrows
    public String lookupUserName(String email) {
        // Matches e-mail addresses without regard to case. Several matching users are allowed only
        // if they share one tenant: two users with tenant T give T, while tenants T and U give
        // AmbiguousGrantByEmailAddress. Unlike user(), this never triggers a reload, so before any
        // load it fails as unresolvable.
        String tenant = null;
        Map<String, UserData> current = users;
        if (current != null) {
            for (UserData data : current.values()) {
                if (email.equalsIgnoreCase(data.getEmail())) {
                    if (tenant != null && !tenant.equals(data.getTenant())) {
                        throw new S3Exception(S3ErrorCode.AmbiguousGrantByEmailAddress);
                    }
                    tenant = data.getTenant();
                }
            }
        }
        if (tenant == null) {
            throw new S3Exception(S3ErrorCode.UnresolvableGrantByEmailAddress);
        }
        return tenant;
    }

    @Override
    public String getConfiguration() {
        return source.getConfiguration() + "\nrefresh interval: " + REFRESH_INTERVAL.getInMs() + " ms";
    }

    @Override
    public String getStatistics() {
        // lastLoadMs stays 0 until the first successful load, which is shown as "never".
        return source.getStatistics() + "\nlast load: " + (lastLoadMs == 0 ? "never" : new java.util.Date(lastLoadMs))
                + (lastError == null ? "" : "\nlast error: " + lastError);
    }

    @Override
    public Map getUsers() {
        // Returns an empty map before the first load without triggering one.
        Map<String, UserData> current = users;
        return current == null ? Collections.emptyMap() : current;
    }
}
