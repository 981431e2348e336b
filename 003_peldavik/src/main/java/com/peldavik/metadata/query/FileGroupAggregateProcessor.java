/*
 * Builds grouped aggregate rows over the files a query scan hands to accept. Each file's GROUP_BY
 * values form a key, and for each key it keeps count, sum, min and max for every other selected
 * property. fillResponse then writes one table row per key, in the order the keys were first seen,
 * under the same "files" aggregate name the plain table processor uses. Functions are matched to
 * properties by index.
 */
package com.peldavik.metadata.query;

import com.google.protobuf.ByteString;
import com.google.protobuf.ProtocolStringList;
import com.peldavik.common.queryengine.PropertyType;
import com.peldavik.common.queryengine.QueryProperties;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.proto.AGGREGATES$Aggregate;
import com.peldavik.proto.AGGREGATES$TableAggregate$Builder;
import com.peldavik.proto.AGGREGATES$TableRow$Builder;
import com.peldavik.proto.AGGREGATES$TableAggregate;
import com.peldavik.proto.AGGREGATES$TableRow;
import com.peldavik.proto.MRCQUERYRUNNER$QueryProcessor$AggregationFunctionName;
import com.peldavik.proto.MRCQUERYRUNNER$QueryProperty;
import com.peldavik.proto.MRCQUERYRUNNER$QueryResponse$Builder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups the selected files by the properties selected with GROUP_BY and aggregates the others
 * (MAX, MIN, SUM, AVG, COUNT of their numeric values): one table row per group, one column per
 * selected property in selection order (the group value, or the aggregate; AVG as "sum/count").
 */
class FileGroupAggregateProcessor extends QueryProcessor {

    /** The file metadata query reads the rows of both processors from the "files" table. */
    static final String AGGREGATE_NAME = FileTableProcessor.AGGREGATE_NAME;

    private final PropertyValueFormatter formatter;
    private final List<MRCQUERYRUNNER$QueryProperty> properties;
    private final ProtocolStringList propertyNames;
    private final List<MRCQUERYRUNNER$QueryProcessor$AggregationFunctionName> functions;
    /** Per group (the GROUP_BY values): per selected property count, sum, min, max. */
    private final Map<List<ByteString>, long[][]> groups = new LinkedHashMap<>();

    FileGroupAggregateProcessor(FileQueryProperties queryProperties, List<MRCQUERYRUNNER$QueryProperty> properties,
            ProtocolStringList propertyNames, List<MRCQUERYRUNNER$QueryProcessor$AggregationFunctionName> functions) {
        this.formatter = new PropertyValueFormatter(queryProperties);
        this.properties = properties;
        this.propertyNames = propertyNames;
        this.functions = functions;
    }

    /**
     * Properties past the end of the function list count as GROUP_BY, so a request with fewer
     * functions than properties groups by the trailing properties.
     */
    private MRCQUERYRUNNER$QueryProcessor$AggregationFunctionName function(int index) {
        return index < functions.size() ? functions.get(index) : MRCQUERYRUNNER$QueryProcessor$AggregationFunctionName.GROUP_BY;
    }

    @Override
    protected boolean accept(QueryEntry entry, MetadataSession session) {
        // The key holds only the GROUP_BY values, in property order, and fillResponse reads them
        // back in that order. Lists of ByteString compare by content, so files with equal values
        // share one group.
        List<ByteString> key = new ArrayList<>();
        for (int i = 0; i < properties.size(); i++) {
            if (function(i) == MRCQUERYRUNNER$QueryProcessor$AggregationFunctionName.GROUP_BY) {
                key.add(formatter.getBytesValue(properties.get(i),
                        FileTableProcessor.xattrName(properties, propertyNames, i), entry, session));
            }
        }
        long[][] stats = groups.computeIfAbsent(key, k -> {
            // The array has a slot for every property, GROUP_BY ones included, so stats can be
            // indexed by property index; the GROUP_BY slots are never updated. Min starts at
            // Long.MAX_VALUE and max at Long.MIN_VALUE so the first value replaces both.
            long[][] initial = new long[properties.size()][];
            for (int i = 0; i < initial.length; i++) {
                initial[i] = new long[] {0, 0, Long.MAX_VALUE, Long.MIN_VALUE};
            }
            return initial;
        });
        for (int i = 0; i < properties.size(); i++) {
            if (function(i) == MRCQUERYRUNNER$QueryProcessor$AggregationFunctionName.GROUP_BY) {
                continue;
            }
            String xattr = FileTableProcessor.xattrName(properties, propertyNames, i);
            PropertyType type = xattr != null ? PropertyType.STRING : QueryProperties.getType(properties.get(i));
            Long value = formatter.getLongValue(properties.get(i), type, xattr, entry, session);
            long[] s = stats[i];
            // COUNT counts every file of the group, even one without a value. The other functions
            // count and fold in only files that have a value, so a group where no file has a value
            // keeps count 0.
            if (function(i) == MRCQUERYRUNNER$QueryProcessor$AggregationFunctionName.COUNT) {
                s[0]++;
            } else if (value != null) {
                s[0]++;
                s[1] += value;
                s[2] = Math.min(s[2], value);
                s[3] = Math.max(s[3], value);
            }
        }
        return true;
    }

    private long aggregate(MRCQUERYRUNNER$QueryProcessor$AggregationFunctionName function, long[] s) {
        switch (function) {
            case MAX:
                // With nothing counted, min and max still hold their start sentinels, so 0 is
                // reported instead.
                return s[0] == 0 ? 0 : s[3];
            case MIN:
                return s[0] == 0 ? 0 : s[2];
            case SUM:
                return s[1];
            case AVG:
                return s[0] == 0 ? 0 : s[1] / s[0];
            default:
                // COUNT and any other function report the counter.
                return s[0];
        }
    }

    @Override
    public void fillResponse(MRCQUERYRUNNER$QueryResponse$Builder response) {
        AGGREGATES$TableAggregate$Builder table = AGGREGATES$TableAggregate.newBuilder();
        for (Map.Entry<List<ByteString>, long[][]> group : groups.entrySet()) {
            // One column per property, parallel to the aggregation functions, so partial results of
            // batches and volumes merge: the group value, AVG as "<sum>/<count>", the others as numbers.
            AGGREGATES$TableRow$Builder row = AGGREGATES$TableRow.newBuilder();
            // Steps through the key in parallel with the GROUP_BY properties, since the key stores
            // only their values.
            int groupColumn = 0;
            for (int i = 0; i < properties.size(); i++) {
                long[] s = group.getValue()[i];
                if (function(i) == MRCQUERYRUNNER$QueryProcessor$AggregationFunctionName.GROUP_BY) {
                    row.addColumn(group.getKey().get(groupColumn++));
                } else if (function(i) == MRCQUERYRUNNER$QueryProcessor$AggregationFunctionName.AVG) {
                    // AVG is sent unreduced so partial rows can be merged by adding their sums and
                    // counts. For example, sizes 10 and 30 in one group give "40/2", not 20.
                    row.addColumn(ByteString.copyFromUtf8(s[1] + "/" + s[0]));
                } else {
                    row.addColumn(ByteString.copyFromUtf8(Long.toString(aggregate(function(i), s))));
                }
            }
            table.addRow(row);
        }
        response.addAggregate(AGGREGATES$Aggregate.newBuilder().setName(AGGREGATE_NAME).setTable(table));
    }
}
