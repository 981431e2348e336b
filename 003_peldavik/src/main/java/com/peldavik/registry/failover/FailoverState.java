package com.peldavik.registry.failover;

import com.peldavik.registry.LicenseChecker;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.database.dao.QuotaPoolDatabase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What a registry replica reloads when it takes over as primary: the license and the volume usage
 * other replicas wrote while this one was not primary.
 */
public class FailoverState implements DatabaseListener {
    private final List<Runnable> onTakeOver = new CopyOnWriteArrayList<>();

    public void addListener(LicenseChecker licenseChecker) {
        onTakeOver.add(licenseChecker::getLicenseDetails);
    }

    public void addListener(QuotaPoolDatabase usage) {
        onTakeOver.add(usage::reload);
    }

    @Override
    public void onActiveChanged(boolean isActive) {
        if (isActive) {
            for (Runnable reload : onTakeOver) {
                reload.run();
            }
        }
    }
}
