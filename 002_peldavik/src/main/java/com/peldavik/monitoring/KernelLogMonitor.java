/*
 * Periodically pulls recent kernel log text through the bridge, keeps a bounded window of the
 * latest lines, and turns known error messages into gauge metrics. start schedules run every poll
 * interval when enabled. Each run fetches lines since shortly before the previous retrieval,
 * strips lines already stored, matches the patterns against only the new text, and then appends it
 * to the window. Device registrations fill a block-device-to-device-id map used to label each
 * match, with a block-device label as fallback. The window and that map are guarded by the
 * instance lock, while lastRetrievalTime is volatile so getLastRetrievalTime can read it from any
 * thread.
 */
package com.peldavik.monitoring;

import com.google.common.base.Strings;
import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.peldavik.bridge.Bridge;
import com.peldavik.common.device.DeviceEvent;
import com.peldavik.common.device.DeviceListener;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.diagnostics.KernelLogProvider;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.concurrent.PeriodicScheduler;
import com.peldavik.instrumentation.metrics.GaugeMetric;
import com.peldavik.monitoring.metrics.SettableGaugeMetric;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;

import java.util.ArrayDeque;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.peldavik.proto.Metrics$MetricDescription$Unit.NO_UNIT;

public class KernelLogMonitor implements DeviceListener, KernelLogProvider, Runnable {
    /**
     * When false, start schedules nothing, so no log is ever fetched and every gauge stays
     * untouched.
     */
    private static final BooleanConstant kernelLogEnabled = new BooleanConstant(
            "monitoring.kernelLog.enable", true);
    /**
     * Used by start as both the initial delay and the repeat period.
     */
    private static final TimeConstant pollInterval = new TimeConstant("monitoring.kernelLog.pollInterval", 7, TimeUnit.SECONDS);
    /**
     * Subtracted from the previous retrieval time to form the since bound, so consecutive fetch
     * windows overlap by this much; stripSeenLines removes the overlapping lines again.
     */
    private static final TimeConstant pollIntervalMargin = new TimeConstant("monitoring.kernelLog.pollIntervalMargin", 5, TimeUnit.SECONDS);
    /**
     * Capacity of the stored line window; appendLines evicts the oldest line once this size is
     * reached.
     */
    private static final IntegerConstant numLines = new IntegerConstant("monitoring.kernelLog.numLines", 10000);

    /**
     * The line count in the command text is the literal 10000, separate from numLines, so changing
     * the numLines setting alters only the stored window.
     */
    private final static String numLinesText = Integer.toString(10000);
    private final static String dmesgCommand = "dmesg";
    private static final String sinceFormat = "since=%s";
    /**
     * Joins to "dmesg/10000", the command used for the unbounded first fetch.
     */
    private static final String baseJournalCommand = String.join("/", dmesgCommand, numLinesText);
    /**
     * Joins to "dmesg/10000/since=%s"; fetchJournalContent fills the placeholder with the
     * converted time bound.
     */
    private static final String sinceJournalCommandFormat = baseJournalCommand + "/" + sinceFormat;
    /**
     * Matches one CR or one LF, so a CRLF pair splits into an empty piece, which appendLines
     * skips.
     */
    private static final String lineSeparatorRegex = "[\r\n]";

