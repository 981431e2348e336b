/*
 * Turns resolved policies into the layout objects used when files and segments are created,
 * re-coded or checked. Every public entry point that needs policies first calls resolvePolicies,
 * which takes the Policies message from the volume's policy engine in one of three ways. The
 * result then goes to layoutFromRedundancy, layoutWithEncryption or a PolicyView. For segments,
 * createSegmentLayout uses the record's segment creation type to decide whether a new segment
 * reuses the file's stored layout, a stored subsequent-segment layout or a fresh layout from
 * policy. updateSegmentCreationType settles that type on the record as a side effect. The class
 * holds no instance state; the two replication factor constants are shared statics.
 */
package com.peldavik.metadata.layout;

import com.google.common.base.Preconditions;
import com.peldavik.common.placement.ConfigurationDefaults;
import com.peldavik.common.placement.LayoutConfigFactory;
import com.peldavik.common.access.TenantIdentity;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.attributes.VolumeMetadataStore;
import com.peldavik.metadata.policy.PolicyContext;
import com.peldavik.metadata.policy.PolicyEvaluation;
import com.peldavik.metadata.policy.PolicyListener;
import com.peldavik.metadata.policy.VolumeAccessor;
import com.peldavik.proto.FILEDATAMODEL$DistributionSchema;
import com.peldavik.proto.FILEDATAMODEL$DistributionSchema$CodingMethod;
import com.peldavik.proto.FILEDATAMODEL$FileEncryptionContext;
import com.peldavik.proto.FILEDATAMODEL$OnDiskFormat;
import com.peldavik.proto.FILEDATAMODEL$OnDiskFormat$CrcMethod;
import com.peldavik.proto.FILEDATAMODEL$OnDiskFormat$Extensions;
import com.peldavik.proto.FILEDATAMODEL$PersistentFormat;
import com.peldavik.proto.MRCDATAMODEL$FileMetadata$SegmentCreationParameters;
import com.peldavik.proto.MRCDATAMODEL$FileMetadata$SegmentCreationParameters$Builder;
import com.peldavik.proto.MRCDATAMODEL$FileMetadata$SegmentCreationType;
import com.peldavik.proto.MRCDATAMODEL$Segment;
import com.peldavik.proto.MRCDATAMODEL$SegmentOrBuilder;
import com.peldavik.proto.MRCDATAMODEL$StorageLayout;
import com.peldavik.proto.POLICIESDATAMODEL$FileRedundancyPolicy$Redundancy;
import com.peldavik.proto.POLICIESDATAMODEL$FileTagBasedPlacement;
import com.peldavik.proto.POLICIESDATAMODEL$Policies;
import com.peldavik.proto.POLICIESDATAMODEL$TimestampUpdatePolicy;
import com.peldavik.proto.POLICIESDATAMODEL$VolumeEncryptionPolicy;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.VOLUMECONFIGURATION$FileLayoutConfiguration;
import com.peldavik.proto.VOLUMECONFIGURATION$FileLayoutConfiguration$Builder;
import com.peldavik.proto.VOLUMECONFIGURATION$FileLayoutConfigurationOrBuilder;
import com.peldavik.proto.VOLUMECONFIGURATION$PlacementConfiguration$Builder;

import java.util.Collection;
import java.util.Collections;

public class FileLayoutFactory {

    /**
     * Fallback replication factor for layouts with coding method NONE whose stored factor is not
     * positive. getReplicationFactor reads it through get(); it is constructed here with the value
     * 3 under the named key.
     */
    static final IntegerConstant defaultReplicationFactorNone =
            new IntegerConstant("metadata.filePlacement.distributionSchemaNone.defaultReplicationFactor", 3);

    /**
     * Fallback replication factor for REED_SOLOMON layouts whose stored factor is not positive. It
     * is constructed with the value 1 and read in getReplicationFactor.
     */
    static final IntegerConstant defaultReplicationFactorEc =
            new IntegerConstant("metadata.filePlacement.distributionSchemaEc.defaultReplicationFactor", 1);

