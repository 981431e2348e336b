/*
 * Common synchronous contract for the configuration resources: each call takes the caller's
 * AccessContext, and each implementation casts the Object parameters to its own message type. In
 * the implementations here, list with an empty id lists the store and with an id returns at most
 * one entry.
 */
package com.peldavik.registry.config;

import com.peldavik.common.access.AccessContext;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.CONFIGURATION$CreateGlobalConfigurationResponse;

import java.util.Collection;

/**
 * Synchronous methods to manage configuration.
 */
public interface ConfigResource {

  void put(AccessContext authContext, String id, Object config) throws ErrorResponseException;

  CONFIGURATION$CreateGlobalConfigurationResponse create(
      AccessContext authContext, Object createdObject);

  Collection list(AccessContext authContext, String id);

  void update(AccessContext authContext, Object updatedConfig) throws ErrorResponseException;

  void delete(AccessContext authContext, String id);

}
