package com.peldavik.rpc;

import java.util.Collection;

/**
 * Gives the channel factories of a client, e.g. to show their target resolvers.
 */
public interface ChannelFactorySource {
  Collection<ChannelFactory> getChannelFactories();
}
