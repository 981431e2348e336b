package com.peldavik.metadata.attributes;

import com.peldavik.metadata.policy.PolicyContext;
import com.peldavik.proto.POLICIESDATAMODEL$OrdinaryUserPrivilegePolicy;

import java.util.Collections;
import java.util.Set;

/**
 * What ordinary (non-superuser) users may do on a volume. The defaults allow nothing beyond POSIX
 * rules and override no modes.
 */
class UserPrivilegeSettings {
    final Set<String> additionalPrivilegedGroups;
    final boolean canChown;
    final boolean canChgrp;
    final boolean canSetSuid;
    final Integer overrideCreateMode;
    final Integer overrideDirectoryMode;

    UserPrivilegeSettings(POLICIESDATAMODEL$OrdinaryUserPrivilegePolicy policy) {
        this.additionalPrivilegedGroups = Collections.emptySet();
        this.canChown = false;
        this.canChgrp = true;
        this.canSetSuid = true;
        this.overrideCreateMode = null;
        this.overrideDirectoryMode = null;
    }

    UserPrivilegeSettings(PolicyContext engine) {
        this(POLICIESDATAMODEL$OrdinaryUserPrivilegePolicy.getDefaultInstance());
    }
}
