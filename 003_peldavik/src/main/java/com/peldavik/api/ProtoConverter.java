/*
 * Each conversion builds a new target message: convert takes a fresh builder from a prototype,
 * runs copy over the source's present fields through the protobuf descriptors, and ends with
 * buildPartial. copy passes each value through convertValue, which recurses into copy for nested
 * messages and uses enumValue for enum fields, and drops any value it cannot map. convertEnum
 * applies the same name-then-number rule to generated enum constants. Some hand-shaped conversions
 * first run copy, then clear the fields whose shape differs between the two sides and fill them
 * explicitly; others start from an empty builder. No state is kept: every method is static and no
 * instance can be made, so calls need no particular order.
 */
package com.peldavik.api;

import com.peldavik.proto.DIRREGISTRY$GetLatestEventResponse;
import com.peldavik.proto.MGMTAPI$GetLatestEventResponse;
import com.peldavik.proto.POLICIES$GetPolicyRuleSetsResponse;
import com.peldavik.proto.MGMTAPI$GetPolicyRuleSetsResponse;
import com.peldavik.proto.POLICIES$GetPolicyRulesResponse;
import com.peldavik.proto.MGMTAPI$GetPolicyRulesResponse;
import com.peldavik.proto.POLICIES$CreatePolicyRuleResponse;
import com.peldavik.proto.MGMTAPI$CreatePolicyRuleResponse;
import com.peldavik.proto.POLICIES$UpdatePolicyRulesResponse;
import com.peldavik.proto.MGMTAPI$UpdatePolicyRulesResponse;
import com.peldavik.proto.POLICIES$DeletePolicyRulesResponse;
import com.peldavik.proto.MGMTAPI$DeletePolicyRulesResponse;
import com.peldavik.proto.POLICIES$CreatePolicyRuleSetResponse;
import com.peldavik.proto.MGMTAPI$CreatePolicyRuleSetResponse;
import com.peldavik.proto.POLICIES$ChangePolicyRulePriorityResponse;
import com.peldavik.proto.MGMTAPI$ChangePolicyRulePriorityResponse;
import com.peldavik.proto.POLICIES$GetPolicyPresetsResponse;
import com.peldavik.proto.MGMTAPI$GetPolicyPresetsResponse;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.EnumDescriptor;
import com.google.protobuf.Descriptors.EnumValueDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.TextFormat;
import com.peldavik.proto.*;

import java.util.List;
import java.util.Map;

/**
 * Converts between the messages of the JSON management API (MGMTAPI) and the messages of the
 * registry, maintenance, configuration and other services. Most API messages mirror a service
 * message, so fields are copied by name (else by number) and enum values by name (else by
 * number); the few messages that are shaped differently are mapped by hand.
 */
final class ProtoConverter {

    /**
     * The class holds only static conversions, so no instance is ever needed.
     */
    private ProtoConverter() {
    }

    // ---- generic copy

    /** Copies every set field of source into target and returns target. */
    static <B extends Message.Builder> B copy(MessageOrBuilder source, B target) {
        // from is the source's own descriptor and is read only by the number fallback below; to
        // supplies the lookups of target fields.
        Descriptor from = source.getDescriptorForType();
        Descriptor to = target.getDescriptorForType();
        // getAllFields yields only present fields (set singular fields and non-empty repeated
        // ones), so anything absent in the source leaves the target as it was.
        for (Map.Entry<FieldDescriptor, Object> entry : source.getAllFields().entrySet()) {
            FieldDescriptor field = entry.getKey();
            // A name match comes first and is final once found: if the named field has the wrong
            // shape it is skipped below and not retried by number.
            FieldDescriptor targetField = to.findFieldByName(field.getName());
            if (targetField == null) {
                // Example: the source has legacy_id=3 and id=5, and the target has only id=3.
                // legacy_id finds no target field by name, and target field 3 is named id, which
                // the source also has, so legacy_id is dropped and the source id fills the target
                // id by name.
                FieldDescriptor byNumber = to.findFieldByNumber(field.getNumber());
                // A field matched by number must not be the namesake of another source field.
                if (byNumber != null && from.findFieldByName(byNumber.getName()) == null) {
                    targetField = byNumber;
                }
            }
            // Repeatedness and Java type must agree. A repeated source never fills a singular
            // target, and int32 against int64 (INT against LONG) is skipped. Message-to-message
            // and enum-to-enum pairs of different types pass and are converted recursively or by
            // value name.
            if (targetField == null || targetField.isRepeated() != field.isRepeated()
                    || targetField.getJavaType() != field.getJavaType()) {
                continue;
            }
            // Each element is converted on its own and appended after whatever the target list
            // already holds. Enum elements without a counterpart are left out, so the target list
            // can come out shorter than the source list.
            if (field.isRepeated()) {
                for (Object value : (List<?>) entry.getValue()) {
                    Object converted = convertValue(value, targetField, target);
                    if (converted != null) {
                        target.addRepeatedField(targetField, converted);
                    }
                }
            } else {
                // setField replaces any earlier value. A null result, from an enum with no
                // matching value, leaves the target field untouched instead.
                Object converted = convertValue(entry.getValue(), targetField, target);
                if (converted != null) {
                    target.setField(targetField, converted);
                }
            }
        }
        // The same builder is returned, so callers can chain clear and set calls before building.
        return target;
    }

    /**
     * Returns the value to store in targetField, or null when an enum value has no counterpart.
     * copy has already checked that repeatedness and Java type match, so only the payload needs
     * translating here.
     */
    private static Object convertValue(Object value, FieldDescriptor targetField, Message.Builder target) {
        switch (targetField.getJavaType()) {
        case MESSAGE:
            // newBuilderForField gives an empty builder of the target field's message type.
            // buildPartial keeps a nested message even when it lacks required fields, instead of
            // throwing.
            return copy((MessageOrBuilder) value, target.newBuilderForField(targetField)).buildPartial();
        case ENUM:
            return enumValue((EnumValueDescriptor) value, targetField.getEnumType());
        default:
            // Scalars, strings and byte strings have the same Java type on both sides, so they
            // pass through unchanged.
            return value;
        }
    }

    /**
     * Name wins over number. If a source value ACTIVE=1 meets a target with ACTIVE=2 and
     * PENDING=1, the result is ACTIVE=2; number 1 is tried only when no name matches. The result
     * is null when neither lookup finds a value.
     */
    private static EnumValueDescriptor enumValue(EnumValueDescriptor value, EnumDescriptor targetType) {
        EnumValueDescriptor byName = targetType.findValueByName(value.getName());
        return byName != null ? byName : targetType.findValueByNumber(value.getNumber());
    }

