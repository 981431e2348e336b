package com.peldavik.instrumentation;

import com.google.common.base.Strings;
import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.peldavik.bridge.Bridge;
import com.peldavik.common.devices.DeviceDescriptor;
import com.peldavik.common.devices.DeviceEventListener;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.concurrent.PeriodicScheduler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.instrumentation.metrics.GaugeMetric;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.statuspage.KernelLogAccess;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Monitors kernel log entries for device issues.
 */
public class KernelLogMonitor implements DeviceEventListener, KernelLogAccess, Runnable {
    /**
     * When false, start() schedules nothing, pollFuture stays null and the recent-lines buffer
     * stays empty.
     */
    private static final BooleanConstant kernelLogEnabled =
            new BooleanConstant("monitoring.kernelLog.enable", true);
    /**
     * The same 7 second value is used as both the initial delay and the period in start().
     */
    private static final TimeConstant pollInterval =
            new TimeConstant("monitoring.kernelLog.pollInterval", 7, TimeUnit.SECONDS);

    /**
     * This caps recentLogLines. It also sizes the deque once in the constructor, so a later change
     * only affects trimming in appendLogLines.
     */
    private static final IntegerConstant maxLineCount =
            new IntegerConstant("monitoring.kernelLog.numLines", 10_000);
    private static final String maxLineCountText = Integer.toString(10_000);

    private static final String dmesgCommand = "dmesg";
    private static final String sinceArgumentFormat = "since=%s";
    /**
     * This yields "dmesg/10000", which is used for the first, unbounded retrieval.
     */
    private static final String baseLogCommand = String.join("/", dmesgCommand, maxLineCountText);
    /**
     * This yields "dmesg/10000/since=%s", where %s takes milliseconds. For example, since=100
     * seconds becomes "dmesg/10000/since=100000".
     */
    private static final String sinceLogCommandFormat = baseLogCommand + "/" + sinceArgumentFormat;

    /**
     * This matches a single CR or LF, so "\r\n" splits into two pieces with an empty one between.
     * appendLogLines drops the empty piece.
     */
    private static final String lineSeparatorPattern = "[\r\n]";

    static final Counter2 unrecoveredReadErrorMetric = new Counter2(
            "/device/kernel/unrecovered_read_error", Metrics$MetricDescription$Unit.NO_UNIT,
            "Number of unrecovered read errors found from the kernel log");

    static final Counter2 corruptedInMemoryDataMetric = new Counter2(
            "/device/kernel/corrupted_in_memory_data", Metrics$MetricDescription$Unit.NO_UNIT,
            "Number of corruption of in-memory data found from the kernel log");

    static final Counter2 ext4EndBioIoErrorMetric = new Counter2(
            "/device/kernel/ext4_end_bio_io_error", Metrics$MetricDescription$Unit.NO_UNIT,
            "Number of I/O errors with 'ext4_end_bio' reported by EXT4-fs warning");

    static final Counter2 blkUpdateErrorMetric = new Counter2(
            "/device/kernel/blk_update_error", Metrics$MetricDescription$Unit.NO_UNIT,
            "Number of I/O errors with blk_update_request");

    static final Counter2 deviceResetMetric = new Counter2(
            "/device/kernel/device_reset", Metrics$MetricDescription$Unit.NO_UNIT, "Number of device resets");

    static final Counter2 memoryErrorMetric = new Counter2(
            "/device/kernel/memory_error", Metrics$MetricDescription$Unit.NO_UNIT, "Number of memory errors");

    static final Counter2 metadataIoErrorMetric = new Counter2(
            "/device/kernel/metadata_io_error", Metrics$MetricDescription$Unit.NO_UNIT, "Number of metadata IO errors");

    static final Counter2 xfsForceShutdownMetric = new Counter2(
        "/device/kernel/xfs_do_force_shutdown", Metrics$MetricDescription$Unit.NO_UNIT, "Number of xfs_do_force_shutdown errors");

    static final Counter2 shutdownFsOnIoErrorMetric = new Counter2(
        "/device/kernel/shutdown_fs_on_io_error", Metrics$MetricDescription$Unit.NO_UNIT, "Number of shutting down filesystem error messages");

    static final Counter2 unmountFsErrorMetric = new Counter2(
        "/device/kernel/unmount_fs_error", Metrics$MetricDescription$Unit.NO_UNIT, "Number of unmount the file system error messages");

    static final Counter2 printReqErrorMetric = new Counter2(
        "/device/kernel/print_req_error", Metrics$MetricDescription$Unit.NO_UNIT, "Number of print_req_error messages");

