/*
 * Round-trips a nested map through the JSON encoder and parser, then checks that malformed text
 * and unsupported objects are refused.
 */
package com.peldavik.foundation.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

class JsonCodecTest {

    @Test
    void roundTripsValuesAndRejectsBadText() throws Exception {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("name", "a \"q\"\n");
        // The round trip needs the parser to give back values equal to these: a Long for 1, a
        // BigDecimal for 2.5, a Boolean, and a JSON null as a null element.
        value.put("list", Arrays.asList(1L, new BigDecimal("2.5"), true, null));
        value.put("empty", new LinkedHashMap<>());
        String json = JsonCodec.encode(value);
        // The quote and the newline come out as backslash escapes, and the empty map as {}.
        assertEquals("{\"name\":\"a \\\"q\\\"\\n\",\"list\":[1,2.5,true,null],\"empty\":{}}", json);
        assertEquals(value, JsonCodec.parse(new JsonSource(json)));
        assertEquals("é", JsonCodec.parse(new JsonSource(" \"\\u00e9\" ")));

        // A trailing comma inside an object is a parse error, and so is extra text after a
        // complete value.
        assertThrows(JsonParseException.class, () -> JsonCodec.parse(new JsonSource("{\"a\":1,}")));
        assertThrows(JsonParseException.class, () -> JsonCodec.parse(new JsonSource("[1] 2")));
        // encode reports an unsupported type as a JsonParseException, while serialize reports the
        // same input as an IllegalArgumentException.
        assertThrows(JsonParseException.class, () -> JsonCodec.encode(new Object()));
        assertThrows(IllegalArgumentException.class, () -> JsonCodec.serialize(new Object()));
    }
}
