/*
 * Rows arrive through addBatch, possibly from several threads, and merge folds each one into the
 * groups map under the object lock. notifyIsFinished then opens the results, and getResults turns
 * each group back into a row in the original column order. Until that call getResults returns an
 * empty list, so the sink must be finished before it is read.
 */
package com.peldavik.common.queryengine;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.AGGREGATES$TableRow;
import com.peldavik.proto.AGGREGATES$TableRow$Builder;
import com.peldavik.proto.MRCQUERYRUNNER$QueryProcessor$AggregationFunctionName;
import com.peldavik.proto.RPC$ErrorType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Merges the partial group aggregates of all batches and volumes. Columns follow the aggregation
 * functions: GROUP_BY columns form the group key, the others are decimal numbers (AVG partials as
 * "sum/count"). The merged rows are available once the query has finished; AVG is then the
 * quotient.
 */
class AggregateResultSink implements ResultSink {
    private final List<MRCQUERYRUNNER$QueryProcessor$AggregationFunctionName> functions;
    /**
     * Only a size hint for the key list; the key itself holds one value per GROUP_BY column.
     */
    private final int groupCount;
    /** Group key (the GROUP_BY column values) to the merged values; AVG as {sum, count}. */
    private final Map<List<ByteString>, long[][]> groups = new LinkedHashMap<>();
    private boolean finished;

    AggregateResultSink(List<MRCQUERYRUNNER$QueryProcessor$AggregationFunctionName> functions, int groupCount) {
        this.functions = functions;
        this.groupCount = groupCount;
    }

    @Override
    public void addBatch(List rows, Runnable itemsConsumed) throws ErrorResponseException {
        // Merging holds the lock, but itemsConsumed runs after the lock is released, so the
        // callback never holds it.
        synchronized (this) {
            for (AGGREGATES$TableRow row : (List<AGGREGATES$TableRow>) rows) {
                merge(row);
            }
        }
        itemsConsumed.run();
    }

    private void merge(AGGREGATES$TableRow row) throws ErrorResponseException {
        // Columns are matched to functions by position, so a row of any other width would misalign
        // every value.
        if (row.getColumnCount() != functions.size()) {
            throw new ErrorResponseException(RPC$ErrorType.INTERNAL_SERVER_ERROR,
                    "Aggregate row with %d columns, expected %d", row.getColumnCount(), functions.size());
        }
        // Keys are compared by content, so rows with equal group values from different batches or
        // volumes land in one group.
        List<ByteString> key = new ArrayList<>(groupCount);
        for (int i = 0; i < functions.size(); i++) {
            if (functions.get(i) == MRCQUERYRUNNER$QueryProcessor$AggregationFunctionName.GROUP_BY) {
                key.add(row.getColumn(i));
            }
        }
        long[][] merged = groups.get(key);
        for (int i = 0; i < functions.size(); i++) {
            MRCQUERYRUNNER$QueryProcessor$AggregationFunctionName function = functions.get(i);
            if (function == MRCQUERYRUNNER$QueryProcessor$AggregationFunctionName.GROUP_BY) {
                continue;
            }
            String text = row.getColumn(i).toStringUtf8();
            long[] value;
            try {
                if (function == MRCQUERYRUNNER$QueryProcessor$AggregationFunctionName.AVG) {
                    String[] parts = text.split("/");
                    // An AVG partial "10/4" gives {10, 4}; a bare "10" counts as one item and
                    // gives {10, 1}.
                    value = new long[] {Long.parseLong(parts[0]), parts.length > 1 ? Long.parseLong(parts[1]) : 1};
                } else {
                    value = new long[] {Long.parseLong(text)};
                }
            } catch (NumberFormatException e) {
                throw new ErrorResponseException(RPC$ErrorType.INTERNAL_SERVER_ERROR,
                        "Invalid %s value '%s' in aggregate row", function, text);
            }
            if (merged == null) {
                merged = new long[functions.size()][];
                groups.put(key, merged);
            }
            // The first value of a column is stored as the parsed array itself, and later values
            // are folded into it.
            long[] current = merged[i];
            if (current == null) {
                merged[i] = value;
                continue;
            }
            switch (function) {
                case MAX:
                    current[0] = Math.max(current[0], value[0]);
                    break;
                case MIN:
                    current[0] = Math.min(current[0], value[0]);
                    break;
                // AVG keeps the sum and the count apart: "10/4" then "6/2" give {16, 6}, which
                // getResults prints as 16/6 = 2.6666666666666665.
                case AVG:
                    current[1] += value[1];
                    current[0] += value[0];
                    break;
                // Every other function adds, both across batches and across volumes.
                default:
                    current[0] += value[0];
            }
        }
        // Reached only when every column is GROUP_BY; the group is still recorded so that its key
        // appears in the results.
        if (merged == null) {
            groups.put(key, new long[functions.size()][]);
        }
    }

    @Override
    public synchronized List getResults() {
        if (!finished) {
            return Collections.emptyList();
        }
        List<AGGREGATES$TableRow> rows = new ArrayList<>();
        // Groups come out in the order in which their keys were first merged.
        for (Map.Entry<List<ByteString>, long[][]> group : groups.entrySet()) {
            AGGREGATES$TableRow$Builder row = AGGREGATES$TableRow.newBuilder();
            int keyIndex = 0;
            // keyIndex walks the key in step with the GROUP_BY columns, putting each value back in
            // its place.
            for (int i = 0; i < functions.size(); i++) {
                long[] value = group.getValue()[i];
                if (functions.get(i) == MRCQUERYRUNNER$QueryProcessor$AggregationFunctionName.GROUP_BY) {
                    row.addColumn(group.getKey().get(keyIndex++));
                } else if (functions.get(i) == MRCQUERYRUNNER$QueryProcessor$AggregationFunctionName.AVG) {
                    // A missing value or a zero count gives an empty column instead of NaN or
                    // Infinity.
                    row.addColumn(ByteString.copyFromUtf8(value == null || value[1] == 0 ? ""
                            : String.valueOf((double) value[0] / value[1])));
                } else {
                    row.addColumn(ByteString.copyFromUtf8(value == null ? "" : String.valueOf(value[0])));
                }
            }
            rows.add(row.build());
        }
        return rows;
    }

    @Override
    public synchronized void notifyIsFinished() {
        finished = true;
    }
}
