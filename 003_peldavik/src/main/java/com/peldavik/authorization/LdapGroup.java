package com.peldavik.authorization;

import java.util.Collection;

/**
 * Mapping of LDAP groups which consist of their name and their group id.
 *
 */
public class LdapGroup {
    private String groupName;
    private String groupId;
    private Collection groupMembers;

    /**
     * Takes the builder's member collection as is; it is null when no member was added.
     */
    public LdapGroup(LdapGroup$Builder builder) {

        this.groupName = builder.groupName;
        this.groupId = builder.groupId;
        this.groupMembers = builder.groupMembers;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getGroupId() {
        return groupId;
    }

    public Collection getGroupMembers() {
        return groupMembers;
    }
}
