package com.peldavik.metadata.policy;

import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.attributes.VolumeMetadataStore;
import com.peldavik.metadata.layout.LayoutCheckResult;

/** Tells whether a file's layout is the one the policies in force ask for. */
public interface PolicyResolver {

    LayoutCheckResult checkLayout(VolumeMetadataStore volume, FileMetadataRecord fileRecord);
}
