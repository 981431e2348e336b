/*
 * Checks ProtoConverter between the management API's messages and those of the registry and
 * maintenance service. A policy rule goes from an API create request into the registry model. The
 * stored form is spot-checked, then converted back and compared to the original. A notification
 * rule makes the same round trip. Tasks from the maintenance API are turned into API tasks,
 * checking their performance entries and volume scope.
 */
package com.peldavik.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.proto.MAINTENANCEAPI$SubjectList;
import com.peldavik.proto.MAINTENANCEAPI$SubjectList$Type;
import com.peldavik.proto.MAINTENANCEAPI$TaskInfo;
import com.peldavik.proto.MAINTENANCEAPI$TaskInfo$Performance;
import com.peldavik.proto.MAINTENANCEAPI$TaskInfo$Performance$Type;
import com.peldavik.proto.MGMTAPI$CreatePolicyRuleRequest;
import com.peldavik.proto.MGMTAPI$FileRedundancyPolicy;
import com.peldavik.proto.MGMTAPI$NotificationRule;
import com.peldavik.proto.MGMTAPI$FileRedundancyPolicy$Redundancy;
import com.peldavik.proto.MGMTAPI$Policies;
import com.peldavik.proto.MGMTAPI$PolicyClientScope;
import com.peldavik.proto.MGMTAPI$PolicyClientScope$ClientType;
import com.peldavik.proto.MGMTAPI$PolicyFileFilter;
import com.peldavik.proto.MGMTAPI$PolicyRule;
import com.peldavik.proto.MGMTAPI$PolicyScope;
import com.peldavik.proto.MGMTAPI$Task;
import com.peldavik.proto.MGMTAPI$Task$Performance$Type;
import com.peldavik.proto.NOTIFICATIONSDATAMODEL$NotificationRule;
import com.peldavik.proto.POLICIES$CreatePolicyRuleRequest;
import com.peldavik.proto.POLICIES$GetPolicyRulesResponse;
import com.peldavik.proto.POLICIESDATAMODEL$ClientScope$ClientType;
import com.peldavik.proto.POLICIESDATAMODEL$FileRedundancyPolicy$Redundancy;
import com.peldavik.proto.POLICIESDATAMODEL$PolicyRule;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * The API's policy and notification rules reach the registry and come back without losing their
 * content; tasks keep their results on the way from the maintenance service to the API.
 */
class ProtoConverterTest {

    /**
     * Builds a fresh rule on each call so the round-trip test can compare content with equals. It
     * fills scope, file filter, client scope and erasure-coding redundancy. 1 << 20 is 1048576
     * bytes.
     */
    private static MGMTAPI$PolicyRule apiRule() {
        return MGMTAPI$PolicyRule.newBuilder()
                .setName("ec-for-big-files").setEnabled(true).setOrderingNumber(3)
                .setScope(MGMTAPI$PolicyScope.newBuilder()
                        .addTenantId("t1").addVolumeUuid("v1")
                        .setFile(MGMTAPI$PolicyFileFilter.newBuilder().setNameRegex(".*\\.iso").setMinSizeBytes(1 << 20))
                        .setClient(MGMTAPI$PolicyClientScope.newBuilder().addNetwork("10.0.0.0/8")
                                .addClientType(MGMTAPI$PolicyClientScope$ClientType.S3)))
                .setPolicies(MGMTAPI$Policies.newBuilder().setFileRedundancy(MGMTAPI$FileRedundancyPolicy.newBuilder()
                        .setRedundancy(MGMTAPI$FileRedundancyPolicy$Redundancy.EC)
                        .setEcDataStripeCount(4).setEcCodeStripeCount(2)))
                .build();
    }

    @Test
    void aCreatedRuleKeepsItsScopeAndRedundancyOnTheWayToTheRegistryAndBack() {
        POLICIES$CreatePolicyRuleRequest toRegistry = ProtoConverter.convertFromApi(
                MGMTAPI$CreatePolicyRuleRequest.newBuilder().setPolicyRule(apiRule()).build());
        // The API rule is carried inside the registry create request.
        POLICIESDATAMODEL$PolicyRule stored = toRegistry.getPolicyRule();
        assertEquals("t1", stored.getScope().getTenantId(0));
        assertEquals("v1", stored.getScope().getVolumeUuid(0));
        assertEquals(".*\\.iso", stored.getScope().getFile().getNameRegex());
        assertEquals(POLICIESDATAMODEL$ClientScope$ClientType.S3, stored.getScope().getClient().getClientType(0));
        assertEquals(POLICIESDATAMODEL$FileRedundancyPolicy$Redundancy.EC,
                stored.getPolicies().getFileRedundancy().getRedundancy());
        assertEquals(2, stored.getPolicies().getFileRedundancy().getEcCodeStripeCount());

        // The stored rule is wrapped in a get-rules response, the form that convertToApi reads.
        MGMTAPI$PolicyRule back = ProtoConverter.convertToApi(
                POLICIES$GetPolicyRulesResponse.newBuilder().addPolicyRule(stored).build()).getPolicyRule(0);
        // Whole-message equality also covers fields not spot-checked above, such as name, enabled,
        // ordering number, network, minimum size and data stripe count. So any field dropped in
        // either direction fails here.
        assertEquals(apiRule(), back);
    }

    @Test
    void aNotificationRuleKeepsItsUuidRulesAndAddresses() {
        MGMTAPI$NotificationRule rule = MGMTAPI$NotificationRule.newBuilder().setUuid("r1")
                .addRuleIdentifier("DEVICE_OFFLINE").addNotifyEmailAddress("ops@example.com").build();
        // The API rule is turned into the notifications data model, keeping its uuid "r1".
        NOTIFICATIONSDATAMODEL$NotificationRule stored = ProtoConverter.notificationRuleFromApi(rule);
        assertEquals("r1", stored.getUuid());
        // Converting back must give a message equal to the original, rule identifiers and email
        // addresses included.
        assertEquals(rule, ProtoConverter.notificationRuleToApi(stored));
    }

    @Test
    void aTaskKeepsItsPerformanceEntriesInTheApiTaskList() {
        // Processed, error and total get distinct values 3, 1 and 4, so any swapped field fails an
        // assertion.
        MGMTAPI$Task task = ProtoConverter.toApiTask(MAINTENANCEAPI$TaskInfo.newBuilder().setTaskId("1.1")
                .addPerformance(MAINTENANCEAPI$TaskInfo$Performance.newBuilder()
                        .setType(MAINTENANCEAPI$TaskInfo$Performance$Type.FILE).setProcessed(3).setError(1).setTotal(4))
                .build());
        assertEquals(MGMTAPI$Task$Performance$Type.FILE, task.getPerformance(0).getType());
        assertEquals(3, task.getPerformance(0).getProcessed());
        assertEquals(1, task.getPerformance(0).getError());
        assertEquals(4, task.getPerformance(0).getTotal());
    }

    @Test
    void aTaskKeepsItsVolumeInTheApiTaskList() {
        // A VOLUME subject list in the task's scope is expected to come out as its
        // restrict-to-volumes list.
        MGMTAPI$Task task = ProtoConverter.toApiTask(MAINTENANCEAPI$TaskInfo.newBuilder().setTaskId("1")
                .addScope(MAINTENANCEAPI$SubjectList.newBuilder()
                        .setType(MAINTENANCEAPI$SubjectList$Type.VOLUME).addSubjectId("v1"))
                .build());
        assertEquals(List.of("v1"), task.getRestrictToVolumesList());
    }
}
