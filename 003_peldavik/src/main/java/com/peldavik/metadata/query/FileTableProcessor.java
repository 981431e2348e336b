/*
 * Collects query results as a plain table. Each accepted file becomes one row whose columns are
 * the values of the selected properties in selection order, and fillResponse adds the rows
 * gathered so far under the "files" aggregate name. The grouping processor shares both this name
 * and xattrName.
 */
package com.peldavik.metadata.query;

import com.google.protobuf.ProtocolStringList;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.proto.AGGREGATES$Aggregate;
import com.peldavik.proto.AGGREGATES$TableAggregate$Builder;
import com.peldavik.proto.AGGREGATES$TableRow$Builder;
import com.peldavik.proto.AGGREGATES$TableAggregate;
import com.peldavik.proto.AGGREGATES$TableRow;
import com.peldavik.proto.MRCQUERYRUNNER$QueryProperty;
import com.peldavik.proto.MRCQUERYRUNNER$QueryResponse$Builder;
import java.util.List;

/**
 * One table row per selected file, one column per selected property (extended attributes named
 * by the parallel property names).
 */
class FileTableProcessor extends QueryProcessor {

    static final String AGGREGATE_NAME = "files";

    private final PropertyValueFormatter formatter;
    private final List<MRCQUERYRUNNER$QueryProperty> properties;
    private final ProtocolStringList propertyNames;
    private final AGGREGATES$TableAggregate$Builder table = AGGREGATES$TableAggregate.newBuilder();

    FileTableProcessor(FileQueryProperties queryProperties, List<MRCQUERYRUNNER$QueryProperty> properties,
            ProtocolStringList propertyNames) {
        this.formatter = new PropertyValueFormatter(queryProperties);
        this.properties = properties;
        this.propertyNames = propertyNames;
    }

    /** The name of an extended attribute selected at the index, null for other properties. */
    static String xattrName(List<MRCQUERYRUNNER$QueryProperty> properties, ProtocolStringList names, int index) {
        // The names list runs parallel to the properties. If the second property is
        // EXTENDED_ATTRIBUTE and the names are [a, b], index 1 yields b; with only one name, it
        // yields null.
        return properties.get(index) == MRCQUERYRUNNER$QueryProperty.EXTENDED_ATTRIBUTE && index < names.size()
                ? names.get(index) : null;
    }

    @Override
    protected boolean accept(QueryEntry entry, MetadataSession session) {
        AGGREGATES$TableRow$Builder row = AGGREGATES$TableRow.newBuilder();
        for (int i = 0; i < properties.size(); i++) {
            row.addColumn(formatter.getBytesValue(properties.get(i), xattrName(properties, propertyNames, i), entry,
                    session));
        }
        table.addRow(row);
        // Always true, so the scan keeps going; the table builder collects rows across every
        // accept call until fillResponse.
        return true;
    }

    @Override
    public void fillResponse(MRCQUERYRUNNER$QueryResponse$Builder response) {
        response.addAggregate(AGGREGATES$Aggregate.newBuilder().setName(AGGREGATE_NAME).setTable(table));
    }
}
