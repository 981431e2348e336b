package com.peldavik.rpc;

import java.util.List;

/**
 * Makes channel factories for other registries (e.g. of a remote cluster).
 */
public interface ChannelFactoryProvider {

  /** A new factory whose "registry:" target means the given registries. */
  ChannelFactory createChannelFactory(List<String> registryAddresses);

  /** As createChannelFactory, but one factory per list of registries is kept and reused. */
  ChannelFactory getChannelFactory(List<String> registryAddresses);

  /** The registries of this provider's own cluster. */
  String[] getRegistryAddresses();
}
