/*
 * Named placeholders are filled from the map and numbered ones from the list by index, each
 * formatted by its letter. %(0)b turns 21474836480 = 20 × 2^30 into "20.0 GiB", %(1)t turns 600
 * into "10 minutes", %(2)c passes 75 through, and the unknown %(x)s stays as written.
 */
package com.peldavik.monitoring.templates;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class MessageTemplateTest {

    @Test
    void fillsPropertiesAndParametersAndKeepsUnknownPlaceholders() {
        assertEquals("Device 7 on h1 has less than 20.0 GiB free, down for 10 minutes, 75 percent, %(x)s",
                MessageTemplate.format("Device %(device-id)s on %(hostname)s has less than %(0)b free, "
                        + "down for %(1)t, %(2)c percent, %(x)s",
                        ImmutableMap.of("device-id", "7", "hostname", "h1"),
                        Arrays.asList("21474836480", "600", "75")));
    }
}
