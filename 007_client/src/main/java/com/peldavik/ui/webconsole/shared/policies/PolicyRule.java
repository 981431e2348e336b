/*
 * Serializable policy rule assembled through a Builder whose build copies every field into a fresh
 * rule, so one builder can be reused and later builder changes do not alter rules already built.
 * toBuilder goes the other way and seeds a Builder from an existing rule for editing. Two derived
 * views sit on top of the stored fields: getEnabledAsPrimitive resolves the optional enabled flag,
 * and getPriorScope picks the narrowest scope kind by enum order.
 */
package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A policy rule: where it applies (its scopes) and what it sets, either a preset or its own
 * policies.
 */
public class PolicyRule implements Serializable {
  private static final long serialVersionUID = 1L;

  /** Scope kinds, from the widest to the narrowest. */
  public enum ScopeType {
    GLOBAL,
    TENANT,
    VOLUME
  }

  /** Restricts a rule to the tenants or volumes listed (by id). */
  public static class Scope implements Serializable {
    private static final long serialVersionUID = 1L;

    private ScopeType type;
    private List<String> ids;

    @Deprecated
    Scope() {
    }

    /**
     * Copies ids, so a null list throws NullPointerException.
     */
    public Scope(ScopeType type, List<String> ids) {
      this.type = type;
      this.ids = new ArrayList<>(ids);
    }

    public ScopeType getType() {
      return type;
    }

    public List<String> getIds() {
      return ids;
    }
  }

  private String uuid;
  private String name;
  private String description;
  private String creator;
  private Boolean enabled;
  private boolean isDefault;
  private int orderingNumber;
  /**
   * Starts empty, which getPriorScope reads as GLOBAL.
   */
  private List<Scope> scope = new ArrayList<>();
  private PolicyPreset policyPreset;
  /** The policies in protobuf text format; null when the rule uses a preset. */
  private String policies;

  public static class Builder {
    /**
     * Scratch instance that the setters write into; build copies from it.
     */
    private final PolicyRule rule = new PolicyRule();

    public Builder uuid(String uuid) { rule.uuid = uuid; return this; }
    public Builder name(String name) { rule.name = name; return this; }
    public Builder description(String description) { rule.description = description; return this; }
    public Builder creator(String creator) { rule.creator = creator; return this; }
    public Builder enabled(Boolean enabled) { rule.enabled = enabled; return this; }
    public Builder isDefault(boolean isDefault) { rule.isDefault = isDefault; return this; }
    public Builder orderingNumber(int number) { rule.orderingNumber = number; return this; }
    public Builder scope(List<Scope> scope) {
      rule.scope = scope == null ? new ArrayList<Scope>() : new ArrayList<>(scope);
      return this;
    }
    public Builder policyPreset(PolicyPreset preset) { rule.policyPreset = preset; return this; }
    public Builder policies(String policies) { rule.policies = policies; return this; }

    public PolicyRule build() {
      PolicyRule result = new PolicyRule();
      result.uuid = rule.uuid;
      result.name = rule.name;
      result.description = rule.description;
      result.creator = rule.creator;
      result.enabled = rule.enabled;
      result.isDefault = rule.isDefault;
      result.orderingNumber = rule.orderingNumber;
      // The scope list is copied once more, so the built rule and the builder never share a list,
      // though the Scope objects in it are shared.
      result.scope = new ArrayList<>(rule.scope);
      result.policyPreset = rule.policyPreset;
      result.policies = rule.policies;
      return result;
    }
  }

  private PolicyRule() {
  }

  public Builder toBuilder() {
    // Passes scope through Builder.scope, which copies it, so edits on the new builder leave this
    // rule's list untouched.
    return new Builder().uuid(uuid).name(name).description(description).creator(creator)
        .enabled(enabled).isDefault(isDefault).orderingNumber(orderingNumber).scope(scope)
        .policyPreset(policyPreset).policies(policies);
  }

  public String getUuid() { return uuid; }
  public String getName() { return name; }
  public String getDescription() { return description; }
  public String getCreator() { return creator; }
  /**
   * Raw value that may be null; getEnabledAsPrimitive gives the resolved answer.
   */
  public Boolean getEnabled() { return enabled; }
  public boolean isDefault() { return isDefault; }
  public int getOrderingNumber() { return orderingNumber; }
  /**
   * Returns the internal list itself, not a copy.
   */
  public List<Scope> getScope() { return scope; }
  public PolicyPreset getPolicyPreset() { return policyPreset; }
  public String getPolicies() { return policies; }

  /** An unset enabled flag counts as enabled. */
  public boolean getEnabledAsPrimitive() {
    // null or true gives true; only an explicit false gives false.
    return enabled == null || enabled;
  }

  /** The narrowest scope kind the rule is restricted to; GLOBAL without restrictions. */
  public ScopeType getPriorScope() {
    ScopeType prior = ScopeType.GLOBAL;
    for (Scope s : scope) {
      // The test is strictly greater. With scopes TENANT and VOLUME the result is VOLUME; with
      // only TENANT it is TENANT.
      if (s.getType().ordinal() > prior.ordinal()) {
        prior = s.getType();
      }
    }
    return prior;
  }
}
