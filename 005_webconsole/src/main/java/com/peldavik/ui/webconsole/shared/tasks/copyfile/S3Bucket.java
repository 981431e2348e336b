/*
 * Holds an S3 bucket URL and access key pair as a serializable value that the nested Builder fills
 * once and getters read.
 */
package com.peldavik.ui.webconsole.shared.tasks.copyfile;

import java.io.Serializable;

public class S3Bucket implements Serializable {

  private static final long serialVersionUID = 1L;

  private String url;
  private String accessKeyId;
  private String accessKeySecret;

  /**
   * Unset fields stay null, and each build call copies the current values into a new bucket.
   */
  public static class Builder {
    private String url;
    private String accessKeyId;
    private String accessKeySecret;

    public Builder url(String url) {
      this.url = url;
      return this;
    }

    public Builder accessKeyId(String accessKeyId) {
      this.accessKeyId = accessKeyId;
      return this;
    }

    public Builder accessKeySecret(String accessKeySecret) {
      this.accessKeySecret = accessKeySecret;
      return this;
    }

    public S3Bucket build() {
      return new S3Bucket(this);
    }
  }

  /**
   * Leaves every field null, and no setter can fill them later.
   */
  @Deprecated
  public S3Bucket() {}

  /**
   * Later changes to the builder do not affect this bucket.
   */
  public S3Bucket(Builder builder) {
    this.url = builder.url;
    this.accessKeyId = builder.accessKeyId;
    this.accessKeySecret = builder.accessKeySecret;
  }

  public String getUrl() {
    return url;
  }

  public String getAccessKeyId() {
    return accessKeyId;
  }

  public String getAccessKeySecret() {
    return accessKeySecret;
  }
}
