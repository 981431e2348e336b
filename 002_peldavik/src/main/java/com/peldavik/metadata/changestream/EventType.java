package com.peldavik.metadata.changestream;

/**
 * Kinds of namespace change published on the change stream.
 */
public enum EventType {
    CREATE_FILE,
    CHANGE_FILE,
    DELETE_FILE,
    CREATE_DIRECTORY,
    DELETE_DIRECTORY,
    CREATE_VOLUME,
    DELETE_VOLUME
}
