/*
 * Holds one Keystone user as built by KeystoneClient.parseUsers. The ID, name, domain, default
 * project, email and enabled flag are fixed at construction; group names are attached afterwards.
 */
package com.peldavik.keystone;

import java.util.List;

public class KeystoneUser {
    public final String id;
    public final String name;
    public final String defaultProjectId;
    public final String defaultProjectName;
    public final String domainId;
    public final String domainName;
    public final String email;
    public final boolean enabled;
    /**
     * Left null by the constructor. listUsers fills it with the user's group names, and it stays
     * null when that fetch fails.
     */
    public List groups;

    /**
     * Values are stored as given without checks. parseUsers may pass a null email and "" for an
     * unresolved default project name.
     */
    public KeystoneUser(
            String id, String name, String defaultProjectId, String defaultProjectName,
            String domainId, String domainName, String email, boolean enabled) {
        this.id = id;
        this.name = name;
        this.defaultProjectId = defaultProjectId;
        this.defaultProjectName = defaultProjectName;
        this.domainId = domainId;
        this.domainName = domainName;
        this.email = email;
        this.enabled = enabled;
    }

}
