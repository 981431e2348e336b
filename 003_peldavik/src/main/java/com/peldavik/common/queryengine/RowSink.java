package com.peldavik.common.queryengine;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.AGGREGATES$TableRow;

import java.util.List;

/** Target for rows extracted by a query */
interface RowSink {
    /** Absorbs a batch of result rows; done is run afterwards. */
    void absorbRows(List<AGGREGATES$TableRow> batchResult, Runnable done) throws ErrorResponseException;

    /** Called when the query has finished. */
    void notifyIsFinished();

    /** Returns the collected result rows. */
    List collectResults();
}
