/*
 * configure parses the selected properties once, chooses between table and aggregate mode, and
 * creates the matching sink. The getters then supply the processor, properties and functions for
 * the request, and every batch absorbed is handed to that sink. configure has to run first,
 * because absorbRows, notifyIsFinished and collectResults all use the sink it creates.
 */
package com.peldavik.common.queryengine;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.AGGREGATES$TableRow;
import com.peldavik.proto.MRCQUERYRUNNER$QueryProcessor$AggregationFunctionName;
import com.peldavik.proto.MRCQUERYRUNNER$QueryProcessor$BuiltinProcessor;
import com.peldavik.proto.MRCQUERYRUNNER$QueryProperty;
import com.peldavik.proto.RPC$ErrorType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The selected properties of a files query and how the rows are combined: a plain table, or
 * group aggregates when the selection holds aggregate functions ("SUM(size)") or group columns.
 * Aggregates and group columns can't be mixed with plain columns.
 */
class PropertyAggregation implements RowSink {
    /**
     * An upper-case name, then non-blank text in parentheses: "MAX(size)" gives "MAX" and "size",
     * while "max(size)" does not match and counts as a plain property.
     */
    private static final Pattern AGGREGATE_PATTERN = Pattern.compile("([A-Z]+)\\(([\\S]+)\\)");

    private final List<MRCQUERYRUNNER$QueryProperty> selectProperties = new ArrayList<>();
    /**
     * Holds only the names of extended-attribute columns, in their order, so it is not
     * index-aligned with selectProperties.
     */
    private final List<String> selectPropertyNames = new ArrayList<>();
    private final List<MRCQUERYRUNNER$QueryProcessor$AggregationFunctionName> functions = new ArrayList<>();
    private ResultSink sink;

    void configure(List<String> selected, List<String> grouping) throws ErrorResponseException {
        // Null until the first property decides the mode; an empty selection stays false and gives
        // a plain table.
        Boolean aggregation = selected.isEmpty() ? false : null;
        for (String prop : selected) {
            Matcher aggregate = AGGREGATE_PATTERN.matcher(prop);
            // A group column is recognised by the raw selected text, before any function is
            // stripped off.
            boolean isAggregate = aggregate.matches() || grouping.contains(prop);
            // Every property must agree with the first one: with no grouping, a plain "owner"
            // followed by "MAX(size)" fails on the latter.
            if (aggregation != null && aggregation != isAggregate) {
                throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                        "Selected property %s is neither a group nor an aggregate function (one of %s)", prop,
                        Arrays.asList(MRCQUERYRUNNER$QueryProcessor$AggregationFunctionName.values()));
            }
            aggregation = isAggregate;
            if (aggregate.matches()) {
                MRCQUERYRUNNER$QueryProcessor$AggregationFunctionName function;
                try {
                    function = MRCQUERYRUNNER$QueryProcessor$AggregationFunctionName.valueOf(aggregate.group(1));
                } catch (IllegalArgumentException e) {
                    throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                            "Unknown aggregate function %s, please use one of %s", aggregate.group(1),
                            Arrays.asList(MRCQUERYRUNNER$QueryProcessor$AggregationFunctionName.values()));
                }
                // From here on the property is the wrapped name, so the type check and the column
                // both refer to it.
                prop = aggregate.group(2);
                PropertyDescriptor desc = QueryProperties.findProperty(prop);
                // COUNT accepts any property type; every other function needs a LONG.
                if (function != MRCQUERYRUNNER$QueryProcessor$AggregationFunctionName.COUNT && desc.type != PropertyType.LONG) {
                    throw new ErrorResponseException(RPC$ErrorType.INVALID_ARGUMENTS,
                            "Can not aggregate %s as it is not a numeric type but a %s", prop, desc.type);
                }
                functions.add(function);
            } else if (isAggregate) {
                // A group column adds its value to the group key in AggregateResultSink.
                functions.add(MRCQUERYRUNNER$QueryProcessor$AggregationFunctionName.GROUP_BY);
            }
            if (QueryProperties.isExtendedAttribute(prop)) {
                selectProperties.add(MRCQUERYRUNNER$QueryProperty.EXTENDED_ATTRIBUTE);
                selectPropertyNames.add(QueryProperties.extendedAttributeName(prop));
            } else {
                selectProperties.add(QueryProperties.findProperty(prop).protoProperty);
            }
        }
        // grouping.size() only sizes the key list; grouping entries that are not selected add no
        // column.
        sink = aggregation ? new AggregateResultSink(functions, grouping.size()) : new TableResultSink();
    }

    MRCQUERYRUNNER$QueryProcessor$BuiltinProcessor getBuiltinProcessor() {
        // The function list is empty exactly in table mode, because aggregate mode adds one
        // function per selected property.
        return functions.isEmpty() ? MRCQUERYRUNNER$QueryProcessor$BuiltinProcessor.FILEMETADATA_TO_FILE_TABLE
                : MRCQUERYRUNNER$QueryProcessor$BuiltinProcessor.FILEMETADATA_TO_FILE_GROUP_AGGREGATES;
    }

    List<MRCQUERYRUNNER$QueryProperty> getSelectProperties() {
        return selectProperties;
    }

    List<String> getSelectPropertyNames() {
        return selectPropertyNames;
    }

    List<MRCQUERYRUNNER$QueryProcessor$AggregationFunctionName> getAggregationFunctionNames() {
        return functions;
    }

    @Override
    public void absorbRows(List<AGGREGATES$TableRow> batchResult, Runnable done) throws ErrorResponseException {
        sink.addBatch(batchResult, done);
    }

    @Override
    public void notifyIsFinished() {
        sink.notifyIsFinished();
    }

    @Override
    public List collectResults() {
        return sink.getResults();
    }
}
