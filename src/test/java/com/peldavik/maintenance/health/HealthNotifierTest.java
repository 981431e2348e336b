/*
 * Checks that passing one failed maintenance task to HealthNotifier sends exactly one notification
 * with the subject "Failed task". The stub notifier records only subjects, so the message body is
 * not checked.
 */
package com.peldavik.maintenance.health;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.monitoring.notification.Notifier;
import com.peldavik.proto.MAINTENANCEDATAMODEL$PersistentTaskState;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class HealthNotifierTest {

    @Test
    void failedTaskIsSentThroughTheNotifier() {
        List<String> sent = new ArrayList<>();
        HealthNotifier health = new HealthNotifier(new Notifier() {
            @Override
            public void notify(String subject, String message) {
                sent.add(subject);
            }
        });
        // The task is built from a persistent state that holds only task id "7", which is enough
        // for the notifier to report it.
        health.handleFailedTasks(List.of(MaintenanceTask.fromState(MAINTENANCEDATAMODEL$PersistentTaskState.newBuilder()
                .setTaskDescriptor(MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder().setTaskId("7")).build())));
        assertEquals(List.of("Failed task"), sent);
    }
}
