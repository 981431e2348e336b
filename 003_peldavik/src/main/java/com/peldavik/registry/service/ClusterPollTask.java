/*
 * Scheduled job that, on each run, asks its FederationService to poll the remote clusters.
 */
package com.peldavik.registry.service;

class ClusterPollTask implements Runnable {
    final FederationService owner;
    ClusterPollTask(FederationService owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.pollRemoteClusters();
    }
}
