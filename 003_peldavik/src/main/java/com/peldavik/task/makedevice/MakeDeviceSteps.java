package com.peldavik.task.makedevice;

import com.google.common.base.Preconditions;
import com.peldavik.common.devices.Device;
import com.peldavik.common.devices.DeviceInspector;
import com.peldavik.common.devices.WorkflowSteps;
import com.peldavik.constants.StringConstant;
import com.peldavik.proto.MAINTENANCEDATAMODEL$MakeDeviceProgress$Step;
import com.peldavik.proto.MAINTENANCEDATAMODEL$MakeDeviceSettings;
import com.peldavik.util.CommandRunner;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * <p>Implements the following steps:
 * <br/>- Format the device using the appropriate method
 *   (mkfs.xfs/mkfs.ext4) with a temporary label.
 * <br/>- Mount the device
 * <br/>- Run qmkdev on the mount point
 * <br/>- Unmount the device
 * <br/>- Assign the final XFS/EXT4 label
 * <br/>- Update the partition table</p>
 *
 * <p>The cleanup steps:
 * <br/>- Unmount the device
 * <br/>- Call <code>wipefs -a</code> to clean-up FS signatures</p>
 *
 * <p>On a directory only qmkdev runs, on the directory itself.</p>
 */
class MakeDeviceSteps implements WorkflowSteps {
    private static final String partitionNumberPrefix = "1";
    private static final String wipefsCommandFormat = "sudo -n wipefs -a %s";
    private static final String fdiskCommandFormat = "sudo -n fdisk -l %s";
    private static final String initLabel = "peldavik-init";

    private static final StringConstant formatExt4HddCommand = new StringConstant(
            "makeDevice.formatCommandExt4Hdd",
            "sudo -n mkfs.ext4 -m 0 -F -L %s %s");
    private static final StringConstant formatExt4SsdCommand = new StringConstant(
            "makeDevice.formatCommandExt4Ssd",
            "sudo -n mkfs.ext4 -m 0 -i 8196 -F -L %s %s");
    private static final StringConstant formatExt4NvmeCommand = new StringConstant(
            "makeDevice.formatCommandExt4Nvme",
            "sudo -n mkfs.ext4 -m 0 -i 8196 -F -L %s %s");
    private static final StringConstant formatXfsHddCommand = new StringConstant(
            "makeDevice.formatCommandXfsHdd",
            "sudo -n mkfs.xfs -isize=1024 -L %s %s");
    private static final StringConstant formatXfsSsdCommand = new StringConstant(
            "makeDevice.formatCommandXfsSsd",
            "sudo -n mkfs.xfs -isize=1024 -L %s %s");
    private static final StringConstant formatXfsNvmeCommand = new StringConstant(
            "makeDevice.formatCommandXfsNvme",
            "sudo -n mkfs.xfs -isize=1024 -L %s %s");
    private static final String umountCommandFormat = "sudo -n umount %s";
    private static final String mountCommandFormat = "sudo -n mount %s %s";
    private static final StringConstant qmkdevCommand = new StringConstant(
            "makeDevice.qmkdevCommand",
            "sudo -n qmkdev %s %s %s");

    private static final String tune2fsCommandFormat = "sudo -n tune2fs -L %s %s";
    private static final String xfsAdminCommandFormat = "sudo -n xfs_admin -L %s %s";
    private static final String partprobeCommand = "sudo -n partprobe";

    private static final String fdiskHeaderMarker = "#";
    private static final String fdiskStartColumn = "Start";
    private static final String fdiskEndColumn = "End";
    private static final String lineSeparatorRegex = "\\r?\\n";


    private MAINTENANCEDATAMODEL$MakeDeviceSettings settings;
    private final String devicePath;
    private final String deviceTypeName;
    private final String mountPoint;
    /** A directory stands in for a block device: it is neither formatted nor mounted, qmkdev runs on it. */
    private final boolean directory;
    private final Device device;
    private final CommandRunner commandRunner;

    MakeDeviceSteps(MAINTENANCEDATAMODEL$MakeDeviceSettings settings, Device device) {
        this.settings = settings;

        devicePath = settings.getDevicePath();
        deviceTypeName = settings.getDeviceType().name();
        directory = new File(devicePath).isDirectory();
        mountPoint = directory ? devicePath : Paths.get(DeviceInspector.mountRoot.get(), "makedevice-" +
                new File(devicePath).getName()).toString();
        this.device = device;
        commandRunner = new CommandRunner();
    }

