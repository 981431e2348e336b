package com.peldavik.registry.streaming;

import com.peldavik.proto.DIRREGISTRY$DeviceState;

import java.util.Collection;

/** Looks up the states a device state subscription is sent. */
public interface DeviceFilter {
  /** The states of the devices with the given ids; ids of unknown devices are left out. */
  Collection<DIRREGISTRY$DeviceState> getDeviceStates(Collection<Long> deviceIds);
}
