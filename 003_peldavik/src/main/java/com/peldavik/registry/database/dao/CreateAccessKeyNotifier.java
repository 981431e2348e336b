/*
 * Transaction change for the create-access-key request. When onCommit runs, it tells the user
 * manager's change listener that the named user was updated. The log sequence number is ignored.
 */
package com.peldavik.registry.database.dao;

import com.peldavik.proto.USERMGMT$CreateAccessKeyCredentialsRequest;
import com.peldavik.registry.database.Change;
import com.peldavik.db.log.LogSequenceNumber;

class CreateAccessKeyNotifier implements Change {
    final USERMGMT$CreateAccessKeyCredentialsRequest request;
    final UserConfigurationDao userManager;

    CreateAccessKeyNotifier(UserConfigurationDao userManager, USERMGMT$CreateAccessKeyCredentialsRequest request) {
        this.userManager = userManager;
        this.request = request;
    }
    @Override
    public void onCommit(LogSequenceNumber logSequenceNumber) {
        userManager.userChangeListener.onUserUpdated(request.getUserName());
    }
}
