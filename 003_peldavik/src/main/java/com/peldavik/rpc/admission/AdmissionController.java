package com.peldavik.rpc.admission;

import com.peldavik.proto.RPC$RPCHeader$RequestHeader;

import java.util.function.Function;

/**
 * Admission with one limit on the pending requests of each target, which the limit's policy may
 * replace per target. The classifier names the throttle category of a request.
 */
public class AdmissionController extends TargetAdmission {
  private final Function<RPC$RPCHeader$RequestHeader, String> classifier;
  private final AdmissionLimit limit;

  public AdmissionController(Function<RPC$RPCHeader$RequestHeader, String> classifier,
      AdmissionLimit limit) {
    this.classifier = classifier;
    this.limit = limit;
  }

  /** A policy without limits of its own: every target gets the controller's limit. */
  public static AdmissionPolicy defaultPolicy() {
    return (targetId, priority) -> null;
  }

  /** The throttle category of a request. */
  public String classify(RPC$RPCHeader$RequestHeader request) {
    return classifier.apply(request);
  }

  @Override
  protected AdmissionLimits limitsOf(Target target) {
    return limit.forTarget(target.getRpcTarget(), target.getPriority());
  }

  @Override
  public AdmissionLimit admit(String throttleCategory, int priority) {
    return limit;
  }
}