    static final Counter2 bufferIoErrorMetric = new Counter2(
        "/device/kernel/buffer_io_error", Metrics$MetricDescription$Unit.NO_UNIT, "Number of buffer IO errors");

    static final Counter2 corruptionWarningMetric = new Counter2(
        "/device/kernel/corruption_warning", Metrics$MetricDescription$Unit.NO_UNIT, "Number of corruption warnings");

    static final Counter2 writebackErrorMetric = new Counter2(
        "/device/kernel/writeback_error", Metrics$MetricDescription$Unit.NO_UNIT, "Number of writeback errors");

    static final Counter2 nmiReceivedErrorMetric = new Counter2(
        "/device/kernel/nmi_received_error", Metrics$MetricDescription$Unit.NO_UNIT, "Number of NMI received errors");

    static final Counter2 nvmeIoTimeoutMetric = new Counter2(
        "/device/kernel/nvme_io_timeout_warning", Metrics$MetricDescription$Unit.NO_UNIT, "NVME I/O timeout warnings");

    static final Counter2 pageAllocationFailureMetric = new Counter2(
        "/kernel/page_allocation_failure", Metrics$MetricDescription$Unit.NO_UNIT, "Page allocation failures");

    static final Counter2 softLockupErrorMetric = new Counter2(
        "/kernel/soft_lockup_error", Metrics$MetricDescription$Unit.NO_UNIT, "Soft lockup errors");

    static final Counter2 allocationDeadlockMetric = new Counter2(
        "/kernel/memory_allocation_deadlock_error", Metrics$MetricDescription$Unit.NO_UNIT, "Memory allocation deadlock errors");

    static final Counter2 corruptedStackErrorMetric = new Counter2(
        "/kernel/corrupted_stack_error", Metrics$MetricDescription$Unit.NO_UNIT, "Memory allocation deadlock errors");

    static final Counter2 linkDownErrorMetric = new Counter2(
        "/kernel/link_down_error",Metrics$MetricDescription$Unit.NO_UNIT, "Link down errors");

    static final Counter2 oomKilledJavaMetric = new Counter2(
        "/kernel/oom_killed_java_error", Metrics$MetricDescription$Unit.NO_UNIT, "Java process was killed by out of memory (OOM) killer errors");

    /**
     * This is a gauge, not a counter. It holds the latest "error count since last fsck" the kernel
     * reported for a device and is overwritten on each match.
     */
    static final GaugeMetric ext4FsErrorCountMetric = new GaugeMetric(
            "/device/kernel/ext4_fs_error_count", Metrics$MetricDescription$Unit.NO_UNIT, "ext4 file system errors");

    /**
     * "[:| ]" is a character class, so "kernel" may be followed by ':', '|' or a space. Group 1 is
     * used as the block device name.
     */
    private static final Pattern unrecoveredReadErrorPattern = Pattern.compile(
            "kernel[:| ].*\\[(.*)\\].* Add. Sense: Unrecovered read error", Pattern.CASE_INSENSITIVE);

    private static final Pattern corruptionInMemoryPattern = Pattern.compile(
            "kernel[:| ].*\\((.*)\\): Corruption of in-memory data detected", Pattern.CASE_INSENSITIVE);

    private static final Pattern ext4EndBioPattern = Pattern.compile(
            "\\(device (.*)\\).+ext4_end_bio:.+: I\\/O error -5.+", Pattern.CASE_INSENSITIVE);

    // Example kernel message:
    //blk_update_request: I/O error, dev sda, sector 53766040
    private static final Pattern blkUpdateRequestPattern = Pattern.compile(
            "blk_update_request: .* error, dev ([a-zA-Z_0-9-]*),", Pattern.CASE_INSENSITIVE);

    // Example kernel message:
    // [275972.167793] sd 0:0:8:0: Power-on or device reset occurred
    private static final Pattern devicePowerOnResetPattern = Pattern.compile(
            "kernel[:| ].* ([a-z]*) .:.:.:.: Power-on or device reset", Pattern.CASE_INSENSITIVE);

    /**
     * The EDAC and hardware memory patterns all feed memoryErrorMetric. A line matching several of
     * them is counted once per matching pattern.
     */
    private static final Pattern edacCorrectableErrorPattern = Pattern.compile(
            "kernel[:| ].* EDAC .* CE on mc", Pattern.CASE_INSENSITIVE);
    private static final Pattern edacMemoryErrorPattern = Pattern.compile(
            "kernel[:| ].* EDAC .* MEMORY ERROR", Pattern.CASE_INSENSITIVE);
    private static final Pattern edacMemoryFailurePattern = Pattern.compile(
            "kernel[:| ].* EDAC .* memory .* error", Pattern.CASE_INSENSITIVE);