    /**
     * Takes one of three paths. With a non-null listener and an engine that supports listeners,
     * the evaluation context is handed to the listener and evaluation runs against the listener.
     * Otherwise, if the engine requires evaluation, a fresh context is built and evaluated.
     * Otherwise the engine's current policies are returned as they are.
     */
    private POLICIESDATAMODEL$Policies resolvePolicies(
            VolumeMetadataStore store,
            FileMetadataRecord record,
            Collection/*<String>*/ namesToUseForReference,
            Long creationCtime,
            PolicyListener listener)
    {
        PolicyContext pc = store.getPolicyEngine();
        // Both conditions must hold. A listener given to an engine without listener support falls
        // through to the plain branches below, and the listener then receives nothing.
        if (listener != null && pc.supportsListeners()) {
            listener.setEvaluation(buildPolicyContext(store, record, creationCtime, pc.getPlacementSpec()));
            return pc.getEvaluator().evaluate(pc.getCurrentPolicies(), listener);
        } else if (pc.requiresEvaluation()) {
            final PolicyEvaluation policyContext = buildPolicyContext(store, record, creationCtime, pc.getPlacementSpec());
            return pc.getEvaluator().evaluate(pc.getCurrentPolicies(), policyContext);
        } else {
            // The result here does not depend on the record or the creation time.
            return pc.getCurrentPolicies().getValue();
        }
    }

    /**
     * A null creationCtime builds a context without a creation time. createLayout,
     * createLayoutForCollection and createLayoutWithEncryption take a primitive long, which is
     * boxed and never null, so they always reach createWithCtime.
     */
    private static PolicyEvaluation buildPolicyContext(VolumeMetadataStore store, FileMetadataRecord record, final Long creationCtime, TenantIdentity placementSpec) {
        return (creationCtime == null)
                ? PolicyEvaluation.create(placementSpec, record, new VolumeAccessor(store))
                : PolicyEvaluation.createWithCtime(placementSpec, record, creationCtime, new VolumeAccessor(store));
    }

    /**
     * The record's own file names serve as reference names, and the redundancy comes from the file
     * redundancy policy.
     */
    public FileCreateRequest createLayout(
            VolumeMetadataStore store, FileMetadataRecord record,
            long creationCtime, PolicyListener listener)
    {
        return createLayoutForCollection(store, record, record.getFileNames(), creationCtime, listener);
    }

    public FileCreateRequest createLayoutForCollection(
            VolumeMetadataStore store, FileMetadataRecord record,
            Collection/*<String>*/ namesToUseForReference,
            long creationCtime, PolicyListener listener)
    {
        POLICIESDATAMODEL$Policies policies = resolvePolicies(store, record, namesToUseForReference, creationCtime, listener);
        return layoutFromPolicies(policies);
    }

    /**
     * isEncrypted chooses the path. False gives the same layout as createLayout; true builds a
     * fixed default layout through layoutWithEncryption. On that path encryptionContext may still
     * be null, which keeps persistent format V2 and leaves the policies unchanged.
     */
    public FileCreateRequest createLayoutWithEncryption(VolumeMetadataStore store,
                                             FileMetadataRecord record,
                                             long creationCtime, PolicyListener listener,
                                             boolean isEncrypted,
                                             FILEDATAMODEL$FileEncryptionContext encryptionContext) {
        final Collection/*<String>*/ namesToUseForReference = record.getFileNames();
        POLICIESDATAMODEL$Policies policies = resolvePolicies(store, record, namesToUseForReference, creationCtime, listener);
        if (!isEncrypted) {
            return layoutFromPolicies(policies);
        }
        return layoutWithEncryption(policies, encryptionContext);
    }

    /**
     * Resolves with no creation time, so the evaluation context is built through
     * PolicyEvaluation.create rather than createWithCtime.
     */
    public PolicyView createPolicyView(VolumeMetadataStore store,
                                       FileMetadataRecord parentDirRecord,
                                       Collection/*<String>*/ namesToUseForReference,
                                       PolicyListener listener)
    {
        POLICIESDATAMODEL$Policies policies = resolvePolicies(store, parentDirRecord, namesToUseForReference, null, listener);
        return new PolicyView(policies);
    }

    /**
     * Same as createLayout, but it uses the parent directory's record and names and has no
     * creation time.
     */
    public FileCreateRequest createLayoutWithListener(VolumeMetadataStore store,
                                           FileMetadataRecord parentDirRecord,
                                           PolicyListener listener)
    {
        POLICIESDATAMODEL$Policies policies = resolvePolicies(store, parentDirRecord, parentDirRecord.getFileNames(), null, listener);
        return layoutFromPolicies(policies);
    }

