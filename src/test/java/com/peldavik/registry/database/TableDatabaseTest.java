/*
 * Builds a small TableDatabase with a user table and a secondary index over it in a temporary
 * directory. It writes through transactions and directly, closes the database and opens a new
 * instance on the same directory to check what was kept. Only what the reopened instance sees
 * counts as written, so each persistence check goes through that second instance.
 */
package com.peldavik.registry.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DIRDATAMODEL$TableHandle;
import com.peldavik.proto.USERDATAMODEL$UserConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.List;

/** The registry's table database: commits reach the journal, survive a reopen, keep indexes. */
class TableDatabaseTest {
    private static final DIRDATAMODEL$TableHandle USERS = DIRDATAMODEL$TableHandle.USERS;
    private static final DIRDATAMODEL$TableHandle BY_EMAIL = DIRDATAMODEL$TableHandle.AUDIT_EVENT_TIME_INDEX;

    /** Users and an index of them by e-mail address. */
    static final class UserDatabase extends TableDatabase {
        /**
         * Two table definitions, both version 1: users stored under the prefix u:, and an index
         * under 2em: keyed by each user record's e-mail address and tied to USERS.
         */
        UserDatabase(File dir) {
            super(new DatabaseConfig(dir, null), null, new TableDefinition[] {
                    TableDefinition.collectionTable(USERS, 1, "u:",
                            USERDATAMODEL$UserConfiguration.getDefaultInstance()),
                    TableDefinition.secondaryIndexTable(BY_EMAIL, 1, "2em:", USERS,
                            record -> ((USERDATAMODEL$UserConfiguration) record).getEmail()),
            });
        }

        @Override
        public int getVersion() {
            return 1;
        }
    }

    private static USERDATAMODEL$UserConfiguration user(String id, String email) {
        return USERDATAMODEL$UserConfiguration.newBuilder().setId(id).setEmail(email).build();
    }

    @Test
    void committedWritesSurviveReopenAndUncommittedOnesDoNot(@TempDir File dir) {
        UserDatabase db = new UserDatabase(dir);
        Table users = db.getTable(USERS);
        try (DatabaseTransaction txn = users.beginTransaction()) {
            // Both puts share one transaction; the commit below is what writes them.
            users.put("alice", user("alice", "a@example.org"), txn);
            users.put("bob", user("bob", "b@example.org"), txn);
            txn.commit();
        }
        // carol's put must be dropped when this transaction ends uncommitted.
        try (DatabaseTransaction txn = users.beginTransaction()) {
            users.put("carol", user("carol", "c@example.org"), txn);
            // closed without commit
        }
        // The two-argument put, outside any transaction, with a null record deletes bob after his
        // committed write.
        users.put("bob", null);
        db.close();

        UserDatabase reopened = new UserDatabase(dir);
        Table again = reopened.getTable(USERS);
        assertEquals("a@example.org",
                ((USERDATAMODEL$UserConfiguration) again.get("alice")).getEmail());
        assertNull(again.get("bob"), "deleted record stays deleted");
        assertNull(again.get("carol"), "uncommitted record is not written");
        // alice is the only record left: bob was deleted and carol never written.
        assertEquals(1, again.getAll().size());
        // After a reopen the last log sequence number is set and at least 0.
        assertTrue(reopened.getLastLsn().getSequenceNo() >= 0);
        reopened.close();
    }

    @Test
    void secondaryIndexFollowsUpdates(@TempDir File dir) {
        UserDatabase db = new UserDatabase(dir);
        Table users = db.getTable(USERS);
        Index byEmail = db.getIndex(BY_EMAIL);
        // The index is filled by the table put itself; the test never writes to it directly.
        users.put("alice", user("alice", "a@example.org"));
        List found = byEmail.lookup("a@example.org", null);
        assertEquals(1, found.size());

        users.put("alice", user("alice", "alice@example.org"));
        // Changing alice's e-mail removes the old index key as well as adding the new one.
        assertTrue(byEmail.lookup("a@example.org", null).isEmpty());
        assertEquals(1, byEmail.lookup("alice@example.org", null).size());
        db.close();

        UserDatabase reopened = new UserDatabase(dir);
        assertEquals(1, reopened.getIndex(BY_EMAIL).lookup("alice@example.org", null).size());
        reopened.close();
    }

    @Test
    void closedDatabaseIsNotAvailable(@TempDir File dir) throws ErrorResponseException {
        UserDatabase db = new UserDatabase(dir);
        db.getTable(USERS).checkAvailable();
        db.close();
        // getTable still works on the closed database; it is the availability check that throws.
        assertThrows(ErrorResponseException.class, () -> db.getTable(USERS).checkAvailable());
    }
}