    // Example kernel message:
    //[150961.584767] [hardware error]: Hardware memory error
    private static final Pattern hardwareMemoryErrorPattern = Pattern.compile(
            "kernel[:| ].* hardware memory error", Pattern.CASE_INSENSITIVE);
    private static final Pattern hardwareMemoryCorruptionPattern = Pattern.compile(
            "kernel[:| ].* hardware memory corruption", Pattern.CASE_INSENSITIVE);

    // Example kernel message:
    // XFS (sde): metadata I/O error: block 0xa1f691c0 ("xfs_trans_read_buf_map") error 11 numblks 1
    private static final Pattern metadataIoErrorPattern = Pattern.compile(
        "\\((.*)\\): metadata I/O error:", Pattern.CASE_INSENSITIVE);

    // Example kernel message:
    // XFS (sdf): xfs_do_force_shutdown(0x2) called from line 231 of file fs/xfs/xfs_meta_btree.c. Return address = 0xffffffff8116269b
    private static final Pattern xfsForceShutdownPattern = Pattern.compile(
        "\\((.*)\\): xfs_do_force_shutdown", Pattern.CASE_INSENSITIVE);

    // Example kernel message:
    // XFS (sdf): I/O Error Detected. Shutting down filesystem
    private static final Pattern shutdownFsPattern = Pattern.compile(
        "\\((.*)\\):.*I/O Error Detected. Shutting down filesystem", Pattern.CASE_INSENSITIVE);

    // Example kernel message:
    // XFS (sdf): Please umount the filesystem and rectify the problem(s)
    private static final Pattern unmountFsPattern = Pattern.compile(
        "\\((.*)\\): Please umount the filesystem and rectify the problem", Pattern.CASE_INSENSITIVE);

    // Example kernel message:
    // print_req_error: I/O error, dev sdn, sector 17576
    private static final Pattern printReqErrorPattern = Pattern.compile(
        "print_req_error: .*, dev ([a-zA-Z_0-9-]*), ", Pattern.CASE_INSENSITIVE);

    // Example kernel message:
    // Buffer I/O error on dev dm-0, logical block 354854269, async page read
    private static final Pattern bufferIoErrorPattern = Pattern.compile(
        "Buffer I/O error on dev ([a-zA-Z_0-9-]*), ", Pattern.CASE_INSENSITIVE);

    // Example kernel messages:
    //[29258.260890] XFS (sde): Corruption warning: Metadata has LSN (3249033749:152) ahead of current LSN (3249033702:113). Please unmount and run xfs_repair! (log size 0x2a000 blocks)
    //[41908.224027] XFS (dm-0): Corruption warning: Metadata has LSN (452723200:55204) ahead of current LSN (452723173:46747). Please unmount and run xfs_repair! (log size 0x2a000 blocks)
    private static final Pattern corruptionWarningPattern = Pattern.compile(
        "\\((.*)\\): Corruption warning", Pattern.CASE_INSENSITIVE);

    // Example kernel messages:
    //[69618.442735] XFS (sdn): writeback error on sector 144713504
    private static final Pattern writebackErrorPattern = Pattern.compile(
        "\\((.*)\\): writeback error", Pattern.CASE_INSENSITIVE);

    // Example kernel message:
    //[78202.847030] Kernel panic - not syncing: NMI received for unknown reason 0 on CPU 0.
    private static final Pattern nmiReceivedPattern = Pattern.compile(
        "NMI received", Pattern.CASE_INSENSITIVE);

    // Example kernel messages:
    //[51416.404578] nvme nvme5: I/O 267 QID 9 timeout, aborting
    //[51416.405133] nvme nvme5: Abort status: 0x0
    //[51416.405536] nvme nvme5: I/O 267 QID 9 timeout, reset controller
    private static final Pattern nvmeIoTimeoutPattern = Pattern.compile(
        "nvme ([a-zA-Z_0-9-]*): I/O .* timeout", Pattern.CASE_INSENSITIVE);

    // Example Kernel message:
    //[128942.753527] computehang6.sh: page allocation failure: order:1, mode:0x20
    private static final Pattern pageAllocationFailurePattern = Pattern.compile(
        "page allocation failure", Pattern.CASE_INSENSITIVE);

