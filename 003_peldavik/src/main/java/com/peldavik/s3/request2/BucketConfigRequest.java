/*
 * Classifies a bucket request by which configuration sub-resource its query names, fixing the
 * result as a BucketConfigType once, at construction.
 */
package com.peldavik.s3.request2;

import static com.peldavik.s3.request2.SubResource.*;

import com.peldavik.s3.auth.AuthContext;

public class BucketConfigRequest extends BucketRequest2 {

  private final BucketConfigType configType;

  public BucketConfigRequest(AuthContext request) {
    super(request);
    // The checks run in a fixed order and the first hit wins, so a query naming both cors and
    // tagging yields cors and the later one is ignored.
    if (request.hasParameter(ANALYTICS)) {
      configType = BucketConfigType.analytics;
    } else if (request.hasParameter(CORS)) {
      configType = BucketConfigType.cors;
    } else if (request.hasParameter(ENCRYPTION)) {
      configType = BucketConfigType.encryption;
    } else if (request.hasParameter(INVENTORY)) {
      configType = BucketConfigType.inventory;
    } else if (request.hasParameter(LIFECYCLE)) {
      configType = BucketConfigType.lifecycle;
    } else if (request.hasParameter(METRICS)) {
      configType = BucketConfigType.metrics;
    } else if (request.hasParameter(POLICY)) {
      configType = BucketConfigType.policy;
    } else if (request.hasParameter(REPLICATION)) {
      configType = BucketConfigType.replication;
    } else if (request.hasParameter(TAGGING)) {
      configType = BucketConfigType.tagging;
    } else if (request.hasParameter(WEBSITE)) {
      configType = BucketConfigType.website;
    } else {
      this.configType = BucketConfigType.none;
    }
    // Runs only after every sub-resource check, once configType has been set.
    request.completeParsing();
  }

  public BucketConfigType getConfigType() {
    return configType;
  }
}
