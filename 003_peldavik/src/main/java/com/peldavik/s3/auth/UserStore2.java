/*
 * Abstracts the user backend used for signature checks and status pages: lookups by access key or
 * by email. It adds configuration, statistics, a user map and a start hook, all with placeholder
 * or no-op defaults.
 */
package com.peldavik.s3.auth;

import com.peldavik.foundation.ErrorResponseException;

import java.util.Map;

public interface UserStore2
{
    String lookupSecret(String accessKeyId) throws ErrorResponseException;

    S3Principal findUser(String accessKeyId);

    String lookupUserName(String email);

    default String getConfiguration()
    {
        return "not implemented";
    }

    default String getStatistics()
    {
        return "not implemented";
    }

    /**
     * Returns null unless overridden, and the user list page needs a real map.
     */
    default Map getUsers()
    {
        return null;
    }

    default void start()
    {
    }
}