    /**
     * The cast holds because the builder comes from the prototype's own type. The prototype only
     * serves as a type token and its fields are not read.
     */
    @SuppressWarnings("unchecked")
    private static <M extends Message> M convert(MessageOrBuilder source, M prototype) {
        return (M) copy(source, prototype.newBuilderForType()).buildPartial();
    }

    /** The value of target with the name (else the number) of source; null when it has none. */
    @SuppressWarnings("unchecked")
    static <E extends Enum<E> & ProtocolMessageEnum> E convertEnum(ProtocolMessageEnum source, Class<E> target) {
        // Null in, null out, before any descriptor is read.
        if (source == null) {
            return null;
        }
        // values[0] is used only to reach the enum descriptor that all constants of target share;
        // protobuf enums declare at least one value.
        E[] values = target.getEnumConstants();
        EnumValueDescriptor value = enumValue(source.getValueDescriptor(), values[0].getDescriptorForType());
        // target has no value with that name or number, so there is no constant to return.
        if (value == null) {
            return null;
        }
        // The generic type offers no typed lookup by number, so the constants are scanned for the
        // matched descriptor's number, and the first constant with that number is returned.
        for (E candidate : values) {
            if (candidate.getNumber() == value.getNumber()) {
                return candidate;
            }
        }
        return null;
    }

    // ---- devices

    static MGMTAPI$Device$Status toApiDeviceStatus(DIRDATAMODEL$StorageDevice$Status status) {
        // The registry status maps to the API status by value name, else by number. The result is
        // null when the API enum has neither, or when status is null.
        return convertEnum(status, MGMTAPI$Device$Status.class);
    }

    /**
     * The LED status follows the same rule: name first, then number, and null when nothing
     * matches.
     */
    static MGMTAPI$Device$LEDStatus toApiLedStatus(DIRDATAMODEL$StorageDevice$LEDStatus status) {
        return convertEnum(status, MGMTAPI$Device$LEDStatus.class);
    }

    static MGMTAPI$Device$FileSystemCheckBeforeMount convertToApi(
            DIRDATAMODEL$StorageDevice$FileSystemCheckBeforeMount check) {
        // The file-system check setting keeps its value name when the API enum has one; otherwise
        // the number decides.
        return convertEnum(check, MGMTAPI$Device$FileSystemCheckBeforeMount.class);
    }

    static MGMTAPI$Device$MountState convertToApi(DIRDATAMODEL$StorageDevice$MountState state) {
        return convertEnum(state, MGMTAPI$Device$MountState.class);
    }

    static MGMTAPI$Device$TrimDeviceMethod convertToApi(DIRDATAMODEL$StorageDevice$TrimDeviceMethod method) {
        return convertEnum(method, MGMTAPI$Device$TrimDeviceMethod.class);
    }

    static MGMTAPI$Device$DeviceHealth convertToApi(DIRREGISTRY$StorageDeviceState$DeviceHealth health) {
        // Health is a message, so it goes through convert. Only its present fields that have a
        // counterpart in the API message, by name or number, are carried over.
        return convert(health, MGMTAPI$Device$DeviceHealth.getDefaultInstance());
    }

    static MGMTAPI$FailureDomainInfo toApiFailureDomainInfo(DIRREGISTRY$FailureDomainInfo info) {
        // Nested messages of the failure domain info are rebuilt in the API's types by the
        // recursive copy and built partially.
        return convert(info, MGMTAPI$FailureDomainInfo.getDefaultInstance());
    }

    /** The content a device holds: data, metadata or registry; null for a service type. */
    static MGMTAPI$DeviceContent$ContentType toApiDeviceType(DIRTYPES$ServiceOrDeviceType type) {
        // A switch on a null type throws NullPointerException. Every value other than the three
        // device kinds, service kinds included, yields null.
        switch (type) {
        case DATA_DEVICE:
            return MGMTAPI$DeviceContent$ContentType.DATA;
        case METADATA_DEVICE:
            return MGMTAPI$DeviceContent$ContentType.METADATA;
        case DIR_DEVICE:
            return MGMTAPI$DeviceContent$ContentType.REGISTRY;
        default:
            return null;
        }
    }

    static DIRTYPES$ServiceOrDeviceType fromApiDeviceType(MGMTAPI$DeviceContent$ContentType type) {
        // Only DATA and METADATA are named. Every other value, REGISTRY included, falls to
        // DIR_DEVICE, so a non-null type never yields null.
        switch (type) {
        case DATA:
            return DIRTYPES$ServiceOrDeviceType.DATA_DEVICE;
        case METADATA:
            return DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE;
        default:
            return DIRTYPES$ServiceOrDeviceType.DIR_DEVICE;
        }
    }

    static MGMTAPI$DeviceContent toApiContent(DIRREGISTRY$StorageDeviceState$Content content) {
        // The generic copy may already have filled content_type by value name or number. That
        // value is discarded so that only the explicit mapping below decides.
        MGMTAPI$DeviceContent$Builder builder = copy(content, MGMTAPI$DeviceContent.newBuilder());
        builder.clearContentType();
        // The field stays unset when the source has none or holds a service kind, for which
        // toApiDeviceType returns null. Example: METADATA_DEVICE becomes METADATA, while a service
        // kind leaves the field empty.
        if (content.hasContentType() && toApiDeviceType(content.getContentType()) != null) {
            builder.setContentType(toApiDeviceType(content.getContentType()));
        }
        // Unlike buildPartial, build() throws if a required field is missing from the result.
        return builder.build();
    }

    static DIRREGISTRY$UpdateDeviceRequest toRegistryUpdateDeviceRequest(MGMTAPI$UpdateDeviceRequest request) {
        // device_type is cleared after the copy because the API's content kinds and the registry's
        // device kinds are different enums; they are mapped one by one below.
        DIRREGISTRY$UpdateDeviceRequest$Builder builder =
                copy(request, DIRREGISTRY$UpdateDeviceRequest.newBuilder()).clearDeviceType();
        // Order and duplicates are kept, so [DATA, DATA] becomes [DATA_DEVICE, DATA_DEVICE].
        for (MGMTAPI$DeviceContent$ContentType type : request.getDeviceTypeList()) {
            builder.addDeviceType(fromApiDeviceType(type));
        }
        // The generic copy skips this pair because a repeated list never fills a singular message.
        // The flat tag list is wrapped in a device_tags message here, and with no tags that
        // message stays unset rather than being set empty.
        if (request.getDeviceTagsCount() > 0) {
            builder.setDeviceTags(DIRREGISTRY$DeviceTags.newBuilder().addAllTags(request.getDeviceTagsList()));
        }
        return builder.build();
    }

