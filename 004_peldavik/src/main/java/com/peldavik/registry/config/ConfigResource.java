package com.peldavik.registry.config;

import com.peldavik.common.authorization.AuthContext;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.CONFIGURATION$CreateGlobalConfigurationResponse;

import java.util.Collection;

/**
 * Synchronous methods to manage configuration.
 */
public interface ConfigResource {

  /**
   * Implementations cast config to their own message type, so passing another type throws
   * ClassCastException.
   */
  void put(AuthContext authContext, String id, Object config) throws ErrorResponseException;

  CONFIGURATION$CreateGlobalConfigurationResponse create(
      AuthContext authContext, Object createdObject);

  Collection list(AuthContext authContext, String id);

  void update(AuthContext authContext, Object updatedConfig) throws ErrorResponseException;

  void delete(AuthContext authContext, String id);

}
