/*
 * Sets up the server side of RDMA RPC when both the license flag and the runtime state allow it,
 * and registers a queue pair connect service sharing this server's registry. start launches one
 * worker per native completion queue, each given a CPU taken round-robin from the socket worker
 * CPUs. It also runs this object as a background task that sends keep-alives and removes dead
 * queue pairs every second. shutdown asks the bridge to shut down, blocks until that task sees
 * native shutdown complete and sets queuePairsClosed, and only then stops the workers and
 * executor. destroy deletes the native server.
 */
package com.peldavik.rdma;

import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.CpuPoolManager;
import com.peldavik.foundation.ErrorReporter;
import com.peldavik.foundation.RoundRobinSet;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.history.CallHistory;
import com.peldavik.foundation.pbrpc.history.RequestHandler;
import com.peldavik.instrumentation.metrics.Gauge;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.rpc.admission.AdmissionControl;
import com.peldavik.rpc.server.RpcDispatcher;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Native Verbs API RPC server component. */
public class RdmaRpcServer implements Runnable {
  private static Gauge rdmaEnabledMetric =
      new Gauge("/rpc_server/rdma_enabled", Metrics$MetricDescription$Unit.NO_UNIT,
          "Indicates presence of interfaces that support the Verbs API");
  private AdmissionControl connectionManager;
  private CallHistory serverOptions;
  private RoundRobinSet serverSettings;
  private ExecutorService executor;
  private NativeRdmaBufferPool messageBuffers;
  private RequestHandler serviceRegistry;
  private QueuePairRegistry registry;
  private RdmaServerWorker[] workers;
  private static final IntegerConstant serverCompletionThreads =
      new IntegerConstant("rdma.serverCompletionThreads", 4);
  /**
   * When false no other field is set: start, shutdown and destroy do nothing, and getStatistics
   * returns an empty map.
   */
  private final boolean enabled;
  /**
   * Cleared by shutdown on one thread and read by run on another, hence volatile.
   */
  private volatile boolean running;
  /**
   * Guarded by this object's monitor; set by run once native shutdown completes and waited on by
   * shutdown.
   */
  private boolean queuePairsClosed;

  public RdmaRpcServer(
      RpcDispatcher serviceRegistry, AdmissionControl connectionManager,
      CallHistory serverOptions, boolean doesCurrentLicenseSupportRdma) {
    if (!doesCurrentLicenseSupportRdma) {
      Logging.logMessage(Logging.LEVEL_INFO, this,
          "RDMA support is not part of the licensed feature set");
      enabled = false;
      return;
    }
    if (RdmaRuntime.getState() != RdmaState.INITIALIZED) {
      Logging.logMessage(Logging.LEVEL_INFO, this, "RDMA RPC server disabled");
      enabled = false;
      return;
    }
    serverSettings =
        new RoundRobinSet(CpuPoolManager.getInstance().getSocketWorkerCpus());
    Logging.logMessage(Logging.LEVEL_INFO, this, "RDMA RPC with %d completion handlers",
        serverSettings.size());
    this.serviceRegistry = serviceRegistry;
    this.connectionManager = connectionManager;
    this.serverOptions = serverOptions;
    registry = new QueuePairRegistry(connectionManager, serverOptions);
    messageBuffers = NativeRdmaBufferPool.getInstance();
    enabled = true;
    running = true;
    queuePairsClosed = false;
    rdmaEnabledMetric.set(1);

    serviceRegistry.register(new ConnectQueuePairService(registry));
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void start() {
    if (!enabled) {
      return;
    }

    // Capped by the available CPUs: for example 4 configured threads and 2 socket worker CPUs give
    // 2 workers.
    int threads = Math.min(serverCompletionThreads.get(), serverSettings.size());
    RdmaBridge.createAndStartServer(threads);

    // The extra thread hosts this object's run loop next to the workers.
    executor = Executors.newFixedThreadPool(threads + 1, new ThreadFactoryBuilder()
        .setUncaughtExceptionHandler(ErrorReporter.getUncaughtExceptionHandler()).build());

    workers = new RdmaServerWorker[threads];
    for (int i = 0; i < workers.length; ++i) {
      workers[i] = new RdmaServerWorker(serviceRegistry, connectionManager, serverOptions,
          i, serverSettings.next(), messageBuffers, registry);
      executor.execute(workers[i]);
    }
    // Use executor to handle connection state changes like keep alives and
    // queue pair close requests.
    executor.execute(this);
  }

  public void shutdown() {
    if (!enabled) {
      return;
    }
    // running is cleared after native shutdown is initiated; run keeps looping until running is
    // false and the bridge reports completion.
    RdmaBridge.initiateServerShutdown();
    running = false;
    Logging.logMessage(Logging.LEVEL_INFO, this, "Waiting for all queue pairs to be closed");
    synchronized (this) {
      // The loop re-checks the flag after each wakeup, so only run's notify after setting
      // queuePairsClosed ends the wait.
      while (!queuePairsClosed) {
        try {
          wait();
        } catch (InterruptedException e) {
          Logging.logMessage(Logging.LEVEL_WARN, this,
              "Interrupt while waiting for queue pairs to close");
          Thread.currentThread().interrupt();
        }
      }
    }
    // Workers are stopped only after all queue pairs are closed; each exits when its loop next
    // checks its flag.
    for (int i = 0; i < workers.length; ++i) {
      workers[i].shutdown();
    }
    executor.shutdown();
    try {
      if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
        Logging.logMessage(Logging.LEVEL_ERROR, this,
            "RDMA Server executor did not terminate within 10 seconds");
      }
    } catch (InterruptedException e) {
      Logging.logMessage(Logging.LEVEL_ERROR, this,
          "Interrupt during RdmaRpcServer executor shutdown");
      executor.shutdownNow();
      Thread.currentThread().interrupt();
    }
  }

  public void destroy() {
    if (enabled) {
      // Deletion of the native server is separate from shutdown and happens only when enabled.
      RdmaBridge.deleteServer();
    }
  }

  void runWorker(int workerId) {
    RdmaServerWorker worker = new RdmaServerWorker(
        serviceRegistry, connectionManager, serverOptions,
        workerId, serverSettings.next(), messageBuffers, registry);
    worker.run();
  }

  public Map<String, String> getStatistics() {
    // registry is null when disabled, so an empty map is returned.
    if (registry == null) {
      return Maps.newHashMap();
    }
    return registry.getQueuePairStatuses();
  }

  @Override
  public void run() {
    do {
      try {
        // One-second pause between keep-alive and dead queue pair sweeps.
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        Logging.logMessage(Logging.LEVEL_ERROR, this,
            "Background work executor was interrupted");
        Thread.currentThread().interrupt();
        return;
      }
      registry.sendKeepAlives();
      registry.removeDeadQueuePairs();
    } while (running || !RdmaBridge.checkServerShutdownComplete());
    synchronized (this) {
      queuePairsClosed = true;
      notify();
    }
  }
}