    @Override
    public int nextStep(int currentStep) {
        switch (MAINTENANCEDATAMODEL$MakeDeviceProgress$Step.forNumber(currentStep)) {
            case INIT:
                return (directory ? MAINTENANCEDATAMODEL$MakeDeviceProgress$Step.QMKDEV
                        : MAINTENANCEDATAMODEL$MakeDeviceProgress$Step.FORMAT).getNumber();
            case FORMAT:
                return MAINTENANCEDATAMODEL$MakeDeviceProgress$Step.MOUNT.getNumber();
            case MOUNT:
                return MAINTENANCEDATAMODEL$MakeDeviceProgress$Step.QMKDEV.getNumber();
            case QMKDEV:
                return (directory ? MAINTENANCEDATAMODEL$MakeDeviceProgress$Step.DONE
                        : MAINTENANCEDATAMODEL$MakeDeviceProgress$Step.UMOUNT).getNumber();
            case UMOUNT:
                return MAINTENANCEDATAMODEL$MakeDeviceProgress$Step.SET_LABEL.getNumber();
            case SET_LABEL:
                return MAINTENANCEDATAMODEL$MakeDeviceProgress$Step.UPDATE_PARTITION_TABLE.getNumber();
            case UPDATE_PARTITION_TABLE:
                return MAINTENANCEDATAMODEL$MakeDeviceProgress$Step.DONE.getNumber();
            case DONE:
                return MAINTENANCEDATAMODEL$MakeDeviceProgress$Step.DONE.getNumber();
            case UNDO_UMOUNT:
                return MAINTENANCEDATAMODEL$MakeDeviceProgress$Step.UNDO_WIPEFS.getNumber();
            case UNDO_WIPEFS:
                return MAINTENANCEDATAMODEL$MakeDeviceProgress$Step.UNDO_DONE.getNumber();
            case UNDO_DONE:
                return MAINTENANCEDATAMODEL$MakeDeviceProgress$Step.UNDO_DONE.getNumber();
            default:
                Preconditions.checkArgument(false, "Unsupported step: " + currentStep);
                return -1;
        }
    }

    @Override
    public int getUndoStep(int currentStep) {
        if (directory) {
            return MAINTENANCEDATAMODEL$MakeDeviceProgress$Step.UNDO_DONE.getNumber();
        }
        switch (MAINTENANCEDATAMODEL$MakeDeviceProgress$Step.forNumber(currentStep)) {
            case FORMAT:
            case SET_LABEL:
            case UPDATE_PARTITION_TABLE:
                return MAINTENANCEDATAMODEL$MakeDeviceProgress$Step.UNDO_WIPEFS.getNumber();
            case MOUNT:
            case QMKDEV:
                return MAINTENANCEDATAMODEL$MakeDeviceProgress$Step.UNDO_UMOUNT.getNumber();
            default:
                return MAINTENANCEDATAMODEL$MakeDeviceProgress$Step.UNDO_DONE.getNumber();
        }
    }

    void ensureDirectory(String dir) throws IOException {
        if (Files.notExists(Paths.get(dir))) {
            Files.createDirectories(Paths.get(dir));
        }
    }

