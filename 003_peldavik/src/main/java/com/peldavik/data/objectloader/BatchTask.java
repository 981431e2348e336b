package com.peldavik.data.objectloader;

/**
 * Processing interface.
 *
 */
interface BatchTask {
    /**
     * Run processing code.
     */
    void run();
}
