/*
 * Checks that CredentialNotifier sends a subscriber the full state and then each update as interim
 * responses on one RpcCall, and that an update published before the full state goes out is not
 * sent a second time. The RpcCall is a dynamic proxy that records the names of the methods called
 * on it. The first test runs the notifier's tasks at once on a direct executor; the second queues
 * them and runs them afterwards.
 */
package com.peldavik.common.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.util.concurrent.MoreExecutors;
import com.google.protobuf.Message;
import com.peldavik.proto.CONFIGURATION$StreamSystemConfigurationResponse;
import com.peldavik.rpc.RpcCall;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/** A stream subscriber keeps one open call: the full state, then each update, as interim responses. */
class CredentialNotifierStreamTest {

  @Test
  void fullStateThenUpdatesOnTheSameOpenCall() throws Exception {
    List<String> sent = new ArrayList<>();
    RpcCall call = (RpcCall) Proxy.newProxyInstance(RpcCall.class.getClassLoader(),
        new Class<?>[] {RpcCall.class}, (proxy, method, args) -> {
          sent.add(method.getName());
          // Returning null from a method whose return type is the primitive long would throw, so
          // those methods get 0.
          return method.getReturnType() == long.class ? 0L : null;
        });
    Message full = CONFIGURATION$StreamSystemConfigurationResponse.getDefaultInstance();
    // The full message and the update message are the same empty response, because only the number
    // of sends matters.
    CredentialResponseStream encoder = new CredentialResponseStream(full) {
      @Override public Message getFullMessage() { return full; }
      @Override public Message getUpdateMessage(Object update) { return full; }
    };
    CredentialNotifier stream = new CredentialNotifier("test", MoreExecutors.newDirectExecutorService());
    // With the direct executor, the full state is sent while subscribe runs.
    stream.subscribe("config#s3-1", call, encoder, null);
    // The update then goes out as the second interim response.
    encoder.publishNow(stream, "changed");

    // Subscribing registers a cancel listener, which is not a send; remove drops only its first
    // occurrence.
    sent.remove("addCancelListener");
    assertEquals(List.of("sendInterimResponse", "sendInterimResponse"), sent);
  }

  @Test
  void updateQueuedBeforeTheFullStateIsNotSentAgain() throws Exception {
    List<String> sent = new ArrayList<>();
    RpcCall call = (RpcCall) Proxy.newProxyInstance(RpcCall.class.getClassLoader(),
        new Class<?>[] {RpcCall.class}, (proxy, method, args) -> {
          sent.add(method.getName());
          return method.getReturnType() == long.class ? 0L : null;
        });
    Message full = CONFIGURATION$StreamSystemConfigurationResponse.getDefaultInstance();
    CredentialResponseStream encoder = new CredentialResponseStream(full) {
      @Override public Message getFullMessage() { return full; }
      @Override public Message getUpdateMessage(Object update) { return full; }
    };
    List<Runnable> tasks = new ArrayList<>();
    // This executor only queues tasks, so nothing is sent until the loop below runs them.
    CredentialNotifier stream = new CredentialNotifier("test", new AbstractExecutorService() {
      @Override public void execute(Runnable task) { tasks.add(task); }
      @Override public void shutdown() { }
      @Override public List<Runnable> shutdownNow() { return tasks; }
      @Override public boolean isShutdown() { return false; }
      @Override public boolean isTerminated() { return false; }
      @Override public boolean awaitTermination(long timeout, TimeUnit unit) { return true; }
    });
    stream.subscribe("config#s3-1", call, encoder, null);
    // Published before the full state goes out, so the full state already holds it.
    encoder.publishNow(stream, "changed");
    // An index loop re-reads the size on each pass, so tasks queued while earlier ones run also
    // get run, with no ConcurrentModificationException.
    for (int i = 0; i < tasks.size(); i++) {
      tasks.get(i).run();
    }

    sent.remove("addCancelListener");
    // Only one send: the full state already held the change, so the queued update is not sent.
    assertEquals(List.of("sendInterimResponse"), sent);
  }
}
