/*
 * Renders DevicesPage into a proxied HttpServletResponse that captures the written text and the
 * status code. It then checks for the device manager section and the note, the absence of the
 * unformatted devices list, and the page's registered path.
 */
package com.peldavik.statuspage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.common.devices.DeviceInspector;
import com.peldavik.common.devices.DeviceManagerData;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import javax.servlet.http.HttpServletResponse;
import org.junit.jupiter.api.Test;

/** The local devices page: both sections, and only a note while this service does no inspection. */
class DevicesPageTest {

    @Test
    void inspectionElsewhereShowsOnlyANote() {
        // StringWriter collects the HTML; a one-element array lets the lambda keep the status it
        // is given.
        StringWriter page = new StringWriter();
        int[] status = new int[1];
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, (p, m, a) -> {
                    // Each getWriter call gets a new PrintWriter over the same StringWriter; it
                    // adds no buffer of its own, so all text reaches page.
                    if (m.getName().equals("getWriter")) return new PrintWriter(page, true);
                    // The int status is boxed in the argument array, hence the Integer cast.
                    if (m.getName().equals("setStatus")) status[0] = (Integer) a[0];
                    return null;
                });
        // Inspection is off by default (deviceInspector.enabled), so the inspector's lists are never read.
        DevicesPage devices = new DevicesPage(new DeviceInspector(null, "host", null, null, null),
                new DeviceManagerData(null, null, null, null, 1000, null));
        // The request is null, so the page must render from the path and its own data alone.
        devices.render("/devices", null, response);

        assertEquals(HttpServletResponse.SC_OK, status[0]);
        String html = page.toString();
        assertTrue(html.contains("<div id=device-manager>"), html);
        assertTrue(html.contains("handled by a different service"), html);
        // The unformatted devices list is absent while inspection happens elsewhere.
        assertTrue(!html.contains("Unformatted Devices"), html);
        assertEquals("/devices", devices.getPath());
    }
}