    /**
     * Gauges fed by recordMatches: patterns with a capture group add 1 per match under a device
     * label, patterns without one add 1 to the unlabelled value.
     */
    static final GaugeMetric unrecoveredReadErrors = new GaugeMetric(
            "/device/kernel/unrecovered_read_error", NO_UNIT,
            "Number of unrecovered read errors found from the kernel log");
    static final GaugeMetric corruptedInMemoryDataErrors = new GaugeMetric(
            "/device/kernel/corrupted_in_memory_data", NO_UNIT,
            "Number of corruption of in-memory data found from the kernel log");
    static final GaugeMetric ext4EndBioIoErrors = new GaugeMetric(
            "/device/kernel/ext4_end_bio_io_error", NO_UNIT,
            "Number of I/O errors with 'ext4_end_bio' reported by EXT4-fs warning");
    static final GaugeMetric blockUpdateErrors = new GaugeMetric(
            "/device/kernel/blk_update_error", NO_UNIT,
            "Number of I/O errors with blk_update_request");
    static final GaugeMetric deviceResets = new GaugeMetric(
            "/device/kernel/device_reset", NO_UNIT,
            "Number of device resets");
    static final GaugeMetric memoryErrors = new GaugeMetric(
            "/device/kernel/memory_error", NO_UNIT,
            "Number of memory errors");
    static final GaugeMetric metadataIoErrors = new GaugeMetric(
            "/device/kernel/metadata_io_error", NO_UNIT,
            "Number of metadata IO errors");
    static final GaugeMetric xfsForceShutdowns = new GaugeMetric(
            "/device/kernel/xfs_do_force_shutdown", NO_UNIT,
            "Number of xfs_do_force_shutdown errors");
    static final GaugeMetric fsShutdownOnIoErrors = new GaugeMetric(
            "/device/kernel/shutdown_fs_on_io_error", NO_UNIT,
            "Number of shutting down filesystem error messages");
    static final GaugeMetric unmountFsErrors = new GaugeMetric(
            "/device/kernel/unmount_fs_error", NO_UNIT,
            "Number of unmount the file system error messages");
    static final GaugeMetric printReqErrors = new GaugeMetric(
            "/device/kernel/print_req_error", NO_UNIT,
            "Number of print_req_error messages");
    static final GaugeMetric bufferIoErrors = new GaugeMetric(
            "/device/kernel/buffer_io_error", NO_UNIT,
            "Number of buffer IO errors");
    static final GaugeMetric corruptionWarnings = new GaugeMetric(
            "/device/kernel/corruption_warning", NO_UNIT,
            "Number of corruption warnings");
    static final GaugeMetric writebackErrors = new GaugeMetric(
            "/device/kernel/writeback_error", NO_UNIT,
            "Number of writeback errors");
    static final GaugeMetric nmiReceivedErrors = new GaugeMetric(
            "/device/kernel/nmi_received_error", NO_UNIT,
            "Number of NMI received errors");
    static final GaugeMetric nvmeIoTimeoutWarnings = new GaugeMetric(
            "/device/kernel/nvme_io_timeout_warning", NO_UNIT,
            "NVME I/O timeout warnings");
    // Host specific kernel errors
    static final GaugeMetric pageAllocationFailures = new GaugeMetric(
            "/kernel/page_allocation_failure", NO_UNIT,
            "Page allocation failures");
    static final GaugeMetric softLockupErrors = new GaugeMetric(
            "/kernel/soft_lockup_error", NO_UNIT,
            "Soft lockup errors");
    static final GaugeMetric allocationDeadlockErrors = new GaugeMetric(
            "/kernel/memory_allocation_deadlock_error", NO_UNIT,
            "Memory allocation deadlock errors");
    static final GaugeMetric corruptedStackErrors = new GaugeMetric(
            "/kernel/corrupted_stack_error", NO_UNIT,
            "Corrupted stack errors");
    static final GaugeMetric linkDownErrors = new GaugeMetric(
            "/kernel/link_down_error", NO_UNIT,
            "Link down errors");
    static final GaugeMetric oomKilledJavaErrors = new GaugeMetric(
            "/kernel/oom_killed_java_error", NO_UNIT,
            "Java process was killed by out of memory (OOM) killer errors");

