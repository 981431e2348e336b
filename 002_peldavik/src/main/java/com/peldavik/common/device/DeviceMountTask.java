/*
 * Builds and runs a mount command for one device, with an optional file system check first. The
 * constructor fixes the mount option string from the file system type, whether the device reports
 * SSD or NVMe, a discard flag, and whether its name contains pmem. run() then creates the mount
 * point, runs fsck.ext4 or xfs_repair when asked, and mounts. The outcome is kept in exitCode and
 * errorMessage, which stay -1 and null until run() sets them, so callers poll isFinished() and
 * then read getExitCode() and getErrorReport(). Failed checks are also reported under
 * fsckErrorType, keyed by device name and file system UUID.
 */
package com.peldavik.common.device;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.peldavik.constants.StringConstant;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.monitoring.errors.ErrorType;
import com.peldavik.util.ShellCommand;
import com.peldavik.util.ShellCommandResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Map;

public class DeviceMountTask implements Runnable {
  /**
   * Each option constant pairs a key with a default string, and get() yields the string used. The
   * constructor picks one of the six by file system type and device kind.
   */
  private final static StringConstant xfsHddMountOptions = new StringConstant(
      "deviceInspector.mountOptionsXfsHdd",
      "logbufs=8,logbsize=256k,swalloc,noatime,nofail");
  private final static StringConstant ext4HddMountOptions = new StringConstant(
      "deviceInspector.mountOptionsExt4Hdd", "noatime,nofail");
  private final static StringConstant xfsSsdMountOptions = new StringConstant(
      "deviceInspector.mountOptionsXfsSsd", "noatime,nofail");
  private final static StringConstant ext4SsdMountOptions = new StringConstant(
      "deviceInspector.mountOptionsExt4Ssd", "noatime,nofail");
  private final static StringConstant xfsNvmeMountOptions = new StringConstant(
      "deviceInspector.mountOptionsXfsNvme", "noatime,nofail");
  private final static StringConstant ext4NvmeMountOptions = new StringConstant(
      "deviceInspector.mountOptionsExt4Nvme", "journal_ioprio=0,noatime,nofail");

  private final static StringConstant pmemExtraMountOptions = new StringConstant(
      "deviceInspector.extraMountOptionsPmem", "dax");

  private final static StringConstant discardMountOption = new StringConstant(
      "deviceInspector.discardOption", "discard");

  /**
   * Formatted with the options, the device name and the mount point, in that order; the device
   * name goes in unchanged.
   */
  private final static StringConstant mountCommand = new StringConstant(
      "deviceInspector.mountCommand", "sudo mount -o %s %s %s");

  private final static StringConstant fsckExt4Command = new StringConstant(
      "checkAndMountDeviceWorkflow.fsckExt4Command", "sudo fsck.ext4 -p -V %s");
  private final static StringConstant fsckXfsCommand = new StringConstant(
      "checkAndMountDeviceWorkflow.fsckXfsCommand", "sudo xfs_repair %s");

  static final ErrorType fsckErrorType =
      new ErrorType("/device/fsck_error", "devices with failed file system checks");

  private final MountableDevice device;
  private final String mountOptions;
  private final String mountPoint;
  private final boolean runFsck;

  /**
   * fsckCommand is set only when run() performs a check. exitCode -1 is the not-yet-run value that
   * isFinished() tests; run() sets 0 on success, 1 on a directory, exception or mount failure, or
   * the check tool's own nonzero exit code.
   */
  private String fsckCommand;
  private int exitCode = -1;
  private String errorMessage;

  public DeviceMountTask(MountableDevice device, String mountPoint, boolean runFsck,
      boolean useDiscardOption) {
    this.device = device;
    this.mountPoint = mountPoint;
    this.runFsck = runFsck;

    String options;
    // SSD is tested before NVMe, so a device reporting both gets the SSD options. Any type other
    // than xfs or ext4 makes the constructor throw IllegalStateException, so no task is created
    // for it.
    if (device.getFsType().equals("xfs")) {
      if (device.isSsd()) {
        options = xfsSsdMountOptions.get();
      } else if(device.isNvme()) {
        options = xfsNvmeMountOptions.get();
      } else {
        options = xfsHddMountOptions.get();
      }
    } else if (device.getFsType().equals("ext4")) {
      if (device.isSsd()) {
        options = ext4SsdMountOptions.get();
      } else if(device.isNvme()) {
        options = ext4NvmeMountOptions.get();
      } else {
        options = ext4HddMountOptions.get();
      }
    } else {
      throw new IllegalStateException("Unknown fsType: " + device.getFsType());
    }

    // Extra options are appended with commas in a fixed order, discard then dax. Example: xfs on
    // an HDD, with discard on and the name pmem0, gives
    // logbufs=8,logbsize=256k,swalloc,noatime,nofail,discard,dax.
    if (useDiscardOption) {
      options = String.join(",", options, discardMountOption.get());
    }

    if (device.getDeviceName().contains("pmem")) {
      options = String.join(",", options, pmemExtraMountOptions.get());
    }

    this.mountOptions = options;
  }

