package com.peldavik.s3.auth;

import com.google.common.base.Strings;
import com.peldavik.keystone.KeystoneClient;
import com.peldavik.keystone.KeystoneUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * S3 users from an OpenStack Keystone server: every EC2 credential (access and secret) of an
 * enabled user is an access key. The tenant of a key is the name of the credential's project
 * (falling back to the user's default project); with the alternative mapping it is the name of
 * the user's domain. The user's Keystone groups become its groups.
 */
public class KeystoneUserDatabase implements RequestInfo {
    private final KeystoneClient client;
    private final boolean alternativeMapping;
    private volatile int accessKeys;
    private volatile int users;
    private volatile int skippedCredentials;

    public KeystoneUserDatabase(KeystoneClient client, boolean alternativeMapping) {
        this.client = client;
        this.alternativeMapping = alternativeMapping;
    }

    @Override
    @SneakyThrows
    @SuppressWarnings("unchecked")
    public Map<String, UserData> getUsers() {
        Map<String, KeystoneUser> keystoneUsers = client.listUsers();
        Map<String, String> projects = alternativeMapping ? null : (Map<String, String>) client.listProjects(null);
        Map<String, UserData> result = new HashMap<>();
        int skipped = 0;
        for (Map<String, Object> credential : (List<Map<String, Object>>) client.listCredentials()) {
            KeystoneUser user = keystoneUsers.get((String) credential.get("user_id"));
            String access = (String) credential.get("access");
            String secret = (String) credential.get("secret");
            if (user == null || !user.enabled || Strings.isNullOrEmpty(access) || Strings.isNullOrEmpty(secret)) {
                skipped++;
                continue;
            }
            String tenant;
            if (alternativeMapping) {
                tenant = user.domainName;
            } else {
                String project = projects == null ? null : projects.get((String) credential.get("project_id"));
                tenant = Strings.isNullOrEmpty(project) ? user.defaultProjectName : project;
            }
            UserData data = new UserData(tenant, user.name, user.email);
            data.putAccessKey(access, secret);
            if (user.groups != null) {
                for (Object group : user.groups) {
                    data.addGroup(String.valueOf(group));
                }
            }
            result.put(access, data);
        }
        this.users = keystoneUsers.size();
        this.accessKeys = result.size();
        this.skippedCredentials = skipped;
        return result;
    }

    @Override
    public String getConfiguration() {
        return "[Keystone]\n" + client.getConfiguration()
                + "tenant mapping: " + (alternativeMapping ? "user domain" : "credential project") + "\n";
    }

    @Override
    public String getStatistics() {
        return "users: " + users + "\naccessKeys: " + accessKeys + "\nskippedCredentials: " + skippedCredentials;
    }
}
