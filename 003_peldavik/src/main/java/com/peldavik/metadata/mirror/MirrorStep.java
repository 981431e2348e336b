package com.peldavik.metadata.mirror;

import com.google.protobuf.InvalidProtocolBufferException;
import com.peldavik.db.log.entry.JournalEntry;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.proto.RPC$ErrorType;

import java.util.ArrayList;
import java.util.List;

/**
 * Replays one journal entry of the source on the mirror volume in one transaction; the commit
 * completes a ReplayResponseHandler, which forwards the entries the flush left pending.
 */
class MirrorStep extends RetryingTransaction<Void> {
    final MirrorReplayer replayer;
    final String targetVolume;
    final boolean last;
    final ResultHandler handler;
    final JournalEntry entry;

    MirrorStep(MirrorReplayer replayer, String targetVolume, boolean last, ResultHandler handler,
            JournalEntry entry) {
        this.replayer = replayer;
        this.targetVolume = targetVolume;
        this.last = last;
        this.handler = handler;
        this.entry = entry;
    }

    @Override
    public Void execute() throws ErrorResponseException {
        // A retry starts from a fresh session and a fresh list.
        List pendingEntries = new ArrayList();
        try (MetadataSession session = replayer.replayTarget.createBackend(replayer.volumeUuidBytes,
                new ReplayResponseHandler(this, pendingEntries))) {
            replayer.mirrorJournalEntry(entry, session, pendingEntries);
            session.commit();
        } catch (InvalidProtocolBufferException e) {
            throw new ErrorResponseException(RPC$ErrorType.INTERNAL_SERVER_ERROR,
                    "Log entry could not be mirrored: %s: %s", entry.describe(), e.getMessage());
        }
        return null;
    }
}
