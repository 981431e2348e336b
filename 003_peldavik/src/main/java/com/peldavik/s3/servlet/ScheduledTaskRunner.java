package com.peldavik.s3.servlet;

import com.peldavik.s3.S3Limits;

import java.io.IOException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletResponse;

/**
 * Runs the timed work of requests: keep-alive messages for long-running requests, so clients and
 * proxies do not give up on them.
 */
public class ScheduledTaskRunner {
    private final ScheduledExecutorService scheduler;

    public ScheduledTaskRunner(ScheduledExecutorService scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * Sends "102 Processing" every keepAlivePeriod while the request runs, if enabled
     * (peldavik.s3.102KeepAlive) and the client asked for it (Expect: 102-processing). Cancel the
     * returned future when the response is ready; null when nothing was scheduled.
     */
    public ScheduledFuture<?> keepAlive(HttpServletResponse response, String expect) {
        if (!S3Limits.keepAlive102.get() || expect == null || !expect.contains("102-processing")
                || !(response instanceof org.eclipse.jetty.server.Response)) {
            return null;
        }
        long period = S3Limits.keepAlivePeriod.getInMs();
        return scheduler.scheduleAtFixedRate(() -> {
            try {
                if (!response.isCommitted()) {
                    ((org.eclipse.jetty.server.Response) response).sendProcessing();
                }
            } catch (IOException e) {
                // the client is gone; the request ends on its own
            }
        }, period, period, TimeUnit.MILLISECONDS);
    }

    public ScheduledFuture<?> schedule(Runnable task, long delayMs) {
        return scheduler.schedule(task, delayMs, TimeUnit.MILLISECONDS);
    }
}
