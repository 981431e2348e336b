/*
 * Tests how AlertStore turns rule updates into active alerts. Each update names a rule, may carry
 * an alert configuration, and lists the entities now in violation. getActiveAlerts shows the
 * result after each step. An alert clears when a later update lists no entities or when its rule
 * is removed.
 */
package com.peldavik.alerts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.peldavik.proto.AUTOMATION$AlertConfiguration;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Which rule violations become firing alerts: alert-after delay, disabled rules, clearing. */
class AlertStoreTest {
    /**
     * One affected entity, device 7, shared as the violation list by the tests.
     */
    private static final ImmutableList<ImmutableMap<String, String>> DEVICE_7 =
            ImmutableList.of(ImmutableMap.of("device-id", "7"));

    @Test
    void violationsFireAtOnceWithoutAlertAfterAndClearWhenGone() {
        AlertStore store = new AlertStore();
        // With a null configuration the violation fires at once. The alert identifier joins the
        // rule name and the fourth argument with a slash: "device.offline/device-id".
        store.update("device.offline", null, null, "device-id", DEVICE_7);
        List<Alert> active = store.getActiveAlerts();
        assertEquals(1, active.size());
        assertEquals("device.offline/device-id", active.get(0).getAlertIdentifier());
        assertEquals(DEVICE_7, active.get(0).getAffectedEntities(false));

        // A later update for the same rule with an empty list clears its alert.
        store.update("device.offline", null, null, "device-id", ImmutableList.of());
        assertTrue(store.getActiveAlerts().isEmpty());
    }

    @Test
    void alertAfterDelaysFiringAndDisabledOrRemovedRulesDoNotFire() {
        AlertStore store = new AlertStore();
        // An alert-after of 3600 seconds keeps a fresh violation from firing within the test.
        store.update("slow", null, AUTOMATION$AlertConfiguration.newBuilder().setAlertAfterSeconds(3600).build(),
                "", DEVICE_7);
        assertTrue(store.getActiveAlerts().isEmpty());

        // A configuration with enabled set to false keeps the rule from firing at all.
        store.update("off", null, AUTOMATION$AlertConfiguration.newBuilder().setEnabled(false).build(), "", DEVICE_7);
        assertTrue(store.getActiveAlerts().isEmpty());

        store.update("now", null, null, "", DEVICE_7);
        assertEquals(1, store.getActiveAlerts().size());
        // Removing the rule drops its firing alert.
        store.removeRule("now");
        assertTrue(store.getActiveAlerts().isEmpty());
    }
}