    /**
     * Unlike the counters above, this gauge is set to the number read from the log, not
     * incremented, and resetExt4ErrorCount writes 0 to it.
     */
    static final SettableGaugeMetric ext4FsErrorCount = new SettableGaugeMetric(
            "/device/kernel/ext4_fs_error_count", NO_UNIT,
            "ext4 file system errors");
    /**
     * Group 1 takes the bracketed text and is used as the block device key. Because regex dot
     * stops at line breaks, a match cannot span two log lines even though whole multi-line text is
     * scanned.
     */
    private static final Pattern unrecoveredReadErrorPattern =
            Pattern.compile("kernel[:| ].*\\[(.*)\\].* Add. Sense: Unrecovered read error");
    private static final Pattern corruptedInMemoryDataPattern =
            Pattern.compile("kernel[:| ].*\\((.*)\\): Corruption of in-memory data detected");
    private static final Pattern ext4EndBioPattern = Pattern.compile(
            "\\(device (.*)\\).+ext4_end_bio:.+: I\\/O error -5.+");
    private static final Pattern blockUpdatePattern = Pattern.compile(
            "blk_update_request: .* error, dev ([a-zA-Z_0-9-]*),");
    /**
     * Group 1 is the lowercase word just before the four-part address and serves as the block
     * device key.
     */
    private static final Pattern devicePowerOnResetPattern = Pattern.compile(
            "kernel[:| ].* ([a-z]*) .:.:.:.: Power-on or device reset");
    /**
     * This and the other memory patterns have no group, so each match adds to memoryErrors
     * host-wide; a line matching several of them adds once per pattern.
     */
    private static final Pattern edacCorrectableErrorPattern = Pattern.compile(
            "kernel[:| ].* EDAC .* CE on mc");
    // EDAC stands for Error Detection And Correction
    private static final Pattern edacMemoryErrorPattern = Pattern.compile(
            "kernel[:| ].* EDAC .* MEMORY ERROR");
    private static final Pattern edacMemoryErrorTextPattern = Pattern.compile(
            "kernel[:| ].* EDAC .* memory .* error");
    private static final Pattern hardwareMemoryErrorPattern = Pattern.compile(
            "kernel[:| ].* hardware memory error");
    private static final Pattern hardwareMemoryCorruptionPattern = Pattern.compile(
            "kernel[:| ].* hardware memory corruption");
    /**
     * Group 1 is the parenthesised text before the colon, taken as the block device.
     */
    private static final Pattern metadataIoErrorPattern = Pattern.compile(
            "\\((.*)\\): metadata I/O error:");
    private static final Pattern xfsForceShutdownPattern = Pattern.compile(
            "\\((.*)\\): xfs_do_force_shutdown");
    private static final Pattern fsShutdownPattern = Pattern.compile(
            "\\((.*)\\):.*I/O Error Detected. Shutting down filesystem");
    private static final Pattern umountFsPattern = Pattern.compile(
            "\\((.*)\\): Please umount the filesystem and rectify the problem");
    private static final Pattern printReqErrorPattern = Pattern.compile(
            "print_req_error: .*, dev ([a-zA-Z_0-9-]*), ");
    private static final Pattern bufferIoErrorPattern = Pattern.compile(
            "Buffer I/O error on dev ([a-zA-Z_0-9-]*), ");
    private static final Pattern corruptionWarningPattern = Pattern.compile(
            "\\((.*)\\): Corruption warning");
    private static final Pattern writebackErrorPattern = Pattern.compile(
            "\\((.*)\\): writeback error");
    /**
     * No capture group, so matches are counted host-wide.
     */
    private static final Pattern nmiReceivedPattern = Pattern.compile("NMI received");
    /**
     * Group 1 is the device name after "nvme", so matches are counted per device.
     */
    private static final Pattern nvmeIoTimeoutPattern = Pattern.compile("nvme ([a-zA-Z_0-9-]*): I/O .* timeout");
    private static final Pattern pageAllocationFailurePattern = Pattern.compile("page allocation failure");
    private static final Pattern softLockupPattern = Pattern.compile("soft lockup");
    private static final Pattern allocationDeadlockPattern = Pattern.compile("possible memory allocation deadlock");
    private static final Pattern badRipPattern = Pattern.compile("Bad RIP value");
    private static final Pattern linkDownPattern = Pattern.compile("Link.*Down");
    private static final Pattern oomKilledJavaPattern = Pattern.compile("Killed process.*\\(java\\)");
    /**
     * Group 1 is the block device and group 2 the reported count, which recordLabeledMatches
     * parses and sets as the gauge value.
     */
    private static final Pattern ext4ErrorCountPattern = Pattern.compile(
            "EXT4-fs \\((.*)\\): error count since last fsck: (\\d+)");
    /**
     * Label prefix for mapped devices; unmapped block devices are labelled "block-device=" plus
     * the name instead.
     */
    private static final String deviceIdPrefix = "device-id=";
    /**
     * Assigned only when start schedules the task; stays null when disabled, which shutdown
     * checks.
     */
    private ScheduledFuture refreshTask;
    private final PeriodicScheduler scheduler;


