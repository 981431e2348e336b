/*
 * Stores a file with two segments on a single metadata device and a stubbed device registry, then
 * checks how replica changes and device states turn into placement corrections. The first segment
 * is one three-way replicated stripe on 11, 12 and 13. The second segment starts at 128 MiB, is
 * Reed-Solomon 2+1, and has one device per stripe on 21, 22 and 23. Each test picks device states
 * through devices(), builds the volume through volumeWithOneFile, and reads corrections through
 * check() and assertStripe(); the @AfterEach method shuts the device down. TaggedPolicies reads
 * requiredTags each time it creates a segment layout, so a test must set that field before
 * building the context.
 */
package com.peldavik.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.peldavik.common.capability.CapabilityIssuer;
import com.peldavik.common.capability.StaticSharedSecretSource;
import com.peldavik.common.devices.DeviceBuilder;
import com.peldavik.common.devices.DeviceIndex;
import com.peldavik.common.devices.DeviceInfo;
import com.peldavik.common.devices.DeviceRegistry;
import com.peldavik.common.devices.DeviceTable;
import com.peldavik.database.config.DeviceOptions;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.metadata.attributes.IsolationMode;
import com.peldavik.metadata.attributes.MetadataDevices;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.attributes.VolumeManager;
import com.peldavik.metadata.attributes.VolumeMetadataStore;
import com.peldavik.metadata.attributes.backend.VolumeStore;
import com.peldavik.metadata.layout.FileCreateRequest;
import com.peldavik.metadata.layout.FileLayoutFactory;
import com.peldavik.metadata.layout.FilePlacementEngine;
import com.peldavik.metadata.layout.PlacementContext2;
import com.peldavik.metadata.layout.PlacementRecorder;
import com.peldavik.metadata.policy.PolicyListener;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.FILEDATAMODEL$DistributionSchema;
import com.peldavik.proto.FILEDATAMODEL$DistributionSchema$CodingMethod;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;
import com.peldavik.proto.FILEDATAMODEL$ReplicaSet;
import com.peldavik.proto.GlobalTypes$AccessControlList;
import com.peldavik.proto.MRCDATAMODEL$FileLayout;
import com.peldavik.proto.MRCDATAMODEL$ReplicaSet;
import com.peldavik.proto.MRCDATAMODEL$Segment;
import com.peldavik.proto.MRCDATAMODEL$StorageLayout;
import com.peldavik.proto.MRCMANAGEMENT$Condition;
import com.peldavik.proto.MRCMANAGEMENT$ReplicaCorrection;
import com.peldavik.proto.MRCMANAGEMENT$ReplicaCorrection$Action;
import com.peldavik.proto.MRCMANAGEMENT$StorageFileCorrections;
import com.peldavik.proto.VOLUMECONFIGURATION$DeviceTags;
import com.peldavik.proto.VOLUMECONFIGURATION$PlacementConfiguration;
import com.peldavik.replication.DeviceId;
import com.peldavik.replication.ReplicaDevice;
import com.peldavik.replication.ReplicaDeviceFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Replica set changes of a file (addReplica, removeReplica) are stored, and the placement check
 * answers per stripe the corrections (ADD, DELETE, METADATA_DELETE) that the placement enforcement
 * runs, for a replicated first segment (one stripe of three) and an erasure-coded 2+1 one.
 */
class ReplicaSetCorrectionTest {
    /**
     * Volume id and uuid of the test volume, named by every context call.
     */
    static final ByteString VOLUME = ByteString.copyFromUtf8("v1");
    /**
     * 128 << 20 = 134217728 bytes, or 128 MiB. It is both the length of the replicated first
     * segment and the start offset of the erasure-coded one, which runs for 2 × 128 MiB.
     */
    static final long EC_OFFSET = 128L << 20;
    /**
     * Layout of every segment after the first: replication factor 1 with Reed-Solomon coding over
     * 2 data stripes and 1 code stripe. The result is three stripes, each on one device.
     */
    static final MRCDATAMODEL$StorageLayout EC = MRCDATAMODEL$StorageLayout.newBuilder().setReplicationFactor(1)
            .setDistribution(FILEDATAMODEL$DistributionSchema.newBuilder()
                    .setCodingMethod(FILEDATAMODEL$DistributionSchema$CodingMethod.REED_SOLOMON)
                    .setDataStripeCount(2).setCodeStripeCount(1)).build();

