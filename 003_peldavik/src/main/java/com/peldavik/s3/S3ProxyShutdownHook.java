/*
 * Thread that, when run, calls shutdown on the S3 proxy service it holds.
 */
package com.peldavik.s3;

class S3ProxyShutdownHook extends Thread {

  final S3ProxyService service;

  /**
   * Create the Shutdown-Hook.
   */
  S3ProxyShutdownHook(S3ProxyService service) {
    super();
    this.service = service;
  }

  @Override
  public void run() {
    service.shutdown();
  }
}
