/*
 * Checks the JSON-to-protobuf converter in two directions. One case parses request JSON into a
 * message typed by a default instance, and the other describes a message type as a JSON envelope.
 */
package com.peldavik.foundation.jsonrpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.foundation.json.JsonSource;
import com.peldavik.proto.GlobalTypes$AccessControlList;
import com.peldavik.proto.MGMTAPI$SystemConfiguration$RebalanceDataPolicy;
import org.junit.jupiter.api.Test;

class JsonMessageConverterTest {

    @Test
    void aDecimalInTheRequestSetsAFloatField() throws Exception {
        MGMTAPI$SystemConfiguration$RebalanceDataPolicy policy = (MGMTAPI$SystemConfiguration$RebalanceDataPolicy)
                new JsonMessageConverter().parseMessage(new JsonSource("{\"keep_usage_within_band_fraction\":0.25}"),
                        MGMTAPI$SystemConfiguration$RebalanceDataPolicy.getDefaultInstance());
        // 0.25 is exact in binary, so the decimal from the JSON and the float field compare equal.
        assertEquals(0.25f, policy.getKeepUsageWithinBandFraction());
    }

    @Test
    void theEnvelopeDescribesARepeatedMessageField() {
        String envelope = new JsonMessageConverter().toJsonEnvelope(GlobalTypes$AccessControlList.getDefaultInstance());
        // A repeated message field is shown as an array that holds one example element with its
        // own fields. The envelope itself is the failure message.
        assertTrue(envelope.contains("\"entries\":[{\"type\":"), envelope);
    }
}
