/*
 * Transaction change for the import-access-keys request. Its onCommit reports the request's user
 * name to the user manager's change listener and ignores the log sequence number.
 */
package com.peldavik.registry.database.dao;

import com.peldavik.proto.USERMGMT$ImportAccessKeysRequest;
import com.peldavik.registry.database.Change;
import com.peldavik.db.log.LogSequenceNumber;

class ImportAccessKeysNotifier implements Change {
    final USERMGMT$ImportAccessKeysRequest request;
    final UserConfigurationDao userManager;

    ImportAccessKeysNotifier(UserConfigurationDao userManager, USERMGMT$ImportAccessKeysRequest request) {
        this.userManager = userManager;
        this.request = request;
    }
    @Override
    public void onCommit(LogSequenceNumber logSequenceNumber) {
        userManager.userChangeListener.onUserUpdated(request.getUserName());
    }
}
