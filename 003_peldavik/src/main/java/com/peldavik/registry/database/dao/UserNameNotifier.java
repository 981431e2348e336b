/*
 * Change that, on commit, passes the stored user name to the user manager's change listener. The
 * log sequence number is ignored.
 */
package com.peldavik.registry.database.dao;

import com.peldavik.registry.database.Change;
import com.peldavik.db.log.LogSequenceNumber;

class UserNameNotifier implements Change {
    final String userName;
    final UserConfigurationDao userManager;

    UserNameNotifier(UserConfigurationDao userManager, String userName) {
        this.userManager = userManager;
        this.userName = userName;
    }
    @Override
    public void onCommit(LogSequenceNumber logSequenceNumber) {
        userManager.userChangeListener.onUserUpdated(userName);
    }
}
