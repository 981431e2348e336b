/*
 * Stores audit events in a table whose keys are subject type, subject id and zero-padded time, so
 * a subject's events sort by time under one prefix, and reads the whole log in time order through
 * a separate time index. append writes, latest reads the newest event under a prefix, query pages
 * and filters the log, and the purge methods delete in batched transactions.
 */
package com.peldavik.registry.audit;

import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent$SubjectType;
import com.peldavik.proto.DIRREGISTRY$GetAuditLogRequest$AuditDatabaseKey;
import com.peldavik.proto.DIRREGISTRY$GetAuditLogResponse;
import com.peldavik.proto.DIRREGISTRY$GetAuditLogResponse$Builder;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.Index;
import com.peldavik.registry.database.Table;
import com.peldavik.registry.database.Transaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The audit events, keyed by subject and time, with an index by time.
 */
public class AuditLogStore {
    static final IntegerConstant defaultLogsLimit = new IntegerConstant("auditlog.defaultLogsLimit", 100);

    private final Table table;
    private final Index timeIndex;

    public AuditLogStore(Table table, Index timeIndex) {
        this.table = table;
        this.timeIndex = timeIndex;
    }

    public void append(DIRDATAMODEL$AuditEvent event) {
        try (DatabaseTransaction txn = table.beginTransaction()) {
            append(event, txn);
            txn.commit();
        }
    }

    /** Stores the event; one at the same time for the same subject moves on by a millisecond. */
    public void append(DIRDATAMODEL$AuditEvent event, Transaction txn) {
        long timestampMs = event.getTimestampMs();
        String key;
        // Two events of the same subject at 1000 ms: the second finds the key for 1000 taken and
        // is stored at 1001; the stored event gets the adjusted timestamp too, so its key and
        // content agree.
        while (table.contains(key = AuditLog.eventKey(event.getSubjectType(), event.getSubjectId(), timestampMs), txn)) {
            timestampMs++;
        }
        table.put(key, event.toBuilder().setTimestampMs(timestampMs).build(), txn);
    }

    /** The newest event of a subject, or null. */
    public DIRDATAMODEL$AuditEvent latest(DIRDATAMODEL$AuditEvent$SubjectType type, String subjectId) {
        // Works because the zero-padded time suffix makes the greatest key under the subject
        // prefix the newest event.
        String key = table.getLastKey(AuditLog.subjectPrefix(type, subjectId));
        return key == null ? null : (DIRDATAMODEL$AuditEvent) table.get(key);
    }

    /** Primary keys of all events in time order. */
    private List<String> keysByTime() {
        List<String> keys = new ArrayList<>();
        // Index entries are walked in key order, and findAll collects every event sharing one time
        // key.
        for (Map.Entry<String, ?> e : timeIndex.getEntries().entrySet()) {
            keys.addAll(timeIndex.findAll(e.getKey(), true));
        }
        return keys;
    }

    /**
     * Events matching the filters (null matches all), in time order or newest first, starting
     * after the given key, at most limit (0: the default limit) of them.
     */
    public DIRREGISTRY$GetAuditLogResponse query(DIRDATAMODEL$AuditEvent$SubjectType onlyType, String onlySubjectId,
            String onlyUsername, DIRREGISTRY$GetAuditLogRequest$AuditDatabaseKey startAtKey, int limit,
            boolean oldestFirst) {
        List<String> keys = keysByTime();
        if (!oldestFirst) {
            Collections.reverse(keys);
        }
        if (startAtKey != null) {
            String start = AuditLog.eventKey(startAtKey.getSubjectType(), startAtKey.getSubjectId(),
                    startAtKey.getTimestampMs());
            // If the start key is not found the list is left whole, so an unknown key restarts
            // from the beginning rather than returning nothing; a found key is itself skipped.
            int position = keys.indexOf(start);
            keys = position < 0 ? keys : keys.subList(position + 1, keys.size());
        }
        // Zero or a negative limit falls back to defaultLogsLimit.
        int max = limit > 0 ? limit : defaultLogsLimit.get();
        DIRREGISTRY$GetAuditLogResponse$Builder response = DIRREGISTRY$GetAuditLogResponse.newBuilder();
        for (String key : keys) {
            DIRDATAMODEL$AuditEvent event = (DIRDATAMODEL$AuditEvent) table.get(key);
            // Filters apply after positioning, so the limit counts only matching events; a key
            // whose event is gone by now yields null and is skipped.
            if (event == null || (onlyType != null && event.getSubjectType() != onlyType)
                    || (onlySubjectId != null && !event.getSubjectId().equals(onlySubjectId))
                    || (onlyUsername != null && !event.getUsername().equals(onlyUsername))) {
                continue;
            }
            response.addAuditEvent(event);
            if (response.getAuditEventCount() >= max) {
                break;
            }
        }
        return response.build();
    }

    /** Deletes the events older than maxAgeMs, batchSize per transaction. */
    public void purgeOlderThan(long maxAgeMs, int batchSize) throws ErrorResponseException {
        table.load("");
        String limitKey = AuditLog.timeKey(TimeSync.getMillis() - maxAgeMs);
        List<String> expired = new ArrayList<>();
        for (Map.Entry<String, ?> e : timeIndex.getEntries().entrySet()) {
            // Stops at the first time key not older than the limit; this relies on the index
            // returning entries in ascending key order. With now at 10,000,000 and maxAgeMs
            // 3,600,000 the limit key is timeKey(6,400,000) and only earlier events go.
            if (e.getKey().compareTo(limitKey) >= 0) {
                break;
            }
            expired.addAll(timeIndex.findAll(e.getKey(), true));
        }
        deleteInBatches(expired, batchSize);
    }

    public void purge() {
        deleteInBatches(table.keysWithPrefix(""), 500);
    }

    private void deleteInBatches(List<String> keys, int batchSize) {
        // 1,200 keys with batchSize 500 commit as three transactions of 500, 500 and 200.
        for (int from = 0; from < keys.size(); from += batchSize) {
            try (DatabaseTransaction txn = table.beginTransaction()) {
                for (String key : keys.subList(from, Math.min(keys.size(), from + batchSize))) {
                    table.delete(key, txn);
                }
                txn.commit();
            }
        }
    }
}
