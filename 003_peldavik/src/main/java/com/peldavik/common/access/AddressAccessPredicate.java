/*
 * Filters volumes by one client address, fixed at construction: for each volume, apply hands that
 * address with the volume's tenant id and uuid to the controller's user directory, whose answer is
 * the result.
 */
package com.peldavik.common.access;

import com.google.common.base.Predicate;

import java.net.InetAddress;

/** Admits the volumes whose tenant's network rules let the client address in. */
class AddressAccessPredicate implements Predicate<TenantIdentity> {

    private final AccessController controller;
    private final InetAddress address;

    AddressAccessPredicate(AccessController controller, InetAddress address) {
        this.controller = controller;
        this.address = address;
    }

    @Override
    public boolean apply(TenantIdentity volume) {
        return controller.userDirectory.checkAccess(address, volume.getTenantIdBytes(), volume.getUuidBytes());
    }

    @Override
    public String toString() {
        return "AddressAccessPredicate(" + address + ")";
    }
}
