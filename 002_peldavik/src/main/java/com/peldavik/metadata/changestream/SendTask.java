/*
 * Sends one change event on a dispatcher thread: it builds the field map with the owner's current
 * flags, wraps it in a record on the owner's topic and hands it to the owner's producer.
 * Rejections by the dispatcher arrive through handleErrorResponse instead of run.
 */
package com.peldavik.metadata.changestream;

import com.peldavik.db.KeyedTask;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.util.Map;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;

/**
 * Sends a single ChangeEvent to Kafka.
 */
class SendTask extends KeyedTask<RPC$RPCHeader$ErrorResponse> {
    final ChangeEvent event;
    final KafkaChangeStream owner;

    /**
     * The hash passed to the dispatcher is the volume UUID, as publish supplies it.
     */
    SendTask(KafkaChangeStream owner, String hash, ChangeEvent event) {
        super(hash);
        this.owner = owner;
        this.event = event;
    }

    @Override
    public void run() {
        // Built before the try so the catch block can log it; prefix "mrc" and volume "v1" give
        // "mrc.v1".
        String key = eventKey();
        try {
            Map fields = event.toFields(owner.resolvePathsEnabled, owner.includeUserEnabled, owner.includeGroupsEnabled);
            ProducerRecord record = new ProducerRecord(owner.topic, key, fields);
            // Read once so the null check and the send use the same producer even if reconfigure
            // swaps it meanwhile; with none, the event is dropped but still counted.
            Producer producer = owner.producer;
            if (producer != null) {
                producer.send(record);
            }
            KafkaChangeStream.eventCountStat.increment();
        } catch (Throwable e) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Kafka producer could not send event for key '%s': %s", key, e);
        }
    }

    @Override
    public void handleErrorResponse(RPC$RPCHeader$ErrorResponse errorResponse) {
        // Queue-full rejections are only counted; any other error is logged.
        if (errorResponse.getErrorType() == RPC$ErrorType.QUEUE_FULL) {
            KafkaChangeStream.queueFullDroppedStat.increment();
        } else {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Kafka producer could not send event for key '%s': %s", eventKey(), errorResponse);
        }
    }

    private String eventKey() {
        return owner.keyPrefix + "." + event.getVolumeUuid();
    }
}
