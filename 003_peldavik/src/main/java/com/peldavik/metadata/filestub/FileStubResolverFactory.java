/*
 * Holds the dependencies shared by every FileStubResolver and builds one resolver per volume. The
 * constructor creates a single scheduled thread pool that all resolvers share. init must be called
 * with the metadata database before createResolver, because it creates the FileStubAccessor and
 * LogSequenceStore that the resolvers receive.
 */
package com.peldavik.metadata.filestub;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.peldavik.common.devices.DeviceRegistry;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.ErrorReporter;
import com.peldavik.metadata.VolumeCache;
import com.peldavik.metadata.asyncreplication.CopyWorkerClientFactory;
import com.peldavik.metadata.asyncreplication.ReplicaState;
import com.peldavik.metadata.attributes.VolumeManager;
import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.proto.DIRVOLUMES$AsyncReplicationSource;
import com.peldavik.registry.client.RegistryClientFactory;
import com.peldavik.replication.database.Volume;
import com.peldavik.rpc.RpcClient;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class FileStubResolverFactory {

  /**
   * Defaults to five threads shared by the resolvers of all volumes.
   */
  private static final IntegerConstant THREAD_POOL_SIZE = new IntegerConstant("fileStubResolver.threadPoolSize", 5);

  private final String[] targets;
  private final ScheduledExecutorService scheduler;
  private final DeviceRegistry settings;
  private final CopyWorkerClientFactory dispatchConfig;
  private final ReplicaState replicaState;
  private final RpcClient rpcClient;

  private FileStubAccessor accessor;
  private LogSequenceStore logStore;

  public FileStubResolverFactory(String[] registryDeviceTargets,
                                 DeviceRegistry settings,
                                 RegistryClientFactory registryClientFactory,
                                 VolumeCache volumeCache,
                                 RpcClient rpcClient,
                                 ReplicaState replicaState,
                                 CopyWorkerClientFactory dispatchConfig) {
    this.targets = registryDeviceTargets;
    this.settings = settings;
    this.dispatchConfig = dispatchConfig;
    this.replicaState = replicaState;
    this.rpcClient = rpcClient;

    // Threads are named M-fstubres-0, M-fstubres-1 and so on. Uncaught exceptions go to
    // ErrorReporter's handler.
    this.scheduler = Executors.newScheduledThreadPool(THREAD_POOL_SIZE.get(),
            new ThreadFactoryBuilder()
                    .setUncaughtExceptionHandler(ErrorReporter.getUncaughtExceptionHandler())
                    .setNameFormat("M-fstubres-%d")
                    .build());
  }

  public void init(VolumeManager metadataDatabase) {
    accessor = new FileStubAccessor(metadataDatabase);
    // Both objects wrap the same metadata database and are shared by every resolver created
    // afterwards.
    logStore = new LogSequenceStore(metadataDatabase);
  }

  public FileStubResolver createResolver(Volume volume, DIRVOLUMES$AsyncReplicationSource asyncReplicationSource) {
    // Only the accessor is checked, and only with assertions enabled. Without assertions, a
    // resolver built before init receives null for the accessor and the store.
    assert accessor!= null;
    return new FileStubResolver(volume, targets, scheduler, settings, accessor, logStore, asyncReplicationSource, rpcClient, dispatchConfig, replicaState);
  }
}
