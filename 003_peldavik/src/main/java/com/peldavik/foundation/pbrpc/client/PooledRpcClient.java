/*
 * Spreads RPC sends over a fixed array of RpcClient workers built from identical settings. Each
 * worker gets its index appended to the name, a PoolErrorListener that forwards its errors, and
 * the next CPU from a round-robin set of socket-worker CPUs. Start and shutdown go through the
 * workers in index order, waiting for each one to finish before touching the next.
 */
package com.peldavik.foundation.pbrpc.client;

import com.peldavik.foundation.CpuPoolManager;
import com.peldavik.foundation.RoundRobinSet;
import com.peldavik.foundation.SslConfig;
import com.peldavik.foundation.concurrent.PeriodicScheduler;
import com.peldavik.foundation.logging.Logging;

public class PooledRpcClient implements RpcEndpoint {

  private final RpcClient[] workers;
  private final int workerCount;

  public PooledRpcClient(
      SslConfig sslConfig,
      long clientTimeout,
      long timeout,
      long tcpSendTimeout,
      int readBufferSize,
      String name,
      ClientRegistry clientRegistry,
      int workerCount) {

    this.workerCount = workerCount;
    workers = new RpcClient[workerCount];
    RoundRobinSet cpuSet = new RoundRobinSet(CpuPoolManager.getInstance().socketWorkerCpus());

    // create pool
    Logging.logMessage(Logging.LEVEL_INFO, this, "Starting RPC client with %d workers", workerCount);
    for (int i = 0; i < workers.length; ++i) {
      workers[i] =
          new RpcClient(
              sslConfig,
              clientTimeout,
              timeout,
              tcpSendTimeout,
              readBufferSize,
              name + "-" + i,
              clientRegistry);
      workers[i].setLifecycleListener(new PoolErrorListener(this));
      workers[i].setCpuCore(cpuSet.next());
    }
  }

  @Override
  public void send(RpcClientRequest request) {
    // floorMod keeps the index within 0 to workerCount-1 even for a negative estimate: with 4
    // workers, -3 picks worker 1 and 10 picks worker 2; with zero workers the modulo throws an
    // ArithmeticException.
    workers[Math.floorMod(request.getEstimatedResponseSize(), workerCount)].send(request);
  }

  @Override
  public PeriodicScheduler getWorker() {
    // The first worker's scheduler stands for the whole pool.
    return workers[0].getWorker();
  }

  @Override
  public void start() {
    for (int i = 0; i < workers.length; ++i) {
      workers[i].start();
      workers[i].waitForStartup();
    }
  }

  @Override
  public void shutdown() {
    for (int i = 0; i < workers.length; ++i) {
      workers[i].shutdown();
      workers[i].waitForShutdown();
    }
  }

  @Override
  public RpcClient[] getClients() {
    return workers;
  }
}