    /**
     * Returns null when the recode target is DO_NOT_RECODE, which LayoutChecker treats as nothing
     * to check. For EC or REPLICATION, the recode target replaces the file redundancy policy's
     * choice when the layout is built. No listener is passed, so the policies come from evaluation
     * or from the engine's current value.
     */
    public FileCreateRequest createRecodeLayout(VolumeMetadataStore store,
                                           FileMetadataRecord parentDirRecord)
    throws ErrorResponseException {
        final Collection/*<String>*/ namesToUseForReference = parentDirRecord.getFileNames();
        POLICIESDATAMODEL$Policies policies = resolvePolicies(store, parentDirRecord, namesToUseForReference, null, null);

        POLICIESDATAMODEL$FileRedundancyPolicy$Redundancy redundancy;
        switch (policies.getFileRecode().getTargetRedundancy()) {
            case DO_NOT_RECODE:
                return null;
            case EC:
                redundancy = POLICIESDATAMODEL$FileRedundancyPolicy$Redundancy.EC;
                break;
            case REPLICATION:
                redundancy = POLICIESDATAMODEL$FileRedundancyPolicy$Redundancy.REPLICATION;
                break;
            default:
                // Any other enum value ends the call with INTERNAL_SERVER_ERROR, and the whole
                // recode policy goes into the message.
                throw new ErrorResponseException(RPC$ErrorType.INTERNAL_SERVER_ERROR, "Invalid recode policy: %s", policies.getFileRecode());
        }
        return layoutFromRedundancy(policies, redundancy);
    }

    /**
     * Passes the file redundancy policy's own redundancy; createRecodeLayout reaches the same
     * builder with the recode target instead.
     */
    private static FileCreateRequest layoutFromPolicies(POLICIESDATAMODEL$Policies policies) {
        return layoutFromRedundancy(policies, policies.getFileRedundancy().getRedundancy());
    }

    /**
     * Builds the layout configuration for the given redundancy and derives segment creation
     * parameters from it. Placement is then built from the same policies, and all of it goes into
     * one request.
     */
    private static FileCreateRequest layoutFromRedundancy(POLICIESDATAMODEL$Policies policies,
                                                          POLICIESDATAMODEL$FileRedundancyPolicy$Redundancy recodeRedundancy) {
        // redundancy
        VOLUMECONFIGURATION$FileLayoutConfiguration$Builder aFileDistribution = LayoutConfigFactory.createFileLayoutForRedundancy(policies, recodeRedundancy);
        // The parameters are read from the builder before normalize is called on it. Moving this
        // line below the normalize call would make them reflect the normalized builder instead.
        final MRCDATAMODEL$FileMetadata$SegmentCreationParameters segmentCreationParams =
                LayoutRules.segmentCreationParametersFor((VOLUMECONFIGURATION$FileLayoutConfigurationOrBuilder) aFileDistribution);

        LayoutRules.normalize(aFileDistribution);

        // placement
        VOLUMECONFIGURATION$PlacementConfiguration$Builder placement = LayoutConfigFactory.createPlacement(
                policies);
        POLICIESDATAMODEL$FileTagBasedPlacement tagPlacement = policies.getFileTagBasedPlacement();
        LayoutRules.applyToTagPlacement(tagPlacement.toBuilder(), aFileDistribution.getDistributionOrBuilder().getCodingMethod());
        // A null result means no separate segment parameters apply, so the three-argument
        // constructor is used.
        if (segmentCreationParams == null) {
            return new FileCreateRequest(policies, aFileDistribution, placement);
        }
        return new FileCreateRequest(policies, aFileDistribution, placement, segmentCreationParams);
    }

