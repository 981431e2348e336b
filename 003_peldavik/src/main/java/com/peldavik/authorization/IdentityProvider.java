package com.peldavik.authorization;

/**
 * Decides who the peer of an RPC connection is. The transport hands in the identity it
 * established (addresses, certificate); the provider returns the identity RPCs are checked
 * against.
 */
public interface IdentityProvider {

    ClientIdentity authenticate(ClientIdentity connectionIdentity);
}