    /**
     * This pattern and the ones below without a capture group cannot be tied to a device and only
     * bump the unlabeled counter.
     */
    private static final Pattern softLockupPattern = Pattern.compile(
        "soft lockup", Pattern.CASE_INSENSITIVE);

    // Example Kernel message:
    //[156911.636575] xfs_ail_empty: possible memory allocation deadlock in xfs_ail_empty+0x22/0x38 (mode:0x250)
    private static final Pattern allocationDeadlockPattern = Pattern.compile(
        "possible memory allocation deadlock", Pattern.CASE_INSENSITIVE);

    private static final Pattern badRipPattern = Pattern.compile(
        "Bad RIP value", Pattern.CASE_INSENSITIVE);

    // Example kernel message:
    //[10336.292031] Link Down
    private static final Pattern linkDownPattern = Pattern.compile(
        "Link.*Down", Pattern.CASE_INSENSITIVE);

    /**
     * This counts only OOM kills of processes whose name in parentheses is exactly "java".
     */
    private static final Pattern oomKilledPattern = Pattern.compile(
        "Killed process.*\\(java\\)", Pattern.CASE_INSENSITIVE);

    // Example kernel message:
    // EXT4-fs (sdd): error count since last fsck: 9
    private static final Pattern ext4ErrorCountPattern = Pattern.compile(
        "EXT4-fs \\((.*)\\): error count since last fsck: (\\d+)", Pattern.CASE_INSENSITIVE);

    /**
     * This is the label prefix for per-device series, e.g. "device-id=42". Unmapped devices use
     * "block-device=<name>" instead.
     */
    private static final String deviceIdPrefix = "device-id=";

    // future to stop polling on shutdown
    private ScheduledFuture pollFuture;

    // tasks scheduler
    private final PeriodicScheduler taskScheduler;

    // map to look up internal device ids from block device names
    private final Multimap<String, Long> deviceIdsByBlockDevice;

    // buffer for most recently retrieved kernel log lines
    private final ArrayDeque<String> recentLogLines;

    // timestamp for incremental kernel log retrieval
    private volatile long lastRetrievalTime;

    /**
     * Constructor with an associated scheduler.
     */
    public KernelLogMonitor(final PeriodicScheduler taskScheduler) {
        this.taskScheduler = taskScheduler;
        this.recentLogLines = new ArrayDeque<>(maxLineCount.get());
        // Set values keep one block device from holding the same id twice. One block device may
        // still map to several ids, and each of them is updated per match.
        deviceIdsByBlockDevice = MultimapBuilder.hashKeys().hashSetValues().build();
    }

    public void start() {
        if (kernelLogEnabled.get()) {
            pollFuture = taskScheduler.schedulePeriodically(
                    this, pollInterval.getInMs(), pollInterval.getInMs());
        }
    }

    @Override
    public void run() {
        // lastRetrievalTime is 0 until the first run completes, so the first call fetches up to
        // 10000 lines without a since filter.
        final long retrievalTime = Clock.currentTimeSeconds();
        String log = fetchKernelLog(lastRetrievalTime);
        if (lastRetrievalTime == 0L && log.isEmpty()) {
            Logging.logMessage(
                    Logging.LEVEL_WARN,
                    this,
                    "Initial retrieval of kernel log did not return any log lines");
            // The placeholder makes the buffer non-empty after an empty first fetch, so the status
            // page shows this text instead of "not retrieved yet".
            log = "<Initial unbounded retrieval of kernel log did not return any log lines>";
        }
        // This must run before appendLogLines because it compares against the last line already
        // buffered. Scanning only the new lines keeps a message that appears in two overlapping
        // fetches from being counted twice.
        String newLines = newLinesSince(log);
        scanForErrors(newLines);
        appendLogLines(newLines);

        // This is stored in seconds and converted to milliseconds in fetchKernelLog. It is
        // volatile because getLastRetrievalTime is read from other threads.
        lastRetrievalTime = retrievalTime;
    }

    public void shutdown() {
        if (pollFuture != null) {
            // Passing true interrupts a poll that is in progress.
            pollFuture.cancel(true);
        }
    }

