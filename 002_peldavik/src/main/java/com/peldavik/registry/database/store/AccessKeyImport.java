package com.peldavik.registry.database.store;

import com.peldavik.proto.USERMGMT$ImportAccessKeysRequest;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.registry.database.Callback;
import com.peldavik.registry.database.dao.UserConfigurationDao;

/**
 * Callback run for an access key import request; passes the request's user name on to the service.
 */
class AccessKeyImport implements Callback {

    final USERMGMT$ImportAccessKeysRequest request;
    final UserConfigurationDao service;

    AccessKeyImport(UserConfigurationDao service, USERMGMT$ImportAccessKeysRequest request) {
        this.service = service;
        this.request = request;
    }

    /**
     * The log position is not used; only the request's user name is passed on to the user store.
     */
    @Override
    public void handle(LogSequenceNumber lsn) {
        service.userChangeListener.onUserUpdated(request.getUserName());
    }

}