    // ---- volumes

    static MGMTAPI$VolumeMappingInfo convertToApi(DIRVOLUMES$VolumeMappingInfo info) {
        // Nested messages of the mapping info are rebuilt in the API's types by the recursive
        // copy.
        return convert(info, MGMTAPI$VolumeMappingInfo.getDefaultInstance());
    }

    static DIRVOLUMES$GetVolumesRequest toGetVolumesRequest(MGMTAPI$GetVolumeListRequest request) {
        // Fields of the list request with no counterpart in the volume service request, by name or
        // number, are dropped without error.
        return convert(request, DIRVOLUMES$GetVolumesRequest.getDefaultInstance());
    }

    static DIRVOLUMES$GetVolumeMappingInfosRequest convertFromApi(MGMTAPI$GetVolumeMappingInfosRequest request) {
        return convert(request, DIRVOLUMES$GetVolumeMappingInfosRequest.getDefaultInstance());
    }

    static MGMTAPI$Volume$Builder toApiVolumeBuilder(DIRVOLUMES$RegisteredVolume volume) {
        // The builder is returned unbuilt, so the caller can still set fields before building.
        return copy(volume, MGMTAPI$Volume.newBuilder());
    }

    static VOLUMECONFIGURATION$VolumeConfiguration toVolumeConfiguration(MGMTAPI$CreateVolumeRequest request) {
        // Only those fields of the create request that match a configuration field by name or
        // number, with the same shape, end up in the configuration.
        return convert(request, VOLUMECONFIGURATION$VolumeConfiguration.getDefaultInstance());
    }

    static GlobalTypes$AccessControlList convertFromApi(MGMTAPI$AccessControlList acl) {
        // Entries of repeated ACL fields are converted one by one; an enum entry with no
        // counterpart is left out of the list.
        return convert(acl, GlobalTypes$AccessControlList.getDefaultInstance());
    }

    static LABEL$Label convertFromApi(MGMTAPI$Label label) {
        return convert(label, LABEL$Label.getDefaultInstance());
    }

    static POLICIESDATAMODEL$XAttr convertFromApi(MGMTAPI$XAttr xattr) {
        // An XAttr crosses sides in both directions through the same copy, so a round trip keeps
        // only the fields that exist with the same shape on both sides.
        return convert(xattr, POLICIESDATAMODEL$XAttr.getDefaultInstance());
    }

    static MGMTAPI$XAttr convertToApi(POLICIESDATAMODEL$XAttr xattr) {
        return convert(xattr, MGMTAPI$XAttr.getDefaultInstance());
    }

    // ---- maintenance tasks

    static MAINTENANCEAPI$TaskType toMaintenanceTaskType(MGMTAPI$TaskType type) {
        // The result is null when the maintenance enum has no value of the same name or number.
        return convertEnum(type, MAINTENANCEAPI$TaskType.class);
    }

    static MAINTENANCEAPI$TaskPriority toMaintenanceTaskPriority(MGMTAPI$TaskPriority priority) {
        return convertEnum(priority, MAINTENANCEAPI$TaskPriority.class);
    }

    static MGMTAPI$TaskState taskStateToApi(MAINTENANCEAPI$TaskState state) {
        // The task state maps by name first; a state the API enum lacks in both name and number
        // comes back as null.
        return convertEnum(state, MGMTAPI$TaskState.class);
    }

    static MAINTENANCEAPI$RebalanceSettings toMaintenanceRebalanceSettings(MGMTAPI$RebalanceSettings settings) {
        // Settings are copied field by field, and any setting the maintenance message lacks is
        // dropped without error. The same holds for the other settings converters below.
        return convert(settings, MAINTENANCEAPI$RebalanceSettings.getDefaultInstance());
    }

    static MAINTENANCEAPI$ScrubSettings toMaintenanceScrubSettings(MGMTAPI$ScrubSettings settings) {
        return convert(settings, MAINTENANCEAPI$ScrubSettings.getDefaultInstance());
    }

    static MAINTENANCEAPI$CatchUpSettings toMaintenanceCatchUpSettings(MGMTAPI$CatchUpSettings settings) {
        return convert(settings, MAINTENANCEAPI$CatchUpSettings.getDefaultInstance());
    }

    static MAINTENANCEAPI$MakeDeviceSettings toMaintenanceMakeDeviceSettings(MGMTAPI$MakeDeviceSettings settings) {
        return convert(settings, MAINTENANCEAPI$MakeDeviceSettings.getDefaultInstance());
    }

    static MAINTENANCEAPI$CopyFilesSettings toMaintenanceCopyFilesSettings(MGMTAPI$CopyFilesSettings settings) {
        return convert(settings, MAINTENANCEAPI$CopyFilesSettings.getDefaultInstance());
    }

    static MAINTENANCEAPI$DeleteFilesSettings convertFromApi(MGMTAPI$DeleteFilesSettings settings) {
        return convert(settings, MAINTENANCEAPI$DeleteFilesSettings.getDefaultInstance());
    }

