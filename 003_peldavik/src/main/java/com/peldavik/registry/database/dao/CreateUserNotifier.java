/*
 * Transaction change for the create-user request. Its onCommit reports the requested user name to
 * the user manager's change listener and ignores the log sequence number.
 */
package com.peldavik.registry.database.dao;

import com.peldavik.proto.USERMGMT$CreateUserRequest;
import com.peldavik.registry.database.Change;
import com.peldavik.db.log.LogSequenceNumber;

class CreateUserNotifier implements Change {
    final USERMGMT$CreateUserRequest request;
    final UserConfigurationDao userManager;

    CreateUserNotifier(UserConfigurationDao userManager, USERMGMT$CreateUserRequest request) {
        this.userManager = userManager;
        this.request = request;
    }
    @Override
    public void onCommit(LogSequenceNumber logSequenceNumber) {
        userManager.userChangeListener.onUserUpdated(request.getUserName());
    }
}
