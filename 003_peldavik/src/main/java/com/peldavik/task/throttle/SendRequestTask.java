/*
 * Runnable handed to TaskExecutor.executeDirect for requests submitted with dispatch true. It
 * starts the latency timer and in-flight gauge, then executes the RPC.
 */
package com.peldavik.task.throttle;

import com.peldavik.foundation.concurrent.ResultHandler;

class SendRequestTask implements Runnable {
    final LocalRequest request;
    final ResultHandler handler;
    final LocalRequestScheduler scheduler;

    SendRequestTask(LocalRequestScheduler scheduler, LocalRequest request,
            ResultHandler handler) {
        this.scheduler = scheduler;
        this.request = request;
        this.handler = handler;
    }

    @Override
    public void run() {
        request.markSent();
        request.execute(handler);
    }
}
