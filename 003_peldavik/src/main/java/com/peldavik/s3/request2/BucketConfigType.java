/*
 * Gives each bucket configuration kind the name getName returns; every constant carries its own
 * name except none, which maps to DeleteBucket.
 */
package com.peldavik.s3.request2;

public enum BucketConfigType {
  none("DeleteBucket"), analytics("analytics"), cors("cors"), encryption("encryption"),
  inventory("inventory"), lifecycle("lifecycle"), metrics("metrics"), policy("policy"), replication("replication"), tagging("tagging"), website("website");

  private final String configName;

  BucketConfigType(String name) {
    this.configName = name;
  }

  public String getName() {
    return configName;
  }
}
