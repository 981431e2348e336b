package com.peldavik.common.access;

import com.peldavik.proto.RPC$UserCredentials;

/** Credentials services use for their own requests. */
public class SystemCredentials {

    public static final RPC$UserCredentials SERVICE =
            RPC$UserCredentials.newBuilder().setUsername("root").addGroups("root").build();

    private SystemCredentials() {
    }
}
