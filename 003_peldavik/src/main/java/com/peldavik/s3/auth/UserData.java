/*
 * Holds one user's tenant, name, email, access-key-to-secret map and group list, filled through
 * package-level mutators after construction. A record counts as incomplete while its tenant or
 * user name is empty or no access key has been added, and toString flags such records. addGroup
 * trims and lower-cases groups and keeps them unique. promoteGroup moves a group to the front, or
 * inserts it there if absent.
 */
package com.peldavik.s3.auth;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.peldavik.proto.USERDATAMODEL;
import com.peldavik.proto.USERDATAMODEL$AccessKeyCredentials;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserData
{
    private final String tenant;
    private final String userName;
    /**
     * Maps access key id to secret; putting the same key again replaces the earlier secret.
     */
    private final Map accessKeys;
    private final String email;
    private final List groups;

    UserData(final String tenant, final String userName, final String email)
    {
        this.tenant = tenant;
        this.userName = userName;
        this.email = email;
        accessKeys = new HashMap<String, String>();
        groups = Lists.newArrayList();
    }

    boolean isIncomplete()
    {
        return Strings.isNullOrEmpty(tenant) || Strings.isNullOrEmpty(userName) || accessKeys.isEmpty();
    }

    String getUserName()
    {
        return userName;
    }

    String getSecretKey(final String accessKey)
    {
        // Returns null for an access key not stored here.
        return (String) accessKeys.get(accessKey);
    }

    String getTenant()
    {
        return tenant;
    }

    String getEmail()
    {
        return email;
    }

    List getGroups()
    {
        return groups;
    }

    protected void promoteGroup(final String group)
    {
        // Removing first prevents a duplicate entry; a group not yet present is simply inserted at
        // index 0.
        groups.remove(group);
        groups.add(0, group);
    }

    protected void addGroup(final String group)
    {
        // E.g. " Admins " is stored as "admins"; a null group throws NullPointerException.
        String formated = group.trim().toLowerCase();
        if (!groups.contains(formated)) {
            groups.add(formated);
        }
    }

    void putAccessKey(final String key, final String secret)
    {
        accessKeys.put(key, secret);
    }

    void addCredentials(final USERDATAMODEL$AccessKeyCredentials accessKeyCredentials)
    {
        accessKeys.put(accessKeyCredentials.getAccessKeyId(), accessKeyCredentials.getSecretAccessKey());
    }

    @Override
    public String toString()
    {
        return (isIncomplete() ? "(INCOMPLETE) " : "") + userName + '/' + tenant + ", email: " + email +
            ((groups != null && !groups.isEmpty() ? ", groups: " + String.join(", ", groups) : ""));
    }
}
