/*
 * Sends a built connection test job to the named host.
 */
package com.peldavik.registry.networktest;

import com.peldavik.proto.NETWORKTESTMGMT$ConnectionTestJob;

public interface TestJobSender {
    void sendJob(String host, NETWORKTESTMGMT$ConnectionTestJob job);
}
