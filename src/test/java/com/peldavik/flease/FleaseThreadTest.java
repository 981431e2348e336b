/*
 * Starts a FleaseThread whose transport, callback and message sender do nothing, then interrupts
 * it. The test checks that the thread still answers getSnapshot within five seconds before
 * shutting it down.
 */
package com.peldavik.flease;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.google.protobuf.ByteString;
import com.peldavik.flease.proposer.FailureReason;
import com.peldavik.foundation.TimeSync;
import java.time.Duration;
import org.junit.jupiter.api.Test;

class FleaseThreadTest {

    @Test
    void keepsProcessingTasksAfterAnInterrupt() throws Exception {
        TimeSync.startSystemClock();
        FleaseTransport transport = new FleaseTransport() {
            public int partitionOf(ByteString key) { return 0; }
            public void deliver(ByteString key, int partitionId, FleaseEndpoint target) { }
        };
        FleaseCallback callback = new FleaseCallback() {
            public void onResult(ByteString key, Lease lease) { }
            public void onFailure(ByteString cellId, FailureReason err) { }
        };
        FleaseThread flease = new FleaseThread(new FleaseConfig(15000, 500, 1000, FleaseEndpoint.LOCAL,
                "dev-1", 1), null, (message, target) -> { }, true, transport, callback);
        flease.start();
        // Waiting for startup first means the interrupt reaches the thread after startup has
        // finished.
        flease.waitForStartup();
        flease.interrupt();
        // assertTimeoutPreemptively aborts getSnapshot after five seconds, so a thread that
        // stopped processing tasks fails the test instead of hanging it.
        assertNotNull(assertTimeoutPreemptively(Duration.ofSeconds(5), flease::getSnapshot));
        // Shutdown ends the thread so it does not outlive the test.
        flease.shutdown();
    }
}
