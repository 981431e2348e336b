/*
 * Creates one scheduler per device id, with worker threads on cores drawn from the unreserved
 * CPUs. Each scheduler is started and registered in the service registry under storage_device:
 * plus the id, and is shut down again by stopExecutor or shutdown. Two flags pick the layout.
 * Legacy pinning builds one single-core PermitScheduler per requested core and combines them. Core
 * affinity builds one PermitScheduler over a fresh selection of cores. Otherwise one
 * PermitScheduler spans every usable core. The device map is guarded by this object's lock.
 */
package com.peldavik.foundation.concurrent;

import com.peldavik.authorization.IdentityProvider;
import com.peldavik.rpc.server.ServiceRegistry;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.CpuPoolManager;
import com.peldavik.foundation.RoundRobinSet;
import com.peldavik.foundation.scheduler.SchedulerMetrics;
import com.peldavik.foundation.scheduler.SchedulerStatsReporter;
import com.peldavik.foundation.scheduler.ShardedRunnableScheduler;
import com.peldavik.foundation.scheduler.TimerProvider;
import com.peldavik.foundation.logging.Logging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;

public class ExecutorManager {
    /**
     * Threads per requested core. PermitScheduler asserts more than one thread, so a value below 2
     * trips that assertion whenever a scheduler gets exactly this many threads, as in the legacy
     * layout.
     */
    private static final IntegerConstant threadsPerCore = new IntegerConstant("data.storage.threadsPerCore", 8);
    private static final IntegerConstant lowPriorityLimit = new IntegerConstant("data.storage.lowPriorityThreadsPerCoreLimit", 1);
    /**
     * Checked before coreAffinity, so the legacy layout wins when both are true.
     */
    private static final BooleanConstant legacyPinning = new BooleanConstant("data.storage.legacyCorePinning", false);
    private static final BooleanConstant coreAffinity = new BooleanConstant("data.storage.coreAffinity", true);

    private final RoundRobinSet cores;
    private final ServiceRegistry registry;
    /**
     * A TreeMap is not thread-safe, so every access runs under this object's lock.
     */
    private final Map<Long, Scheduler2> executors = new TreeMap();

    public ExecutorManager(IdentityProvider identityProvider,
                           List<ExecutorService> rpcExecutors,
                           Map servers) {
        registry = new ServiceRegistry(identityProvider, rpcExecutors, servers);
        cores = new RoundRobinSet(CpuPoolManager.getInstance().unreservedCpus());
        Logging.logMessage(Logging.LEVEL_INFO, this, "Scheduler found %d usable cores", cores.size());
    }

    public void start() {
    }

    public synchronized void shutdown() throws InterruptedException {
        for (Scheduler2 executor : executors.values()) {
            executor.shutdown();
        }
        // The schedulers keep the interrupt of a wait for their threads.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }

    public Scheduler2 createExecutor(long deviceId,  int cores, long scavengerTimeoutNs,
                                     PriorityRange priorityRange, SchedulerStatsReporter reporter,
                                     TimerProvider timerProvider) {
        // The parameter cores shadows the field, which is reached as this.cores below. Example: 2
        // cores at the default 8 threads per core give 16 threads.
        int threadCount = cores * threadsPerCore.get();
        Scheduler2 executor;
        if (legacyPinning.get()) {
            executor = createSharedExecutor(deviceId, cores, scavengerTimeoutNs,
                    priorityRange, reporter, timerProvider);
        } else if (coreAffinity.get()) {
            // Each selected core comes from its own nextCore call on the shared round-robin set.
            Collection<Integer> coreSelection = new ArrayList(cores);
            for (int i = 0; i < cores; i++) {
                coreSelection.add(nextCore());
            }
            final String name = "sched-d" + deviceId + "-c" + cores;
            executor = new PermitScheduler(new WorkerGroup(name, threadCount), coreSelection,
                    threadCount, new ShardedRunnableScheduler(priorityRange,
                            new SchedulerMetrics(name, priorityRange, timerProvider), lowPriorityLimit.get()),
                    reporter, name);
        } else {
            final String name = "sched-d" + deviceId;
            // Without affinity, the scheduler gets a view over all usable cores instead of a
            // selection.
            executor = new PermitScheduler(new WorkerGroup(name, threadCount),
                    this.cores.view(), threadCount,
                    new ShardedRunnableScheduler(priorityRange,
                            new SchedulerMetrics(name, priorityRange, timerProvider), lowPriorityLimit.get()),
                    reporter, name);
        }

        // The executor is started before it is put in the map or registered, so anything found
        // there is already running.
        executor.start();
        synchronized (this) {
            executors.put(deviceId, executor);
        }
        // This key must match the one stopExecutor unregisters.
        registry.register("storage_device:" + deviceId, executor);

        Logging.logMessage(Logging.LEVEL_INFO, this,
                "Started executor on %d core(s) for device %d",
                cores, deviceId);

        return executor;
    }

    /**
     * Builds one PermitScheduler per requested core, each tied to a single core and given
     * threadsPerCore threads. With one core, that scheduler is returned as is; with more, they are
     * wrapped in a CompositeScheduler named after the device.
     */
    private synchronized Scheduler2 createSharedExecutor(long deviceId, int cores, long scavengerTimeoutNs,
                                                         PriorityRange priorityRange, SchedulerStatsReporter reporter,
                                                         TimerProvider timerProvider) {
        List<Scheduler2> msgExecutors = new ArrayList();
        for (int i = 0; i < cores; i++) {
            int nextCore = nextCore();
            final String name = "sched-c" + nextCore + "-d" + deviceId;
            msgExecutors.add(new PermitScheduler(new WorkerGroup(name, threadsPerCore.get()),
                    List.of(nextCore), threadsPerCore.get(),
                    new ShardedRunnableScheduler(priorityRange,
                            new SchedulerMetrics(name, priorityRange, timerProvider), lowPriorityLimit.get()),
                    reporter, name));
        }

        Scheduler2 executor;
        if (msgExecutors.size() == 1) {
            executor = msgExecutors.get(0);
        } else {
            executor = new CompositeScheduler("sched-d" + deviceId, msgExecutors);
        }
        return executor;
    }

    /**
     * Advancing the shared set is serialised here because createExecutor calls this without
     * holding the lock.
     */
    private synchronized int nextCore() {
        return cores.next();
    }

    public synchronized void stopExecutor(long deviceId) {
        // Unregistering first stops registry lookups from reaching the executor while it shuts
        // down.
        registry.unregister("storage_device:" + deviceId);
        executors.remove(deviceId).shutdown();
        Logging.logMessage(Logging.LEVEL_INFO, this,
                "Stopped executor for device %d",
                deviceId);
    }

    public ServiceRegistry getRegistry() {
        return registry;
    }
}
