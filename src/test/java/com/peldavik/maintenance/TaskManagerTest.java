/*
 * Queries an unknown task id from a task manager built with null collaborators.
 */
package com.peldavik.maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.peldavik.proto.MAINTENANCE$QueryTaskRequest;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState;
import java.util.List;
import org.junit.jupiter.api.Test;

class TaskManagerTest {

    @Test
    void unknownIdKeepsItsPlaceInTheAnswer() {
        List<MAINTENANCEDATAMODEL$TaskState> states = new TaskManager(null, null)
                .queryTasks(MAINTENANCE$QueryTaskRequest.newBuilder().addTaskId("1.2").build());
        assertEquals(1, states.size());
        // There is one answer per requested id, so the unknown id still gets an entry, just
        // without a task state.
        assertFalse(states.get(0).hasTaskState());
    }
}
