package com.peldavik.registry.audit;

import com.google.protobuf.ByteString;
import com.peldavik.authorization.ActingPrincipal;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent$SubjectType;

import java.util.function.Function;

/**
 * The audit log: records who did what to which subject; its keys. The registry's
 * {@link com.peldavik.registry.service.AuditLogService} is the one implementation.
 */
public abstract class AuditLog {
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

    /** Records that principal performed action on the subject, with an optional comment. */
    public abstract void log(ActingPrincipal principal, String action,
            DIRDATAMODEL$AuditEvent$SubjectType subjectType, String subjectId, ByteString comment);
}