    /**
     * The task list query of the API in the form the maintenance service filters by: the subtasks
     * of by_parent_task_id, only running tasks for only_processing (when no states are named).
     * The maintenance service lists oldest first; for a newest-first list the batch limit and
     * cursor are left to the caller, which reverses the whole list (see ManagementSessionImpl).
     */
    static MAINTENANCEAPI$GetTasksRequest toMaintenanceGetTaskListRequest(MGMTAPI$GetTaskListRequest request) {
        // Task ids are copied first; by_parent_task_id later appends to this same list.
        MAINTENANCEAPI$GetTasksRequest$Builder builder = MAINTENANCEAPI$GetTasksRequest.newBuilder()
                .addAllRestrictToTaskId(request.getTaskIdList());
        // Only one task type can be requested. The has check keeps an unset type from turning into
        // a filter on the enum's default value.
        if (request.hasTaskType()) {
            builder.addRestrictToTaskType(toMaintenanceTaskType(request.getTaskType()));
        }
        for (Object state : request.getTaskStateList()) {
            // Each state is mapped by name, else by number, in the order given.
            builder.addRestrictToTaskState(convertEnum((MGMTAPI$TaskState) state, MAINTENANCEAPI$TaskState.class));
        }
        // An explicit state list wins over only_processing. For example, with states [FAILED] and
        // only_processing set, only FAILED is requested; RUNNING is added only when the list is
        // empty.
        if (request.getOnlyProcessing() && request.getTaskStateCount() == 0) {
            builder.addRestrictToTaskState(MAINTENANCEAPI$TaskState.RUNNING);
        }
        // This level can be overwritten by the parent check that follows.
        if (request.getOnlyRootTasks()) {
            builder.setRestrictToTaskLevel(MAINTENANCEAPI$GetTasksRequest$TaskLevel.ROOT_TASKS_ONLY);
        }
        // This check comes after only_root_tasks, so when both are given SUB_TASKS_ONLY wins. The
        // parent id is added to restrict_to_task_id next to any ids listed in task_id.
        if (request.hasByParentTaskId()) {
            builder.setRestrictToTaskLevel(MAINTENANCEAPI$GetTasksRequest$TaskLevel.SUB_TASKS_ONLY)
                    .addRestrictToTaskId(request.getByParentTaskId());
        }
        // The limit passes through only for oldest-first lists; without oldest_tasks_first, a
        // task_count_limit of 50 is not sent at all.
        if (request.getOldestTasksFirst() && request.hasTaskCountLimit()) {
            builder.setTaskBatchSizeLimit(request.getTaskCountLimit());
        }
        // The cursor follows the same rule as the limit and is sent only for oldest-first lists.
        if (request.getOldestTasksFirst() && request.hasStartAtKey()) {
            builder.setTaskBatchCursor(request.getStartAtKey());
        }
        return builder.build();
    }

    static MGMTAPI$Task toApiTask(MAINTENANCEAPI$TaskInfo task) {
        // Fields are copied first. The scopes are then read again, because the API keeps only
        // volume scopes, as a flat list of ids.
        MGMTAPI$Task$Builder builder = copy(task, MGMTAPI$Task.newBuilder());
        for (MAINTENANCEAPI$SubjectList scope : task.getScopeList()) {
            // Only VOLUME scopes count. Ids from several volume scopes are appended in scope
            // order, and scopes of other types are ignored.
            if (scope.getType() == MAINTENANCEAPI$SubjectList$Type.VOLUME) {
                builder.addAllRestrictToVolumes(scope.getSubjectIdList());
            }
        }
        // buildPartial, so a task that lacks required fields is still returned.
        return builder.buildPartial();
    }

    // ---- alerts and rules

    static AUTOMATION$GetActiveAlertsRequest convertFromApi(MGMTAPI$GetFiringRulesRequest request) {
        // Request fields are matched to the alert service request by name, else by number.
        return convert(request, AUTOMATION$GetActiveAlertsRequest.getDefaultInstance());
    }

    static MGMTAPI$AlertSeverity toApiSeverity(AUTOMATION$AlertSeverity severity) {
        // The severity maps by value name, else number; the result is null when the API enum has
        // neither.
        return convertEnum(severity, MGMTAPI$AlertSeverity.class);
    }

    static MGMTAPI$AlertState toApiAlertState(AUTOMATION$AlertState state) {
        return convertEnum(state, MGMTAPI$AlertState.class);
    }

    static AUTOMATION$AlertConfiguration alertConfigurationFromApi(MGMTAPI$AlertConfiguration config) {
        return convert(config, AUTOMATION$AlertConfiguration.getDefaultInstance());
    }

    static AUTOMATION$RestrictTime toRestrictTime(MGMTAPI$RestrictTime restrictTime) {
        return convert(restrictTime, AUTOMATION$RestrictTime.getDefaultInstance());
    }

    static AUTOMATION$IndividualAction$ActionType actionTypeFromApi(MGMTAPI$RuleAction$ActionType type) {
        // The action type maps by value name, else number; the result is null when the automation
        // enum has neither.
        return convertEnum(type, AUTOMATION$IndividualAction$ActionType.class);
    }

    /** A rule with its alert settings flattened and each notify action as one rule action. */
    static MGMTAPI$RuleConfiguration ruleToApi(AUTOMATION$RuleDescriptor rule) {
        // This starts from an empty builder instead of copy, so only the identifier, the flattened
        // alert settings and the actions are carried over.
        MGMTAPI$RuleConfiguration$Builder builder = MGMTAPI$RuleConfiguration.newBuilder()
                .setRuleIdentifier(rule.getRuleIdentifier());
        // Without an alert config, alert_after_seconds, enabled and restrict_time stay unset. With
        // one, each is set only when it is present there.
        if (rule.hasAlertConfig()) {
            AUTOMATION$AlertConfiguration alert = rule.getAlertConfig();
            if (alert.hasAlertAfterSeconds()) {
                builder.setAlertAfterSeconds(alert.getAlertAfterSeconds());
            }
            if (alert.hasEnabled()) {
                builder.setEnabled(alert.getEnabled());
            }
            if (alert.hasRestrictTime()) {
                // RestrictTime has matching fields on both sides, so it goes through the generic
                // convert.
                builder.setRestrictTime(convert(alert.getRestrictTime(), MGMTAPI$RestrictTime.getDefaultInstance()));
            }
        }
        // An unset obsolete_actions yields the default message with no actions, so the loop then
        // runs zero times.
        for (AUTOMATION$IndividualAction action : rule.getObsoleteActions().getObsoleteActionList()) {
            // Each action becomes one rule action. For an action without a notify config,
            // getNotifyConfig returns the empty default, so no addresses are added.
            builder.addObsoleteActions(MGMTAPI$RuleAction.newBuilder()
                    .setActionType(convertEnum(action.getActionType(), MGMTAPI$RuleAction$ActionType.class))
                    .addAllNotifyEmailAddress(action.getNotifyConfig().getAlertEmailAddressList()));
        }
        return builder.build();
    }
    static AUTOMATION$SignalingEntity convertFromApi(MGMTAPI$AlertQualifiers qualifiers) {
        // Qualifier fields fill the signaling entity by name, else by number.
        return convert(qualifiers, AUTOMATION$SignalingEntity.getDefaultInstance());
    }

    static NOTIFICATIONSDATAMODEL$NotificationRule notificationRuleFromApi(MGMTAPI$NotificationRule rule) {
        // Notification rules convert in both directions through the same field matching.
        return convert(rule, NOTIFICATIONSDATAMODEL$NotificationRule.getDefaultInstance());
    }

    static MGMTAPI$NotificationRule notificationRuleToApi(NOTIFICATIONSDATAMODEL$NotificationRule rule) {
        return convert(rule, MGMTAPI$NotificationRule.getDefaultInstance());
    }

