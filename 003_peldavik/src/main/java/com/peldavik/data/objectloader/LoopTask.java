/*
 * Commands queued on the inbound queue and run in order on the loader thread.
 */
package com.peldavik.data.objectloader;

interface LoopTask {
    void run();
}
