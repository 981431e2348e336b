/*
 * Collects a group's name, id and members for the LdapGroup constructor, which reads these
 * package-private fields directly.
 */
package com.peldavik.authorization;

import com.google.common.collect.Lists;

import java.util.Collection;

/**
 * Builder for {@link LdapGroup}.
 *
 */
public class LdapGroup$Builder {
    String groupName;
    String groupId;
    Collection groupMembers;

    public LdapGroup$Builder groupName(String groupName) {
        this.groupName = groupName;
        return this;
    }

    public LdapGroup$Builder groupId(String groupId) {
        this.groupId = groupId;
        return this;
    }

    public LdapGroup$Builder addGroupMember(String groupMember) {
        // The list is created on first use, so a group built without members has null members, not
        // an empty list.
        if (groupMembers == null) {
            groupMembers = Lists.newArrayList();
        }
        groupMembers.add(groupMember);
        return this;
    }

    public LdapGroup build() {
        return new LdapGroup(this);
    }
}
