/*
 * Cached state of one target, written by the resolver's registry reply and read without locking:
 * non-null endpoints mean resolved, a non-zero nonExistentSince means missing, and refreshed
 * stamps either answer for the ttl check.
 */
package com.peldavik.rpc.resolver;

import com.peldavik.rpc.ClientTarget;

import java.util.List;

/**
 * What the resolver knows of one RPC target: its endpoints, or that it does not exist.
 */
public class TargetCacheEntry {
  private volatile List<ClientTarget> endpoints;
  private volatile long nonExistentSince;
  private volatile long lastAccess = System.currentTimeMillis();
  private volatile long refreshed;

  public List<ClientTarget> getEndpoints() {
    return endpoints;
  }

  public boolean isResolved() {
    return endpoints != null;
  }

  public boolean isNonExistent() {
    return nonExistentSince != 0;
  }

  public long getNonExistentSince() {
    return nonExistentSince;
  }

  public long getLastAccess() {
    return lastAccess;
  }

  long getRefreshed() {
    return refreshed;
  }

  void touch() {
    lastAccess = System.currentTimeMillis();
  }

  void resolved(List<ClientTarget> endpoints) {
    this.endpoints = endpoints;
    this.nonExistentSince = 0;
    this.refreshed = System.currentTimeMillis();
  }

  void nonExistent() {
    // Keeps the time the target was first found missing across repeated NO_ENTITY replies; a later
    // resolved() resets it to 0.
    if (nonExistentSince == 0) {
      nonExistentSince = System.currentTimeMillis();
    }
    this.endpoints = null;
    this.refreshed = System.currentTimeMillis();
  }
}
