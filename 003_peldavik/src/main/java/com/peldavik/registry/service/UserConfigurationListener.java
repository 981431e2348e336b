/*
 * Database listener that reloads the user configuration store when the registry database reports a
 * primary change with refresh set; with refresh false the store is left as loaded.
 */
package com.peldavik.registry.service;

import com.peldavik.proto.DIRTYPES$DatabaseSequenceNumber;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.database.dao.UserConfigurationDao;

class UserConfigurationListener implements DatabaseListener {
  final UserConfigurationDao userStore;
  final UserManagementService owner;

  UserConfigurationListener(UserManagementService owner, UserConfigurationDao userStore) {
    this.owner = owner;
    this.userStore = userStore;
  }

  @Override
  public void onPrimaryChanged(boolean refresh, DIRTYPES$DatabaseSequenceNumber sequenceNumber) {
    if (refresh) {
      userStore.reload();
    }
  }
}
