/*
 * Analyzes one volume by scanning its file id index and then writing an HTML report into the same
 * volume. scanFile resolves each index entry to metadata and passes matching files to the sink.
 * collect feeds them into a VolumeStatsCollector and counts them as processed. execute renders the
 * collected counters and attribute names into a report and stores the report's name in the task's
 * AnalyzeVolumeProgress. The report covers only files collected before execute runs.
 */
package com.peldavik.analyze;

import com.google.common.base.Charsets;
import com.google.protobuf.ByteString;
import com.peldavik.client.FileHandle;
import com.peldavik.client.FileSystemClient;
import com.peldavik.client.JniClient;
import com.peldavik.client.VolumeFileSystem;
import com.peldavik.common.chart.VolumeAnalysisReport;
import com.peldavik.common.scan.ScanOptions;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.async.Callback;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.maintenance.MaintenanceTask;
import com.peldavik.maintenance.ScanTask;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.FileScanCallback;
import com.peldavik.metadata.ScanSink;
import com.peldavik.metadata.ScannedFile;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.accounting.FileIdEntry;
import com.peldavik.metadata.accounting.FileIdIterator;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.rpc.RpcChecks;

import java.io.IOException;

public class AnalyzeVolumeTask implements ScanTask, FileScanCallback {
    private static final String REPORT_NAME_FORMAT = "Acme Analyze Volume Report - %s.html";
    /**
     * The report file is opened in the volume under these fixed root credentials, not under an
     * identity taken from the task.
     */
    private static final RPC$UserCredentials ADMIN_CREDENTIALS = RPC$UserCredentials.newBuilder()
            .setUsername("root").addGroups("root").build();

    private final VolumeStatsCollector stats;
    private final MaintenanceTask task;
    private final JniClient client;
    private final ByteString volumeIdBytes;

    public AnalyzeVolumeTask(MaintenanceTask task, JniClient client) {
        this.task = task;
        this.client = client;
        stats = new VolumeStatsCollector();
        // Only the first restricted volume is used; the protobuf getter throws
        // IndexOutOfBoundsException if the descriptor lists none.
        this.volumeIdBytes = task.getTaskDescriptor().getRestrictToVolumesBytes(0);
    }

    @Override
    public boolean accepts(long fileId, MRCDATAMODEL$FileIdIndexEntry entry) {
        return FileIdIterator.DEFAULT_FILTER.accept(fileId, entry);
    }

    @Override
    public void collect(ScannedFile file, Callback callback) {
        // Every emitted file is counted as processed, but only regular files add to the
        // statistics; a file id row whose file has no metadata (any more) adds nothing, as in
        // scanFile.
        if (file.getMetadata() != null) {
            stats.accumulateFile(file.getMetadata());
        }
        ((AnalyzeVolumeProgress) task.getProgress()).incrementFilesProcessed();
        callback.onSuccess(file.getFileId());
    }

    @Override
    public void execute(Callback callback) {
        try {
            // Any IOException, whether from opening the volume or file, writing or closing,
            // reaches the callback as an RPC error; success carries null.
            writeReport();
            callback.onSuccess(null);
        } catch (IOException ex) {
            callback.onFailure(RpcChecks
                    .error("Error while writing task report to volume: " + ex.getMessage()));
        }
    }

    private void writeReport() throws IOException {
        try (FileSystemClient fs = new VolumeFileSystem(client)) {
            // Checked only with assertions enabled; the report goes to the first restricted
            // volume, the same one whose id labels the report.
            assert task.getTaskDescriptor().getRestrictToVolumesCount() == 1 :
                    task.getTaskDescriptor();
            FileSystemClient volumeFs = fs.withVolume(task.getTaskDescriptor().getRestrictToVolumes(0)).withCredentials(ADMIN_CREDENTIALS);
            // Named after the task id, so each task writes its own report file.
            String reportName = String.format(REPORT_NAME_FORMAT, task.getTaskDescriptor().getTaskId());
            // The report path is published only after this block closes the handle without an
            // exception, so a failed open, write or close leaves no path in the progress.
            try (FileHandle handle = volumeFs.openFile(reportName, 256,
                    0L, 0x240, 0L)) {
                VolumeAnalysisReport report = new VolumeAnalysisReport();
                report.setFileStats(stats.getFileStats());
                // The whole report is built as one string and encoded in memory, then sent with a
                // single write.
                String htmlResult = report.generateReport(1, volumeIdBytes.toStringUtf8(),
                        stats.getFeatureStats(), stats.getXattrNames());
                byte[] bytes = htmlResult.getBytes(Charsets.UTF_8);
                ReusableBuffer buffer = null;
                try {
                    buffer = BufferPool.allocate(bytes.length);
                    buffer.put(bytes);
                    buffer.flip();
                    handle.write(buffer);
                } finally {
                    BufferPool.free(buffer);
                }
            }
            ((AnalyzeVolumeProgress) task.getProgress()).setReportPath(reportName);
        }
    }

    @Override
    public String describe(boolean verbose) {
        return "Analyze volume";
    }

    @Override
    public void close() {
    }

    @Override
    public void scanFile(ScanSink sink, MetadataSession session, ScanOptions options,
                         FileIdEntry indexEntry) {
        FileMetadataRecord metadata = indexEntry.getMetadata(volumeIdBytes, session.getVolumeName());
        if (metadata == null) {
            MRCDATAMODEL$FileIdIndexEntry entry = indexEntry.getFileIdEntry();
            // With no parent id or no name there is nothing to look up, so the entry is dropped
            // before reaching the sink.
            if (entry.getParentIdCount() == 0 || entry.getFileNameCount() == 0) {
                return;
            }

            try {
                // Only the first parent id and file name are tried, even if the entry lists more.
                metadata = session.createFile(entry.getParentId(0), entry.getFileName(0), 0, null);
            } catch (ErrorResponseException e) {
                // A name that cannot be read is skipped like an entry without one.
                return;
            }
        }
        // The id check drops metadata that belongs to another file; for example, index entry 42
        // whose name resolves to file 57 is not counted.
        if (metadata != null && metadata.getId() == indexEntry.getFileId()) {
            sink.add(new ScannedFile(indexEntry.getFileId(), metadata));
        }
    }
}