    @TempDir
    Path dir;
    ReplicaDevice device;
    /**
     * Id that the session handed out for the file "f", used in every addReplica, removeReplica and
     * catch-up call.
     */
    long fileId;
    /**
     * Empty by default, so every device qualifies. devicesThePolicyNoLongerAdmitsAreReplaced sets
     * it to "ssd" before building the context.
     */
    List<String> requiredTags = List.of();

    /** The policy of every file: the placement asks for the required tags; no recoding. */
    class TaggedPolicies extends FileLayoutFactory {
        /**
         * The first segment follows the file's own storage layout (replication factor 3, no
         * coding, as set in volumeWithOneFile), and every later segment uses EC. Both require the
         * tags currently in requiredTags.
         */
        @Override
        public PlacementContext2 createSegmentLayout(VolumeMetadataStore store, FileMetadataRecord file,
                PolicyListener listener, boolean firstSegment, long length, MRCDATAMODEL$Segment previousSegment) {
            return createLayoutFromStorageLayout(firstSegment ? file.getStorageLayout() : EC, length,
                    VOLUMECONFIGURATION$PlacementConfiguration.newBuilder().setRequiredDeviceTags(
                            VOLUMECONFIGURATION$DeviceTags.newBuilder().addAllTags(requiredTags)));
        }

        @Override
        public FileCreateRequest createRecodeLayout(VolumeMetadataStore store, FileMetadataRecord file) {
            return null;
        }
    }

    /**
     * Runs after every test, including tests whose assertions fail, so the device opened by
     * volumeWithOneFile is shut down.
     */
    @AfterEach
    void shutdown() {
        device.shutdown();
    }

    @Test
    void removeReplicaSeesTheReplicaSetAddReplicaStored() throws Exception {
        // No device is drained, regenerated or untagged, so only the explicit add and remove
        // change the stripe.
        FileSystemContext context = volumeWithOneFile(devices(Set.of(), Set.of(), Set.of()));
        List<Object> answers = new ArrayList<>();
        // Collects each answer in call order. Any error fails the test.
        ResultHandler handler = new ResultHandler() {
            public void handleResult(Object result) {
                answers.add(result);
            }

            public void accept(Object error) {
                throw new AssertionError(error);
            }
        };
        // The two zeros select the first segment's only stripe. 1 is that stripe's version as
        // stored by volumeWithOneFile, and 14 is the device added. The answer is the file's
        // storage descriptor after the change.
        context.addReplica(VOLUME, fileId, 0, 0, 1, 14, handler);
        FILEDATAMODEL$ReplicaSet added = ((FILEDATAMODEL$FileStorageDescriptor) answers.get(0)).getFileLayout()
                .getSegment(0).getStripe(0);
        assertEquals(List.of(11L, 12L, 13L, 14L), added.getDeviceIdList());

        // Removing 11 with the version read back from the add is expected to answer null and to
        // raise the stored version by one. Afterwards 11 is gone and 14 stays at the end of the
        // list.
        context.removeReplica(VOLUME, fileId, 0, 0, added.getVersion(), 11, false, handler);
        assertNull(answers.get(1));
        // Entry 0 of the batch is the root directory and entry 1 is the file.
        FILEDATAMODEL$ReplicaSet stored = context.fetchBatch(VOLUME, null, true, 10, false).getEntries().get(1)
                .getFileStorageDescriptor().getFileLayout().getSegment(0).getStripe(0);
        assertEquals(List.of(12L, 13L, 14L), stored.getDeviceIdList());
        assertEquals(added.getVersion() + 1, stored.getVersion());
    }

