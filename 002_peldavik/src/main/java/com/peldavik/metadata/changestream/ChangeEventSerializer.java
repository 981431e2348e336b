/*
 * Turns the field map of a change event into the bytes of a Kafka record value: the map is encoded
 * as JSON text, and that text is written as UTF-8.
 */
package com.peldavik.metadata.changestream;

import com.peldavik.foundation.json.JsonCodec;
import com.peldavik.foundation.json.JsonParseException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Serializer;

/** Writes the field map of a change event as a JSON object (UTF-8). */
public class ChangeEventSerializer implements Serializer<Map> {

    @Override
    public byte[] serialize(String topic, Map fields) {
        // A null map yields a null record value instead of an encoding error.
        if (fields == null) {
            return null;
        }
        try {
            return JsonCodec.encode(fields).getBytes(StandardCharsets.UTF_8);
        } catch (JsonParseException e) {
            throw new SerializationException("change event of topic " + topic + " not serializable", e);
        }
    }
}
