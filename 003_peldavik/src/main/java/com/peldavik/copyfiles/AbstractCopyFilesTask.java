/*
 * Base class for a maintenance task that copies files under one source path of a Peldavik volume.
 * The constructor reads the task descriptor and the job, builds an AsyncDispatcher on a private
 * single-thread scheduler, and maps the job's commit action. setListener starts the dispatcher and
 * looks up the source root; ResolveSourceRootCallback then calls startIteration, whose
 * FilteredFileLister hands entries to SourceIteratorCallback, which calls processFile for files to
 * copy. processFile passes each file to the subclass's copyFile, and FileCopyCallback routes the
 * outcome back through onFileFinished or reportError. close stops the dispatcher before its
 * scheduler.
 */
package com.peldavik.copyfiles;

import com.google.protobuf.ByteString;
import com.peldavik.core.errors.ErrorClassifier;
import com.peldavik.common.FilePath;
import com.peldavik.common.copyfiles.CopyAction;
import com.peldavik.common.copyfiles.CopyFiles;
import com.peldavik.common.devices.DeviceRegistry;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.BlobBackedTask;
import com.peldavik.maintenance.TaskExecutor;
import com.peldavik.maintenance.TaskExecutor2;
import com.peldavik.maintenance.TaskListener;
import com.peldavik.copyfiles2.CommitAction;
import com.peldavik.copyfiles2.CopyWorkerApi;
import com.peldavik.copyfiles2.DirectoryMapper;
import com.peldavik.copyfiles2.FilteredFileLister;
import com.peldavik.copyfiles2.CopyFileEntry;
import com.peldavik.copyfiles2.SkippedResult;
import com.peldavik.copyfiles2.SourceFileInfo;
import com.peldavik.copyfiles2.TaskProgress;
import com.peldavik.copyfiles2.TaskResult;
import com.peldavik.maintenance.flags.MaintenanceFlags;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.MetadataRequestFactory;
import com.peldavik.metadata.asyncreplication.AsyncDispatcher;
import com.peldavik.metadata.asyncreplication.CopyWorkerClientFactory;
import com.peldavik.metadata.asyncreplication.ReplicaState;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings$Job;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.statuspage.ListSource;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public abstract class AbstractCopyFilesTask implements TaskExecutor2 {

  protected final BlobBackedTask taskContext;
  protected final String taskId;
  protected final AsyncDispatcher dispatcher;
  protected final int taskPriority;
  protected final TaskExecutor processingPool;
  protected final MAINTENANCEDATAMODEL$CopyFilesSettings$Job job;
  protected final CopyJobFactory context;
  protected final CopyFilesTaskProgress taskState;
  protected final FileLayoutChecker destination;
  /**
   * Single-thread scheduler owned by this task and used only by the dispatcher; close shuts it
   * down after the dispatcher has terminated.
   */
  private final ScheduledExecutorService executor;
  private final MetadataRequestFactory metadataLookup;
  /**
   * Package-private so ResolveSourceRootCallback can name it in its error message; it holds the
   * normalized path, not the raw job value.
   */
  final ByteString sourcePath;
  private final ByteString sourceVolume;
  /**
   * Null until setListener runs; reportError and the callbacks end the task through it, so none of
   * them may run before the task is started.
   */
  protected TaskListener listener;
  /**
   * Assigned in startIteration, once the source root has resolved to a directory; copyFileEntry
   * depends on it being set.
   */
  protected FilteredFileLister sourceIterator;
  protected DirectoryMapper scheduler;
  /**
   * getInfo returns this object's client, so it must be set before getInfo is called.
   */
  protected CopyWorkerApi fileSource;
  /**
   * Derived from the job; SourceIteratorCallback checks it for RECODE to decide whether symlinks
   * are skipped.
   */
  CopyAction copyAction;
  /**
   * NONE when the job has no commit action; otherwise only DELETE_SOURCE_FILE is accepted.
   */
  CommitAction commitAction;

  public AbstractCopyFilesTask(BlobBackedTask taskContext, CopyJobFactory context,
      FileLayoutChecker destination, DeviceRegistry deviceRegistry, ChannelFactory factory,
      ReplicaState dispatcherConfig, MetadataRequestFactory metadataLookup,
      TaskExecutor processingPool, MAINTENANCEDATAMODEL$CopyFilesSettings$Job job) {
    this.taskContext = taskContext;
    taskId = taskContext.getTaskDescriptor().getTaskId();
    taskPriority = taskContext.getTaskDescriptor().getTaskPriority();
    taskState = (CopyFilesTaskProgress) taskContext.getProgress();
    this.destination = destination;
    this.context = context;
    this.metadataLookup = metadataLookup;
    this.processingPool = processingPool;
    this.job = job;
    // The dispatcher created below runs on this scheduler and is named after the task id, so each
    // task gets its own dispatcher.
    executor = Executors.newScheduledThreadPool(1);
    dispatcher = new AsyncDispatcher(deviceRegistry, executor,
        new CopyWorkerClientFactory(factory), dispatcherConfig,
        "copy_files-" + taskContext.getTaskDescriptor().getTaskId());
    // Any commit action other than DELETE_SOURCE_FILE throws here, so an unsupported job fails
    // when it is built, before any file is touched.
    if (job.hasCommitAction()) {
      switch (job.getCommitAction()) {
        case DELETE_SOURCE_FILE:
          commitAction = CommitAction.DELETE_SOURCE_FILE;
          break;
        default:
          throw new UnsupportedOperationException("Unknown commit action: " + job.getCommitAction());
      }
    } else {
      commitAction = CommitAction.NONE;
    }
    copyAction = CopyFiles.action(job);
    // For example a job path of "/a/b/" is stored as "/a/b", and an empty path is stored as the
    // root path.
    sourcePath = normalizePath(job.getSource().getPeldavik().getPathBytes());
    // The volume bytes are used exactly as given; only the path is normalized.
    sourceVolume = job.getSource().getPeldavik().getVolumeBytes();
  }

  @Override
  public void setListener(TaskListener listener) {
    // The assertion catches a second start, but only when assertions are enabled.
    assert this.listener == null : "Task already started.";
    this.listener = listener;
    // The dispatcher is started before the root lookup begins, so it is already running when the
    // first file reaches copyFile.
    dispatcher.start();
    resolveSourceRoot();
  }

  protected void resolveSourceRoot() {
    // The lookup is asynchronous; its result arrives at ResolveSourceRootCallback, not as a return
    // value.
    metadataLookup.resolvePath(sourceVolume, sourcePath, new ResolveSourceRootCallback(this));
  }

  protected void startIteration(FileMetadataRecord root) {
    SourceIteratorCallback callback = new SourceIteratorCallback(this);
    // The concurrency is the job's max concurrency cast to int when set, otherwise the flag value;
    // the stored checkpoint payload is passed to the lister along with the job's filters.
    sourceIterator = new FilteredFileLister(metadataLookup, null,
        job.getSource().getPeldavik().getVolumeBytes(), root.getId(), sourcePath,
        job.hasMaxConcurrency() ? (int) job.getMaxConcurrency()
            : MaintenanceFlags.COPY_FILES_MAX_CONCURRENCY.get(),
        job.getFilterList(), taskContext.getCheckpoint().getPayloadBytes(), callback);
    // startFileCopy runs only after sourceIterator is assigned, so subclasses can use it.
    startFileCopy();
  }

  protected void processFile(CopyFileEntry file) {
    assert file.getType() != FileType.DIRECTORY : "Only Type.FILE/SYMLINK type supported but got type: "
        + file.getType();
    // files with more than one link are not copied
    if (file.getMetadata().getNlinks() > 1) {
      onFileFinished(file, new SkippedResult());
      return;
    }
    ResultHandler handler = processingPool.guardFuture(taskId, new FileCopyCallback(this, file));
    // When guardFuture returns null, the method returns without calling copyFile or onFileFinished
    // for this file.
    if (handler == null) {
      return;
    }
    copyFile(file, handler);
  }

  /**
   * Ends the whole task: a permanent error abandons it through the listener, and any other error
   * finishes it with a failure message that names the action.
   */
  protected void reportError(String action, RPC$RPCHeader$ErrorResponse response) {
    if (ErrorClassifier.isPermanent(response)) {
      Logging.logMessage(Logging.LEVEL_ERROR, this, taskName() + " abandoned %s because of the unrecoverable error: %s / %s", action,
          response.getErrorMessage(), response.getErrorType());
      listener.abandon("Abandoned " + action + " because of the unrecoverable error " + response.getErrorMessage()
          + " / " + response.getErrorType());
    } else {
      Logging.logMessage(Logging.LEVEL_WARN, this, taskName() + " failed %s because of the unrecoverable error: %s", action, response);
      listener.finish("Failed " + action + ": " + response.getErrorMessage() + " / " + response.getErrorType());
    }
  }

  private String taskName() {
    return "CopyFilesTask " + taskId;
  }

  @Override
  public ListSource getInfo() {
    return fileSource.getClient();
  }

  @Override
  public String describe(boolean verbose) {
    // Builds an HTML fragment: the job printed inside a pre block, then the subclass's file
    // details.
    StringBuilder builder = new StringBuilder();
    builder.append("Job configuration: ");
    builder.append("<br>\n");
    builder.append("<pre>");
    builder.append(job);
    builder.append("</pre>");
    builder.append("<br>\n");
    builder.append("File details: ");
    builder.append("<br>\n");
    builder.append(describeFileDetails(verbose));
    return builder.toString();
  }

  /**
   * Hands an entry back to the lister together with the task's blob; used both for skipped entries
   * and, through CommitCallback, after a successful commit.
   */
  protected void copyFileEntry(SourceFileInfo entry) {
    sourceIterator.nextEntry(entry, taskContext.getBlob());
  }

  // Strips a trailing separator; an empty path becomes the root path.
  private static ByteString normalizePath(ByteString path) {
    if (!path.isEmpty() && !path.equals(FilePath.ROOT_PATH)) {
      if (path.endsWith(FilePath.SEPARATOR)) {
        return path.substring(0, path.size() - 1);
      }
      return path;
    }
    return FilePath.ROOT_PATH;
  }

  @Override
  public void close() {
    // The dispatcher is shut down and awaited first because it runs on executor; the scheduler is
    // shut down only after that.
    dispatcher.shutdown();
    dispatcher.awaitTermination();
    executor.shutdown();
  }

  public abstract String describeFileDetails(boolean verbose);

  /**
   * Called from startIteration after sourceIterator is assigned, so implementations may use it.
   */
  protected abstract void startFileCopy();

  /**
   * Must complete handler; the FileCopyCallback it guards routes the result back to onFileFinished
   * or reportError.
   */
  protected abstract void copyFile(CopyFileEntry file, ResultHandler handler);

  /**
   * Receives skipped files and failures that are not permanent RPC errors.
   */
  protected abstract void onFileFinished(CopyFileEntry file, TaskResult error);

  /**
   * Receives the progress of a successfully copied file.
   */
  protected abstract void onFileFinished(CopyFileEntry file, TaskProgress result);
}
