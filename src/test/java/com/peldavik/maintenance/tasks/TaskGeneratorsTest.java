/*
 * Checks the task generator registry. FSTRIM is supported and maps to a generator of its own type.
 * FSTRIM_DEVICE is not supported directly, but it is listed among FSTRIM's supported types. Every
 * key in the generators map resolves to a generator that reports that same type.
 */
package com.peldavik.maintenance.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;
import org.junit.jupiter.api.Test;

class TaskGeneratorsTest {

    @Test
    void metaTasksExpandIntoTheirConcreteTypes() {
        assertTrue(TaskGenerators.isSupported(MAINTENANCEDATAMODEL$TaskType.FSTRIM));
        assertFalse(TaskGenerators.isSupported(MAINTENANCEDATAMODEL$TaskType.FSTRIM_DEVICE));
        assertEquals(MAINTENANCEDATAMODEL$TaskType.FSTRIM,
                TaskGenerators.generatorFor(MAINTENANCEDATAMODEL$TaskType.FSTRIM).getTaskType());
        assertTrue(TaskGenerators.supportedTypesOf(MAINTENANCEDATAMODEL$TaskType.FSTRIM)
                .contains(MAINTENANCEDATAMODEL$TaskType.FSTRIM_DEVICE));
        // The keys come out as Object, so each is cast back to the task type before generatorFor
        // is called on it.
        for (Object type : TaskGenerators.generators.keySet()) {
            assertEquals(type, TaskGenerators.generatorFor((MAINTENANCEDATAMODEL$TaskType) type).getTaskType());
        }
    }
}
