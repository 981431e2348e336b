/*
 * Balances virtual IP leases across the active NFS gateways and pushes each affected gateway its
 * current lease list. A refresh counts valid leases per owner and derives a fair share of ceil(all
 * leases / active gateways). It then revokes leases from owners above the share, or whose affinity
 * gateway is another active one. Next it gives each invalid lease to its active affinity gateway,
 * or else to the first gateway below the share, scheduling expiry through VirtualIpService. Both
 * steps mutate the same per-owner counts, so revocation must run before assignment.
 */
package com.peldavik.registry.service;

import com.peldavik.common.stream.LeaseMessageEncoder;
import com.peldavik.common.stream.LeaseNotifier;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.VIRTUALIP$StreamVirtualIpLeasesResponse;
import com.peldavik.proto.VIRTUALIP$StreamVirtualIpLeasesResponse$Builder;
import com.peldavik.proto.VIRTUALIP$StreamVirtualIpLeasesResponse$VirtualIp;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.dao.LeaseDatabase;
import com.peldavik.registry.database.dao.VirtualIpLease;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VirtualIpAssigner {
  private final LeaseDatabase database;
  private final LeaseNotifier sender;
  private final LeaseMessageEncoder messageEncoder;
  private final VirtualIpService service;
  /**
   * Gateway to last message id sent; a plain HashMap, reached in the shown callers only under the
   * VirtualIpService monitor.
   */
  private final Map<String, Long> lastSentMessageIds;

  public VirtualIpAssigner(
      VirtualIpService service,
      LeaseDatabase database,
      LeaseNotifier sender,
      LeaseMessageEncoder messageEncoder) {
    this.service = service;
    this.database = database;
    this.sender = sender;
    this.messageEncoder = messageEncoder;
    this.lastSentMessageIds = new HashMap<>();
  }

  // Returns list of revoked leases (by owner)
  private Map<String, List<String>> revokeExcessLeases(
      List<VirtualIpLease> svips,
      Set<String> activeServices,
      Map<String, Long> serviceLeaseCount,
      long leaseCount) {
    Map<String, List<String>> revocationsByOwner = new HashMap<>();
    for (VirtualIpLease lease : svips) {
      assert !lease.isInvalid();
      // Counts shrink as leases are revoked, so an owner holding 5 with share 3 loses its first
      // two leases in list order (5>3, 4>3) and keeps the third (3>3 is false).
      boolean balanceRevoke = serviceLeaseCount.getOrDefault(lease.getOwner(), 0L) > leaseCount;
      // Affinity revokes only when the lease is pinned to a different gateway that is currently
      // active.
      boolean affinityRevoke = lease.hasServiceUuidAffinity()
          && !lease.getServiceUuidAffinity().equals(lease.getOwner())
          && activeServices.contains(lease.getServiceUuidAffinity());

      if (balanceRevoke || affinityRevoke) {
        Logging.logMessage(Logging.LEVEL_INFO, this,
            "Revoking lease for virtual IP %s from NFS gateway %s, reason: %s",
            lease.getIp(), lease.getOwner(),
            affinityRevoke ? "affinity" : "balance");
        // Each owner's list is created on its first revocation.
        revocationsByOwner.putIfAbsent(lease.getOwner(), new LinkedList<>());
        revocationsByOwner.get(lease.getOwner()).add(lease.getIp());

        // Decrement the owner's lease count
        serviceLeaseCount.merge(lease.getOwner(), -1L, Long::sum);
      }
    }
    return revocationsByOwner;
  }

  // Returns list of assigned leases (by owner)
  private Map<String, List<String>> assignLeases(
      List<VirtualIpLease> svips,
      Set<String> activeServices,
      Map<String, Long> serviceLeaseCount,
      long leaseCount) {
    Map<String, List<String>> assignmentsByOwner = new HashMap<>();
    for (VirtualIpLease lease : svips) {
      assert lease.isInvalid();
      String assignee = null;
      // Affinity wins regardless of the target's count, so an affinity gateway may end above the
      // fair share.
      boolean hasAffinity = lease.hasServiceUuidAffinity() && activeServices.contains(lease.getServiceUuidAffinity());
      if (hasAffinity) {
        assignee = lease.getServiceUuidAffinity();
      } else {
        // choose the first gateway below the fair share
        for (String usableNfsd : activeServices) {
          // Set iteration order picks the winner; e.g. share 2 with A=2, B=1 skips A and assigns
          // to B, raising B to 2.
          if (serviceLeaseCount.getOrDefault(usableNfsd, 0L) >= leaseCount) {
            continue;
          }
          assignee = usableNfsd;
          break;
        }
      }
      assert assignee != null;
      Logging.logMessage(Logging.LEVEL_INFO, this,
          "Assign virtual IP %s to NFS gateway %s, reason: %s",
          lease.getIp(), assignee, hasAffinity ? "affinity" : "balance");

      // Increment the assignee's lease count
      serviceLeaseCount.merge(assignee, 1L, Long::sum);

      // record assignment
      assignmentsByOwner.putIfAbsent(assignee, new LinkedList<>());
      assignmentsByOwner.get(assignee).add(lease.getIp());
    }
    return assignmentsByOwner;
  }

  /**
   * Runs one full rebalance inside the caller's transaction and sends updates only to gateways
   * whose leases changed, plus the requester if given.
   */
  private void pushLeaseUpdates(
      String nfsdToUpdate, long now, Set<String> activeServices, DatabaseTransaction txn) {
    // no one want svips if no one is there
    if (activeServices.size() == 0) {
      return;
    }

    // Counts below include owners absent from activeServices, so their leases still count toward
    // the totals.
    List<VirtualIpLease> ownedSvips = database.listValidLeases(now, txn);
    Map<String, Long> servicesLeaseCount = new HashMap<>();
    for (VirtualIpLease svip : ownedSvips) {
      servicesLeaseCount.merge(svip.getOwner(), 1L, Long::sum);
    }

    Set<String> servicesToUpdate = new HashSet<>();
    // A requesting gateway always receives a message, even when nothing changed for it.
    if (nfsdToUpdate != null) {
      servicesToUpdate.add(nfsdToUpdate);
    }

    // Available SVIPs may need a new owner
    List<VirtualIpLease> availableSvips = database.listInvalidLeases(now, txn);

    // The double division avoids integer truncation; e.g. 3 available and 4 owned over 3 gateways
    // gives ceil(7/3) = 3.
    long leaseCount =
        (long) Math.ceil((double) (availableSvips.size() + ownedSvips.size())
            / activeServices.size());

    // Revocation only adjusts the counts and this map; nothing is released in the database here.
    Map<String, List<String>> revocationsByOwner =
        revokeExcessLeases(ownedSvips, activeServices, servicesLeaseCount, leaseCount);
    for (Map.Entry<String, List<String>> expiredLeases : revocationsByOwner.entrySet()) {
      servicesToUpdate.add(expiredLeases.getKey());
    }

    Map<String, List<String>> assignmentsByOwner =
        assignLeases(availableSvips, activeServices, servicesLeaseCount, leaseCount);
    for (Map.Entry<String, List<String>> assignedLeases : assignmentsByOwner.entrySet()) {
      servicesToUpdate.add(assignedLeases.getKey());
      for (String assignedIp : assignedLeases.getValue()) {
        // scheduleLeaseExpiry acquires the lease for the assignee in the database and queues its
        // timeout check.
        service.scheduleLeaseExpiry(assignedIp, assignedLeases.getKey(), now, txn);
      }
    }

    // build lease stream response to services
    List<VirtualIpLease> allLeases = database.listAllLeases(now, txn);
    for (String nfsd : servicesToUpdate) {
      VIRTUALIP$StreamVirtualIpLeasesResponse$Builder response =
          VIRTUALIP$StreamVirtualIpLeasesResponse.newBuilder();
      List<String> revokedSvips = revocationsByOwner.get(nfsd);
      for (VirtualIpLease lease : allLeases) {
        if (!lease.isFreeOrOwnedBy(nfsd)) {
          continue;
        }
        // Leases with no positive validity time are left out of the message.
        if (lease.getValidUntilMs() <= 0) {
          continue;
        }
        // Revoked IPs are still owned in the database, so they are filtered out here instead.
        if (revokedSvips != null && revokedSvips.contains(lease.getIp())) {
          continue;
        }
        response.addVirtualIps(VIRTUALIP$StreamVirtualIpLeasesResponse$VirtualIp.newBuilder()
                                   .setIp(lease.getIp())
                                   .setInterfaceName(lease.getInterfaceName())
                                   .setSubnetMaskLength((int) lease.getSubnetMaskLength())
                                   .setValidUntilMs(lease.getValidUntilMs()));
      }
      // The message id is the refresh time in ms; renewVirtualIps accepts renewals only when the
      // gateway echoes this value.
      lastSentMessageIds.put(nfsd, now);
      response.setMessageId(Long.toString(now));
      sender.send(nfsd, messageEncoder.encode(response.build()));
    }
  }

  /**
   * Behaves exactly like refreshAllLeases: no requester is forced into the update set.
   */
  public void refreshLeases(long now, Set<String> activeServices, DatabaseTransaction txn) {
    pushLeaseUpdates(null, now, activeServices, txn);
  }

  public void refreshLeasesFor(
      String requestingNfsd, long now, Set<String> activeServices, DatabaseTransaction txn) {
    pushLeaseUpdates(requestingNfsd, now, activeServices, txn);
  }

  public void refreshAllLeases(long now, Set<String> activeServices, DatabaseTransaction txn) {
    pushLeaseUpdates(null, now, activeServices, txn);
  }

  public String getLastSentMessageId(String nfsd) {
    Long lastSent = lastSentMessageIds.get(nfsd);
    // Null when nothing was ever sent to this gateway, which makes VirtualIpService skip its
    // renewal.
    return (lastSent != null) ? Long.toString(lastSent) : null;
  }
}
