/*
 * Runs real UDP endpoints on loopback. The first case tests availability monitoring end to end.
 * The second checks that a transport keeps receiving after its listener throws. Port 0 lets the
 * system pick free ports, which are read back before sending.
 */
package com.peldavik.foundation.pbrpc.availability;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.foundation.pbrpc.client.AvailabilityListener;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/** One UDP service pings another over loopback and learns that it is available. */
class UdpPingTest {

    @Test
    void monitoredServiceAnswersPings() throws Exception {
        InetAddress[] loopback = {InetAddress.getLoopbackAddress()};
        UdpRpcService watcher = new UdpRpcService(0, loopback, "w");
        UdpRpcService watched = new UdpRpcService(0, loopback, "s");
        // Counted down on the first report that the target is available; service-start reports are
        // ignored.
        CountDownLatch answered = new CountDownLatch(1);
        watcher.getMonitor().addListener(new AvailabilityListener() {
            @Override
            public void onAvailabilityChanged(boolean available, InetSocketAddress address) {
                if (available) {
                    answered.countDown();
                }
            }

            @Override
            public void onServiceStarted(long serviceStartTimestamp, InetSocketAddress address) {
            }
        });
        // Both services start before monitoring begins, so the watched one is already listening
        // when pings arrive.
        watched.start();
        watcher.start();
        try {
            InetSocketAddress target = new InetSocketAddress(loopback[0], watched.getSender().getLocalPort());
            assertTrue(watcher.getMonitor().startMonitoring(target));
            assertTrue(answered.await(10, TimeUnit.SECONDS));
            // After the listener fired, the monitor's own state must also report the target as
            // reachable.
            assertTrue(watcher.getMonitor().isReachable(target));
        } finally {
            // Shut down in finally, so both services stop even when an assertion fails.
            watcher.shutdown();
            watched.shutdown();
        }
    }

    @Test
    void transportKeepsReceivingAfterListenerFails() throws Exception {
        InetAddress[] loopback = {InetAddress.getLoopbackAddress()};
        UdpTransport receiver = new UdpTransport(0, loopback, "r");
        UdpTransport sender = new UdpTransport(0, loopback, "t");
        // Two counts: the listener must also run for the second datagram, after it threw on the
        // first.
        CountDownLatch received = new CountDownLatch(2);
        receiver.registerListener((buffer, address) -> {
            received.countDown();
            throw new IllegalArgumentException("bad datagram");
        });
        receiver.start();
        sender.start();
        try {
            InetSocketAddress target = new InetSocketAddress(loopback[0], receiver.getLocalPort());
            sender.send(ByteBuffer.wrap(new byte[] {1}), target);
            // Spaces the two sends so that the second datagram is handled after the failure from
            // the first.
            Thread.sleep(200);
            sender.send(ByteBuffer.wrap(new byte[] {2}), target);
            assertTrue(received.await(10, TimeUnit.SECONDS));
        } finally {
            receiver.shutdown();
            sender.shutdown();
        }
    }
}
