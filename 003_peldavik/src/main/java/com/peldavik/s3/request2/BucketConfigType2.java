/*
 * Names each bucket configuration kind a request can target with the name reported for it; none
 * stands for plain bucket creation and reports CreateBucket.
 */
package com.peldavik.s3.request2;

public enum BucketConfigType2 {
    none("CreateBucket"),
    acl("acl"),
    cors("cors"),
    lifecycle("lifecycle"),
    policy("policy"),
    logging("logging"),
    notification("notification"),
    tagging("tagging"),
    requestpayment("requestpayment"),

    versioning("versioning"),
    website("website");

    private final String configName;

    private BucketConfigType2(String configName) {
        this.configName = configName;
    }

    public String getName() {
        return configName;
    }
}