  public String getMountOptions() {
    return mountOptions;
  }

  /**
   * Creates the directory and any missing parents only when the path is reported absent. A path
   * that already exists is left as it is.
   */
  void ensureDirectory(String mountPoint) throws IOException {
    Path mount_dir = Paths.get(mountPoint);
    if (Files.notExists(mount_dir)) {
      Files.createDirectories(mount_dir);
    }
  }

  /**
   * True once run() has set an exit code, on success or failure; false while exitCode is still
   * the initial -1 before run().
   */
  public boolean isFinished() {
    return exitCode != -1;
  }

  public int getExitCode() {
    return exitCode;
  }

  /**
   * Messages keyed by exit code. They are read only on the xfs path, and a code that is not listed
   * yields null as the message text.
   */
  private static final Map fsckExitCodeMessages = ImmutableMap.builder()
      .put(0, "No errors")
      .put(1, "Filesystem errors corrected")
      .put(2, "System should be rebooted")
      .put(4, "Filesystem errors left uncorrected")
      .put(8, "Operational error")
      .put(16, "Usage or syntax error")
      .put(32, "Checking canceled by user request")
      .put(128, "Shared-library error")
      .build();

  /**
   * The detail text is the exit code, a colon, then the message, e.g. "4: admin intervention
   * required".
   */
  private static void reportFsckError(MountableDevice device, int exitCode, String errorMsg) {
    final String[] keys =
        {
            "device=" + device.getDeviceName(),
            "fs-uuid=" + device.getFsUuid()
        };
    fsckErrorType.report(keys, exitCode + ": " + errorMsg);
  }

  @Override
  public void run() {
    // A failure creating the mount point ends run() with exitCode 1 before any check or mount is
    // attempted.
    try {
      ensureDirectory(mountPoint);
    } catch (Exception e) {
      errorMessage = e.getMessage();
      Logging.logError(Logging.LEVEL_ERROR, this, e);
      exitCode = 1;
      return;
    }

    try {
      if (runFsck) {
        if (device.getFsType().equals("ext4")) {
          fsckCommand = String.format(fsckExt4Command.get(), device.getDeviceName());
          // Listed codes are passed to runAllowingExitCodes as allowed exits. Still, any nonzero
          // code, including 1, stops the task here: that code and the tool output are kept, and no
          // mount is done.
          HashSet<Integer> okExitValues = Sets.newHashSet(0, 1, 2, 4, 8, 16, 32, 128);
          ShellCommandResult result = ShellCommand.runAllowingExitCodes(fsckCommand, okExitValues);
          if (result.getExitCode() != 0) {
            exitCode = result.getExitCode();
            errorMessage = result.getOutput();
            reportFsckError(device, exitCode, "admin intervention required");
            return;
          }
        } else if (device.getFsType().equals("xfs")) {
          fsckCommand = String.format(fsckXfsCommand.get(), device.getDeviceName());
          // As on the ext4 path, only exit 0 lets the mount go ahead. For exit 1, the report text
          // comes from fsckExitCodeMessages.
          HashSet<Integer> okExitValues = Sets.newHashSet(0, 1);
          ShellCommandResult result = ShellCommand.runAllowingExitCodes(fsckCommand, okExitValues);
          if (result.getExitCode() != 0) {
            exitCode = result.getExitCode();
            errorMessage = result.getOutput();
            reportFsckError(device, exitCode, (String) fsckExitCodeMessages.get(exitCode));
            return;
          }
        } else {
          // Thrown inside the try, so an unsupported type ends with exitCode 1 and this message as
          // the error report. The constructor already rejects such types before run() can be
          // called.
          throw new IllegalArgumentException("fstype not supported: " + device.getFsType());
        }
        Logging.logMessage(Logging.LEVEL_INFO, this,
            "Executed file system check command: %s",
            fsckCommand);
      }
    } catch (Exception e) {
      // Any exception while checking, including from the shell command, leaves exitCode 1 and
      // skips the mount.
      errorMessage = e.getMessage();
      Logging.logMessage(Logging.LEVEL_ERROR, this, "Error during fsck: %s", errorMessage);
      exitCode = 1;
      return;
    }

    // Reached only after the directory exists and any requested check returned 0. An exception
    // from the mount command gives exitCode 1 with its message.
    try {
      String mountCmd = String.format(mountCommand.get(), mountOptions,
          device.getDeviceName(), mountPoint);
      ShellCommand.run(mountCmd);
      Logging.logMessage(Logging.LEVEL_INFO, this, "Executed mount command: %s", mountCmd);
    } catch (Exception e) {
      errorMessage = e.getMessage();
      Logging.logMessage(Logging.LEVEL_ERROR, this, "Error during mount: %s", errorMessage);
      exitCode = 1;
      return;
    }

    // Set only when every step passed, so 0 means the mount command ran without error.
    exitCode = 0;
  }

  public String getErrorReport() {
    return errorMessage;
  }
}
