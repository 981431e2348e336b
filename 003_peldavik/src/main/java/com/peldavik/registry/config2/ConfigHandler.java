/*
 * Contract shared by the configuration handlers: set writes an entry named configName, or removes
 * it when config is null, and get returns the matching entries.
 */
package com.peldavik.registry.config2;

import com.peldavik.common.access.AccessContext;
import com.peldavik.foundation.ErrorResponseException;

import java.util.Collection;

public interface ConfigHandler {
    public void set(AccessContext accessContext, String configName, Object config)
            throws ErrorResponseException;

    public Collection get(AccessContext accessContext, String configName);
}
