package com.peldavik.registry.service;

import javax.servlet.AsyncContext;

/**
 * Answers a held catalog request once its wait is over.
 */
class AsyncRequestTask implements Runnable {
    final ConsulServiceCatalog owner;
    final AsyncContext context;

    AsyncRequestTask(ConsulServiceCatalog owner, AsyncContext context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void run() {
        owner.serveRequest(context);
    }
}