    /**
     * Each pattern scans the whole text on its own. Without DOTALL, '.' stops at line breaks, so
     * every match stays within one line, but that line can count toward several metrics.
     */
    void scanForErrors(final String log) {
        if (log.isEmpty()) {
            return;
        }
        recordMatchesAsGauge(log, corruptionInMemoryPattern, corruptedInMemoryDataMetric);
        recordMatchesAsGauge(log, unrecoveredReadErrorPattern, unrecoveredReadErrorMetric);
        recordMatchesAsGauge(log, ext4EndBioPattern, ext4EndBioIoErrorMetric);
        recordMatchesAsGauge(log, blkUpdateRequestPattern, blkUpdateErrorMetric);
        recordMatchesAsGauge(log, devicePowerOnResetPattern, deviceResetMetric);
        recordMatchesAsGauge(log, hardwareMemoryErrorPattern, memoryErrorMetric);
        recordMatchesAsGauge(log, hardwareMemoryCorruptionPattern, memoryErrorMetric);
        recordMatchesAsGauge(log, edacCorrectableErrorPattern, memoryErrorMetric);
        recordMatchesAsGauge(log, edacMemoryErrorPattern, memoryErrorMetric);
        recordMatchesAsGauge(log, edacMemoryFailurePattern, memoryErrorMetric);
        recordMatchesAsGauge(log, metadataIoErrorPattern, metadataIoErrorMetric);
        recordMatchesAsGauge(log, xfsForceShutdownPattern, xfsForceShutdownMetric);
        recordMatchesAsGauge(log, shutdownFsPattern, shutdownFsOnIoErrorMetric);
        recordMatchesAsGauge(log, unmountFsPattern, unmountFsErrorMetric);
        recordMatchesAsGauge(log, printReqErrorPattern, printReqErrorMetric);
        recordMatchesAsGauge(log, bufferIoErrorPattern, bufferIoErrorMetric);
        recordMatchesAsGauge(log, corruptionWarningPattern, corruptionWarningMetric);
        recordMatchesAsGauge(log, writebackErrorPattern, writebackErrorMetric);
        recordMatchesAsGauge(log, nmiReceivedPattern, nmiReceivedErrorMetric);
        recordMatchesAsGauge(log, pageAllocationFailurePattern, pageAllocationFailureMetric);
        recordMatchesAsGauge(log, softLockupPattern, softLockupErrorMetric);
        recordMatchesAsGauge(log, allocationDeadlockPattern, allocationDeadlockMetric);
        recordMatchesAsGauge(log, badRipPattern, corruptedStackErrorMetric);
        recordMatchesAsGauge(log, oomKilledPattern, oomKilledJavaMetric);
        recordMatchesAsGauge(log, linkDownPattern, linkDownErrorMetric);
        recordMatchesAsGauge(log, nvmeIoTimeoutPattern, nvmeIoTimeoutMetric);
        // The ext4 error count is set, not incremented, because the kernel line already carries a
        // running total.
        recordMatchesAsCounter(log, ext4ErrorCountPattern, ext4FsErrorCountMetric);
    }

    @Override
    public long getLastRetrievalTime() {
        return lastRetrievalTime;
    }

    @Override
    public synchronized String getRecentLogText() {
        if (recentLogLines.isEmpty()) {
            return "Kernel log empty, or not retrieved yet";
        }

        StringBuilder builder = new StringBuilder();
        for (var line : recentLogLines) {
            builder.append(line);
            builder.append("\n");
        }

        return builder.toString();
    }

    @Override
    public void onDeviceAdded(DeviceDescriptor descriptor,
                              DIRDATAMODEL$StorageDevice$Status status) {
        // Reverse map of linux block device to device id
        // for metric updates with block device name in kernel messages.
        deviceIdsByBlockDevice.put(descriptor.getBlockDeviceName(), descriptor.getDeviceId());
    }

    @Override
    public void resetDeviceErrorCount(long deviceId) {
        // This clears only the device-id series. A later ext4 error-count line sets the value
        // again.
        ext4FsErrorCountMetric.set(deviceIdPrefix + deviceId, 0);
    }

    @Override
    public void onDeviceRemoved(long deviceId,
                                DIRDATAMODEL$StorageDevice$Status status) {
        // no metric updates for removed devices
    }

