/*
 * Holds a primary group name and a raw list of group names with plain getters and setters.
 * getGroups returns the stored list under an unchecked cast to List<String>, so the element types
 * are never verified.
 */
package com.peldavik.registry.auth;

import java.util.List;

class UserGroupInfo {
    public UserGroupInfo() {
    }

    public UserGroupInfo(String primaryGroup, List groups) {
        this.primaryGroup = primaryGroup;
        this.groups = groups;
    }

    public void setPrimaryGroup(String primary) {
        this.primaryGroup = primary;
    }

    public void setGroups(List groups) {
        this.groups = groups;
    }

    public String getPrimaryGroup() {
        return primaryGroup;
    }

    @SuppressWarnings("unchecked")
    public List<String> getGroups() {
        return groups;
    }

    private String primaryGroup;
    private List groups;
}
