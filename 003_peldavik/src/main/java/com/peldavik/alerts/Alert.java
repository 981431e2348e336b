package com.peldavik.alerts;

import com.peldavik.monitoring.alerts.AlertSeverity;
import com.peldavik.proto.AUTOMATION$AlertState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The alert of one rule (and qualifier): the entities its sensor reports, each with the time it
 * was first reported. An entity counts as affected once it has been reported for the rule's
 * alert-after time; the alert fires while it has affected entities.
 */
public class Alert {
  private final String ruleIdentifier;
  private final String alertIdentifier;
  private AlertSeverity severity;
  private long alertAfterMs;
  private final Map<Map<String, String>, Long> firstReportedMs = new LinkedHashMap<>();
  /** Silenced until then (ms); 0 when not silenced. */
  private long silencedUntilMs;
  private boolean acknowledged;

  Alert(String ruleIdentifier, String alertIdentifier) {
    this.ruleIdentifier = ruleIdentifier;
    this.alertIdentifier = alertIdentifier;
  }

  /** Takes the entities reported now: new ones start waiting, missing ones are cleared. */
  synchronized void update(AlertSeverity severity, long alertAfterMs, List<Map<String, String>> entities, long nowMs) {
    this.severity = severity;
    this.alertAfterMs = alertAfterMs;
    firstReportedMs.keySet().retainAll(entities);
    for (Map<String, String> entity : entities) {
      firstReportedMs.putIfAbsent(entity, nowMs);
    }
  }

  boolean isEmpty() {
    return firstReportedMs.isEmpty();
  }

  boolean isFiring(long nowMs) {
    return firingSinceMs(nowMs) >= 0;
  }

  /** When the first entity became affected; -1 while none is. */
  long firingSinceMs(long nowMs) {
    long since = -1;
    for (long reported : firstReportedMs.values()) {
      long affectedAt = reported + alertAfterMs;
      if (affectedAt <= nowMs && (since < 0 || affectedAt < since)) {
        since = affectedAt;
      }
    }
    return since;
  }

  public String getRuleIdentifier() {
    return ruleIdentifier;
  }

  public String getAlertIdentifier() {
    return alertIdentifier;
  }

  public AlertSeverity getSeverity() {
    return severity;
  }

  /** SILENCED while acknowledged or within its silence time, else FIRING. */
  public synchronized AUTOMATION$AlertState getAlertState() {
    return acknowledged || silencedUntilMs > System.currentTimeMillis()
        ? AUTOMATION$AlertState.SILENCED : AUTOMATION$AlertState.FIRING;
  }

  /** Acknowledged alerts stay silent until they clear. */
  public synchronized boolean isAcknowledged() {
    return acknowledged;
  }

  /** The end of the silence time (ms), 0 when not silenced. */
  public synchronized long getSilencedUntilMs() {
    return silencedUntilMs;
  }

  synchronized void silence(long untilMs) {
    silencedUntilMs = untilMs;
  }

  synchronized void acknowledge() {
    acknowledged = true;
  }

  /** How long the alert has been firing, 0 when it is not. */
  public synchronized long getDurationSeconds() {
    long now = System.currentTimeMillis();
    long since = firingSinceMs(now);
    return since < 0 ? 0 : (now - since) / 1000;
  }

  /** The affected entities' labels; with pending also those still waiting for alert-after. */
  public synchronized List<Map<String, String>> getAffectedEntities(boolean pending) {
    long now = System.currentTimeMillis();
    List<Map<String, String>> entities = new ArrayList<>();
    for (Map.Entry<Map<String, String>, Long> entity : firstReportedMs.entrySet()) {
      if (pending || entity.getValue() + alertAfterMs <= now) {
        entities.add(entity.getKey());
      }
    }
    return entities;
  }
}
