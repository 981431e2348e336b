/*
 * Builds an ObjectLoader over a proxy ExecutorService whose handler returns null, wraps it in a
 * DeviceThreadTask for device 7, and registers that task under the name deviceThreadName gives for
 * 7. It then renders the internal queues page through a proxy HttpServletResponse that writes into
 * a StringWriter. The page must set status 200 and contain that name. The task is unregistered in
 * a finally block, so the static registry loses the entry even when rendering throws.
 */
package com.peldavik.data.objectloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.foundation.concurrent.ExecutorRegistry;
import com.peldavik.statuspage.InternalQueuesPage;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.concurrent.ExecutorService;
import javax.servlet.http.HttpServletResponse;
import org.junit.jupiter.api.Test;

/** The internal queues page lists an object loader device's work. */
class DeviceThreadTaskTest {

    @Test
    void queuesPageListsDeviceThread() throws Exception {
        // The loader thread is never started: the page reads only the loader's maps.
        ObjectLoader loader = new ObjectLoader(null, (ExecutorService) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {ExecutorService.class}, (p, m, a) -> null), 100);
        DeviceThreadTask task = new DeviceThreadTask(loader, 7);
        String name = ObjectLoader.deviceThreadName(7);
        StringWriter page = new StringWriter();
        // Stays 0 unless the page calls setStatus, so a page that never sets a status fails the
        // first assertion.
        int[] status = new int[1];
        // Only getWriter and setStatus do anything; every other response method returns null. The
        // writer flushes automatically into the page buffer.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, (p, m, a) -> {
                    if (m.getName().equals("getWriter")) return new PrintWriter(page, true);
                    if (m.getName().equals("setStatus")) status[0] = (Integer) a[0];
                    return null;
                });
        ExecutorRegistry.register(name, task);
        try {
            new InternalQueuesPage().render("/queues", null, response);
        } finally {
            ExecutorRegistry.unregister(name, task);
        }
        assertEquals(HttpServletResponse.SC_OK, status[0]);
        // The page text is also the failure message, so a failure shows what was rendered.
        assertTrue(page.toString().contains(name), page.toString());
    }
}
