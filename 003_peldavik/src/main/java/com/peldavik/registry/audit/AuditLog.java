package com.peldavik.registry.audit;

import com.peldavik.proto.DIRDATAMODEL$AuditEvent;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent$SubjectType;

import java.util.function.Function;

/**
 * Keys of the audit log.
 */
public class AuditLog {
    /** Time index key of an event: its timestamp, zero-padded so keys sort by time. */
    public static final Function eventTimeKeyFunction =
            (Function<DIRDATAMODEL$AuditEvent, String>) event -> timeKey(event.getTimestampMs());

    static String timeKey(long timestampMs) {
        return String.format("%019d", timestampMs);
    }

    /** Key of an event: subject type, subject and time. */
    static String eventKey(DIRDATAMODEL$AuditEvent$SubjectType type, String subjectId, long timestampMs) {
        return subjectPrefix(type, subjectId) + timeKey(timestampMs);
    }

    static String subjectPrefix(DIRDATAMODEL$AuditEvent$SubjectType type, String subjectId) {
        return String.format("%02d/%s/", type.getNumber(), subjectId);
    }
}
