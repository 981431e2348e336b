/*
 * Builds an audit event directly through AuditLogService.buildAuditEvent with a null comment. It
 * checks that the subject id and username are carried into the event while the comment field stays
 * unset.
 */
package com.peldavik.registry.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.TimeSync;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent$SubjectType;
import org.junit.jupiter.api.Test;

/** A user created without comment (UserManagementService.createUser) is audited, the comment left unset. */
class AuditEventTest {
    @Test
    void eventWithoutCommentLeavesItUnset() {
        TimeSync.startSystemClock();
        // The username goes in as UTF-8 bytes and is compared back as the string "admin", so the
        // event exposes it as text.
        DIRDATAMODEL$AuditEvent event = AuditLogService.buildAuditEvent("Created user account",
                DIRDATAMODEL$AuditEvent$SubjectType.USER, "carol", null, ByteString.copyFromUtf8("admin"));
        assertEquals("carol", event.getSubjectId());
        assertFalse(event.hasComment());
        assertEquals("admin", event.getUsername());
    }
}