    @Override
    @SneakyThrows
    public String getCommand(int currentStep) {
        switch (MAINTENANCEDATAMODEL$MakeDeviceProgress$Step.forNumber(currentStep)) {
            case INIT: {
                return null;
            }
            case FORMAT: {
                assert initLabel.length() <= 12;
                String formatCommand;
                switch (settings.getFsType()) {

                    case XFS: {
                        // FS labels can be at most 12 chars long for XFS
                        if (device.isNvme()) {
                            formatCommand = formatXfsNvmeCommand.get();
                        } else if (device.isSsd()) {
                            formatCommand = formatXfsSsdCommand.get();
                        } else {
                            formatCommand = formatXfsHddCommand.get();
                        }
                    }
                    break;
                    case EXT4: {
                        if (device.isNvme()) {
                            formatCommand = formatExt4NvmeCommand.get();
                        } else if (device.isSsd()) {
                            formatCommand = formatExt4SsdCommand.get();
                        } else {
                            formatCommand = formatExt4HddCommand.get();
                        }
                    }
                    break;
                    default: {
                        throw new IOException("Unsupported file system type: " +
                                settings.getFsType());
                    }
                }
                return String.format(formatCommand, initLabel, devicePath);
            }
            case MOUNT: {
                ensureDirectory(mountPoint);
                return String.format(mountCommandFormat, devicePath, mountPoint);
            }
            case QMKDEV: {
                String deviceTypeArg = "";
                String deviceTagArgs = "";
                if (settings.hasDeviceType()) {
                    deviceTypeArg = "-t " + deviceTypeName;
                }

                if (!settings.getInitialDeviceTagList().isEmpty()) {
                    deviceTagArgs = "-T " + String.join(",",
                            settings.getInitialDeviceTagList());
                }
                return String.format(qmkdevCommand.get(), deviceTypeArg, deviceTagArgs, mountPoint);
            }
            case SET_LABEL: {
                String labelCommand;
                switch (settings.getFsType()) {
                    case XFS:
                        labelCommand = xfsAdminCommandFormat;
                        break;
                    case EXT4:
                        labelCommand = tune2fsCommandFormat;
                        break;
                    default:
                        throw new IOException("Unsupported file system type: " +
                                settings.getFsType());
                }
                assert DeviceInspector.getPeldavikLabel().length() <= 12;
                return String.format(labelCommand, DeviceInspector.getPeldavikLabel(), devicePath);
            }
            case UPDATE_PARTITION_TABLE: {
                return partprobeCommand;
            }
            case DONE:
                break;
            case UMOUNT: {
                return String.format(umountCommandFormat, mountPoint);
            }
            case UNDO_UMOUNT: {
                return String.format(umountCommandFormat, devicePath);
            }
            case WIPEFS:
            case UNDO_WIPEFS: {
                return String.format(wipefsCommandFormat, devicePath);
            }
            case UNDO_WIPEFS_INIT:
                // skip wipe
            case UNDO_UMOUNT_INIT:
                // skip umount
            case UNDO_DONE:
                break;
            default:
                throw new IOException(
                        String.format("Unsupported State: %s", currentStep));
        }
        return null;
    }

    boolean hasPartition(String device) throws InterruptedException {
        commandRunner.run(String.format(fdiskCommandFormat, device));
        String fdiskOutputLines = commandRunner.getOutput();
        boolean foundTable = false;
        for (String line : fdiskOutputLines.split(lineSeparatorRegex)) {
            if (foundTable) {
                if (line.length() > 0 && line.trim().startsWith(partitionNumberPrefix)) {
                    // partition found
                    return true;
                }
                continue;
            }
            // look for the header of the partition table
            if (line.contains(fdiskHeaderMarker)
                    && line.contains(fdiskStartColumn)
                    && line.contains(fdiskEndColumn)) {
                foundTable = true;
            }
        }
        return false;
    }

    @Override
    public String describeStep(int currentStep) {
        switch (MAINTENANCEDATAMODEL$MakeDeviceProgress$Step.forNumber(currentStep)) {
            case INIT: return "initializing the task";
            case FORMAT: return "formatting the partition";
            case MOUNT: return "mounting the formatted partition";
            case QMKDEV: return "running qmkdev command";
            case UMOUNT: return "unmounting the partition";
            case SET_LABEL: return "setting final device label";
            case UPDATE_PARTITION_TABLE: return "updating the partition table";
            case DONE: return "finishing the task";
            case UNDO_DONE: return "finishing cleaning the device";
            case UNDO_UMOUNT: return "unmounting the partition";
            case UNDO_UMOUNT_INIT: 
            case UNDO_WIPEFS_INIT: return "cleaning the device again";
            case UNDO_WIPEFS: return "cleaning signatures from the device";
            case WIPEFS: return "wiping out existing signatures from the device";
        default:
                return "Unknown step: "
                        + MAINTENANCEDATAMODEL$MakeDeviceProgress$Step
                                .getDescriptor().getName();
        }
    }

    @Override
    public int getInitialStep() {
        return MAINTENANCEDATAMODEL$MakeDeviceProgress$Step.INIT.getNumber();
    }

    @Override
    public boolean isTerminalStep(int identifier) {
        switch (MAINTENANCEDATAMODEL$MakeDeviceProgress$Step.forNumber(identifier)) {
            case DONE: return true;
            case UNDO_DONE: return true;
            default: break;
        }
        return false;
    }
}