    // ---- configuration

    static CONFIGURATION$GlobalConfigurationType convertFromApi(MGMTAPI$ConfigurationType type) {
        // The configuration type maps by value name, else number; the result is null when nothing
        // matches.
        return convertEnum(type, CONFIGURATION$GlobalConfigurationType.class);
    }

    static MGMTAPI$SystemConfiguration systemConfigurationToApi(GLOBALCONFIGURATION$SystemConfiguration config) {
        return convert(config, MGMTAPI$SystemConfiguration.getDefaultInstance());
    }

    static GLOBALCONFIGURATION$SystemConfiguration systemConfigurationFromApi(MGMTAPI$SystemConfiguration config) {
        // Settings are copied field by field; nested sections are rebuilt recursively and built
        // partially.
        return convert(config, GLOBALCONFIGURATION$SystemConfiguration.getDefaultInstance());
    }

    static GLOBALCONFIGURATION$SystemConfiguration convertFromApi(MGMTAPI$SystemConfiguration config) {
        // Gives the same result as systemConfigurationFromApi; the overload lets callers pick the
        // conversion by argument type.
        return systemConfigurationFromApi(config);
    }

    static GLOBALCONFIGURATION$SystemConfiguration$SmtpServerConfig convertFromApi(
            MGMTAPI$SystemConfiguration$SmtpServerConfig config) {
        // SMTP server fields are matched by name, else by number.
        return convert(config, GLOBALCONFIGURATION$SystemConfiguration$SmtpServerConfig.getDefaultInstance());
    }

    static MGMTAPI$FailureDomainConfiguration failureDomainsToApi(GLOBALCONFIGURATION$FailureDomainConfiguration config) {
        return convert(config, MGMTAPI$FailureDomainConfiguration.getDefaultInstance());
    }

    static GLOBALCONFIGURATION$FailureDomainConfiguration failureDomainsFromApi(MGMTAPI$FailureDomainConfiguration config) {
        return convert(config, GLOBALCONFIGURATION$FailureDomainConfiguration.getDefaultInstance());
    }

    static GLOBALCONFIGURATION$FailureDomainConfiguration convertFromApi(MGMTAPI$FailureDomainConfiguration config) {
        // Same as failureDomainsFromApi, reachable through the overloaded name.
        return failureDomainsFromApi(config);
    }

    static MGMTAPI$UserConfiguration userConfigurationToApi(USERDATAMODEL$UserConfiguration config) {
        return convert(config, MGMTAPI$UserConfiguration.getDefaultInstance());
    }

    static MGMTAPI$UserConfiguration convertToApi(USERDATAMODEL$UserConfiguration config) {
        // Same as userConfigurationToApi, reachable through the overloaded name.
        return userConfigurationToApi(config);
    }

    static USERDATAMODEL$UserConfiguration userConfigurationFromApi(MGMTAPI$UserConfiguration config) {
        return convert(config, USERDATAMODEL$UserConfiguration.getDefaultInstance());
    }

    static USERDATAMODEL$UserConfiguration convertFromApi(MGMTAPI$UserConfiguration config) {
        // Same as userConfigurationFromApi, reachable through the overloaded name.
        return userConfigurationFromApi(config);
    }

    static MGMTAPI$QuotaPoolConfiguration quotaPoolToApi(QUOTADATAMODEL$QuotaPool pool) {
        // Pool fields map onto the API's quota pool configuration by name, else number; repeated
        // resources are converted entry by entry.
        return convert(pool, MGMTAPI$QuotaPoolConfiguration.getDefaultInstance());
    }

    static QUOTADATAMODEL$QuotaPool convertFromApi(MGMTAPI$QuotaPoolConfiguration pool) {
        return convert(pool, QUOTADATAMODEL$QuotaPool.getDefaultInstance());
    }

    static MGMTAPI$VirtualIpGroup convertToApi(GLOBALCONFIGURATION$VirtualIpGroup group) {
        return convert(group, MGMTAPI$VirtualIpGroup.getDefaultInstance());
    }

    static GLOBALCONFIGURATION$VirtualIpGroup convertFromApi(MGMTAPI$VirtualIpGroup group) {
        // Virtual IP groups convert in both directions through the same copy.
        return convert(group, GLOBALCONFIGURATION$VirtualIpGroup.getDefaultInstance());
    }

    static MGMTAPI$GetConfigurationResponse configurationResponseToApi(
            CONFIGURATION$GetGlobalConfigurationResponse response) {
        // Whatever copy placed in rule_configuration by field number is cleared, and then each
        // rule descriptor is reshaped.
        MGMTAPI$GetConfigurationResponse$Builder builder =
                copy(response, MGMTAPI$GetConfigurationResponse.newBuilder()).clearRuleConfiguration();
        // Rules are shaped differently in the API, the other parts mirror the service's.
        for (AUTOMATION$RuleDescriptor rule : response.getRuleDescriptorList()) {
            // Rules keep the service's order, one API rule per descriptor.
            builder.addRuleConfiguration(ruleToApi(rule));
        }
        return builder.build();
    }

    static MGMTAPI$VerifyLicenseResponse$VerificationResult convertToApi(CONFIGURATION$LicenseVerificationResult result) {
        // The license result maps by value name, else number; the result is null when nothing
        // matches.
        return convertEnum(result, MGMTAPI$VerifyLicenseResponse$VerificationResult.class);
    }

    static MGMTAPI$HealthManagerStatus convertToApi(HEALTHMANAGER$HealthManagerStatus status) {
        // Status fields with a counterpart in the API message are copied; the rest are dropped.
        return convert(status, MGMTAPI$HealthManagerStatus.getDefaultInstance());
    }

    static HEALTHMANAGER$GetDeviceGroupsRequest convertFromApi(MGMTAPI$GetDeviceGroupsRequest request) {
        return convert(request, HEALTHMANAGER$GetDeviceGroupsRequest.getDefaultInstance());
    }

    static MGMTAPI$GetDeviceGroupsResponse convertToApi(HEALTHMANAGER$GetDeviceGroupsResponse response) {
        // The device groups in the response are rebuilt recursively in the API's types.
        return convert(response, MGMTAPI$GetDeviceGroupsResponse.getDefaultInstance());
    }

    // ---- users

    static MGMTAPI$UserRole convertUserRoleToApi(USERDATAMODEL$UserRole role) {
        // The role maps by value name, else number; the result is null when nothing matches.
        return convertEnum(role, MGMTAPI$UserRole.class);
    }

