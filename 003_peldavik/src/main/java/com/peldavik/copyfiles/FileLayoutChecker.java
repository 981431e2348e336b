package com.peldavik.copyfiles;

import com.peldavik.common.copyfiles.CopyAction;
import com.peldavik.common.copyfiles.CopyFiles;
import com.peldavik.common.copyfiles.LocationType;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.maintenance.TaskContext;
import com.peldavik.copyfiles2.FileAction;
import com.peldavik.copyfiles2.SourceFileInfo;
import com.peldavik.metadata.attributes.VolumeManager;
import com.peldavik.metadata.attributes.VolumeMetadataStore;
import com.peldavik.metadata.layout.LayoutCheckResult;
import com.peldavik.metadata.layout.LayoutChecker;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings$Job;

/**
 * Checks the layout of a source file against the source volume of the specified job to decide which action the file
 * needs. The volume's metadata is looked up once and cached. Only valid for Peldavik sources!
 */
public class FileLayoutChecker {

    private final VolumeManager metadataFactory;
    private final LayoutChecker layoutMatcher;
    private final MAINTENANCEDATAMODEL$CopyFilesSettings$Job job;
    private VolumeMetadataStore volumeLayout;

    public FileLayoutChecker(
            final VolumeManager metadataFactory,
            final LayoutChecker layoutChecker,
            final TaskContext ctx,
            final MAINTENANCEDATAMODEL$CopyFilesSettings$Job job) {
        this.metadataFactory = metadataFactory;
        this.layoutMatcher = layoutChecker;
        this.job = job;
        // The assertion runs only when assertions are enabled. Otherwise a non-Peldavik job is
        // accepted here.
        assert CopyFiles.sourceType(job) == LocationType.PELDAVIK : "Source must be Peldavik.";
    }

    FileAction matchLayout(final SourceFileInfo entry) throws ErrorResponseException {
        // Only RECODE jobs inspect the layout. Every other action copies each file unchanged.
        if (CopyFiles.action(job) != CopyAction.RECODE) {
            return FileAction.COPY;
        }
        // The volume's metadata store is looked up on first use and then reused for every later
        // file of this checker.
        if (volumeLayout == null) {
            synchronized (this) {
                if (volumeLayout == null) {
                    volumeLayout = this.metadataFactory
                            .getMetadataDevices()
                            .getVolume(job.getSource().getPeldavik().getVolumeBytes());
                }
            }
        }
        final LayoutCheckResult result = layoutMatcher.checkLayout(volumeLayout, entry.getStat());
        // A matching layout needs nothing. A different layout needs recoding. A wrong replication
        // factor maps to an action for the expected factor.
        switch (result.getStatus()) {
            case OK:
                return FileAction.NO_ACTION;
            case MISMATCHING_LAYOUT:
                return FileAction.RECODE;
            case MISMATCHING_REPLICATION_FACTOR:
                return FileAction.forReplicationFactor(result.getExpectedReplicationFactor());
            // An unknown status throws rather than guessing an action.
            default:
                throw new UnsupportedOperationException("Unknown file layout match result type: " + result.getStatus());
        }
    }
}
