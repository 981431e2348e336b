/*
 * Builds a small Counters set by hand, as a volume scan would, then checks the HTML that
 * VolumeAnalysisReport renders from it. The second test checks select, groupBy, applyBounds and
 * the per-type BucketMap on the same data. Each counter key holds one value per histogram
 * dimension, and each entry holds file, logical and physical byte counts indexed by StatKey
 * ordinal.
 */
package com.peldavik.common.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class VolumeAnalysisReportTest {

    /** Two small HDD files read 3 days ago, one unreplicated 900 MB SSD file, one empty file. */
    private static Counters scan() {
        Counters stats = new Counters(HistogramType.COUNT, StatKey.COUNT);
        // Two replicated HDD files, 8192 logical and 24576 physical bytes in all: the physical
        // bytes are three times the logical.
        add(stats, 10_000, 3, StorageType.HDD, RedundancyMethod.REPLICATED, 2, 8192, 24576);
        // One 1 GB SSD file, last accessed 400 days ago, whose physical bytes equal its logical
        // bytes because it has no redundancy.
        add(stats, 1_000_000_000L, 400, StorageType.SSD, RedundancyMethod.UNREPLICATED, 1, 900_000_000L, 900_000_000L);
        // The empty file sets no redundancy method, so its key leaves that dimension unset.
        add(stats, 0, 30, StorageType.EMPTY_FILE, null, 1, 0, 0);
        return stats;
    }

    private static void add(Counters stats, long size, long atimeDays, StorageType type, RedundancyMethod method,
            long files, long logical, long physical) {
        CounterKey key = stats.newKey();
        key.set(HistogramType.SIZE_BYTES.getValue(), size);
        key.set(HistogramType.ATIME_DAYS.getValue(), atimeDays);
        // The access day count doubles as the modification day count, and every file was created
        // 730 days ago.
        key.set(HistogramType.MTIME_DAYS.getValue(), atimeDays);
        key.set(HistogramType.CRTIME_DAYS.getValue(), 730);
        // Placement and redundancy are stored as enum ordinals, and the assertions compare against
        // ordinals too.
        key.set(HistogramType.PLACEMENT.getValue(), type.ordinal());
        if (method != null) {
            key.set(HistogramType.REDUNDANCY_METHOD.getValue(), method.ordinal());
        }
        // The counts are added with +=, so two calls with the same key accumulate in one entry.
        long[] counts = stats.getEntry(key).counts;
        counts[StatKey.FILE_COUNT.ordinal()] += files;
        counts[StatKey.LOGICAL_BYTES.ordinal()] += logical;
        counts[StatKey.PHYSICAL_BYTES.ordinal()] += physical;
    }

    @Test
    void reportOfOneVolume() {
        VolumeAnalysisReport report = new VolumeAnalysisReport();
        report.setFileStats(scan());
        Counters features = new Counters(0, FileStatistic.COUNT);
        // Volume-wide feature counts live in a separate Counters with no histogram dimensions;
        // setting FILES_WITH_ACLS to 2 feeds the ACL row.
        features.getEntry(features.volumeKey()).counts[FileStatistic.FILES_WITH_ACLS.getValue()] = 2;

        // The volume name contains < and >, which the heading must escape.
        String html = report.generateReport(1, "vol<1>", features, List.of(ByteString.copyFromUtf8("user.tag")));

        assertTrue(html.contains("<h1>Report on Volume vol&lt;1&gt;</h1>"));
        // The total is 2 + 1 + 1 = 4 files across the three keys.
        assertTrue(html.contains("<tr><th>Total files</th><td>4</td></tr>"));
        assertTrue(html.contains("<tr><th>Files with ACL</th><td>2</td></tr>"));
        // A statistic that was never set still shows as a row with 0.
        assertTrue(html.contains("<tr><th>Files with a retention lock</th><td>0</td></tr>"));
        assertTrue(html.contains("<td>user.tag </td>"));
        // only the HDD files of at most 8 MiB read within 7 days
        assertTrue(html.contains("accessed within the last 7 days</th><td>2</td></tr>"));
        // Only the SSD key uses UNREPLICATED, and it counts one file.
        assertTrue(html.contains("1 unreplicated files have no redundancy"));
        // The -1 limit keeps trailing empty pieces, so the piece count minus one equals the number
        // of echarts.init calls exactly.
        assertEquals(5, html.split("echarts.init", -1).length - 1); // two size charts, three time charts
    }

    @Test
    void histogramsKeepEveryBucketAndLeaveOutUnsetFields() {
        Counters stats = scan();
        int redundancy = HistogramType.REDUNDANCY_METHOD.getValue();
        // Grouping by redundancy yields only the two methods that were set; the empty file, with
        // that field unset, adds no group.
        assertEquals(Set.of((long) RedundancyMethod.REPLICATED.ordinal(), (long) RedundancyMethod.UNREPLICATED.ordinal()),
                stats.select(redundancy, null).groupBy(redundancy).keySet());

        int size = HistogramType.SIZE_BYTES.getValue();
        Map<Long, Counters> ssd = stats.select(size, new TypeFilter(StorageType.SSD)).groupBy(size);
        // applyBounds fills in every size bucket, so the map grows to Bounds.SIZE.length entries,
        // with zeros where no SSD file fell.
        stats.applyBounds(ssd, size, Bounds.SIZE);
        assertEquals(Bounds.SIZE.length, ssd.size());
        // The SSD file's 1 000 000 000 bytes sit under key 1_000_000_000, while the 10 000-byte
        // bucket, filled in by the bounds, holds no SSD file.
        assertEquals(1, ssd.get(1_000_000_000L).get(StatKey.FILE_COUNT.ordinal()));
        assertEquals(0, ssd.get(10_000L).get(StatKey.FILE_COUNT.ordinal()));

        // The HDD map is merged without bounds applied, yet the merged map still has one row per
        // size bucket, each holding two values: one per storage type.
        BucketMap byType = new MapBuilder().put(BucketMap.keyOf(StorageType.HDD), stats.select(size,
                new TypeFilter(StorageType.HDD)).groupBy(size)).put(BucketMap.keyOf(StorageType.SSD), ssd).build();
        assertEquals(Bounds.SIZE.length, byType.size());
        byType.entries().forEach(bucket -> assertEquals(2, bucket.getValue().size()));
        // keyOf and typeOf convert a storage type to a key and back, including for EMPTY_FILE.
        assertEquals(StorageType.EMPTY_FILE, BucketMap.typeOf(BucketMap.keyOf(StorageType.EMPTY_FILE)));
    }
}