    /**
     * Placement is built from policies as usual. Of the policy-derived layout, only what
     * buildFileLayoutConfiguration reads from it is kept; the fixed configuration it returns
     * becomes the request's layout.
     */
    private static FileCreateRequest layoutWithEncryption(POLICIESDATAMODEL$Policies policies,
                                           FILEDATAMODEL$FileEncryptionContext ctx) {
        VOLUMECONFIGURATION$FileLayoutConfiguration$Builder aFileDistribution = LayoutConfigFactory.createFileLayout(policies);
        VOLUMECONFIGURATION$PlacementConfiguration$Builder placement = LayoutConfigFactory.createPlacement(policies);
        POLICIESDATAMODEL$FileTagBasedPlacement tagPlacement = policies.getFileTagBasedPlacement();
        LayoutRules.applyToTagPlacement(tagPlacement.toBuilder(), aFileDistribution.getDistributionOrBuilder().getCodingMethod());

        final VOLUMECONFIGURATION$FileLayoutConfiguration$Builder builder =
                buildFileLayoutConfiguration(policies, ctx, aFileDistribution);
        // With a context, the request carries a copy of the policies whose volume encryption
        // profile is derived from ctx. Without one, the original policies pass through unchanged.
        final POLICIESDATAMODEL$Policies requestPolicies = (ctx == null) ? policies
                : policies.toBuilder().setVolumeEncryption(POLICIESDATAMODEL$VolumeEncryptionPolicy.newBuilder().setProfile(LayoutConfigFactory.toEncryptionProfile(ctx)))
                        .build();
        return new FileCreateRequest(requestPolicies, builder, placement);
    }

    /**
     * For coding method NONE, keeps the policy layout's data stripe count and replication factor.
     * For any other method, it uses one data stripe and replication factor 3. Code stripe count is
     * always 0, and segment, block and object sizes come from the default configuration rather
     * than from policies.
     */
    private static VOLUMECONFIGURATION$FileLayoutConfiguration$Builder buildFileLayoutConfiguration(POLICIESDATAMODEL$Policies policies,
                                                                                                    FILEDATAMODEL$FileEncryptionContext ctx,
                                                                                                    VOLUMECONFIGURATION$FileLayoutConfiguration$Builder aFileDistribution) {
        final int ecDataStripeCount;
        final int ecReplicationFactor;
        if (aFileDistribution.getDistribution().getCodingMethod() == FILEDATAMODEL$DistributionSchema$CodingMethod.NONE) {
            ecDataStripeCount = aFileDistribution.getDistribution().getDataStripeCount();
            ecReplicationFactor = aFileDistribution.getReplicationFactor();
        } else {
            // Only NONE and REED_SOLOMON are expected here. With assertions disabled, any other
            // method takes this branch as well.
            assert  aFileDistribution.getDistribution().getCodingMethod() == FILEDATAMODEL$DistributionSchema$CodingMethod.REED_SOLOMON;
            ecDataStripeCount = 1;
            ecReplicationFactor = 3;
        }
        FILEDATAMODEL$PersistentFormat persistentFormat = FILEDATAMODEL$PersistentFormat.V2_METADATA_HEADER_4K;
        // An encryption context selects V3_METADATA_HEADER_4K_BLOCK_LENGTH; without one, the V2
        // format set above stays.
        if (ctx != null) {
            persistentFormat = FILEDATAMODEL$PersistentFormat.V3_METADATA_HEADER_4K_BLOCK_LENGTH;
        }
        return VOLUMECONFIGURATION$FileLayoutConfiguration.newBuilder()
                .setReplicationFactor(ecReplicationFactor)
                .setSegmentSizeBytes(ConfigurationDefaults.defaultConfiguration.getFileStructure().getSegmentSizeBytes())
                .setOnDiskFormat(FILEDATAMODEL$OnDiskFormat.newBuilder()
                        .setBlockSizeBytes(ConfigurationDefaults.defaultConfiguration.getFileStructure().getBlockSizeBytes())
                        .setObjectSizeBytes(ConfigurationDefaults.defaultConfiguration.getFileStructure().getObjectSizeBytes())
                        .setCrcMethod(FILEDATAMODEL$OnDiskFormat$CrcMethod.CRC_32_ISCSI)
                        .setPersistentFormat(persistentFormat)
                        .setExtensions(FILEDATAMODEL$OnDiskFormat$Extensions.NONE))
                .setDistribution(FILEDATAMODEL$DistributionSchema.newBuilder()
                        .setDataStripeCount(ecDataStripeCount)
                        .setCodeStripeCount(0));
    }

    public PolicyView createDirectoryPolicyView(VolumeMetadataStore store,
                                                       FileMetadataRecord record) {
        // This check is an assertion only. With assertions disabled, a non-directory record is
        // resolved the same way.
        assert record.getFileType() == FileType.DIRECTORY : record;
        POLICIESDATAMODEL$Policies policies = resolvePolicies(store, record, record.getFileNames(), null, null);
        return new PolicyView(policies);
    }