    static MGMTAPI$UserDatabase convertUserDatabaseToApi(USERMGMT$UserDatabase database) {
        return convertEnum(database, MGMTAPI$UserDatabase.class);
    }

    static USERMGMT$CreateUserRequest convertFromApi(MGMTAPI$CreateUserRequest request) {
        // User-management request fields are filled from the API request's fields of the same
        // name, else the same number.
        return convert(request, USERMGMT$CreateUserRequest.getDefaultInstance());
    }

    static USERMGMT$UpdateUserRequest convertFromApi(MGMTAPI$UpdateUserRequest request) {
        return convert(request, USERMGMT$UpdateUserRequest.getDefaultInstance());
    }

    static USERMGMT$CreateAccessKeyCredentialsRequest convertFromApi(MGMTAPI$CreateAccessKeyCredentialsRequest request) {
        return convert(request, USERMGMT$CreateAccessKeyCredentialsRequest.getDefaultInstance());
    }

    static MGMTAPI$CreateAccessKeyCredentialsResponse convertToApi(USERMGMT$CreateAccessKeyCredentialsResponse response) {
        // The response's present fields are copied; fields without a counterpart in the API
        // response are dropped.
        return convert(response, MGMTAPI$CreateAccessKeyCredentialsResponse.getDefaultInstance());
    }

    static USERMGMT$DeleteAccessKeyCredentialsRequest convertFromApi(MGMTAPI$DeleteAccessKeyCredentialsRequest request) {
        return convert(request, USERMGMT$DeleteAccessKeyCredentialsRequest.getDefaultInstance());
    }

    static USERMGMT$ImportAccessKeysRequest convertFromApi(MGMTAPI$ImportAccessKeysRequest request) {
        // The imported keys list is converted entry by entry through the recursive copy.
        return convert(request, USERMGMT$ImportAccessKeysRequest.getDefaultInstance());
    }

    // ---- certificates

    static MGMTAPI$CertificateAuthority convertToApi(CERTIFICATE$CertificateAuthority ca) {
        // Certificate messages are copied toward the API; nested subjects and records are rebuilt
        // recursively.
        return convert(ca, MGMTAPI$CertificateAuthority.getDefaultInstance());
    }

    static MGMTAPI$CertificateRecord convertToApi(CERTIFICATE$CertificateRecord record) {
        return convert(record, MGMTAPI$CertificateRecord.getDefaultInstance());
    }

    static MGMTAPI$Certificate convertToApi(CERTIFICATE$Certificate certificate) {
        return convert(certificate, MGMTAPI$Certificate.getDefaultInstance());
    }

    static MGMTAPI$CsrState convertToApi(CERTIFICATE$CsrState state) {
        // The CSR state maps by value name, else number; the result is null when nothing matches.
        return convertEnum(state, MGMTAPI$CsrState.class);
    }

    static MGMTAPI$AddCertificateResponse convertToApi(CERTIFICATE$AddCertificateResponse response) {
        return convert(response, MGMTAPI$AddCertificateResponse.getDefaultInstance());
    }

    static MGMTAPI$CertificateSubject convertToApi(CERTIFICATE$CertificateSubject subject) {
        return convert(subject, MGMTAPI$CertificateSubject.getDefaultInstance());
    }

    static CERTIFICATE$CertificateSubject convertFromApi(MGMTAPI$CertificateSubject subject) {
        // The subject converts in both directions through the same field matching.
        return convert(subject, CERTIFICATE$CertificateSubject.getDefaultInstance());
    }

    // ---- tenants, accounting, quota

    static MGMTAPI$TenantDomainConfiguration convertToApi(TENANT$Tenant tenant) {
        // Tenant fields map onto the API's tenant domain configuration by name, else number, in
        // both directions.
        return convert(tenant, MGMTAPI$TenantDomainConfiguration.getDefaultInstance());
    }

    static TENANT$Tenant convertFromApi(MGMTAPI$TenantDomainConfiguration tenant) {
        return convert(tenant, TENANT$Tenant.getDefaultInstance());
    }

    static ACCOUNTING$Entity toAccountingEntity(MGMTAPI$ConsumingEntity entity) {
        // An API consuming entity becomes the accounting service's entity; fields without a
        // counterpart are dropped.
        return convert(entity, ACCOUNTING$Entity.getDefaultInstance());
    }

    static MGMTAPI$EntityUsage convertToApi(ACCOUNTING$GetAccountingResponse$EntityUsage usage) {
        return convert(usage, MGMTAPI$EntityUsage.getDefaultInstance());
    }

    static ACCOUNTING$GetTopConsumerRequest convertFromApi(MGMTAPI$GetTopCapacityConsumerRequest request) {
        return convert(request, ACCOUNTING$GetTopConsumerRequest.getDefaultInstance());
    }

    static MGMTAPI$GetTopCapacityConsumerResponse convertToApi(ACCOUNTING$GetTopConsumerResponse response) {
        // Top-consumer results are rebuilt entry by entry in the API's types.
        return convert(response, MGMTAPI$GetTopCapacityConsumerResponse.getDefaultInstance());
    }

    static QUOTADATAMODEL$ConsumingEntity toQuotaEntity(MGMTAPI$ConsumingEntity entity) {
        // The same API entity can also convert to the quota model's entity, matched by name, else
        // number.
        return convert(entity, QUOTADATAMODEL$ConsumingEntity.getDefaultInstance());
    }

    static MGMTAPI$ConsumingEntity convertToApi(QUOTADATAMODEL$ConsumingEntity entity) {
        return convert(entity, MGMTAPI$ConsumingEntity.getDefaultInstance());
    }

    static QUOTADATAMODEL$Resource$Unit convertFromApi(MGMTAPI$Resource$Type type) {
        // The API resource type and the quota unit are both enums, mapped by value name, else
        // number; the result is null when none matches.
        return convertEnum(type, QUOTADATAMODEL$Resource$Unit.class);
    }

    static MGMTAPI$Resource$Type convertToApi(QUOTADATAMODEL$Resource$Unit unit) {
        return convertEnum(unit, MGMTAPI$Resource$Type.class);
    }

    static MGMTAPI$Resource convertToApi(QUOTADATAMODEL$Resource resource) {
        // The resource's unit field goes through the same enum rule inside copy.
        return convert(resource, MGMTAPI$Resource.getDefaultInstance());
    }

