package com.peldavik.mirror.subscription;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RpcChannel;

/**
 * The remote source database a mirror subscription pulls from and streams from: which device
 * serves it, and channels to that device.
 */
public interface ReplicationSource {

    /** A channel to the given device of the source. */
    RpcChannel getChannel(long targetDeviceId);

    /** The device that serves the source database now. */
    long getTargetDeviceId() throws ErrorResponseException;

    /** Forgets the current target; the next getTargetDeviceId() looks it up again. */
    void reset();

    /** Name (uuid) of the source database. */
    String getDatabaseName();

    void close();

    boolean isClosed();

    ChannelFactory getChannelFactory();
}