    @Test
    void devicesBeingEmptiedAreReplacedPerStripe() throws Exception {
        // 12 and 22 are drained and 13 and 23 are regenerated. All four are also passed to check
        // as emptied.
        FileSystemContext context = volumeWithOneFile(devices(Set.of(12L, 22L), Set.of(13L, 23L), Set.of()));
        List<MRCMANAGEMENT$StorageFileCorrections> corrections = check(context, Set.of(12L, 13L, 22L, 23L));

        // Three stripes need work: stripe 0 of the first segment (12 and 13), and stripes 1 and 2
        // of the erasure-coded segment (22 and 23). Stripe 0 of that segment, on 21, is left
        // alone.
        assertEquals(3, corrections.size());
        Set<Long> added = new HashSet<>();
        // replicated: the drained replica is deleted, the regenerated one's metadata dropped
        assertStripe(corrections.get(0), 0, 0, added, 12, MRCMANAGEMENT$ReplicaCorrection$Action.DELETE, 13,
                MRCMANAGEMENT$ReplicaCorrection$Action.METADATA_DELETE);
        assertStripe(corrections.get(1), EC_OFFSET, 1, added, 22, MRCMANAGEMENT$ReplicaCorrection$Action.DELETE);
        // the only device of an erasure-coded stripe that is regenerated is dropped first: its successor is
        // rebuilt from the other stripes
        assertStripe(corrections.get(2), EC_OFFSET, 2, added, 23, MRCMANAGEMENT$ReplicaCorrection$Action.METADATA_DELETE);
        // four new devices, none the file used before
        assertEquals(4, added.size());
        // Ten devices exist and the file uses six of them. So the four ADDs must be exactly 14,
        // 15, 24 and 25, each chosen once across the three stripes.
        for (long used : List.of(11L, 12L, 13L, 21L, 22L, 23L)) {
            assertFalse(added.contains(used), used + " in " + added);
        }
    }

    @Test
    void aStripeRequiresCatchUpUntilItsAddedReplicaIsFilled() throws Exception {
        // Only 13 is regenerated; every other device stays online.
        FileSystemContext context = volumeWithOneFile(devices(Set.of(), Set.of(13L), Set.of()));
        ResultHandler handler = new ResultHandler() {
            public void handleResult(Object result) {
            }

            public void accept(Object error) {
                throw new AssertionError(error);
            }
        };
        // Adds 14 at version 1, giving the stripe 11, 12, 13, 14. The later calls pass 2 and then
        // 3 as the stripe's version, one more after each add or remove.
        context.addReplica(VOLUME, fileId, 0, 0, 1, 14, handler);
        // the added replica 14 may lack data: 13 is not dropped from the metadata, only deleted
        assertRegenerated(context, MRCMANAGEMENT$ReplicaCorrection$Action.DELETE);

        // the enforcement filled 14
        context.removeCatchUpRequired(VOLUME, fileId, 0, NodeInfo.onDevices(List.of(11L, 12L, 13L)),
                NodeInfo.onDevices(List.of(11L, 12L, 13L, 14L)));
        // removeCatchUpRequired is given the stripe's devices before the add (11, 12, 13) and
        // after it (11, 12, 13, 14). After that the stripe no longer needs catch-up, and 13 is
        // only dropped from the metadata.
        assertRegenerated(context, MRCMANAGEMENT$ReplicaCorrection$Action.METADATA_DELETE);

        // a rebalance filled 15 and removes 11
        context.addReplica(VOLUME, fileId, 0, 0, 2, 15, handler);
        // Adding 15 at version 2 puts the stripe back into catch-up, so 13 again needs a DELETE.
        assertRegenerated(context, MRCMANAGEMENT$ReplicaCorrection$Action.DELETE);
        // Removing 11 at version 3 with the flag set to true is expected to end the catch-up
        // without a separate removeCatchUpRequired call.
        context.removeReplica(VOLUME, fileId, 0, 0, 3, 11, true, handler);
        assertRegenerated(context, MRCMANAGEMENT$ReplicaCorrection$Action.METADATA_DELETE);
    }

    /**
     * Runs the check with 13 passed as emptied. Exactly one correction is expected, with no ADD,
     * while the stripe holds four devices for a replication factor of 3 (11–14 first, then 12–15).
     */
    private void assertRegenerated(FileSystemContext context, MRCMANAGEMENT$ReplicaCorrection$Action action)
            throws Exception {
        // Index 0 is the only stripe with corrections: stripe 0 of the first segment, the one
        // place 13 is used.
        MRCMANAGEMENT$StorageFileCorrections stripe = check(context, Set.of(13L)).get(0);
        assertEquals(1, stripe.getCorrectionCount());
        assertEquals(action, stripe.getCorrection(0).getAction());
        assertEquals(13, stripe.getCorrection(0).getTargetDeviceId());
    }

    @Test
    void devicesThePolicyNoLongerAdmitsAreReplaced() throws Exception {
        // Set before volumeWithOneFile, so TaggedPolicies requires the ssd tag on every segment.
        // Devices 13 and 15 lack it.
        requiredTags = List.of("ssd");
        FileSystemContext context = volumeWithOneFile(devices(Set.of(), Set.of(), Set.of(13L, 15L)));
        // No device is emptied, so only the missing tag drives the correction.
        List<MRCMANAGEMENT$StorageFileCorrections> corrections = check(context, Collections.emptySet());

        // Only stripe 0 of the first segment uses an untagged device (13). The erasure-coded
        // devices 21 to 23 carry the tag.
        assertEquals(1, corrections.size());
        Set<Long> added = new HashSet<>();
        assertStripe(corrections.get(0), 0, 0, added, 13, MRCMANAGEMENT$ReplicaCorrection$Action.DELETE);
        // The replacement is 14, not 15, which lacks the tag as well.
        assertEquals(Set.of(14L), added);
    }

