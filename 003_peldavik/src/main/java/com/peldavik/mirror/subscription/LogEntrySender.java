package com.peldavik.mirror.subscription;

import com.peldavik.foundation.concurrent.ResultHandler;

import java.util.List;

/** Applies log entries received from the source to the local mirror database. */
public interface LogEntrySender {

    /** Applies the entries in order; handler completes when all are applied or one failed. */
    void sendEntries(String targetVolume, List entries, ResultHandler handler);
}
