/*
 * Transaction change for the delete-access-key request. When onCommit runs, it tells the user
 * manager's change listener that the named user was updated. The log sequence number is ignored.
 */
package com.peldavik.registry.database.dao;

import com.peldavik.proto.USERMGMT$DeleteAccessKeyCredentialsRequest;
import com.peldavik.registry.database.Change;
import com.peldavik.db.log.LogSequenceNumber;

class DeleteAccessKeyNotifier implements Change {
    final USERMGMT$DeleteAccessKeyCredentialsRequest request;
    final UserConfigurationDao userManager;

    DeleteAccessKeyNotifier(UserConfigurationDao userManager, USERMGMT$DeleteAccessKeyCredentialsRequest request) {
        this.userManager = userManager;
        this.request = request;
    }
    @Override
    public void onCommit(LogSequenceNumber logSequenceNumber) {
        userManager.userChangeListener.onUserUpdated(request.getUserName());
    }
}
