package com.peldavik.common.capability;

/**
 * Runs on top of a periodical executor, renews secrets unless another thread is doing this job.
 */
class SharedSecretRenewer implements Runnable {

    final SharedSecretStore manager;

    SharedSecretRenewer(SharedSecretStore manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (manager.renewing.compareAndSet(false, true)) {
            manager.renewSecrets();
        }
    }
}
