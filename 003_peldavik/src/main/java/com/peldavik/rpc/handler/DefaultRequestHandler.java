package com.peldavik.rpc.handler;

import com.peldavik.rpc.admission.AdmissionFilter;
import com.peldavik.rpc.admission.AdmissionPolicy;

/**
 * The admission control of an RPC server whose targets are limited by the given policy (none:
 * nothing is limited).
 */
public class DefaultRequestHandler extends AdmissionFilter {
  public DefaultRequestHandler(AdmissionPolicy policy) {
    super(policy);
  }
}
