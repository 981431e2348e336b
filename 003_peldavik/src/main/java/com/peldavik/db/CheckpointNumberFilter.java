package com.peldavik.db;

/** Selects checkpoint data files by the checkpoint number in their name. */
public interface CheckpointNumberFilter {
    boolean matches(int checkpointNumber);
}
