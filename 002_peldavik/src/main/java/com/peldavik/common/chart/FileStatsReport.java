/*
 * Loads histogram data from a StatsSource for chart rendering. loadReport first reads the file and
 * byte totals. It then builds one histogram over all files plus one per storage type for each of
 * size, creation time, access time and modification time, each bucketed by its own bound set. A
 * redundancy histogram without bounds follows, and a final collect call produces the summary. The
 * per-type maps are assembled with MapBuilder under BucketMap.keyOf keys for HDD, SSD, NVME and
 * EMPTY_FILE.
 */
package com.peldavik.common.chart;

import java.util.Map;
import java.util.function.Predicate;

public class FileStatsReport {
  public static final UnitType DEFAULT_UNIT = UnitType.BYTES_DECIMAL;
  protected static final int TIER_COUNT = 7;
  protected static final long SPLIT_SIZE_BYTES = 8388608L;

  long totalFiles;
  long totalBytes;
  BucketMap sizeBySegment;
  BucketMap crtimeBuckets;
  BucketMap atimeBuckets;
  BucketMap mtimeBuckets;
  Map sizeMap;
  Map crtimeMap;
  Map atimeMap;
  Map mtimeMap;
  Map<Long, Counters> redundancyMap;
  Counters summary;

  /** Loads the report from the file statistics a volume scan collected. */
  public void setFileStats(Counters fileStats) {
    loadReport(fileStats);
  }

  public void loadReport(StatsSource source) {
    Counters totals = source.collect(new ValueExtractor(this));
    // Positions 0 and 1 of the collected counters' values are taken as the file count and the byte
    // count.
    this.totalFiles = totals.values[0];
    this.totalBytes = totals.values[1];

    sizeMap = buildStatMap(source, HistogramType.SIZE_BYTES, Bounds.SIZE, null);
    // Each storage type gets its own filtered select over the source, so one breakdown costs four
    // selects on top of the unfiltered one.
    sizeBySegment = new MapBuilder()
        .put(BucketMap.keyOf(StorageType.HDD), buildStatMap(source, HistogramType.SIZE_BYTES, Bounds.SIZE, kindFilter(StorageType.HDD)))
        .put(BucketMap.keyOf(StorageType.SSD), buildStatMap(source, HistogramType.SIZE_BYTES, Bounds.SIZE, kindFilter(StorageType.SSD)))
        .put(BucketMap.keyOf(StorageType.NVME), buildStatMap(source, HistogramType.SIZE_BYTES, Bounds.SIZE, kindFilter(StorageType.NVME)))
        .put(BucketMap.keyOf(StorageType.EMPTY_FILE), buildStatMap(source, HistogramType.SIZE_BYTES, Bounds.SIZE, kindFilter(StorageType.EMPTY_FILE)))
        .build();

    crtimeMap = buildStatMap(source, HistogramType.CRTIME_DAYS, Bounds.CRTIME, null);
    crtimeBuckets = new MapBuilder()
        .put(BucketMap.keyOf(StorageType.HDD), buildStatMap(source, HistogramType.CRTIME_DAYS, Bounds.CRTIME, kindFilter(StorageType.HDD)))
        .put(BucketMap.keyOf(StorageType.SSD), buildStatMap(source, HistogramType.CRTIME_DAYS, Bounds.CRTIME, kindFilter(StorageType.SSD)))
        .put(BucketMap.keyOf(StorageType.NVME), buildStatMap(source, HistogramType.CRTIME_DAYS, Bounds.CRTIME, kindFilter(StorageType.NVME)))
        .put(BucketMap.keyOf(StorageType.EMPTY_FILE), buildStatMap(source, HistogramType.CRTIME_DAYS, Bounds.CRTIME, kindFilter(StorageType.EMPTY_FILE)))
        .build();

    // Access and modification time share the AGE bounds, while creation time uses its own CRTIME
    // bounds.
    atimeMap = buildStatMap(source, HistogramType.ATIME_DAYS, Bounds.AGE, null);
    atimeBuckets = new MapBuilder()
        .put(BucketMap.keyOf(StorageType.HDD), buildStatMap(source, HistogramType.ATIME_DAYS, Bounds.AGE, kindFilter(StorageType.HDD)))
        .put(BucketMap.keyOf(StorageType.SSD), buildStatMap(source, HistogramType.ATIME_DAYS, Bounds.AGE, kindFilter(StorageType.SSD)))
        .put(BucketMap.keyOf(StorageType.NVME), buildStatMap(source, HistogramType.ATIME_DAYS, Bounds.AGE, kindFilter(StorageType.NVME)))
        .put(BucketMap.keyOf(StorageType.EMPTY_FILE), buildStatMap(source, HistogramType.ATIME_DAYS, Bounds.AGE, kindFilter(StorageType.EMPTY_FILE)))
        .build();

    mtimeMap = buildStatMap(source, HistogramType.MTIME_DAYS, Bounds.AGE, null);
    mtimeBuckets = new MapBuilder()
        .put(BucketMap.keyOf(StorageType.HDD), buildStatMap(source, HistogramType.MTIME_DAYS, Bounds.AGE, kindFilter(StorageType.HDD)))
        .put(BucketMap.keyOf(StorageType.SSD), buildStatMap(source, HistogramType.MTIME_DAYS, Bounds.AGE, kindFilter(StorageType.SSD)))
        .put(BucketMap.keyOf(StorageType.NVME), buildStatMap(source, HistogramType.MTIME_DAYS, Bounds.AGE, kindFilter(StorageType.NVME)))
        .put(BucketMap.keyOf(StorageType.EMPTY_FILE), buildStatMap(source, HistogramType.MTIME_DAYS, Bounds.AGE, kindFilter(StorageType.EMPTY_FILE)))
        .build();

    // Null bounds mean this map keeps the raw groupBy result.
    redundancyMap = buildStatMap(source, HistogramType.REDUNDANCY_METHOD, null, null);
    // Runs after every map field is assigned; the callback is given this report.
    summary = source.collect(new ReportCallback(this));
  }

  /**
   * Selects the field's values with the predicate (null for the all-files maps) and groups them by
   * the same field. When bounds is non-null, it applies them to that same map before returning it.
   */
  private static Map buildStatMap(StatsSource source, HistogramType field, long[] bounds, Predicate predicate) {
    Map histogram = source.select(field.getValue(), predicate).groupBy(field.getValue());
    if (bounds != null) {
      source.applyBounds(histogram, field.getValue(), bounds);
    }
    return histogram;
  }

  /**
   * Supplies the per-storage-type predicate that buildStatMap passes to select for the per-type
   * histograms.
   */
  private static Predicate kindFilter(StorageType type) {
    return new TypeFilter(type);
  }
}