    /**
     * Group 1 is the block device and group 2 the value. With only one group the value is 1.
     * Matches are applied in text order, so the last one wins: "(sdd) ... fsck: 9" followed by
     * "(sdd) ... fsck: 11" leaves 11.
     */
    private void recordMatchesAsCounter(String log, Pattern pattern, GaugeMetric metric) {
        Matcher m = pattern.matcher(log);
        while (m.find()) {
            final double value = m.groupCount() == 1
                    ? 1d : parseValueOrOne(m.group(2));
            final String blockDeviceName = m.group(1);
            if (deviceIdsByBlockDevice.containsKey(blockDeviceName)) {
                Collection<Long> deviceIds = deviceIdsByBlockDevice.get(blockDeviceName);
                for (Long deviceId : deviceIds) {
                    metric.set(deviceIdPrefix + deviceId, value);
                }
            } else {
                // Device was not yet recorded, so report by block device name.
                Logging.logMessage(
                        Logging.LEVEL_INFO,
                        this,
                        "Could not find Examplefs Device Id for block device '%s' to update metric %s",
                        blockDeviceName, metric.getName());
                // The block device name is reported as a label so the count is not lost before
                // onDeviceAdded has mapped the device.
                metric.set("block-device="+blockDeviceName, value);
            }
        }
    }

    private void recordMatchesAsGauge(String log, Pattern pattern, Counter2 metric) {
        Matcher m = pattern.matcher(log);
        while (m.find()) {
            // groupCount() is fixed by the pattern, not by the individual match.
            if (m.groupCount() == 0) {
                // For patterns without block device names, which can't be associated
                // with a device id, use the generic counter.
                metric.increment(1d);
            } else {
                final String blockDeviceName = m.group(1);
                if (deviceIdsByBlockDevice.containsKey(blockDeviceName)) {
                    Collection<Long> deviceIds = deviceIdsByBlockDevice.get(blockDeviceName);
                    for (Long deviceId : deviceIds) {
                        metric.incrementFor(deviceIdPrefix + deviceId, 1);
                    }
                } else {
                    Logging.logMessage(
                        Logging.LEVEL_INFO,
                        this,
                        "Could not find Examplefs Device Id for block device '%s'",
                        blockDeviceName);
                    metric.incrementFor("block-device="+blockDeviceName, 1);
                }
            }
        }
    }

    /**
     * Any text that does not parse still counts as one occurrence instead of aborting the scan.
     */
    private static double parseValueOrOne(String text) {
        double result;

        try {
            result = Double.parseDouble(text);
        } catch (NumberFormatException ignored) {
            result = 1d;
        }

        return result;
    }

    /**
     * Identifies only the new lines from a given set of kernel logs based on the previous
     * retrieval.
     *
     * @param log The text for the most recently retrived kernel log.
     *
     * @return The lines from {@code log} that have not been included in any previous text.
     */
    synchronized String newLinesSince(final String log) {
        // This finds the last occurrence of the last buffered line. If that line is absent (-1),
        // the whole text is returned. For example, with "B" buffered, "A\nB\nC"
        // gives "B\nC", then "\nC", then "C".
        if (!recentLogLines.isEmpty()) {
            final String lastLine = recentLogLines.getLast();
            int index = log.lastIndexOf(lastLine);
            return index < 0
                    ? log
                    : log.substring(index)
                    .replace(lastLine, "")
                    .replaceFirst(lineSeparatorPattern, "");
        } else {
            return log;
        }
    }

    /**
     * Appends new lines at the end of the last retrieved set and discards
     * lines at the beginning to keep the number of lines at the most recent retrieval.
     *
     * @param lines The new lines until now
     */
    synchronized void appendLogLines(final String lines) {
        // The buffer never exceeds maxLineCount, and the oldest lines are evicted first.
        // String.split drops trailing empty pieces.
        for (String l: lines.split(lineSeparatorPattern)) {
            if (!Strings.isNullOrEmpty(l)) {
                if (recentLogLines.size() >= maxLineCount.get()) {
                    recentLogLines.removeFirst();
                }
                recentLogLines.add(l);
            }
        }
    }

    /**
     * Fetches the kernel log data that has been added after the timestamp.
     *
     * <p>If there is no previous retrieval, returns the entire kernel log within the
     * line number limit.
     *
     * @param since timestamp (in seconds) for which to fetch and return the logs. 0 (zero)
     *              stands for 'no previous retrieval'.
     *
     * @return The current kernel log text since the given timestamp, as-is.
     */
    String fetchKernelLog(long since) {
        // Only a positive timestamp adds the since argument. 0 or any negative value falls back to
        // the unbounded command.
        final String logCommand = since > 0
                ? String.format(sinceLogCommandFormat, secondsToMillisText(since))
                : baseLogCommand;
        return Bridge.getJournalctlContent(logCommand, false);
    }

    private static String secondsToMillisText(long s) {
        // This converts seconds to milliseconds, e.g. 100 becomes "100000".
        return Long.toString(s * 1000);
    }
}
