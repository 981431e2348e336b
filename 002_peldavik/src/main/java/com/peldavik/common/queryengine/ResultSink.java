package com.peldavik.common.queryengine;

import com.peldavik.foundation.ErrorResponseException;

import java.util.List;

/**
 * Collects rows batch by batch into the final result list of a query.
 */
interface ResultSink {
  void addBatch(List rows, Runnable itemsConsumed) throws ErrorResponseException;
  List getResults();

  /**
   * No more results will be added.
   */
  public void notifyIsFinished();
}
