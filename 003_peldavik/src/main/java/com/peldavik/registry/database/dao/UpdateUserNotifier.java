/*
 * Transaction change for the update-user request. Its onCommit reports the request's user name to
 * the user manager's change listener and ignores the log sequence number.
 */
package com.peldavik.registry.database.dao;

import com.peldavik.proto.USERMGMT$UpdateUserRequest;
import com.peldavik.registry.database.Change;
import com.peldavik.db.log.LogSequenceNumber;

class UpdateUserNotifier implements Change {
    final USERMGMT$UpdateUserRequest request;
    final UserConfigurationDao userManager;

    UpdateUserNotifier(UserConfigurationDao userManager, USERMGMT$UpdateUserRequest request) {
        this.userManager = userManager;
        this.request = request;
    }
    @Override
    public void onCommit(LogSequenceNumber logSequenceNumber) {
        userManager.userChangeListener.onUserUpdated(request.getUserName());
    }
}
