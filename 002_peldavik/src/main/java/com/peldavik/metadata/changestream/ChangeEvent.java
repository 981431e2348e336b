package com.peldavik.metadata.changestream;

import java.util.Map;

/** A change of a volume published on the change stream (Kafka). */
public interface ChangeEvent {

    /**
     * The fields of the published record.
     *
     * @param resolvePath include the file's path (costs a metadata lookup)
     * @param includeUser include the user who made the change
     * @param includeGroups include the user's groups
     */
    Map toFields(boolean resolvePath, boolean includeUser, boolean includeGroups);

    /** The volume changed; records are keyed by it. */
    String getVolumeUuid();
}