    /** A pool's usage of one resource as an API quota with one consumer, limit and usage. */
    static MGMTAPI$Quota convertToApi(QUOTADATAMODEL$QuotaResourceUsage usage) {
        // setId always runs, so an unset quota_pool_id yields the field's default value in the API
        // quota.
        MGMTAPI$Quota$Builder builder = MGMTAPI$Quota.newBuilder().setId(usage.getQuotaPoolId());
        // Consumer, limit and current usage each add at most one entry, and a part that is absent
        // leaves its list empty.
        if (usage.hasConsumingEntity()) {
            builder.addConsumer(convertToApi(usage.getConsumingEntity()));
        }
        if (usage.hasLimit()) {
            builder.addLimits(convertToApi(usage.getLimit()));
        }
        if (usage.hasCurrentUsage()) {
            builder.addCurrentUsage(convertToApi(usage.getCurrentUsage()));
        }
        return builder.build();
    }

    /** A quota as the pool of its first consumer with its limits. */
    static QUOTADATAMODEL$QuotaPool toQuotaPool(MGMTAPI$Quota quota) {
        QUOTADATAMODEL$QuotaPool$Builder builder = QUOTADATAMODEL$QuotaPool.newBuilder();
        // The pool id is set only when the quota has one, so an unset id stays unset here.
        if (quota.hasId()) {
            builder.setQuotaPoolId(quota.getId());
        }
        // Only the first consumer is used: with consumers [A, B] the pool is assigned A, and B is
        // not carried over.
        if (quota.getConsumerCount() > 0) {
            builder.setAssignedEntity(toQuotaEntity(quota.getConsumer(0)));
        }
        // Each limit is converted generically, and its unit is mapped by enum name, else number,
        // inside copy.
        for (MGMTAPI$Resource limit : quota.getLimitsList()) {
            builder.addQuota(convert(limit, QUOTADATAMODEL$Resource.getDefaultInstance()));
        }
        return builder.build();
    }

    // ---- audit log

    static DIRREGISTRY$GetAuditLogRequest toAuditLogRequest(MGMTAPI$GetAuditLogRequest request) {
        // Audit log request fields are matched to the registry request by name, else by number.
        return convert(request, DIRREGISTRY$GetAuditLogRequest.getDefaultInstance());
    }

    static MGMTAPI$AuditEvent fromAuditEvent(DIRDATAMODEL$AuditEvent event) {
        // Audit events are copied field by field into the API event.
        return convert(event, MGMTAPI$AuditEvent.getDefaultInstance());
    }

    static DIRREGISTRY$GetLatestEventRequest convertFromApi(MGMTAPI$GetLatestEventRequest request) {
        return convert(request, DIRREGISTRY$GetLatestEventRequest.getDefaultInstance());
    }

    // ---- responses copied field by field (same names and numbers)

    static MGMTAPI$GetLatestEventResponse convertToApi(DIRREGISTRY$GetLatestEventResponse response) {
        // Each response below is copied field by field, and nested messages are rebuilt
        // recursively in the API's types.
        return convert(response, MGMTAPI$GetLatestEventResponse.getDefaultInstance());
    }

    static MGMTAPI$GetPolicyRuleSetsResponse convertToApi(POLICIES$GetPolicyRuleSetsResponse response) {
        return convert(response, MGMTAPI$GetPolicyRuleSetsResponse.getDefaultInstance());
    }

    static MGMTAPI$GetPolicyRulesResponse convertToApi(POLICIES$GetPolicyRulesResponse response) {
        return convert(response, MGMTAPI$GetPolicyRulesResponse.getDefaultInstance());
    }

    static MGMTAPI$CreatePolicyRuleResponse convertToApi(POLICIES$CreatePolicyRuleResponse response) {
        return convert(response, MGMTAPI$CreatePolicyRuleResponse.getDefaultInstance());
    }

    static MGMTAPI$UpdatePolicyRulesResponse convertToApi(POLICIES$UpdatePolicyRulesResponse response) {
        return convert(response, MGMTAPI$UpdatePolicyRulesResponse.getDefaultInstance());
    }

    static MGMTAPI$DeletePolicyRulesResponse convertToApi(POLICIES$DeletePolicyRulesResponse response) {
        return convert(response, MGMTAPI$DeletePolicyRulesResponse.getDefaultInstance());
    }

    static MGMTAPI$CreatePolicyRuleSetResponse convertToApi(POLICIES$CreatePolicyRuleSetResponse response) {
        return convert(response, MGMTAPI$CreatePolicyRuleSetResponse.getDefaultInstance());
    }

    static MGMTAPI$ChangePolicyRulePriorityResponse convertToApi(POLICIES$ChangePolicyRulePriorityResponse response) {
        return convert(response, MGMTAPI$ChangePolicyRulePriorityResponse.getDefaultInstance());
    }

    static MGMTAPI$GetPolicyPresetsResponse convertToApi(POLICIES$GetPolicyPresetsResponse response) {
        return convert(response, MGMTAPI$GetPolicyPresetsResponse.getDefaultInstance());
    }

    // ---- policies

    static POLICIES$GetPolicyRuleSetsRequest convertFromApi(MGMTAPI$GetPolicyRuleSetsRequest request) {
        // Each policy request below is converted the same way, toward the policy service.
        return convert(request, POLICIES$GetPolicyRuleSetsRequest.getDefaultInstance());
    }

    static POLICIES$GetPolicyRulesRequest convertFromApi(MGMTAPI$GetPolicyRulesRequest request) {
        return convert(request, POLICIES$GetPolicyRulesRequest.getDefaultInstance());
    }

    static POLICIES$CreatePolicyRuleRequest convertFromApi(MGMTAPI$CreatePolicyRuleRequest request) {
        return convert(request, POLICIES$CreatePolicyRuleRequest.getDefaultInstance());
    }

    static POLICIES$UpdatePolicyRulesRequest convertFromApi(MGMTAPI$UpdatePolicyRulesRequest request) {
        return convert(request, POLICIES$UpdatePolicyRulesRequest.getDefaultInstance());
    }

    static POLICIES$DeletePolicyRulesRequest convertFromApi(MGMTAPI$DeletePolicyRulesRequest request) {
        return convert(request, POLICIES$DeletePolicyRulesRequest.getDefaultInstance());
    }

    static POLICIES$CreatePolicyRuleSetRequest convertFromApi(MGMTAPI$CreatePolicyRuleSetRequest request) {
        return convert(request, POLICIES$CreatePolicyRuleSetRequest.getDefaultInstance());
    }

    static POLICIES$ChangePolicyRulePriorityRequest convertFromApi(MGMTAPI$ChangePolicyRulePriorityRequest request) {
        return convert(request, POLICIES$ChangePolicyRulePriorityRequest.getDefaultInstance());
    }

