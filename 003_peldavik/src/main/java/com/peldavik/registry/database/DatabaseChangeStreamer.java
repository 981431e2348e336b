/*
 * Turns registry table writes into a change stream for subscribers. streamChanges registers a
 * stream together with the set of tables it wants. FullContent builds that stream's first response
 * from the current rows of those tables. onCommit publishes each commit's writes as a Changes
 * update, which evaluate cuts down for each subscriber. Both paths encode records through
 * updateOf. Until setDatabase has run, a new subscriber's first response is empty.
 */
package com.peldavik.registry.database;

import com.peldavik.common.status.QueueStatistics;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.peldavik.common.stream.CredentialNotifier;
import com.peldavik.common.stream.LeaseMessageEncoder;
import com.peldavik.common.stream.StreamRegistry;
import com.peldavik.common.stream.StreamUpdate;
import com.peldavik.common.stream.UpdateResult;
import com.peldavik.proto.DIRDATAMODEL$TableHandle;
import com.peldavik.proto.REGISTRYDATABASE$DatabaseUpdate;
import com.peldavik.proto.REGISTRYDATABASE$DatabaseUpdate$Builder;
import com.peldavik.proto.REGISTRYDATABASE$StreamRegistryDatabaseChangesResponse;
import com.peldavik.proto.REGISTRYDATABASE$StreamRegistryDatabaseChangesResponse$Builder;
import com.peldavik.rpc.RpcCall;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;

/**
 * Streams the changes of registry tables to other services. A new subscriber first gets every
 * record of the tables it asked for, then each committed change of those tables. A change without
 * a value deletes its key.
 */
public class DatabaseChangeStreamer {
    /**
     * Holds the subscribers and delivers the full-content message and each published update to
     * them.
     */
    private final CredentialNotifier stream;
    private final LeaseMessageEncoder fullContent;
    /**
     * Volatile, so a database set after construction is seen by the code that builds responses;
     * null until then.
     */
    private volatile TableDatabase database;

    public DatabaseChangeStreamer(ExecutorService executor) {
        this.stream = new CredentialNotifier("registry database", executor);
        // One encoder is shared by every subscriber and by every Changes update.
        this.fullContent = new FullContent(this);
    }

    void setDatabase(TableDatabase database) {
        this.database = database;
    }

    /** Subscribes the call's stream to the given tables; an empty list means all tables. */
    public void streamChanges(String streamId, List<DIRDATAMODEL$TableHandle> tableHandles, RpcCall call) {
        // EnumSet.copyOf rejects an empty plain list, so the empty case is handled first.
        // Duplicate handles collapse into the set.
        Set<DIRDATAMODEL$TableHandle> tables = tableHandles.isEmpty()
                ? EnumSet.allOf(DIRDATAMODEL$TableHandle.class) : EnumSet.copyOf(tableHandles);
        stream.subscribe(streamId, call, fullContent, tables);
    }

    public StreamRegistry getStream() {
        return stream;
    }

    void onCommit(Map<Table, TreeMap<String, Message>> writes) {
        stream.publish(new Changes(fullContent, writes));
    }

    static REGISTRYDATABASE$DatabaseUpdate updateOf(DIRDATAMODEL$TableHandle handle, String key,
            Message value) {
        // Keys go out as their UTF-8 bytes and values as the record's serialized bytes; for a null
        // value the field stays unset, and that is how a delete appears.
        REGISTRYDATABASE$DatabaseUpdate$Builder update = REGISTRYDATABASE$DatabaseUpdate.newBuilder()
                .setTableHandle(handle).setKey(ByteString.copyFromUtf8(key));
        if (value != null) {
            update.setValue(value.toByteString());
        }
        return update.build();
    }

    /** Every record of the subscriber's tables. */
    static class FullContent extends LeaseMessageEncoder {
        private final DatabaseChangeStreamer owner;

        FullContent(DatabaseChangeStreamer owner) {
            super(REGISTRYDATABASE$StreamRegistryDatabaseChangesResponse.getDefaultInstance());
            this.owner = owner;
        }

        @Override
        @SuppressWarnings("unchecked")
        public Message buildResponse(Object subscriberTables) {
            REGISTRYDATABASE$StreamRegistryDatabaseChangesResponse$Builder response =
                    REGISTRYDATABASE$StreamRegistryDatabaseChangesResponse.newBuilder();
            // Read once, so a concurrent setDatabase cannot change it partway through the loop.
            TableDatabase database = owner.database;
            if (database != null) {
                // The cast assumes the subscriber state is the table set that streamChanges passed
                // to subscribe.
                for (DIRDATAMODEL$TableHandle handle : (Set<DIRDATAMODEL$TableHandle>) subscriberTables) {
                    Table table = database.getTable(handle);
                    if (table != null) {
                        for (Map.Entry<String, Message> row : table.rows.entrySet()) {
                            response.addDatabaseUpdate(updateOf(handle, row.getKey(), row.getValue()));
                        }
                    }
                }
            }
            return response.build();
        }
    }

    /** The changes of one commit, cut down to each subscriber's tables. */
    static class Changes extends StreamUpdate {
        private final Map<Table, TreeMap<String, Message>> writes;

        Changes(LeaseMessageEncoder encoder, Map<Table, TreeMap<String, Message>> writes) {
            super(encoder);
            this.writes = writes;
        }

        @Override
        @SuppressWarnings("unchecked")
        public UpdateResult evaluate(Object subscriberTables) {
            REGISTRYDATABASE$StreamRegistryDatabaseChangesResponse$Builder response =
                    REGISTRYDATABASE$StreamRegistryDatabaseChangesResponse.newBuilder();
            // Only the tables the subscriber asked for are copied; a commit that touches none of
            // them still gives an update, with an empty response.
            for (Map.Entry<Table, TreeMap<String, Message>> e : writes.entrySet()) {
                DIRDATAMODEL$TableHandle handle = e.getKey().getHandle();
                if (((Set<DIRDATAMODEL$TableHandle>) subscriberTables).contains(handle)) {
                    for (Map.Entry<String, Message> w : e.getValue().entrySet()) {
                        response.addDatabaseUpdate(updateOf(handle, w.getKey(), w.getValue()));
                    }
                }
            }
            return new UpdateResult(response.build());
        }
    }

    /** The queue statistics of this stream's subscribers, for the queue status page. */
    public QueueStatistics getQueueStats() {
        return stream.getQueueStats();
    }
}
