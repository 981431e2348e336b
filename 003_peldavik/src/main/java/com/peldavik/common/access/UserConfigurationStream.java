/*
 * Keeps a local UserConfigurationCache in step with a user-management stream and answers every
 * user lookup from that cache. start() opens the stream with a request whose stream id comes from
 * the host name. Each time that request is sent, sendRequest passes it to streamConfigurations,
 * which empties the cache and then asks the client to stream again. Each incoming message goes
 * through applyResponse into applyStreamResponse, which removes a deleted user and stores the
 * listed users. Lookups read the cache directly, so until the first messages arrive they see an
 * empty cache.
 */
package com.peldavik.common.access;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.peldavik.common.stream.StreamSubscription;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.proto.USERDATAMODEL$UserConfiguration;
import com.peldavik.proto.USERMGMT$StreamUserConfigurationsRequest;
import com.peldavik.proto.USERMGMT$StreamUserConfigurationsResponse;
import com.peldavik.proto.USERMGMTServiceClient;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Streams user configurations and serves as a local cache for the configurations.
 */
public class UserConfigurationStream extends StreamSubscription
        implements UserConfigurationReader, ConfigurationLookup {
    private final String streamId;
    private final USERMGMTServiceClient userClient;
    private UserConfigurationCache cache;

    public UserConfigurationStream(String hostName, ScheduledExecutorService executor, USERMGMTServiceClient userClient) {
        super("users", hostName, USERMGMT$StreamUserConfigurationsResponse.getDefaultInstance(), executor);
        // The id is "users#" followed by the host name, so host node1 gives users#node1.
        this.streamId = "users#" + hostName;
        this.userClient = userClient;
        cache = new UserConfigurationCache();
    }

    public void start() {
        startStream(USERMGMT$StreamUserConfigurationsRequest.newBuilder().setStreamId(streamId).build());
    }

    @Override
    public byte[] getConfigurationBytes(ByteString configKey) throws AccessDeniedException {
        return cache.getConfigurationBytes(configKey);
    }

    public ByteString getConfigurationKey(ByteString username) throws AccessDeniedException {
        return cache.getConfigurationKey(username);
    }

    @Override
    public ConfigurationInfo getConfigurationInfo(ByteString username) {
        return cache.getConfigurationInfo(username);
    }

    @Override
    public RPC$UserCredentials getUserCredentials(ByteString username) {
        return cache.getUserCredentials(username);
    }

    public USERDATAMODEL$UserConfiguration getUserConfiguration(ByteString username) {
        return cache.getUserConfiguration(username);
    }

    @Override
    protected String describe() {
        return userClient.toString();
    }

    protected void streamConfigurations(USERMGMT$StreamUserConfigurationsRequest request, RpcControl control) {
        // The cache is emptied before each new stream, so a restarted stream rebuilds it from
        // scratch instead of merging into entries left from the previous stream.
        cache.reset();
        userClient.streamUserConfigurations(request, control);
    }

    @Override
    protected void sendRequest(Message response, RpcControl control) {
        // The Message passed here is cast to the stream request type, so any other type throws
        // ClassCastException.
        streamConfigurations((USERMGMT$StreamUserConfigurationsRequest) response, control);
    }

    protected void applyStreamResponse(USERMGMT$StreamUserConfigurationsResponse response,
                                       boolean lastKnownMessage) {
        // The removal is applied before the listed users, so within one response any updates come
        // after the deletion.
        if (!response.getUserDeletedId().isEmpty()) {
            cache.removeUser(response.getUserDeletedIdBytes());
        }

        for (USERDATAMODEL$UserConfiguration user : response.getUserList()) {
            cache.updateUser(user);
        }
    }

    @Override
    protected void applyResponse(Message message, boolean lastKnownMessage) {
        applyStreamResponse((USERMGMT$StreamUserConfigurationsResponse) message, lastKnownMessage);
    }

    public Collection getConfigurations() {
        return cache.getConfigurations();
    }

    @Override
    public USERDATAMODEL$UserConfiguration findConfiguration(ByteString usernameBytes) {
        return cache.findConfiguration(usernameBytes);
    }
}
