/*
 * Starts and stops stub resolution for one volume as its replica role changes. When apply sees
 * PRIMARY, it builds a fresh FileStubProcessor and starts an AsyncDispatcher. It then chains a
 * FileStubCopyDispatcher and a FileStubLogProcessor to them, registers the FileStubLogProcessor on
 * the volume's log, and submits ResolverStartTask, which runs subscribeToLog on the executor. Any
 * other role tears these parts down. processorFuture doubles as the started flag, which is why
 * apply and isStarted share the object lock.
 */
package com.peldavik.metadata.filestub;

import com.google.protobuf.ByteString;
import com.peldavik.common.devices.DeviceRegistry;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.foundation.ErrorReporter;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.asyncreplication.AsyncDispatcher;
import com.peldavik.metadata.asyncreplication.CopyWorkerClientFactory;
import com.peldavik.metadata.asyncreplication.ReplicaState;
import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.proto.DIRVOLUMES$AsyncReplicationSource;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.replication.ReplicaAction;
import com.peldavik.replication.ReplicaInfo;
import com.peldavik.replication.ReplicaRole;
import com.peldavik.replication.database.Volume;
import com.peldavik.rpc.RpcClient;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class FileStubResolver implements ReplicaAction {

  public final static BooleanConstant USE_STUB_RESOLVER_INSTEAD_OF_ASYNC_DISPATCHER = new BooleanConstant("metadata.useStubResolverInsteadOfAsyncDispatcher", true);

  private static final String VOLUME_UUID_PREFIX = "volume-uuid=";

  private final Volume volume;
  private final ByteString volumeNameBytes;
  /**
   * Arrays.asList gives a fixed-size list view backed by the constructor's array.
   */
  private final List targets;
  private final ScheduledExecutorService executor;
  private final DeviceRegistry settings;
  private final FileStubAccessor accessor;
  private final LogSequenceStore store;
  private final DIRVOLUMES$AsyncReplicationSource replicationSource;
  private final RpcClient rpcClient;
  private final CopyWorkerClientFactory dispatchConfig;
  private final ReplicaState replicaState;
  private final String volumeName;
  /**
   * Combines the prefix with the volume name; it is used as the metric label of the processor.
   */
  private final String volumeUuidLabel;

  private FileStubProcessor stubProcessor;
  private AsyncDispatcher dispatcher;
  private FileStubCopyDispatcher logBatchListener;
  private FileStubLogProcessor replicaListener;
  private Future processorFuture;

  public FileStubResolver(
          Volume volume,
          String[] registryDeviceTargets,
          ScheduledExecutorService executor,
          DeviceRegistry settings,
          FileStubAccessor accessor,
          LogSequenceStore store,
          DIRVOLUMES$AsyncReplicationSource replicationSource,
          RpcClient rpcClient,
          CopyWorkerClientFactory dispatchConfig,
          ReplicaState replicaState) {
    this.volume = volume;
    this.targets = Arrays.asList(registryDeviceTargets);
    this.executor = executor;
    this.settings = settings;
    this.accessor = accessor;
    this.store = store;
    this.replicationSource = replicationSource;
    this.rpcClient = rpcClient;
    this.dispatchConfig = dispatchConfig;
    this.replicaState = replicaState;

    this.volumeNameBytes = volume.getNameBytes();
    this.volumeName = volume.getName();
    this.volumeUuidLabel = VOLUME_UUID_PREFIX + this.volumeName;
  }

  @Override
  public synchronized void apply(ReplicaInfo info) {
    if (info.getRole() == ReplicaRole.PRIMARY) {
      // Guards against a second start while a previous start has not been stopped; the check runs
      // only with assertions enabled.
      assert !isStarted() : "FileStubResolver for " + this.volumeName + " was already started before.";

      this.stubProcessor = new FileStubProcessor(store, volumeName, volumeUuidLabel);

      String dispatcherName = "stubResolve-" + this.volumeName;
      this.dispatcher = new AsyncDispatcher(settings, executor, dispatchConfig, replicaState, dispatcherName);
      this.dispatcher.start();

      this.logBatchListener = new FileStubCopyDispatcher(executor, targets, rpcClient, replicationSource, dispatcher, stubProcessor, accessor);
      // A positive count of obsolete registry targets becomes the addRetransmitter flag that
      // subscribeToLog passes to catchUp.
      boolean hasObsoleteRegistry = 0 < replicationSource.getOBSOLETERemoteRegistryTargetCount();

      this.replicaListener = new FileStubLogProcessor(logBatchListener, stubProcessor, volume);
      try {
        // A failure here is only logged. The start task is still submitted below.
        this.volume.addLogBatchListener(this.replicaListener);
      } catch (Exception e) {
        Logging.logMessage(Logging.LEVEL_WARN, this, "Unexpected error when registering log batch listener for %s: %s", this.volumeName, e);
      }

      // Setting processorFuture marks the resolver as started for isStarted and the stop branch.
      processorFuture = executor.submit(new ResolverStartTask(this, hasObsoleteRegistry));
    } else {
      // Nothing is torn down if the resolver was never started or was already stopped.
      if (isStarted()) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "File stub processor for volume %s shutting down because replica is no longer primary", this.volumeName);
        // Detaching the listener first stops new log batches from being delivered while the
        // downstream parts are shut down.
        volume.removeLogBatchListener(replicaListener);
        replicaListener.cancel();
        processorFuture.cancel(true);
        logBatchListener.shutdown();
        dispatcher.stop();
        dispatcher.shutdown();
        stubProcessor.shutdown();

        // Clearing the future lets a later PRIMARY apply pass the start assertion and start again.
        processorFuture = null;
      }
    }
  }

  /**
   * Reads the persisted LSN, seeds the processor with it and replays the log from there. An
   * ErrorResponseException schedules the same call again one second later, which repeats until it
   * succeeds. Any other Throwable is reported and not retried.
   */
  final void subscribeToLog(boolean addRetransmitter) {
    try {
      LogSequenceNumber lsn = store.readLsn(volumeNameBytes);
      Logging.logMessage(Logging.LEVEL_INFO, this, "File stub processor subscribed for volume %s, starting from %s", this.volumeName, lsn);
      stubProcessor.initLsn(lsn);
      replicaListener.catchUp(lsn, addRetransmitter);
    } catch (ErrorResponseException e) {
      Logging.logMessage(Logging.LEVEL_INFO, this, "Triggering file stub processor subscription for volume %s failed, retrying in a bit: %s", this.volumeName, e);
      executor.schedule(new ResolverRetryTask(this, addRetransmitter), 1, TimeUnit.SECONDS);
    } catch (Throwable t) {
      ErrorReporter.report(t);
    }
  }

  private synchronized boolean isStarted() {
    return processorFuture != null;
  }
}