    static POLICIES$GetPolicyPresetsRequest convertFromApi(MGMTAPI$GetPolicyPresetsRequest request) {
        return convert(request, POLICIES$GetPolicyPresetsRequest.getDefaultInstance());
    }

    // ---- key store

    static KEYSTORE$CreateNewUserKeystoreSlotRequest convertFromApi(MGMTAPI$CreateNewUserKeystoreSlotRequest request) {
        // The key store requests and responses below all go through convert: fields are matched by
        // name, else number, and results are built partially.
        return convert(request, KEYSTORE$CreateNewUserKeystoreSlotRequest.getDefaultInstance());
    }

    static MGMTAPI$CreateNewUserKeystoreSlotResponse convertToApi(KEYSTORE$CreateNewUserKeystoreSlotResponse response) {
        return convert(response, MGMTAPI$CreateNewUserKeystoreSlotResponse.getDefaultInstance());
    }

    static KEYSTORE$RemoveKeystoreSlotRequest convertFromApi(MGMTAPI$RemoveKeystoreSlotRequest request) {
        return convert(request, KEYSTORE$RemoveKeystoreSlotRequest.getDefaultInstance());
    }

    static KEYSTORE$SetEncryptedVolumeKeyRequest convertFromApi(MGMTAPI$SetEncryptedVolumeKeyRequest request) {
        return convert(request, KEYSTORE$SetEncryptedVolumeKeyRequest.getDefaultInstance());
    }

    static KEYSTORE$UnlockMasterKeystoreSlotRequest convertFromApi(MGMTAPI$UnlockMasterKeystoreSlotRequest request) {
        return convert(request, KEYSTORE$UnlockMasterKeystoreSlotRequest.getDefaultInstance());
    }

    static KEYSTORE$CreateMasterKeystoreSlotRequest convertFromApi(MGMTAPI$CreateMasterKeystoreSlotRequest request) {
        return convert(request, KEYSTORE$CreateMasterKeystoreSlotRequest.getDefaultInstance());
    }

    static MGMTAPI$CreateMasterKeystoreSlotResponse convertToApi(KEYSTORE$CreateMasterKeystoreSlotResponse response) {
        return convert(response, MGMTAPI$CreateMasterKeystoreSlotResponse.getDefaultInstance());
    }

    static KEYSTORE$GetDefaultKeyStoreSlotParamsRequest convertFromApi(MGMTAPI$GetDefaultKeyStoreSlotParamsRequest request) {
        return convert(request, KEYSTORE$GetDefaultKeyStoreSlotParamsRequest.getDefaultInstance());
    }

    static MGMTAPI$GetDefaultKeyStoreSlotParamsResponse convertToApi(KEYSTORE$GetDefaultKeyStoreSlotParamsResponse response) {
        return convert(response, MGMTAPI$GetDefaultKeyStoreSlotParamsResponse.getDefaultInstance());
    }

    static KEYSTORE$GetKeyStoreSlotWithoutHashRequest convertFromApi(MGMTAPI$GetKeyStoreSlotWithoutHashRequest request) {
        return convert(request, KEYSTORE$GetKeyStoreSlotWithoutHashRequest.getDefaultInstance());
    }

    static MGMTAPI$GetKeyStoreSlotWithoutHashResponse convertToApi(KEYSTORE$GetKeyStoreSlotWithoutHashResponse response) {
        return convert(response, MGMTAPI$GetKeyStoreSlotWithoutHashResponse.getDefaultInstance());
    }

    static KEYSTORE$GetAddKeySlotDataRequest convertFromApi(MGMTAPI$GetAddKeySlotDataRequest request) {
        return convert(request, KEYSTORE$GetAddKeySlotDataRequest.getDefaultInstance());
    }

    static MGMTAPI$GetAddKeySlotDataResponse convertToApi(KEYSTORE$GetAddKeySlotDataResponse response) {
        return convert(response, MGMTAPI$GetAddKeySlotDataResponse.getDefaultInstance());
    }

    static KEYSTORE$GetEncryptedVolumeKeyRequest convertFromApi(MGMTAPI$GetEncryptedVolumeKeyRequest request) {
        return convert(request, KEYSTORE$GetEncryptedVolumeKeyRequest.getDefaultInstance());
    }

    static MGMTAPI$GetEncryptedVolumeKeyResponse convertToApi(KEYSTORE$GetEncryptedVolumeKeyResponse response) {
        return convert(response, MGMTAPI$GetEncryptedVolumeKeyResponse.getDefaultInstance());
    }

    static KEYSTORE$GetEncryptStatusRequest convertFromApi(MGMTAPI$GetEncryptStatusRequest request) {
        return convert(request, KEYSTORE$GetEncryptStatusRequest.getDefaultInstance());
    }

    static MGMTAPI$GetEncryptStatusResponse convertToApi(KEYSTORE$GetEncryptStatusResponse response) {
        return convert(response, MGMTAPI$GetEncryptStatusResponse.getDefaultInstance());
    }

    static KEYSTORE$GetMasterKeystoreSlotsRequest convertFromApi(MGMTAPI$GetMasterKeystoreSlotsRequest request) {
        return convert(request, KEYSTORE$GetMasterKeystoreSlotsRequest.getDefaultInstance());
    }

    static MGMTAPI$GetMasterKeystoreSlotsResponse convertToApi(KEYSTORE$GetMasterKeystoreSlotsResponse response) {
        return convert(response, MGMTAPI$GetMasterKeystoreSlotsResponse.getDefaultInstance());
    }

    static KEYSTORE$RemoveMasterKeystoreSlotRequest convertFromApi(MGMTAPI$RemoveMasterKeystoreSlotRequest request) {
        return convert(request, KEYSTORE$RemoveMasterKeystoreSlotRequest.getDefaultInstance());
    }

    // ---- files and network test

    /** The dump in protobuf text form. */
    static String convertToApi(MRCMANAGEMENT$FileMetadataDump dump) {
        // The dump is printed as protobuf text instead of being converted to an API message, so no
        // field mapping takes place and no field is dropped.
        return TextFormat.printer().printToString(dump);
    }

    static MGMTAPI$GetNetworkTestResultResponse convertToApi(NETWORKTESTMGMT$GetNetworkTestResultResponse response) {
        // The network test result is copied into the API response by the generic field matching.
        return convert(response, MGMTAPI$GetNetworkTestResultResponse.getDefaultInstance());
    }
}
