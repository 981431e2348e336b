package com.peldavik.metadata.asyncreplication;

import java.util.function.Function;

/** Creates the AsyncFileDeleter of a stream, using the executor and client of the AsyncCopyListener
 * and the volume UUID given at construction. */
class VolumeDeleterFactory implements Function {
  final String volumeUuid;
  final AsyncCopyListener listener;

  VolumeDeleterFactory(AsyncCopyListener asyncCopyListener, String volumeUuid) {
    this.listener = asyncCopyListener;
    this.volumeUuid = volumeUuid;
  }

  public AsyncFileDeleter createDeleter(String subscriptionId) {
    // A first delay of 0 starts the first drain at once. The subscription id is not used.
    return new AsyncFileDeleter(this.volumeUuid, listener.executor, listener.client, 0);
  }

  @Override
  public Object apply(Object o) {
    return createDeleter((String) o);
  }
}
