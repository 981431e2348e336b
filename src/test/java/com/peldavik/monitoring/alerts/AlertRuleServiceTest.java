/*
 * Starts a TestRegistry in a temporary directory and drives its alert-rules service through an
 * automation client. The test confirms the free-space rule is listed and configures it to fire at
 * once. It then runs one metrics report by hand and polls the active alerts until the rule
 * appears. Finally it checks the alert's entity, silences it and reads the acknowledged count.
 */
package com.peldavik.monitoring.alerts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.constants.GlobalConstants;
import com.peldavik.instrumentation.ServiceMetricsReporter;
import com.peldavik.proto.AUTOMATION$ActiveAlert;
import com.peldavik.proto.AUTOMATION$AlertConfiguration;
import com.peldavik.proto.AUTOMATION$AlertState;
import com.peldavik.proto.AUTOMATION$ConfigureRuleRequest;
import com.peldavik.proto.AUTOMATION$GetActiveAlertsRequest;
import com.peldavik.proto.AUTOMATION$GetAlertStatsRequest;
import com.peldavik.proto.AUTOMATION$GetRulesRequest;
import com.peldavik.proto.AUTOMATION$SilenceAlertRequest;
import com.peldavik.proto.AUTOMATIONServiceClient;
import com.peldavik.rpc.RetryOptions$RetryBehavior;
import com.peldavik.registry.TestRegistry;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The registry's alert-rules service: a rule configured through it is raised by its sensor in the
 * registry's metrics round, listed as firing and acknowledged.
 */
class AlertRuleServiceTest {
    /**
     * This identifier is matched both in the listed rules and among the active alerts.
     */
    private static final String RULE = "service/insufficient_free_space_for_logging";

    @TempDir
    Path dir;

    @Test
    void configuredRuleFiresAndIsAcknowledged() throws Exception {
        // The 1s interval is in force only while TestRegistry is constructed; every later read of
        // the setting sees 30s.
        GlobalConstants.getInstance().setOverrideValue("monitoring.reportInterval", "1s");
        try (TestRegistry registry = new TestRegistry(dir)) {
            GlobalConstants.getInstance().setOverrideValue("monitoring.reportInterval", "30s");
            AUTOMATIONServiceClient automation =
                    registry.clients.newAutomationClient(RetryOptions$RetryBehavior.ONCE_PER_TARGET);
            assertTrue(automation.getRules(AUTOMATION$GetRulesRequest.getDefaultInstance()).getRuleList()
                    .stream().anyMatch(rule -> rule.getRuleIdentifier().equals(RULE)));

            // Any free space is below this threshold; the alert is raised without delay.
            automation.configureRule(AUTOMATION$ConfigureRuleRequest.newBuilder().setRuleIdentifier(RULE)
                    .setSetAlertConfig(AUTOMATION$AlertConfiguration.newBuilder().setAlertAfterSeconds(0))
                    .addSetSensorParameters(Long.toString(Long.MAX_VALUE)).build());
            // Runs one report synchronously on this thread under the service name "registry-test",
            // which the alert's entity is expected to carry.
            new ServiceMetricsReporter("localhost", "registry-test", null).run();

            // Polls at most 100 times with 100 ms sleeps, about 10 s in all, and stops once the
            // rule shows among the active alerts.
            AUTOMATION$ActiveAlert alert = null;
            for (int i = 0; i < 100 && alert == null; i++) {
                alert = firing(automation);
                Thread.sleep(100);
            }
            assertTrue(alert != null, "alert raised");
            assertEquals(AUTOMATION$AlertState.FIRING, alert.getAlertState());
            assertEquals("registry-test", alert.getEntity(0).getServiceUuid());
            assertEquals("Service registry-test has insufficient free space for logging",
                    alert.getEntity(0).getUserMessage());

            // Acknowledging is a silence request without a duration.
            automation.silenceAlert(AUTOMATION$SilenceAlertRequest.newBuilder()
                    .setAlertIdentifier(alert.getAlertIdentifier()).build());
            // After silencing, the alert is still listed but is now SILENCED, and the stats count
            // one acknowledged alert.
            assertEquals(AUTOMATION$AlertState.SILENCED, firing(automation).getAlertState());
            assertEquals(1, automation.getAlertStats(AUTOMATION$GetAlertStatsRequest.getDefaultInstance())
                    .getAcknowledgedAlertCount());
        }
    }

    /**
     * Returns the first active alert for RULE, or null when none is listed yet; the response's
     * alerts are read through getRuleList.
     */
    private static AUTOMATION$ActiveAlert firing(AUTOMATIONServiceClient automation) {
        return automation.getActiveAlerts(AUTOMATION$GetActiveAlertsRequest.getDefaultInstance()).getRuleList()
                .stream().filter(alert -> alert.getRuleIdentifier().equals(RULE)).findFirst().orElse(null);
    }
}