    public PolicyView createFilePolicyView(VolumeMetadataStore store,
                                           FileMetadataRecord record) {
        // Resolves with the record's own names, no creation time and no listener.
        assert record.getFileType() != FileType.DIRECTORY: record;
        assert record.getFileType() != FileType.FILE: record;
        final Collection/*<String>*/ namesToUseForReference = record.getFileNames();
        POLICIESDATAMODEL$Policies policies = resolvePolicies(store, record, namesToUseForReference, null, null);
        return new PolicyView(policies);
    }

    /**
     * Tests the record directly against the given context's evaluator, without resolving policies.
     * The evaluation context is built with a null store and no creation time.
     */
    public boolean matchesPolicy(PolicyContext policyContext, FileMetadataRecord record) {
        final PolicyEvaluation pc = buildPolicyContext(null, record, null, policyContext.getPlacementSpec());
        return policyContext.getEvaluator().matches(pc);
    }

    public POLICIESDATAMODEL$TimestampUpdatePolicy getTimestampUpdatePolicy(
            VolumeMetadataStore store,
            FileMetadataRecord record,
            PolicyListener listener)
    {
        // Passes only the record's single file name as the reference collection, where the other
        // callers pass getFileNames().
        POLICIESDATAMODEL$Policies policies = resolvePolicies(
                store,
                record,
                Collections.singleton(record.getFileName()),
                null,
                listener);
        return policies.getTimestampUpdatePolicy();
    }

    /**
     * Creates a layout for given segment
     */
    public PlacementContext2 createSegmentLayout(VolumeMetadataStore store,
                                                 FileMetadataRecord fileMetadata,
                                                 PolicyListener dummyPolicyListener,
                                                 boolean firstSegment, long length,
                                                 MRCDATAMODEL$Segment previousSegment) {
        // Placement always comes from the current policies. Only the source of the layout depends
        // on whether this is the first segment and on the record's segment creation type.
        final Collection/*<String>*/ namesToUseForReference = fileMetadata.getFileNames();
        POLICIESDATAMODEL$Policies policies = resolvePolicies(store, fileMetadata, namesToUseForReference, null, dummyPolicyListener);
        final VOLUMECONFIGURATION$PlacementConfiguration$Builder placement = LayoutConfigFactory.createPlacement(policies);
        // The first segment always uses the file's stored layout with the requested length and
        // never touches the segment creation type.
        if (firstSegment) {
            return createLayoutFromStorageLayout(fileMetadata.getStorageLayout(), length, placement);
        }
        assert  !firstSegment : "unexpected first segment consideration after this point";
        // The type is settled the first time a later segment is requested.
        // updateSegmentCreationType may still leave it UNKNOWN, and then the policy-derived layout
        // at the end is used.
        if (fileMetadata.getSegmentCreationType() == MRCDATAMODEL$FileMetadata$SegmentCreationType.UNKNOWN) {
            updateSegmentCreationType(fileMetadata, previousSegment, length);
        }
        if (fileMetadata.getSegmentCreationType() == MRCDATAMODEL$FileMetadata$SegmentCreationType.UNIFORM) {
            return createLayoutFromStorageLayout(fileMetadata.getStorageLayout(), length, placement);
        }
        // For MIXED, both the layout and the size come from the stored parameters, so the length
        // argument is not used.
        if (fileMetadata.getSegmentCreationType() == MRCDATAMODEL$FileMetadata$SegmentCreationType.MIXED) {
            return createLayoutFromStorageLayout(fileMetadata.getSegmentCreationParameters().getSubsequentSegmentLayout(),
                    fileMetadata.getSegmentCreationParameters().getSubsequentSegmentSizeBytes(), placement);
        }
        assert fileMetadata.getSegmentCreationType() == MRCDATAMODEL$FileMetadata$SegmentCreationType.UNKNOWN;
        // The type is still undecided, so the layout is built from a fresh configuration based on
        // the current policies.
        return createLayoutFromConfiguration(LayoutConfigFactory.createFileLayout(policies), placement);
    }

