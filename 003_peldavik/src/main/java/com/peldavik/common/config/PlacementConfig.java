package com.peldavik.common.config;

/**
 * The registry's placement settings, handed to the parts that place and score devices and
 * replicas. The settings themselves are the registry's global configuration; this object only
 * names the context they are read in (it carries no state of its own yet).
 */
public class PlacementConfig {
}
