package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;

/**
 * A predefined set of policies a rule can refer to by id.
 */
public class PolicyPreset implements Serializable {
  private static final long serialVersionUID = 1L;

  private String id;
  /** The policies in protobuf text format, e.g. "file_redundancy { redundancy: EC }". */
  private String policies;
  private boolean deprecated;

  @Deprecated
  PolicyPreset() {
  }

  public PolicyPreset(String id, String policies, boolean deprecated) {
    this.id = id;
    this.policies = policies;
    this.deprecated = deprecated;
  }

  public String getId() {
    return id;
  }

  public String getPolicies() {
    return policies;
  }

  public boolean isDeprecated() {
    return deprecated;
  }
}