    /**
     * Decides whether later segments match the first (uniform) or follow another layout and size.
     * It uses the new segment's length, the previous segment and any stored parameters, writes the
     * outcome onto fileMetadata, or leaves the type UNKNOWN. The type must still be UNKNOWN on
     * entry.
     */
    public void updateSegmentCreationType(FileMetadataRecord fileMetadata,
                                          MRCDATAMODEL$SegmentOrBuilder previousSegment,
                                          long segmentLength) {
        assert  fileMetadata.getSegmentCreationType() == MRCDATAMODEL$FileMetadata$SegmentCreationType.UNKNOWN : fileMetadata;
        // A zero length cannot be compared with a previous segment, so it is taken as uniform.
        if (segmentLength == 0) {
            // cannot use previousSegment
            fileMetadata.setUniformSegmentCreation();
            return;
        }
        final MRCDATAMODEL$FileMetadata$SegmentCreationParameters segmentCreationParameters = fileMetadata.getSegmentCreationParameters();

        // A previous segment is used only if its on-disk format has positive block and object
        // sizes; otherwise the stored parameters decide.
        if (previousSegment != null
                && previousSegment.getStorageLayout().getOnDiskFormat().getBlockSizeBytes() > 0
                && previousSegment.getStorageLayout().getOnDiskFormat().getObjectSizeBytes() > 0) {
            // always prefer segment data if available
            if (fileMetadata.getStorageLayout().equals(previousSegment.getStorageLayout())
                    && segmentLength == previousSegment.getLength()) {
                fileMetadata.setUniformSegmentCreation();
            } else {
                // Records the previous segment's layout and length as the parameters for later
                // segments. Example: the layouts are equal, but the previous length is 64 and the
                // new length 128, so the parameters are set with size 64.
                fileMetadata.setSegmentCreationParameters(
                        MRCDATAMODEL$FileMetadata$SegmentCreationParameters.newBuilder()
                                .setSubsequentSegmentLayout(previousSegment.getStorageLayout())
                                .setSubsequentSegmentSizeBytes(previousSegment.getLength())
                                .build());
            }
            return;
        }
        if (segmentCreationParameters.hasSubsequentSegmentLayout()) {
            // Stored parameters that have a layout but no positive size are rejected with
            // IllegalArgumentException.
            Preconditions.checkArgument(segmentCreationParameters.getSubsequentSegmentSizeBytes() > 0, "Incomplete configuration statement %s",
                    segmentCreationParameters);
            if (fileMetadata.getStorageLayout().equals(segmentCreationParameters.getSubsequentSegmentLayout())
                    && segmentLength == segmentCreationParameters.getSubsequentSegmentSizeBytes()) {
                fileMetadata.setUniformSegmentCreation();
            } else {
                fileMetadata.setSegmentCreationParameters(MRCDATAMODEL$FileMetadata$SegmentCreationParameters.newBuilder()
                        .setSubsequentSegmentLayout(segmentCreationParameters.getSubsequentSegmentLayout())
                        .setSubsequentSegmentSizeBytes(segmentCreationParameters.getSubsequentSegmentSizeBytes())
                        .build());
            }
        } else {
            assert  !segmentCreationParameters.hasSubsequentSegmentLayout();
            // Uniform here needs a mixed layout and a previous segment of exactly the new length.
            // previousSegment can be non-null at this point only when its block or object size was
            // not positive.
            final boolean uniformSegment = fileMetadata.hasMixedLayout() && previousSegment != null && segmentLength == previousSegment.getLength();
            if (fileMetadata.hasMixedLayout() && !uniformSegment) {
                // Without a previous segment, a positive stored size equal to the new length still
                // counts as uniform. For example, size 256 with length 256 settles the type, while
                // length 200 leaves it UNKNOWN.
                if (segmentCreationParameters.getSubsequentSegmentSizeBytes() > 0
                        && previousSegment == null && segmentLength == segmentCreationParameters.getSubsequentSegmentSizeBytes()) {
                    fileMetadata.setUniformSegmentCreation();
                } else {
                    // the creation type is left undecided
                    assert  fileMetadata.getSegmentCreationType() == MRCDATAMODEL$FileMetadata$SegmentCreationType.UNKNOWN;
                }
            } else {
                // Reached when the layout is not mixed, or when it is mixed and the previous
                // segment's length matches the new one.
                fileMetadata.setUniformSegmentCreation();
            }
        }
    }