    /**
     * Runs the placement check with every condition enabled. It checks that the first file handed
     * on is flagged as not matching the policy, then returns that file's per-stripe corrections.
     * files.get(0) throws if nothing was handed on.
     */
    private List<MRCMANAGEMENT$StorageFileCorrections> check(FileSystemContext context, Set<Long> emptied)
            throws Exception {
        List<SetQueryResponse> files = new ArrayList<>();
        context.checkPlacements(VOLUME, 0, -1, 10, emptied, null, EnumSet.allOf(MRCMANAGEMENT$Condition.class), files);
        assertEquals(MRCMANAGEMENT$Condition.REPLICA_SET_DOES_NOT_MATCH_POLICY, files.get(0).getCondition());
        return files.get(0).getCorrections();
    }

    /** Each replaced device: ADD of a new device, then the removal of the device. */
    private static void assertStripe(MRCMANAGEMENT$StorageFileCorrections stripe, long offset, long stripeNumber,
            Set<Long> added, Object... removals) {
        assertEquals(offset, stripe.getSegmentOffset());
        assertEquals(stripeNumber, stripe.getStripeNumber());
        // removals holds pairs of device id and action. For example, 12, DELETE, 13,
        // METADATA_DELETE has four entries and means four corrections: ADD, DELETE of 12, ADD,
        // METADATA_DELETE of 13.
        assertEquals(removals.length, stripe.getCorrectionCount());
        for (int i = 0; i < removals.length; i += 2) {
            MRCMANAGEMENT$ReplicaCorrection add = stripe.getCorrection(i);
            assertEquals(MRCMANAGEMENT$ReplicaCorrection$Action.ADD, add.getAction());
            // added is shared across calls, so a device chosen for two stripes fails here.
            assertTrue(added.add(add.getTargetDeviceId()), "chosen twice: " + add);
            assertEquals(removals[i + 1], stripe.getCorrection(i + 1).getAction());
            // The ids arrive as int literals boxed to Integer, hence the cast through Number
            // before comparing with the long target id.
            assertEquals(((Number) removals[i]).longValue(), stripe.getCorrection(i + 1).getTargetDeviceId());
        }
    }

    /** Data devices 11-15 and 21-25, all tagged "ssd" but the untagged ones. */
    private static DeviceRegistry devices(Set<Long> drained, Set<Long> regenerated, Set<Long> untagged) {
        // Holds ids 11 to 15 and 21 to 25 in id order. A device listed as both drained and
        // regenerated gets DRAIN, because drained is tested first.
        TreeMap<Long, DeviceInfo> byId = new TreeMap<>();
        for (long id : List.of(11L, 12L, 13L, 14L, 15L, 21L, 22L, 23L, 24L, 25L)) {
            byId.put(id, DeviceBuilder.createOnline("data-" + id, id)
                    .setStatus(drained.contains(id) ? DIRDATAMODEL$StorageDevice$Status.DRAIN
                            : regenerated.contains(id) ? DIRDATAMODEL$StorageDevice$Status.REGENERATE
                            : DIRDATAMODEL$StorageDevice$Status.ONLINE)
                    .setTags(untagged.contains(id) ? List.of() : List.of("ssd")).build());
        }
        DeviceTable table = new DeviceTable(byId,
                DeviceRegistry.createPlaceholderLookup(DIRTYPES$ServiceOrDeviceType.DATA_DEVICE));
        DeviceIndex index = new DeviceIndex(byId.values(), table);
        // A dynamic proxy stands in for the registry. Only getDevice, getDeviceTable and
        // getDeviceIndex answer; every other method returns null. Java turns that null into a
        // NullPointerException for any method with a primitive return type, hashCode included.
        return (DeviceRegistry) Proxy.newProxyInstance(ReplicaSetCorrectionTest.class.getClassLoader(),
                new Class<?>[] {DeviceRegistry.class}, (p, m, a) -> {
                    switch (m.getName()) {
                    case "getDevice": return table.getDevice((Long) a[0]);
                    case "getDeviceTable": return table;
                    case "getDeviceIndex": return index;
                    default: return null;
                    }
                });
    }

