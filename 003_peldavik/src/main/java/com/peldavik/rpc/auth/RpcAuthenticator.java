package com.peldavik.rpc.auth;

import com.peldavik.rpc.admission.AdmissionFilter;
import com.peldavik.rpc.admission.AdmissionPolicy;

/**
 * The admission control of an RPC server whose targets are limited by the given policy (none:
 * nothing is limited).
 */
public class RpcAuthenticator extends AdmissionFilter {
  public RpcAuthenticator(AdmissionPolicy policy) {
    super(policy);
  }
}
