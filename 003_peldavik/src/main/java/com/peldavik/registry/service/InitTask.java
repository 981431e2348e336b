/*
 * Runnable that, when run, asks its VirtualIpService owner to schedule the next timeout.
 */
package com.peldavik.registry.service;

class InitTask implements Runnable {

    final VirtualIpService owner;
    
    InitTask(VirtualIpService owner) {
        this.owner = owner;
    }
    
    @Override
    public void run() {
        owner.scheduleNextTimeout();
    }

}
