package com.peldavik.metadata.attributes;

/**
 * Life cycle of a volume metadata store: created, initialized (serving), closed.
 */
enum LifecycleState {
    INSTANTIATED,
    INITIALIZED,
    CLOSED
}
