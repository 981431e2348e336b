/*
 * Timer bound to one virtual IP and one lease key that, when it fires, asks its VirtualIpService
 * owner to expire that lease at the fire timestamp.
 */
package com.peldavik.registry.service;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Timer;
import com.peldavik.foundation.logging.Logging;

class VirtualIpLeaseTimeout extends Timer {
    
    final VirtualIpService owner;
    final String virtualIp;
    /**
     * Stored from the constructor's leaseUid argument and passed unchanged to expireLease.
     */
    final String leaseKey;

    VirtualIpLeaseTimeout(VirtualIpService owner,
            String virtualIp, String leaseUid) {
        this.owner = owner;       
        this.virtualIp = virtualIp;
        this.leaseKey = leaseUid;
    }

    @Override
    public void onFire(long virtualIpTimeoutTimestamp) {
        try {
            owner.expireLease(virtualIp, virtualIpTimeoutTimestamp, leaseKey);
        } catch (RuntimeException ex) {
            Logging.logMessage(Logging.LEVEL_ERROR, this,
                    "virtual IP lease for %s timeout handling error: %s", virtualIp, ex);
        }
    }    
    
}
