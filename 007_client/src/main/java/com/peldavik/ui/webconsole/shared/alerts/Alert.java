/*
 * Holds one alert: rule and alert identifiers, severity and state as strings, two timestamps, a
 * message, a suggested action and a qualifier map. Only the constructors set fields. getQualifiers
 * returns the stored map itself, so any change made through it changes this alert.
 */
package com.peldavik.ui.webconsole.shared.alerts;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A firing (or silenced) alert of an alert rule, for one entity. The qualifiers name that entity
 * (device_id, volume_uuid, ... as the API's alert qualifiers); silencing and acknowledging send
 * them back.
 */
public class Alert implements Serializable {
  private static final long serialVersionUID = 1L;

  private String ruleIdentifier;
  private String alertIdentifier;
  private String severity;
  private String state;
  private long firingSinceTimestampS;
  private long silencedUntilTimestampS;
  private String message;
  private String suggestedAction;
  /**
   * The empty default survives only the no-argument constructor; the other constructor stores
   * whatever map it is given, null included.
   */
  private HashMap<String, String> qualifiers = new HashMap<>();

  /**
   * Fields keep their defaults here: null strings, zero timestamps and an empty qualifier map.
   */
  @Deprecated
  Alert() {
  }

  public Alert(String ruleIdentifier, String alertIdentifier, String severity, String state,
      long firingSinceTimestampS, long silencedUntilTimestampS, String message,
      String suggestedAction, HashMap<String, String> qualifiers) {
    this.ruleIdentifier = ruleIdentifier;
    this.alertIdentifier = alertIdentifier;
    this.severity = severity;
    this.state = state;
    this.firingSinceTimestampS = firingSinceTimestampS;
    this.silencedUntilTimestampS = silencedUntilTimestampS;
    this.message = message;
    this.suggestedAction = suggestedAction;
    this.qualifiers = qualifiers;
  }

  public String getRuleIdentifier() {
    return ruleIdentifier;
  }

  public String getAlertIdentifier() {
    return alertIdentifier;
  }

  public String getSeverity() {
    return severity;
  }

  public String getState() {
    return state;
  }

  public long getFiringSinceTimestampS() {
    return firingSinceTimestampS;
  }

  public long getSilencedUntilTimestampS() {
    return silencedUntilTimestampS;
  }

  public String getMessage() {
    return message;
  }

  public String getSuggestedAction() {
    return suggestedAction;
  }

  public HashMap<String, String> getQualifiers() {
    return qualifiers;
  }
}
