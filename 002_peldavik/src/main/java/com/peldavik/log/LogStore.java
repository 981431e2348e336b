package com.peldavik.log;

import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.replication.ReplicaRequestFactory;
import com.peldavik.log.batch.LogReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The logs of the databases of one device: {@code <root>/<database>/<epoch>.<sequence>.log} is a
 * segment of the database's log that starts with the entry at that LSN. Segments are named by
 * their first LSN; a later segment only holds later entries.
 */
public class LogStore {
    private static final Pattern SEGMENT = Pattern.compile("(\\d+)\\.(\\d+)\\.log");

    private final File root;
    private final ReplicaRequestFactory sink;

    public LogStore(File root, ReplicaRequestFactory sink) {
        this.root = root;
        this.sink = sink;
    }

    public File getDirectory(String databaseName) {
        return new File(root, databaseName);
    }

    /** The file of the segment that starts at lsn. */
    public File getSegmentFile(String databaseName, LogSequenceNumber lsn) {
        return new File(getDirectory(databaseName), lsn.getEpochNo() + "." + lsn.getSequenceNo() + ".log");
    }

    /** Start LSNs of all segments of the database, in order. */
    public List<LogSequenceNumber> listSegments(String databaseName) {
        List<LogSequenceNumber> result = new ArrayList<>();
        String[] names = getDirectory(databaseName).list();
        if (names != null) {
            for (String name : names) {
                Matcher m = SEGMENT.matcher(name);
                if (m.matches()) {
                    result.add(new LogSequenceNumber(Integer.parseInt(m.group(1)), Long.parseLong(m.group(2))));
                }
            }
        }
        result.sort(null);
        return result;
    }

    /**
     * Start LSNs of the segments that may hold entries at or after from (null: all), in order: the
     * last segment starting at or before from and all later ones.
     */
    public Iterator<LogSequenceNumber> lsnIterator(String databaseName, LogSequenceNumber from) {
        List<LogSequenceNumber> segments = listSegments(databaseName);
        int first = 0;
        if (from != null && !from.equals(LogSequenceNumber.UNDEFINED)) {
            for (int i = 0; i < segments.size(); i++) {
                if (segments.get(i).compareTo(from) <= 0) {
                    first = i;
                }
            }
        }
        return segments.subList(first, segments.size()).iterator();
    }

    /** Opens the segment that starts at segment, skipping entries before from (null: none). */
    public SegmentReader openReader(String databaseName, LogSequenceNumber segment, LogSequenceNumber from) {
        File file = getSegmentFile(databaseName, segment);
        LogReader reader = from == null || from.compareTo(segment) <= 0
                ? new LogReader(file.getPath(), databaseName, sink)
                : new LogReader(file.getPath(), from, databaseName, sink);
        return new SegmentReader(file.getName(), reader);
    }

    /** Deletes the segments whose entries all precede lsn: each segment followed by one that starts at or before lsn. */
    public void deleteSegmentsBefore(String databaseName, LogSequenceNumber lsn) {
        List<LogSequenceNumber> segments = listSegments(databaseName);
        for (int i = 0; i + 1 < segments.size() && segments.get(i + 1).compareTo(lsn) <= 0; i++) {
            getSegmentFile(databaseName, segments.get(i)).delete();
        }
    }
}