    /**
     * Hash-set values mean a repeated registration of the same pair is stored once, while one
     * block device may map to several ids, and every id then gets its own label update.
     */
    private final Multimap<String, Long> deviceIdsByBlockDevice;
    /**
     * Oldest line first; the last element is the anchor stripSeenLines searches for in the next
     * fetch.
     */
    private final ArrayDeque<String> kernelLogLines;
    /**
     * Stays 0 until the first run finishes, and 0 selects the unbounded first fetch.
     */
    private volatile long lastRetrievalTime;

    public KernelLogMonitor(PeriodicScheduler scheduler) {
        this.scheduler = scheduler;
        kernelLogLines = new ArrayDeque<>(numLines.get());
        deviceIdsByBlockDevice = MultimapBuilder.hashKeys().hashSetValues().build();
    }

    public void start() {
        if (kernelLogEnabled.get()) {
            refreshTask = scheduler
                    .schedulePeriodically(this, pollInterval.getInMs(),
                            pollInterval.getInMs());
        }
    }

    @Override
    public void run() {
        // Taken before the fetch so lines logged while fetching fall inside the next window.
        long retrievalTime = Clock.now();
        String rawLog = fetchJournalContent(lastRetrievalTime);
        // Only the first, unbounded fetch gets this treatment; the placeholder is stored as a
        // line, so getKernelLogText shows it instead of the empty-log message.
        if (lastRetrievalTime == 0 && rawLog.isEmpty()) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Initial retrieval of kernel log did not return any log lines");
            rawLog = "<Initial unbounded retrieval of kernel log did not return any log lines>";
        }
        // Must run before appendLines, because it compares against the last stored line; matching
        // only the stripped text keeps overlap lines from being counted twice.
        String newLines = stripSeenLines(rawLog);
        applyKernelLogPatterns(newLines);
        appendLines(newLines);
        // Taken before the fetch, and used as the since bound of the next fetch.
        lastRetrievalTime = retrievalTime;
    }

    /**
     * cancel(true) allows a run already in progress to be interrupted.
     */
    public void shutdown() {
        if (refreshTask != null) {
            refreshTask.cancel(true);
        }
    }

    /**
     * Each pattern scans the whole text independently, so one line can feed several metrics.
     * recordMatches and recordLabeledMatches read deviceIdsByBlockDevice under this method's lock.
     */
    synchronized void applyKernelLogPatterns(String logText) {
        if (logText.isEmpty()) {
            return;
        }
        // patterns that specifically match some actually defect block device
        recordMatches(logText, corruptedInMemoryDataPattern, corruptedInMemoryDataErrors);
        recordMatches(logText, unrecoveredReadErrorPattern, unrecoveredReadErrors);
        recordMatches(logText, ext4EndBioPattern, ext4EndBioIoErrors);
        recordMatches(logText, blockUpdatePattern, blockUpdateErrors);
        recordMatches(logText, devicePowerOnResetPattern, deviceResets);
        // patterns that are usually not specific to one device
        recordMatches(logText, hardwareMemoryErrorPattern, memoryErrors);
        recordMatches(logText, hardwareMemoryCorruptionPattern, memoryErrors);
        recordMatches(logText, edacCorrectableErrorPattern, memoryErrors);
        recordMatches(logText, edacMemoryErrorPattern, memoryErrors);
        recordMatches(logText, edacMemoryErrorTextPattern, memoryErrors);
        recordMatches(logText, metadataIoErrorPattern, metadataIoErrors);
        recordMatches(logText, xfsForceShutdownPattern, xfsForceShutdowns);
        recordMatches(logText, fsShutdownPattern, fsShutdownOnIoErrors);
        recordMatches(logText, umountFsPattern, unmountFsErrors);
        recordMatches(logText, printReqErrorPattern, printReqErrors);
        recordMatches(logText, bufferIoErrorPattern, bufferIoErrors);
        recordMatches(logText, corruptionWarningPattern, corruptionWarnings);
        recordMatches(logText, writebackErrorPattern, writebackErrors);
        recordMatches(logText, nmiReceivedPattern, nmiReceivedErrors);
        recordMatches(logText, pageAllocationFailurePattern, pageAllocationFailures);
        recordMatches(logText, softLockupPattern, softLockupErrors);
        recordMatches(logText, allocationDeadlockPattern, allocationDeadlockErrors);
        recordMatches(logText, badRipPattern, corruptedStackErrors);
        recordMatches(logText, oomKilledJavaPattern, oomKilledJavaErrors);
        recordMatches(logText, linkDownPattern, linkDownErrors);
        recordMatches(logText, nvmeIoTimeoutPattern, nvmeIoTimeoutWarnings);

        // The only labelled-value pattern; it sets values instead of counting.
        recordLabeledMatches(logText, ext4ErrorCountPattern, ext4FsErrorCount);
    }

    @Override
    public long getLastRetrievalTime() {
        return lastRetrievalTime;
    }

    @Override
    public synchronized String getKernelLogText() {
        if (kernelLogLines.isEmpty()) {
            return "Kernel log empty, or not retrieved yet";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (String line : kernelLogLines) {
            stringBuilder.append(line);
            stringBuilder.append("\n");
        }
        return stringBuilder.toString();
    }

    @Override
    public synchronized void onDeviceRegistered(DeviceEvent deviceEvent, DIRDATAMODEL$StorageDevice$Status status) {
        // Holds the same lock as pattern matching, so a registration and a scan never touch the
        // map at once.
        deviceIdsByBlockDevice.put(deviceEvent.getBlockDevice(), deviceEvent.getDeviceId());
    }

    @Override
    public void resetExt4ErrorCount(long deviceId) {
        // The next ext4 error-count line for this device overwrites the zero.
        ext4FsErrorCount.setValue(deviceIdPrefix + deviceId, 0);
    }

    @Override
    public void onDeviceStatusChanged(long deviceId, DIRDATAMODEL$StorageDevice$Status status) {
    }

    /**
     * Example: "EXT4-fs (sdb): error count since last fsck: 12" with sdb mapped to ids 4 and 9
     * sets device-id=4 and device-id=9 to 12.
     */
    private void recordLabeledMatches(String logText, Pattern pattern, SettableGaugeMetric metric) {
        // group 1 holds the block device, group 2 (if present) the value to set
        Matcher eventMatcher = pattern.matcher(logText);
        while (eventMatcher.find()) {
            final double value;
            // groupCount reports the groups the pattern defines, not whether they matched, so the
            // branch is fixed per pattern.
            if (eventMatcher.groupCount() == 1) { // for metrics without values, we count the number of errors
                value = 1;
            } else {
                String valueText = eventMatcher.group(2);
                value = parseMatchValue(valueText);
            }
            String blockDevice = eventMatcher.group(1);
            if (deviceIdsByBlockDevice.containsKey(blockDevice)) {
                for (Long deviceId : deviceIdsByBlockDevice.get(blockDevice)) {
                    metric.setValue(deviceIdPrefix + deviceId, value);
                }
            } else {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "Could not find Lumora Device Id for block device '%s' to update metric %s",
                        blockDevice, metric.getName());
                // Without a registered device the value is kept under the block device name.
                metric.setValue("block-device=" + blockDevice, value);
            }
        }
    }

    /**
     * Example: a blk_update_request line naming sda, with sda registered as id 7, adds 1 under
     * device-id=7; if sda is unregistered it adds 1 under block-device=sda and logs at info level.
     */
    private void recordMatches(String logText, Pattern pattern, GaugeMetric metric) {
        Matcher eventMatcher = pattern.matcher(logText);
        while (eventMatcher.find()) {
            // A pattern without groups has no device to attribute, so the unlabelled gauge value
            // is incremented.
            if (eventMatcher.groupCount() == 0) { // patterns without a block device are counted host-wide
                metric.increment(1);
            } else {
                String blockDevice = eventMatcher.group(1);
                if (deviceIdsByBlockDevice.containsKey(blockDevice)) {
                    for (Long deviceId : deviceIdsByBlockDevice.get(blockDevice)) {
                        metric.incrementLabel(deviceIdPrefix + deviceId, 1);
                    }
                } else {
                    Logging.logMessage(Logging.LEVEL_INFO, this,
                            "Could not find Lumora Device Id for block device '%s'", blockDevice);
                    metric.incrementLabel("block-device=" + blockDevice, 1);
                }
            }
        }
    }

    /**
     * Group 2 of the ext4 pattern is all digits, so parsing normally succeeds; any unparseable
     * text is recorded as 1.
     */
    private static double parseMatchValue(String valueText) {
        double value;
        try {
            value = Double.parseDouble(valueText);
        } catch (NumberFormatException e) {
            value = 1; // log errors as 1, if we couldn't parse the value
        }
        return value;
    }

    /**
     * Returns only the part of newLines after the last stored line. For example, if the stored
     * last line is "b" and newLines is "a\nb\nc\n", the result is "c\n". No match at all returns
     * the text whole.
     */
    synchronized String stripSeenLines(String newLines) {
        // With an empty window there is nothing to compare against, so the whole text counts as
        // new.
        if (!kernelLogLines.isEmpty()) {
            String mostRecentStoredLine = kernelLogLines.getLast();
            // lastIndexOf picks the latest occurrence, so a line repeated in the fetch anchors at
            // its last copy; if the anchor is absent, the whole text is treated as new.
            int mostRecentStoredLineIndex = newLines.lastIndexOf(mostRecentStoredLine);
            if (mostRecentStoredLineIndex >= 0) {
                // take everything after the most recent, already stored line
                String justNewLines = newLines.substring(mostRecentStoredLineIndex);
                // remove the already stored line and the first line break after it
                return justNewLines.replace(mostRecentStoredLine, "")
                        .replaceFirst(lineSeparatorRegex, "");
            }
        }
        return newLines;
    }

    /**
     * An empty input splits into one empty piece, which adds nothing.
     */
    synchronized void appendLines(String freshKernelLog) {
        String[] splitKernelLog = freshKernelLog.split(lineSeparatorRegex);
        for (String line : splitKernelLog) {
            // The size check comes before the empty-piece check, so an empty piece can still evict
            // the oldest line when the window is full.
            if (kernelLogLines.size() >= numLines.get()) {
                kernelLogLines.removeFirst();
            }
            if (!Strings.isNullOrEmpty(line)) {
                kernelLogLines.add(line);
            }
        }
    }

    String fetchJournalContent(long lastRetrievalTime) {
        String command;
        // The first fetch has no lower time bound. Later fetches ask only for lines since shortly
        // before the previous retrieval.
        if (lastRetrievalTime > 0) {
            // Example: a previous retrieval at 20000 ms and a margin of 5000 ms give 15000, which
            // toMillisString turns into "15000000", so the command is
            // "dmesg/10000/since=15000000".
            String quotedQueryTime = toMillisString(lastRetrievalTime - pollIntervalMargin.getInMs());
            command = String.format(sinceJournalCommandFormat, quotedQueryTime);
        } else {
            command = baseJournalCommand;
        }
        // The returned text goes straight to run, which checks it for emptiness before stripping.
        return Bridge.getJournalctlContent(command, false);
    }

    private static String toMillisString(long lastRetrievalTime) {
        // Multiplies the given value by 1000 before formatting it as a decimal string.
        return Long.toString(lastRetrievalTime * 1000);
    }
}
