/*
 * Feeds two sample files through a DatacubeProcessor and checks the single cube cell it writes
 * into a query response.
 */
package com.peldavik.metadata.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.proto.AGGREGATES$DataCubeAggregate$Cell;
import com.peldavik.proto.MRCQUERYRUNNER$QueryResponse;
import com.peldavik.proto.MRCQUERYRUNNER$QueryResponse$Builder;
import java.util.List;
import org.junit.jupiter.api.Test;

class DatacubeProcessorTest {

    @Test
    void theCountedFilesAreCellsOfTheCube() {
        DatacubeProcessor processor = new DatacubeProcessor();
        for (long id : new long[] {5, 6}) {
            QueryEntry entry = new QueryEntry(id, null);
            // Each sample file is named d plus its id, and process is given no session.
            entry.metadata = FileMetadataRecord.createSampleFile("d" + id, id);
            processor.process(entry, null);
        }
        MRCQUERYRUNNER$QueryResponse$Builder response = MRCQUERYRUNNER$QueryResponse.newBuilder();
        processor.fillResponse(response);
        AGGREGATES$DataCubeAggregate$Cell cell = response.getAggregate(0).getDataCube().getCell(0);
        assertEquals(List.of("DIRECTORY"), cell.getDimensionValueList());
        // One cell keyed by DIRECTORY; its first value, 2, matches the two processed files.
        assertEquals(List.of(2L, 0L), cell.getValueList());
    }
}
