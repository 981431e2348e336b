package com.peldavik.registry.policies;


import java.util.List;
import java.util.Set;

/**
 * A source of the current policy rules, told by the {@link PolicyPresetProvider} when presets
 * change.
 */
public interface PolicyRuleSource {
    /** The current rule version. */
    long getVersion();

    /** The rules active at the current version, with their presets expanded. */
    List getRules();

    /** Called when the presets with the given IDs changed. */
    void onPresetsChanged(Set presetIds);
}