    /**
     * Returns the layout for new segments being created.
     * Uses the current policies to compute a new configuration.
     */
    public MRCDATAMODEL$FileMetadata$SegmentCreationParameters computeSegmentCreationParameters(
            FileMetadataRecord fileMetadata, VolumeMetadataStore store, long segmentLength) {
        assert fileMetadata.getSegmentCreationType() == MRCDATAMODEL$FileMetadata$SegmentCreationType.UNKNOWN : fileMetadata;
        final Collection/*<String>*/ namesToUseForReference = fileMetadata.getFileNames();
        POLICIESDATAMODEL$Policies policies = resolvePolicies(store, fileMetadata, namesToUseForReference, null, null);
        VOLUMECONFIGURATION$FileLayoutConfiguration$Builder aFileDistribution = LayoutConfigFactory.createFileLayout(policies);

        // The subsequent layout copies the on-disk format, distribution and replication factor of
        // the policy layout, and its size is the policy's segment size.
        MRCDATAMODEL$FileMetadata$SegmentCreationParameters$Builder builder = MRCDATAMODEL$FileMetadata$SegmentCreationParameters.newBuilder()
                .setSubsequentSegmentSizeBytes(aFileDistribution.getSegmentSizeBytes());
        builder.getSubsequentSegmentLayoutBuilder()
                .setOnDiskFormat(aFileDistribution.getOnDiskFormatBuilder())
                .setDistribution(aFileDistribution.getDistributionBuilder())
                .setReplicationFactor(aFileDistribution.getReplicationFactor());
        MRCDATAMODEL$FileMetadata$SegmentCreationParameters segmentCreationParameters = builder.build();
        // Each check below returns the new parameters as soon as one property differs from the
        // file's stored layout. Example: policy size 1024 with segmentLength 512 returns here at
        // once.
        if (segmentLength != segmentCreationParameters.getSubsequentSegmentSizeBytes()) {
            // mixed: length does not match
            return segmentCreationParameters;
        }
        if (fileMetadata.getStorageLayout().getReplicationFactor() != segmentCreationParameters.getSubsequentSegmentLayout().getReplicationFactor()) {
            return segmentCreationParameters;
        }
        if (!fileMetadata.getStorageLayout().getOnDiskFormat().equals(segmentCreationParameters.getSubsequentSegmentLayout().getOnDiskFormat())) {
            return segmentCreationParameters;
        }
        if (!fileMetadata.getStorageLayout().getDistribution().equals(segmentCreationParameters.getSubsequentSegmentLayout().getDistribution())) {
            return segmentCreationParameters;
        }
        // Size, replication factor, on-disk format and distribution all match the file's layout,
        // so null signals that no separate parameters are needed.
        return null;
    }

    /**
     * A stored factor above zero wins. Zero or a negative value falls back to the constant for the
     * coding method: for example, a REED_SOLOMON layout with factor 0 yields
     * defaultReplicationFactorEc.get().
     */
    static int getReplicationFactor(MRCDATAMODEL$StorageLayout layout) {
        if (layout.getReplicationFactor() > 0) {
            return layout.getReplicationFactor();
        }
        if (layout.getDistribution().getCodingMethod() == FILEDATAMODEL$DistributionSchema$CodingMethod.REED_SOLOMON) {
            return defaultReplicationFactorEc.get();
        }
        // With assertions disabled, any method other than REED_SOLOMON gets the NONE fallback.
        assert layout.getDistribution().getCodingMethod() == FILEDATAMODEL$DistributionSchema$CodingMethod.NONE
                : layout.getDistribution().getCodingMethod() + " unknown";
        return defaultReplicationFactorNone.get();
    }

    public static PlacementContext2 createLayoutFromStorageLayout(MRCDATAMODEL$StorageLayout layout,
                                                                  long length,
                                                                  VOLUMECONFIGURATION$PlacementConfiguration$Builder placement) {
        // The caller's placement builder is passed to applyToPlacement and then stored in the
        // returned context, so both share the same builder instance.
        LayoutRules.applyToPlacement(placement, layout.getDistribution().getCodingMethod());
        return new PlacementContext2(layout.getOnDiskFormat(),
                layout.getDistribution(),
                getReplicationFactor(layout), length, placement);
    }

    static PlacementContext2 createLayoutFromConfiguration(VOLUMECONFIGURATION$FileLayoutConfigurationOrBuilder layout,
                                                           VOLUMECONFIGURATION$PlacementConfiguration$Builder placement) {
        // The coding method is read from the configuration's distribution, and the same placement
        // builder is handed on to the context.
        LayoutRules.applyToPlacement(placement, layout.getDistributionOrBuilder().getCodingMethod());
        return new PlacementContext2(layout, placement);
    }

}
