/*
 * Checks task id parsing, formatting and ordering, and the error type given for each kind of
 * malformed id.
 */
package com.peldavik.maintenance;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC$ErrorType;
import org.junit.jupiter.api.Test;

class TaskIdTest {

    @Test
    void idsParseByComponentAndBadIdsAreRejected() {
        assertArrayEquals(new long[] {3, 1, 2}, TaskId.parseComponents("3.1.2"));
        assertEquals("3.1", TaskId.format(3, 1));
        // An empty string parses to null rather than throwing.
        assertNull(TaskId.parse(""));
        // A parent sorts before its child, and 3.2 sorts before 4 because the first component
        // decides.
        assertTrue(TaskId.parse("3").compareKeys(TaskId.parse("3.1")) < 0);
        assertTrue(TaskId.parse("3.2").compareKeys(TaskId.parse("4")) < 0);

        // A non-numeric component is reported as ENTITY_NOT_FOUND, not as an invalid argument.
        assertEquals(RPC$ErrorType.ENTITY_NOT_FOUND,
                assertThrows(ErrorResponseException.class, () -> TaskId.parseComponents("3.x")).getErrorType());
        // A leading dot, a trailing dot or a zero component is INVALID_ARGUMENTS. The bad id is
        // the failure message.
        for (String bad : new String[] {".3", "3.", "3.0"}) {
            assertEquals(RPC$ErrorType.INVALID_ARGUMENTS,
                    assertThrows(ErrorResponseException.class, () -> TaskId.parseComponents(bad)).getErrorType(), bad);
        }
    }
}
