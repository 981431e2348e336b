/*
 * Holds the fixed registry that maps each request task type to the generator that handles it. The
 * map is built once at class initialization, keyed by each generator's getTaskType, and wrapped
 * unmodifiable. The static methods read it to find a generator, to test support, to list the types
 * a request may expand into, and to pick the first task type.
 */
package com.peldavik.maintenance.tasks;

import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * The global collection of {@link TaskGenerator}.
 */
public abstract class TaskGenerators {

    /**
     * The private constructor and the abstract modifier keep the class from being instantiated; it
     * has only static members.
     */
    private TaskGenerators() {
    }

    /**
     * The configured task generators.
     */
    final static Map generators =
            createGenerators();

    public static TaskGenerator generatorFor(MAINTENANCEDATAMODEL$TaskType taskType) {
        // With assertions disabled, an unknown type is not reported here, and the map lookup
        // returns null instead.
        assert isSupported(taskType) : "Unknown metatask: " + taskType;
        return (TaskGenerator) generators.get(taskType);
    }

    /**
     * Whether the given task coordination type is supported.
     */
    public static boolean isSupported(
            MAINTENANCEDATAMODEL$TaskType taskType) {
        return generators.containsKey(taskType);
    }

    /**
     * The queue types supported by the provided coordinated task type.
     */
    public static Collection supportedTypesOf(MAINTENANCEDATAMODEL$TaskType taskType) {
        // Precondition: taskType must be registered. Otherwise get returns null, and the call
        // throws NullPointerException.
        return ((TaskGenerator) generators.get(taskType)).getSupportedTypes();
    }

    /**
     * The first task type of this registry.
     */
    public static MAINTENANCEDATAMODEL$TaskType firstTaskType() {
        // EnumMap iterates its keys in enum declaration order, so this returns the registered type
        // with the lowest ordinal, not the first one registered.
        return (MAINTENANCEDATAMODEL$TaskType) generators.keySet().iterator().next();
    }

    private static Map createGenerators() {
        // This one instance is both registered under its own type and handed to
        // EnforcePlacementTasks, so both share the same object.
        EnforceFilePlacementTasks enforceFilePlacementTasks = new EnforceFilePlacementTasks();
        Map result = new EnumMap<>(MAINTENANCEDATAMODEL$TaskType.class);
        register(new AnalyzeVolumesTaskGenerator(), result);
        register(new CatchUpDataTaskGenerator(), result);
        register(new CatchUpMetadataTaskGenerator(), result);
        register(new CatchUpTaskGenerator(), result);
        register(new CheckFilesInVolumesTaskGenerator(), result);
        register(new CleanupTaskGenerator(), result);
        register(new CopyFilesBatchTaskGenerator(), result);
        register(new DeleteFilesInVolumesTaskGenerator(), result);
        register(new DrainDeviceTasks(), result);
        register(enforceFilePlacementTasks, result);
        register(new EnforcePlacementTasks(enforceFilePlacementTasks), result);
        register(new EraseSnapshotsTasks(), result);
        register(new EraseVolumesTasks(), result);
        register(new FstrimTasks(), result);
        register(new MakeDeviceGenerator(), result);
        register(new ObsoleteRemoveDeviceGenerator(), result);
        register(new ReaccountVolumesGenerator(), result);
        register(new RebalanceDataDevicesGenerator(), result);
        register(new RebalanceMetadataGenerator(), result);
        register(new RegenerateDeviceGenerator(), result);
        register(new ReleaseRolloutGenerator(), result);
        register(new RetentionCleanupGenerator(), result);
        register(new ScrubGenerator(), result);
        register(new UpdateVolumesGenerator(), result);
        return Collections.unmodifiableMap(result);
    }

    private static void register(TaskGenerator generator,
            Map result) {
        // A later generator with the same task type replaces an earlier one in the map.
        result.put(generator.getTaskType(), generator);
    }
}
