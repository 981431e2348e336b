package com.peldavik.metadata.query;

import com.peldavik.metadata.FileType;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.proto.AGGREGATES$Aggregate;
import com.peldavik.proto.AGGREGATES$DataCubeAggregate$Builder;
import com.peldavik.proto.AGGREGATES$DataCubeAggregate;
import com.peldavik.proto.AGGREGATES$DataCubeAggregate$Cell;
import com.peldavik.proto.MRCQUERYRUNNER$QueryResponse$Builder;
import java.util.EnumMap;
import java.util.Map;

/**
 * The file indexer's data cube: files counted and sized per file type. The cube aggregate names
 * its dimension (the file type) and values (file count, bytes).
 */
class DatacubeProcessor extends QueryProcessor {

    static final String AGGREGATE_NAME = "datacube";

    private final Map<FileType, long[]> cells = new EnumMap<>(FileType.class);

    @Override
    protected boolean accept(QueryEntry entry, MetadataSession session) {
        if (entry.getMetadata() == null) {
            return true;
        }
        long[] cell = cells.computeIfAbsent(entry.getMetadata().getFileType(), t -> new long[2]);
        cell[0]++;
        cell[1] += entry.getMetadata().getSize();
        return true;
    }

    @Override
    public void fillResponse(MRCQUERYRUNNER$QueryResponse$Builder response) {
        AGGREGATES$DataCubeAggregate$Builder cube = AGGREGATES$DataCubeAggregate.newBuilder()
                .addDimensionName("FILEMETADATA_TYPE")
                .addValueName("COUNT")
                .addValueName("FILEMETADATA_SIZE");
        cells.forEach((type, cell) -> cube.addCell(AGGREGATES$DataCubeAggregate$Cell.newBuilder()
                .addDimensionValue(type.name()).addValue(cell[0]).addValue(cell[1])));
        response.addAggregate(AGGREGATES$Aggregate.newBuilder().setName(AGGREGATE_NAME).setDataCube(cube));
    }

    /** The counted files and bytes of a file type (zeros if none). */
    long[] getCell(FileType type) {
        return cells.getOrDefault(type, new long[2]);
    }
}
