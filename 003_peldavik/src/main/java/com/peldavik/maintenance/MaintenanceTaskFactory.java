/*
 * Builds the runnable maintenance task for one stored task descriptor, choosing the context,
 * progress tracker and executor by task type. The constructor keeps the shared services and builds
 * two long-lived helpers: a copy-files executor factory and a placement resolver with request
 * clients that belong to no task. For each call, createTask checks the descriptor's targets and
 * validates the target volume where the type needs one. It then makes new request clients tied to
 * that task's id, priority and progress id source, and wraps context and executor in a
 * TaskExecution. getTaskTypes and the switch in createTask must name the same types, or createTask
 * throws for an advertised type.
 */
package com.peldavik.maintenance;

import com.google.protobuf.ByteString;
import com.peldavik.client.DefaultClientHolder;
import com.peldavik.client.ForwardingClient;
import com.peldavik.client.MaintenanceClient;
import com.peldavik.common.capability.CapabilityIssuer;
import com.peldavik.common.clients.RemoteEcmClientFactory;
import com.peldavik.common.clients.StorageClientFactory;
import com.peldavik.common.devices.DeviceManagerData;
import com.peldavik.common.devices.DeviceRegistry;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.concurrent.PrioritizedExecutor;
import com.peldavik.analyze.AnalyzeVolumeProgress;
import com.peldavik.analyze.AnalyzeVolumeTask;
import com.peldavik.maintenance.catchup.CatchUpTask;
import com.peldavik.maintenance.catchup.DeviceCatchUpTask;
import com.peldavik.maintenance.progress.ProgressBase;
import com.peldavik.maintenance.cleanup.CleanupVolumeTask;
import com.peldavik.copyfiles.CopyFilesTaskFactory;
import com.peldavik.copyfiles.CopyFilesTaskProgress;
import com.peldavik.copyfiles.CopyJobFactory;
import com.peldavik.directorydelete.DeleteProgressTracker;
import com.peldavik.directorydelete.DirectoryDeleteTask;
import com.peldavik.fileaggregation.CopyRateLimiter;
import com.peldavik.maintenance.fstrim.FstrimDeviceTask;
import com.peldavik.task.makedevice.MakeDeviceTask;
import com.peldavik.task.makedevice.MakeDeviceTaskProgress;
import com.peldavik.placement.enforce.EnforcePlacementTask;
import com.peldavik.maintenance.progress.IdSource;
import com.peldavik.maintenance.progress.PlacementProgress;
import com.peldavik.maintenance.volume.VolumeContext;
import com.peldavik.maintenance.reaccount.ReaccountProgress;
import com.peldavik.maintenance.reaccount.ReaccountVolumeTask;
import com.peldavik.maintenance.retention.RetentionCleanupTask;
import com.peldavik.maintenance.scrub.ScrubProgress;
import com.peldavik.maintenance.scrub.ScrubVolumeTask;
import com.peldavik.snapshotdeletion.EraseProgress;
import com.peldavik.snapshotdeletion.EraseSnapshotProgress;
import com.peldavik.snapshotdeletion.EraseVolumeTask;
import com.peldavik.snapshotdeletion.FileScanner;
import com.peldavik.snapshotdeletion.SnapshotDeletionTask;
import com.peldavik.snapshotdeletion.SnapshotEntryFilter;
import com.peldavik.task.throttle.LocalRegistry;
import com.peldavik.task.throttle.LocalRequestScheduler;
import com.peldavik.task.throttle.RequestLimiter;
import com.peldavik.maintenance.rollout.ProgressAdapter;
import com.peldavik.maintenance2.ReleaseRolloutTask;
import com.peldavik.maintenance2.VolumeDirectoryUpdateTask;
import com.peldavik.metadata.FileSystemContext;
import com.peldavik.metadata.MetadataRequestFactory;
import com.peldavik.metadata.accounting.AccountingPublisher;
import com.peldavik.metadata.asyncreplication.ReplicaState;
import com.peldavik.metadata.attributes.VersioningMode;
import com.peldavik.metadata.attributes.VolumeManager;
import com.peldavik.metadata.attributes.VolumeMetadataStore;
import com.peldavik.metadata.layout.LayoutChecker;
import com.peldavik.metadata.volumes.VolumeRegistry;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RetryOptions$RetryBehavior;
import com.peldavik.rpc.RpcClient;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Creates maintenance {@link Task}s for the task types returned by {@link #getTaskTypes()}.
 */
public class MaintenanceTaskFactory implements TaskFactory {
  /**
   * Passed to DeviceCatchUpTask as its last argument; get() is read once per
   * CATCH_UP_METADATA_DEVICE task, when that task is created. The value 10 sits beside the string
   * key.
   */
  private static final IntegerConstant parallelVolumeDatabaseSyncLimit =
      new IntegerConstant("task.parallelVolumeDatabaseSyncLimit", 10);
  /**
   * The 19 types this factory reports as supported; createTask has a case for each of them. Adding
   * a type here without a matching case sends it to the default branch, which throws.
   */
  private static final Set taskTypes =
      Collections.unmodifiableSet(
          EnumSet.of(
              MAINTENANCEDATAMODEL$TaskType.ANALYZE_VOLUME,
              MAINTENANCEDATAMODEL$TaskType.CATCH_UP_DATA_DEVICE,
              MAINTENANCEDATAMODEL$TaskType.CATCH_UP_METADATA_DEVICE,
              MAINTENANCEDATAMODEL$TaskType.CHECK_FILES_IN_VOLUME,
              MAINTENANCEDATAMODEL$TaskType.CLEANUP_VOLUME,
              MAINTENANCEDATAMODEL$TaskType.COPY_FILES,
              MAINTENANCEDATAMODEL$TaskType.DELETE_FILES_IN_VOLUME,
              MAINTENANCEDATAMODEL$TaskType.DRAIN_DATA_DEVICE,
              MAINTENANCEDATAMODEL$TaskType.ENFORCE_VOLUME_FILE_PLACEMENT,
              MAINTENANCEDATAMODEL$TaskType.ERASE_VOLUME,
              MAINTENANCEDATAMODEL$TaskType.ERASE_SNAPSHOT,
              MAINTENANCEDATAMODEL$TaskType.FSTRIM_DEVICE,
              MAINTENANCEDATAMODEL$TaskType.MAKE_DEVICE,
              MAINTENANCEDATAMODEL$TaskType.REACCOUNT_VOLUME,
              MAINTENANCEDATAMODEL$TaskType.REGENERATE_DATA_DEVICE,
              MAINTENANCEDATAMODEL$TaskType.RELEASE_ROLLOUT,
              MAINTENANCEDATAMODEL$TaskType.RETENTION_CLEANUP_VOLUME,
              MAINTENANCEDATAMODEL$TaskType.SCRUB_VOLUME,
              MAINTENANCEDATAMODEL$TaskType.UPDATE_VOLUME));

  private final String name;
  /**
   * Its metadata devices give the VolumeMetadataStore that ERASE_SNAPSHOT uses to pick an
   * executor; it is also handed to SnapshotDeletionTask and CopyFilesTaskFactory.
   */
  private final VolumeManager metadataService;
  /**
   * Used only by FSTRIM_DEVICE and CATCH_UP_METADATA_DEVICE tasks.
   */
  private final DeviceManagerData taskLogger;
  /**
   * Validates the target volume in createTask and backs every MetadataRequestFactory built here.
   */
  private final FileSystemContext metadataAccess;
  private final DeviceRegistry taskStore;
  private final VolumeRegistry volumeRegistry;
  /**
   * Shared by all tasks from this factory: passed to the rate limiters and dispatchers, and to
   * each TaskExecution.
   */
  private final TaskExecutor taskContext;
  /**
   * Used only when building COPY_FILES jobs.
   */
  private final PrioritizedExecutor workerExecutor;
  private final MaintenanceClient maintenanceClient;
  /**
   * The I/O policy given to every MetadataRequestFactory, both per task and in the shared
   * resolver.
   */
  private final LocalRequestScheduler defaultIoPolicy;
  private final ChannelFactory channelFactory;
  private final RpcClient rpcHandler;
  private final LayoutChecker layoutChecker;
  private final ReplicaState replicaState;
  private final DefaultClientHolder clientHolder;
  private final StorageClientFactory storageClientFactory;
  private final CapabilityIssuer capabilityIssuer;
  /**
   * Used only by CopyRateLimiter instances; RemoteEcRequestDispatcher instances get
   * ioRequestLimiter instead.
   */
  private final RequestLimiter requestLimiter;
  private final RemoteEcmClientFactory remoteEcmClientFactory;
  private final RequestLimiter ioRequestLimiter;
  /**
   * Passed only to MakeDeviceTask.
   */
  private final String ownerGroup;
  /**
   * Built once in the constructor and returned by getTaskRegistry; createTask does not use it.
   */
  private final PlacementResolver maintenanceTaskSet;
  private final AccountingPublisher accountingPublisher;

  /**
   * Assigned only in the constructor; every COPY_FILES task gets its executor from this one
   * factory.
   */
  private CopyFilesTaskFactory copyFilesExecutor;

  /**
   * Only stores its arguments and builds the two long-lived helpers. layoutChecker and
   * replicaState reach tasks only through the copy-files factory, and name only through
   * CopyJobFactory.
   */
  public MaintenanceTaskFactory(
      String name,
      VolumeManager metadataService,
      DeviceManagerData taskLogger,
      FileSystemContext metadataAccess,
      DeviceRegistry taskStore,
      VolumeRegistry volumeRegistry,
      TaskExecutor taskContext,
      PrioritizedExecutor workerExecutor,
      MaintenanceClient maintenanceClient,
      LocalRequestScheduler defaultIoPolicy,
      ChannelFactory channelFactory,
      RpcClient rpcHandler,
      DefaultClientHolder clientHolder,
      LayoutChecker layoutChecker,
      ReplicaState replicaState,
      StorageClientFactory storageClientFactory,
      CapabilityIssuer capabilityIssuer,
      RequestLimiter requestLimiter,
      RemoteEcmClientFactory remoteEcmClientFactory,
      RequestLimiter ioRequestLimiter,
      String ownerGroup,
      AccountingPublisher accountingPublisher) {
    this.name = name;
    this.metadataService = metadataService;
    this.taskLogger = taskLogger;
    this.metadataAccess = metadataAccess;
    this.taskStore = taskStore;
    this.volumeRegistry = volumeRegistry;
    this.taskContext = taskContext;
    this.workerExecutor = workerExecutor;
    this.maintenanceClient = maintenanceClient;
    this.defaultIoPolicy = defaultIoPolicy;
    this.channelFactory = channelFactory;
    this.rpcHandler = rpcHandler;
    this.layoutChecker = layoutChecker;
    this.replicaState = replicaState;
    this.clientHolder = clientHolder;
    this.storageClientFactory = storageClientFactory;
    this.capabilityIssuer = capabilityIssuer;
    this.requestLimiter = requestLimiter;
    this.remoteEcmClientFactory = remoteEcmClientFactory;
    this.ioRequestLimiter = ioRequestLimiter;
    this.ownerGroup = ownerGroup;
    this.accountingPublisher = accountingPublisher;
    // Built before any task exists, so every COPY_FILES task shares this one factory and the
    // services captured here.
    copyFilesExecutor =
        new CopyFilesTaskFactory(
            metadataService,
            layoutChecker,
            taskStore,
            channelFactory,
            replicaState,
            taskContext);

    // One IdSource shared by all four request clients of the resolver, so requests they issue draw
    // from a common source instead of one per client.
    final IdSource idSource = new IdSource();
    // These clients carry the fixed task name "SINGLE_FILE_MAINTENANCE" and priority 0 rather than
    // a descriptor's id and priority, since they belong to no stored task. Its
    // RemoteEcRequestDispatcher gets ioRequestLimiter, the same way the per-task dispatchers in
    // createTask do.
    maintenanceTaskSet = new PlacementResolver(
        new MetadataRequestFactory(
            "SINGLE_FILE_MAINTENANCE",
            0,
            idSource,
            metadataAccess,
            defaultIoPolicy),
        new CopyRateLimiter(
            "SINGLE_FILE_MAINTENANCE",
            0,
            idSource,
            storageClientFactory,
            taskStore,
            capabilityIssuer,
            this.requestLimiter,
            taskContext),
        new ForwardingClient(
            "SINGLE_FILE_MAINTENANCE",
            0,
            idSource,
            maintenanceClient),
        new LocalRegistry(),
        new RemoteEcRequestDispatcher(
            "SINGLE_FILE_MAINTENANCE",
            0,
            idSource,
            remoteEcmClientFactory,
            taskStore,
            ioRequestLimiter,
            taskContext),
        taskContext);
  }

  /**
   * Returns the same unmodifiable set on every call; callers cannot add to it.
   */
  @Override
  public Set getTaskTypes() {
    return taskTypes;
  }

  /**
   * Exposes the resolver built in the constructor, whose clients are not tied to a task id.
   */
  public PlacementResolver getTaskRegistry() {
    return maintenanceTaskSet;
  }

  /**
   * Builds a context and an executor for the descriptor's type, then wraps both, with the shared
   * executor, in a TaskExecution. Each call makes new request clients, so no two tasks share one.
   * The progress argument seeds the type's progress tracker, and blob is kept only by types that
   * wrap it in a BlobBackedTask.
   */
  @Override
  public Task createTask(
      TaskManager taskManager,
      MAINTENANCEDATAMODEL$TaskDescriptor descriptor,
      ByteString blob,
      MAINTENANCEDATAMODEL$TaskProgress progress) {

    // These checks run only when JVM assertions are enabled. Apart from the five listed types, a
    // descriptor must target exactly one volume; for example a SCRUB_VOLUME with two volumes fails
    // here, and with assertions off only volume 0 would be used.
    assert descriptor.getTaskType() == MAINTENANCEDATAMODEL$TaskType.CATCH_UP_METADATA_DEVICE
        || descriptor.getTaskType() == MAINTENANCEDATAMODEL$TaskType.FSTRIM_DEVICE
        || descriptor.getTaskType() == MAINTENANCEDATAMODEL$TaskType.MAKE_DEVICE
        || descriptor.getTaskType() == MAINTENANCEDATAMODEL$TaskType.RELEASE_ROLLOUT
        || descriptor.getTaskType() == MAINTENANCEDATAMODEL$TaskType.DELETE_FILES_IN_VOLUME
        || descriptor.getRestrictToVolumesCount() == 1 : "Invalid volume target count.";

    assert descriptor.getTaskType() != MAINTENANCEDATAMODEL$TaskType.CATCH_UP_METADATA_DEVICE
        || descriptor.getTaskType() == MAINTENANCEDATAMODEL$TaskType.FSTRIM_DEVICE
        || descriptor.getTaskType() == MAINTENANCEDATAMODEL$TaskType.MAKE_DEVICE
        || descriptor.getTaskType() == MAINTENANCEDATAMODEL$TaskType.RELEASE_ROLLOUT
        || descriptor.getTaskType() == MAINTENANCEDATAMODEL$TaskType.DELETE_FILES_IN_VOLUME
        || descriptor.getRestrictToDevicesCount() == 1 : "Invalid device target count.";

    // DELETE_FILES_IN_VOLUME is exempt from the volume-count assertion but is still validated
    // here. So it needs at least one volume, or the indexed protobuf getter throws
    // IndexOutOfBoundsException.
    if (descriptor.getTaskType() != MAINTENANCEDATAMODEL$TaskType.CATCH_UP_METADATA_DEVICE
        && descriptor.getTaskType() != MAINTENANCEDATAMODEL$TaskType.FSTRIM_DEVICE
        && descriptor.getTaskType() != MAINTENANCEDATAMODEL$TaskType.MAKE_DEVICE
        && descriptor.getTaskType() != MAINTENANCEDATAMODEL$TaskType.RELEASE_ROLLOUT) {
      // Runs before any context or client is built, so if it throws, no task objects are made.
      metadataAccess.validateVolume(descriptor.getRestrictToVolumesBytes(0));
    }

    // Both are assigned on every path that reaches the return; the default branch throws instead.
    TaskContext context;
    TaskExecutor2 executor;

    switch (descriptor.getTaskType()) {
      // The volume's snapshot type picks between two executors; both share the same BlobBackedTask
      // and its id source.
      case ERASE_SNAPSHOT:
        {
          BlobBackedTask blobBackedTask =
              new BlobBackedTask(descriptor, blob, new EraseSnapshotProgress(progress));
          context = blobBackedTask;
          // Looked up through the context's descriptor, which is the same descriptor validated
          // above, so it uses the same volume 0.
          VolumeMetadataStore volume =
              metadataService
                  .getMetadataDevices()
                  .getVolume(
                      context
                          .getTaskDescriptor()
                          .getRestrictToVolumesBytes(0));

          // LEGACY volumes get SnapshotDeletionTask with its own metadata client and copy limiter.
          // Any other snapshot type gets the scanner-and-filter composition below.
          if (volume.getVolume().getSnapshotType() == VersioningMode.LEGACY) {
            executor = new SnapshotDeletionTask(
                blobBackedTask,
                new MetadataRequestFactory(
                    descriptor.getTaskId(),
                    descriptor.getTaskPriority(),
                    blobBackedTask.getProgress()
                        .getIdSource(),
                    metadataAccess,
                    defaultIoPolicy),
                metadataService,
                new CopyRateLimiter(
                    descriptor.getTaskId(),
                    descriptor.getTaskPriority(),
                    blobBackedTask.getProgress()
                        .getIdSource(),
                    storageClientFactory,
                    taskStore,
                    capabilityIssuer,
                    requestLimiter,
                    taskContext),
                taskContext);
          } else {
            // One metadata client shared by the scanner, the entry filter and the composed
            // executor, so all their requests use one task id, priority and id source.
            final MetadataRequestFactory metadataClient = new MetadataRequestFactory(
                descriptor.getTaskId(),
                descriptor.getTaskPriority(),
                blobBackedTask.getProgress()
                    .getIdSource(),
                metadataAccess,
                defaultIoPolicy);
            // Passed twice below: inside the router together with the filter, and on its own as a
            // separate argument to ComposedTaskExecutor.
            final FileScanner fileScanner = new FileScanner(
                volume,
                blobBackedTask,
                metadataClient,
                new CopyRateLimiter(
                    descriptor.getTaskId(),
                    descriptor.getTaskPriority(),
                    blobBackedTask.getProgress()
                        .getIdSource(),
                    storageClientFactory,
                    taskStore,
                    capabilityIssuer,
                    requestLimiter,
                    taskContext));

            // Same six-argument form as the ANALYZE_VOLUME executor, with the router and the
            // scanner in the two middle slots.
            executor = new ComposedTaskExecutor(
                blobBackedTask,
                new CompositeFileIdRouter(
                    fileScanner,
                    new SnapshotEntryFilter(
                        volume,
                        blobBackedTask,
                        metadataClient)),
                fileScanner,
                metadataClient,
                taskStore,
                volumeRegistry);
          }
          break;
        }

      // Uses a plain TaskContext, so the blob argument is not kept for this type.
      case ERASE_VOLUME:
        {
          // EraseVolumeTask is handed this same context, and its two clients draw from this
          // progress's id source.
          context = new TaskContext(descriptor, new EraseProgress(progress));

          executor = new EraseVolumeTask(
              context,
              new MetadataRequestFactory(
                  descriptor.getTaskId(),
                  descriptor.getTaskPriority(),
                  context.getProgress()
                      .getIdSource(),
                  metadataAccess,
                  defaultIoPolicy),
              new CopyRateLimiter(
                  descriptor.getTaskId(),
                  descriptor.getTaskPriority(),
                  context.getProgress()
                      .getIdSource(),
                  storageClientFactory,
                  taskStore,
                  capabilityIssuer,
                  requestLimiter,
                  taskContext));

          break;
        }

      // Needs only the context and taskLogger; it builds no request clients and does not keep the
      // blob.
      case FSTRIM_DEVICE:
        {
          context = new TaskContext(descriptor, new ProgressBase(progress));
          executor = new FstrimDeviceTask(taskLogger, context);

          break;
        }

      // Progress is tracked with ScrubProgress, the same tracker type SCRUB_VOLUME uses.
      case CATCH_UP_DATA_DEVICE:
        {
          BlobBackedTask blobBackedTask =
              new BlobBackedTask(descriptor, blob, new ScrubProgress(progress));
          context = blobBackedTask;
          final MetadataRequestFactory metadataClient = new MetadataRequestFactory(
              descriptor.getTaskId(),
              descriptor.getTaskPriority(),
              blobBackedTask.getProgress()
                  .getIdSource(),
              metadataAccess,
              defaultIoPolicy);

          // Gets a copy limiter on requestLimiter and an EC dispatcher on ioRequestLimiter, both
          // tied to this task's id, priority and id source.
          executor = new CatchUpTask(
              blobBackedTask,
              metadataClient,
              new CopyRateLimiter(
                  descriptor.getTaskId(),
                  descriptor.getTaskPriority(),
                  blobBackedTask.getProgress()
                      .getIdSource(),
                  storageClientFactory,
                  taskStore,
                  capabilityIssuer,
                  requestLimiter,
                  taskContext),
              taskStore,
              volumeRegistry,
              new RemoteEcRequestDispatcher(
                  descriptor.getTaskId(),
                  descriptor.getTaskPriority(),
                  blobBackedTask.getProgress()
                      .getIdSource(),
                  remoteEcmClientFactory,
                  taskStore,
                  ioRequestLimiter,
                  taskContext));

          break;
        }

      // Not validated above, so no volume lookup happens here; the task works from the device
      // target.
      case CATCH_UP_METADATA_DEVICE:
        {
          context = new TaskContext(descriptor, new ProgressBase(progress));
          // The parallelism limit is read when the task is built, so a later value of the constant
          // does not reach a task already created.
          executor = new DeviceCatchUpTask(
              context,
              new MetadataRequestFactory(
                  descriptor.getTaskId(),
                  descriptor.getTaskPriority(),
                  context.getProgress()
                      .getIdSource(),
                  metadataAccess,
                  defaultIoPolicy),
              taskLogger,
              parallelVolumeDatabaseSyncLimit.get());

          break;
        }

      // Needs no request clients; ownerGroup is the only factory value passed in.
      case MAKE_DEVICE:
        {
          context = new TaskContext(descriptor, new MakeDeviceTaskProgress(progress));
          executor = new MakeDeviceTask(context, ownerGroup);
          break;
        }

      // These three types share one executor class and differ only in the descriptor's task type.
      // Each task gets its own LocalRegistry, unlike the resolver's registry built once in the
      // constructor.
      case ENFORCE_VOLUME_FILE_PLACEMENT:
      case DRAIN_DATA_DEVICE:
      case REGENERATE_DATA_DEVICE:
        {
          BlobBackedTask blobBackedTask =
              new BlobBackedTask(descriptor, blob, new PlacementProgress(progress));
          context = blobBackedTask;

          // Made new per task, so state kept in it is not shared with other placement tasks.
          LocalRegistry localRegistry = new LocalRegistry();
          MetadataRequestFactory metadataClient = new MetadataRequestFactory(
              descriptor.getTaskId(),
              descriptor.getTaskPriority(),
              blobBackedTask.getProgress()
                  .getIdSource(),
              metadataAccess,
              defaultIoPolicy);
          CopyRateLimiter copyRateLimiter = new CopyRateLimiter(
              descriptor.getTaskId(),
              descriptor.getTaskPriority(),
              blobBackedTask.getProgress()
                  .getIdSource(),
              storageClientFactory,
              taskStore,
              capabilityIssuer,
              requestLimiter,
              taskContext);
          RemoteEcRequestDispatcher remoteEcRequestDispatcher = new RemoteEcRequestDispatcher(
              descriptor.getTaskId(),
              descriptor.getTaskPriority(),
              blobBackedTask.getProgress()
                  .getIdSource(),
              remoteEcmClientFactory,
              taskStore,
              ioRequestLimiter,
              taskContext);
          ForwardingClient forwardingClient = new ForwardingClient(
              descriptor.getTaskId(),
              descriptor.getTaskPriority(),
              blobBackedTask.getProgress()
                  .getIdSource(),
              maintenanceClient);
          executor = new EnforcePlacementTask(
              blobBackedTask,
              localRegistry,
              metadataClient,
              copyRateLimiter,
              taskStore,
              volumeRegistry,
              forwardingClient,
              remoteEcRequestDispatcher,
              accountingPublisher);
          break;
        }

      // Builds exactly the same objects as the placement case above, each wired to this task's id,
      // priority and id source, so any change to one wiring must be made in both.
      case CHECK_FILES_IN_VOLUME:
        {
          BlobBackedTask blobBackedTask =
              new BlobBackedTask(descriptor, blob, new PlacementProgress(progress));
          context = blobBackedTask;

          LocalRegistry localRegistry = new LocalRegistry();
          MetadataRequestFactory metadataClient = new MetadataRequestFactory(
              descriptor.getTaskId(),
              descriptor.getTaskPriority(),
              blobBackedTask.getProgress()
                  .getIdSource(),
              metadataAccess,
              defaultIoPolicy);
          CopyRateLimiter copyRateLimiter = new CopyRateLimiter(
              descriptor.getTaskId(),
              descriptor.getTaskPriority(),
              blobBackedTask.getProgress()
                  .getIdSource(),
              storageClientFactory,
              taskStore,
              capabilityIssuer,
              requestLimiter,
              taskContext);
          RemoteEcRequestDispatcher remoteEcRequestDispatcher = new RemoteEcRequestDispatcher(
              descriptor.getTaskId(),
              descriptor.getTaskPriority(),
              blobBackedTask.getProgress()
                  .getIdSource(),
              remoteEcmClientFactory,
              taskStore,
              ioRequestLimiter,
              taskContext);
          ForwardingClient forwardingClient = new ForwardingClient(
              descriptor.getTaskId(),
              descriptor.getTaskPriority(),
              blobBackedTask.getProgress()
                  .getIdSource(),
              maintenanceClient);
          executor = new EnforcePlacementTask(
              blobBackedTask,
              localRegistry,
              metadataClient,
              copyRateLimiter,
              taskStore,
              volumeRegistry,
              forwardingClient,
              remoteEcRequestDispatcher,
              accountingPublisher);
          break;
        }

      // The progress tracker is built before the BlobBackedTask here, because the metadata client
      // needs the tracker's id source and the tracker needs the client.
      case COPY_FILES:
        {
          // Exactly one job is expected, and only job 0's flags are read below. With assertions
          // off and zero jobs, getJob(0) throws.
          assert descriptor.hasCopyFilesSettings()
              && descriptor.getCopyFilesSettings()
                  .getJobCount() == 1;
          // Both flags come from job 0 and are fixed into the progress tracker when it is built.
          final boolean doNotFailOnModifiedFiles = descriptor.getCopyFilesSettings()
              .getJob(0)
              .getDoNotFailOnModifiedFiles();
          final boolean doNotFailOnAnyError = descriptor.getCopyFilesSettings()
              .getJob(0)
              .getDoNotFailOnAnyError();
          // Note the argument order: doNotFailOnAnyError comes before doNotFailOnModifiedFiles,
          // the reverse of how they are read above.
          final CopyFilesTaskProgress copyFilesTaskProgress =
              new CopyFilesTaskProgress(progress, doNotFailOnAnyError, doNotFailOnModifiedFiles);
          MetadataRequestFactory metadataClient = new MetadataRequestFactory(
              descriptor.getTaskId(),
              descriptor.getTaskPriority(),
              copyFilesTaskProgress.getIdSource(),
              metadataAccess,
              defaultIoPolicy);
          // Has to follow the client's construction, which reads this tracker's id source; the
          // tracker is wrapped in the task context only afterwards.
          copyFilesTaskProgress.setMetadataClient(metadataClient);
          // Wraps the already-configured tracker instead of building a new one, so the task's
          // progress is the tracker holding the metadata client.
          BlobBackedTask blobBackedTask = new BlobBackedTask(descriptor, blob, copyFilesTaskProgress);
          context = blobBackedTask;
          // The same metadata client goes both into the job factory and straight to the executor.
          // The job factory also gets the id source straight from copyFilesTaskProgress, and its
          // other clients read it through blobBackedTask.getProgress().
          executor = copyFilesExecutor.create(
              blobBackedTask,
              new CopyJobFactory(
                  name,
                  metadataClient,
                  new ForwardingClient(
                      descriptor.getTaskId(),
                      descriptor.getTaskPriority(),
                      blobBackedTask.getProgress()
                          .getIdSource(),
                      maintenanceClient),
                  new RemoteEcRequestDispatcher(
                      descriptor.getTaskId(),
                      descriptor.getTaskPriority(),
                      blobBackedTask.getProgress()
                          .getIdSource(),
                      remoteEcmClientFactory,
                      taskStore,
                      ioRequestLimiter,
                      taskContext),
                  new CopyRateLimiter(
                      descriptor.getTaskId(),
                      descriptor.getTaskPriority(),
                      blobBackedTask.getProgress()
                          .getIdSource(),
                      storageClientFactory,
                      taskStore,
                      capabilityIssuer,
                      requestLimiter,
                      taskContext),
                  channelFactory,
                  rpcHandler,
                  taskContext,
                  workerExecutor,
                  copyFilesTaskProgress.getIdSource()),
              metadataClient);
          break;
        }

      // The executor gets only a metadata client bound to this task's id, priority and progress id
      // source.
      case UPDATE_VOLUME:
        {
          BlobBackedTask blobBackedTask =
              new BlobBackedTask(descriptor, blob, new VolumeContext(progress));
          context = blobBackedTask;
          executor = new VolumeDirectoryUpdateTask(
              blobBackedTask,
              new MetadataRequestFactory(
                  descriptor.getTaskId(),
                  descriptor.getTaskPriority(),
                  blobBackedTask.getProgress()
                      .getIdSource(),
                  metadataAccess,
                  defaultIoPolicy));
          break;
        }

      // The supplied blob is ignored: the context always gets an empty ByteString.
      case ANALYZE_VOLUME:
        {
          BlobBackedTask blobBackedTask =
              new BlobBackedTask(
                  descriptor, com.google.protobuf.ByteString.EMPTY,
                  new AnalyzeVolumeProgress(progress));
          context = blobBackedTask;
          MetadataRequestFactory metadataClient = new MetadataRequestFactory(
              descriptor.getTaskId(),
              descriptor.getTaskPriority(),
              context.getProgress()
                  .getIdSource(),
              metadataAccess,
              defaultIoPolicy);
          // Reads through a client taken from clientHolder with INTERACTIVE retry behaviour, not
          // through the metadata client built just above.
          AnalyzeVolumeTask analyzeTask = new AnalyzeVolumeTask(
              blobBackedTask,
              clientHolder.clientFor(RetryOptions$RetryBehavior.INTERACTIVE));
          // analyzeTask fills both middle slots of the composed executor; the metadata client goes
          // to the composed executor.
          executor = new ComposedTaskExecutor(
              blobBackedTask, analyzeTask, analyzeTask, metadataClient, taskStore, volumeRegistry);
          break;
        }

      // Uses a plain TaskContext, so any blob passed in is dropped for this type.
      case REACCOUNT_VOLUME:
        {
          context = new TaskContext(descriptor, new ReaccountProgress(progress));
          executor = new ReaccountVolumeTask(
              context,
              new MetadataRequestFactory(
                  descriptor.getTaskId(),
                  descriptor.getTaskPriority(),
                  context.getProgress()
                      .getIdSource(),
                  metadataAccess,
                  defaultIoPolicy));
          break;
        }

      // Keeps the blob but tracks progress with the generic ProgressBase.
      case CLEANUP_VOLUME:
        {
          BlobBackedTask blobBackedTask =
              new BlobBackedTask(descriptor, blob, new ProgressBase(progress));
          context = blobBackedTask;
          executor = new CleanupVolumeTask(
              blobBackedTask,
              new MetadataRequestFactory(
                  descriptor.getTaskId(),
                  descriptor.getTaskPriority(),
                  blobBackedTask.getProgress()
                      .getIdSource(),
                  metadataAccess,
                  defaultIoPolicy));
          break;
        }

      // Gets a metadata client and a forwarding client, both sharing this task's id source.
      case DELETE_FILES_IN_VOLUME: {
        BlobBackedTask blobBackedTask =
            new BlobBackedTask(descriptor, blob, new DeleteProgressTracker(progress));
        context = blobBackedTask;
        executor = new DirectoryDeleteTask(
            blobBackedTask,
            new MetadataRequestFactory(
                descriptor.getTaskId(),
                descriptor.getTaskPriority(),
                blobBackedTask.getProgress()
                    .getIdSource(),
                metadataAccess,
                defaultIoPolicy),
            new ForwardingClient(
                descriptor.getTaskId(),
                descriptor.getTaskPriority(),
                blobBackedTask.getProgress()
                    .getIdSource(),
                maintenanceClient));
        break;
      }

      // Built the same way as DELETE_FILES_IN_VOLUME except for the generic ProgressBase tracker
      // and the executor class.
      case RETENTION_CLEANUP_VOLUME:
        {
          BlobBackedTask blobBackedTask =
              new BlobBackedTask(descriptor, blob, new ProgressBase(progress));
          context = blobBackedTask;
          executor = new RetentionCleanupTask(
              blobBackedTask,
              new MetadataRequestFactory(
                  descriptor.getTaskId(),
                  descriptor.getTaskPriority(),
                  blobBackedTask.getProgress()
                      .getIdSource(),
                  metadataAccess,
                  defaultIoPolicy),
              new ForwardingClient(
                  descriptor.getTaskId(),
                  descriptor.getTaskPriority(),
                  blobBackedTask.getProgress()
                      .getIdSource(),
                  maintenanceClient));
          break;

        }
      // Needs all three request kinds: the copy limiter on requestLimiter, a forwarding client,
      // and the EC dispatcher on ioRequestLimiter.
      case SCRUB_VOLUME:
        {
          BlobBackedTask blobBackedTask =
              new BlobBackedTask(descriptor, blob, new ScrubProgress(progress));
          context = blobBackedTask;
          MetadataRequestFactory metadataClient = new MetadataRequestFactory(
              descriptor.getTaskId(),
              descriptor.getTaskPriority(),
              blobBackedTask.getProgress()
                  .getIdSource(),
              metadataAccess,
              defaultIoPolicy);
          // Shares the metadata client created above; taskStore and volumeRegistry are passed
          // straight through.
          executor = new ScrubVolumeTask(
              blobBackedTask,
              metadataClient,
              new CopyRateLimiter(
                  descriptor.getTaskId(),
                  descriptor.getTaskPriority(),
                  blobBackedTask.getProgress()
                      .getIdSource(),
                  storageClientFactory,
                  taskStore,
                  capabilityIssuer,
                  requestLimiter,
                  taskContext),
              taskStore,
              volumeRegistry,
              new ForwardingClient(
                  descriptor.getTaskId(),
                  descriptor.getTaskPriority(),
                  blobBackedTask.getProgress()
                       .getIdSource(),
                  maintenanceClient),
              new RemoteEcRequestDispatcher(
                  descriptor.getTaskId(),
                  descriptor.getTaskPriority(),
                  blobBackedTask.getProgress()
                      .getIdSource(),
                  remoteEcmClientFactory,
                  taskStore,
                  ioRequestLimiter,
                  taskContext));
          break;
        }
      // Not validated above and not subject to the count assertions; the context alone is enough
      // to build the executor.
      case RELEASE_ROLLOUT:
        {
          context = new TaskContext(descriptor, new ProgressAdapter(progress));
          executor = new ReleaseRolloutTask(context);
          break;
        }

      // Reached only by types missing from the switch; every type in taskTypes has a case.
      default:
        // Checks that the unknown type is also absent from getTaskTypes, so an advertised type
        // without a case fails here first when assertions are enabled.
        assert !getTaskTypes().contains(descriptor.getTaskType());
        throw new UnsupportedOperationException();
    }

    // Every task shares the same taskContext, while context and executor are new for each call.
    return new TaskExecution(taskManager, context, executor, taskContext);
  }
}