    /** A volume with one file: a replicated segment on 11-13, an EC 2+1 segment on 21, 22, 23. */
    private FileSystemContext volumeWithOneFile(DeviceRegistry registry) throws Exception {
        BufferPool.configureForTesting();
        TimeSync.startSystemClock();
        // A fresh metadata device in the temporary directory, kept in the field for the @AfterEach
        // shutdown.
        device = ReplicaDeviceFactory.create(new DeviceOptions(false).newConfig("M1", dir.toFile()).build(),
                null, new DeviceId(1, DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE), null, null, null);
        // The second argument is a callback that ignores both of its arguments.
        MetadataDevices devices = new MetadataDevices(new VolumeCache("t", null, null), (v, c) -> { }, null);
        devices.addDevice(1, device);
        ByteString root = ByteString.copyFromUtf8("root");
        VolumeMetadataStore.createRootMetadata(new VolumeStore(device.getDatabaseManager(), device.getStorage(), VOLUME,
                VOLUME), VOLUME, root, root, VOLUME, 0777, GlobalTypes$AccessControlList.getDefaultInstance(),
                Collections.singleton(1L));
        VolumeMetadataStore volume = devices.assignVolume(VOLUME, 1, false);
        // Layout version 1, with every stripe at version 1. The tests' addReplica calls pass that
        // 1 as the stripe's current version.
        MRCDATAMODEL$FileLayout layout = MRCDATAMODEL$FileLayout.newBuilder().setVersion(1)
                .addSegment(MRCDATAMODEL$Segment.newBuilder().setStartOffset(0).setLength(EC_OFFSET)
                        .addStripe(MRCDATAMODEL$ReplicaSet.newBuilder().setVersion(1).addDeviceId(11).addDeviceId(12)
                                .addDeviceId(13)))
                .addSegment(MRCDATAMODEL$Segment.newBuilder().setStartOffset(EC_OFFSET).setLength(2 * EC_OFFSET)
                        .setStorageLayout(EC)
                        .addStripe(MRCDATAMODEL$ReplicaSet.newBuilder().setVersion(1).addDeviceId(21))
                        .addStripe(MRCDATAMODEL$ReplicaSet.newBuilder().setVersion(1).addDeviceId(22))
                        .addStripe(MRCDATAMODEL$ReplicaSet.newBuilder().setVersion(1).addDeviceId(23)))
                .build();
        try (MetadataSession session = volume.createOperation(IsolationMode.ISOLATED, null)) {
            ByteString name = ByteString.copyFromUtf8("f");
            fileId = session.getNextSequence();
            FileMetadataRecord file = FileMetadataRecord.createFile(VOLUME, VOLUME, List.of(1L), List.of(name), fileId,
                    1L, root, root, 0100644, 0, false, 0, 0, GlobalTypes$AccessControlList.getDefaultInstance());
            // Replication factor 3 with no coding. TaggedPolicies applies this to the first
            // segment, so its three-device stripe matches the policy unless one of its devices is
            // drained, regenerated or untagged.
            file.setStorageLayout(MRCDATAMODEL$StorageLayout.newBuilder().setReplicationFactor(3)
                    .setDistribution(FILEDATAMODEL$DistributionSchema.newBuilder()
                            .setCodingMethod(FILEDATAMODEL$DistributionSchema$CodingMethod.NONE)).build());
            // Unlike the file in PlacementScanTest, this one is stored with a FileEntry carrying
            // the two-segment layout, in the same commit as its attributes.
            session.updateFileAttributes(file, new FileEntry(fileId, layout), 1L, name);
            session.commit();
        }
        // The VolumeManager gets only its private metadataDevices field, set by reflection to the
        // devices built above.
        VolumeManager volumes = (VolumeManager) CreateOrOpenTest.allocate(VolumeManager.class);
        Field field = VolumeManager.class.getDeclaredField("metadataDevices");
        field.setAccessible(true);
        field.set(volumes, devices);
        // The same registry goes both to the context and to the placement engine. So the device
        // states and tags set in devices() are what the check and the choice of new devices both
        // see.
        return new FileSystemContext(volumes, new CapabilityIssuer(new StaticSharedSecretSource(new byte[] {1}), 60000),
                registry, new TaggedPolicies(), new FilePlacementEngine(registry, new PlacementRecorder()));
    }
}
