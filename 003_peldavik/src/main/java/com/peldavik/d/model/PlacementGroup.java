package com.peldavik.d.model;

import com.google.protobuf.TextFormat;
import com.peldavik.proto.POLICIESDATAMODEL;
import com.peldavik.proto.POLICIESDATAMODEL$PolicyRule;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;

/**
 * Multiple device sets for different placement policies may contain exactly the same devices - no
 * file can therefore differentiate them as they would have the exact same demands for any file that
 * could use these tags. A Placement Group is a class of Device Sets that contain the same devices
 * and therefore have the same placement constraints.
 */
public class PlacementGroup {
  /**
   * Kept sorted by the tag set comparator after each addition, so index 0 is always the primary
   * tag set.
   */
  final List<SortedSet<String>> tagSets;
  /**
   * The set passed to the constructor is stored as given, and addEquivalentTags adds the rules of
   * equivalent tag sets into it.
   */
  final Set<POLICIESDATAMODEL$PolicyRule> policyRules;
  /**
   * The same BitSet instance that the caller built during matching. It is not a copy.
   */
  final BitSet devices;
  /**
   * TreeMap keyed by the enum, so states iterate in declaration order.
   */
  public final Map<PlacementState, DeviceUsage> usageByState;
  final DeviceUsage totalUsage;

  PlacementGroup(
      SortedSet<String> tags, Set<POLICIESDATAMODEL$PolicyRule> policyRules, BitSet devices) {
    this.tagSets = new ArrayList<>();
    tagSets.add(tags);
    this.policyRules = policyRules;
    this.devices = devices;
    usageByState = new TreeMap<>();
    totalUsage = new DeviceUsage();
  }

  void addEquivalentTags(SortedSet<String> tags, Set<POLICIESDATAMODEL$PolicyRule> policyRules) {
    tagSets.add(tags);
    // Re-sorting after every add can move the new set to index 0 and change the primary tags.
    tagSets.sort(PlacementHealth.tagSetComparator);
    this.policyRules.addAll(policyRules);
  }

  /** @return the first tag set in the order of PlacementHealth.tagSetComparator. */
  public SortedSet<String> getPrimaryTags() {
    return tagSets.get(0);
  }

  /**
   * @return all equivalent tag sets that can be used for managing data placed on these devices.
   */
  public List<SortedSet<String>> getTagSets() {
    return tagSets;
  }

  /**
   * Set of BitSet positions correspond to device ids with devices that are also in usages of this
   * object.
   */
  public BitSet getDevices() {
    return devices;
  }

  public Set<POLICIESDATAMODEL$PolicyRule> getPolicyRules() {
    return policyRules;
  }

  @Override
  public String toString() {
    // The first line shows the primary tag set.
    String result = tagSets.get(0) + ":\n";
    result += "  Equivalent tags: " + tagSets + "\n";
    result += "  Total (without DECOMMISSIONED): " + totalUsage + "\n";
    result += "    " + devices + "\n";
    result += "  ONLINE available: " + usageByState.get(PlacementState.ONLINE_AVAILABLE) + "\n";
    result += "  ONLINE unavailable: " + usageByState.get(PlacementState.ONLINE_UNAVAILABLE) + "\n";
    result +=
        "  OFFLINE/DRAIN/REGENERATE: "
            + usageByState.get(PlacementState.UNUSABLE_FOR_PLACEMENT)
            + "\n";
    result += "  Policy rules:\n";
    for (POLICIESDATAMODEL$PolicyRule rule : policyRules) {
      result += "    " + TextFormat.shortDebugString(rule) + "\n";
    }
    return result;
  }
}
