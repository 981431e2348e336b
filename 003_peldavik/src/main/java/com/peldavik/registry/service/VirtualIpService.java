package com.peldavik.registry.service;

import com.google.common.base.Preconditions;
import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.common.stream.LeaseMessageEncoder;
import com.peldavik.common.stream.LeaseNotifier;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.concurrent.TimerWheel;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.VIRTUALIP$RenewVirtualIpRequest;
import com.peldavik.proto.VIRTUALIP$RenewVirtualIpResponse;
import com.peldavik.proto.VIRTUALIP$RenewVirtualIpResponse$State;
import com.peldavik.proto.VIRTUALIP$RenewVirtualIpsRequest;
import com.peldavik.proto.VIRTUALIP$RenewVirtualIpsResponse;
import com.peldavik.proto.VIRTUALIP$StreamVirtualIpLeasesRequest;
import com.peldavik.proto.VIRTUALIP$StreamVirtualIpLeasesResponse;
import com.peldavik.proto.VIRTUALIPServiceSkeleton;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.dao.LeaseDatabase;
import com.peldavik.registry.database.dao.VirtualIpLease;
import com.peldavik.rpc.RpcCall;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Assigns virtual IP addresses to NFS gateways.
 *
 * <p>NFS gateways obtain leases for virtual IPs. A lease is valid for a specific amount of time
 * and needs to be continuously renewed. The NFS gateways stream the virtual IP lease changes.
 *
 * <p>Lease timeouts are tracked in a timer wheel which is advanced by a scheduled task; when a
 * lease has timed out, the leases are redistributed among the active gateways.
 */
public class VirtualIpService extends VIRTUALIPServiceSkeleton implements DatabaseListener {
  // Tick interval of the lease timeout timer.
  private static final TimeConstant timerInterval =
      new TimeConstant("registry.virtualIp.timerInterval", 1000, TimeUnit.MILLISECONDS);
  private final LeaseNotifier leaseNotifier;
  private final LeaseMessageEncoder leaseStream;

  // Timeout wheel to check lease validity
  private final TimerWheel timeoutWheel;
  private final LeaseDatabase database;
  private final ScheduledExecutorService scheduler;
  private final VirtualIpAssigner assigner;

  /**
   * Time of the last subscription or renewal per gateway. Entries older than the lease timeout are
   * dropped in activeGateways.
   */
  private final Map<String, Long> gatewayLastSeen;

  /**
   * Non-null while a tick is scheduled. scheduleLeaseExpiry uses null to start the tick chain
   * again.
   */
  private ScheduledFuture timeoutFuture;
  private boolean active;

  public VirtualIpService(
      LeaseDatabase database, ExecutorService executor, ScheduledExecutorService scheduler) {
    this.database = database;
    this.scheduler = scheduler;
    this.timeoutWheel = new TimerWheel((int) timerInterval.getInMs(), 100, 120);
    this.gatewayLastSeen = new HashMap<>();
    leaseNotifier =
        new LeaseNotifier("virtualiplease", executor);
    leaseStream = new VirtualIpLeasesStream(this, VIRTUALIP$StreamVirtualIpLeasesResponse.getDefaultInstance());
    assigner = new VirtualIpAssigner(this, database, leaseNotifier, leaseStream);
  }

  VirtualIpService(
      LeaseDatabase database,
      VirtualIpAssigner assigner,
      LeaseNotifier leaseNotifier,
      LeaseMessageEncoder leaseStream,
      ScheduledExecutorService scheduler) {
    this.database = database;
    this.scheduler = scheduler;
    this.assigner = assigner;
    this.leaseNotifier = leaseNotifier;
    this.leaseStream = leaseStream;
    this.timeoutWheel = new TimerWheel((int) timerInterval.getInMs(), 100, 120);
    this.gatewayLastSeen = new HashMap<>();
  }

  /**
   * After deactivation, scheduleNextTimeout no longer reschedules. Because timeoutFuture is reset,
   * the next scheduleLeaseExpiry restarts ticking.
   */
  @Override
  public synchronized void onActiveChanged(boolean status) {
    // stop leaseNotifier
    if (!status) {
      leaseNotifier.closeAll();
      if (timeoutFuture != null) {
        timeoutFuture.cancel(false);
        timeoutFuture = null;
      }
    }
    active = status;
  }

  /**
   * Each tick schedules the next one, so the chain runs until the service is set inactive.
   */
  final synchronized void scheduleNextTimeout() {
    // Advance the timer wheel to now and schedule the next tick after the returned delay.
    if (!active) {
      return;
    }
    long now = TimeSync.getMillis();
    long nextTimeoutMs = timeoutWheel.advance(now);
    timeoutFuture = scheduler.schedule(new InitTask(this), nextTimeoutMs, TimeUnit.MILLISECONDS);
  }

  /** Renews the lease of a virtual IP for the requesting NFS gateway if it may own it. */
  @Override
  public void renewVirtualIp(VIRTUALIP$RenewVirtualIpRequest request, RpcCall call) {
    ServiceAccessControl.allowOnlyServices(call);
    Preconditions.checkArgument(!request.getVirtualIp().isEmpty(), "Need virtual IP");
    Preconditions.checkArgument(!request.getRequestor().isEmpty(), "Need requestor");
    // validForMs is in milliseconds, so the minimum is 5000 ms.
    Preconditions.checkArgument(request.getValidForMs() >= 5000, "Minimum lease time 5s");
    Preconditions.checkArgument(!request.getLeaseSubject().isEmpty(), "Need subject");
    try (DatabaseTransaction txn = database.beginTransaction()) {
      long now = TimeSync.getMillis();
      VirtualIpLease lease = database.getLease(request.getVirtualIp(), now, txn);
      // Only the current owner can renew. An unowned lease is denied here and is not assigned to
      // the requestor.
      if (lease.isOwnedBy(request.getRequestor())) {
        database.acquireLeaseForSubject(
            request.getVirtualIp(),
            request.getRequestor(),
            request.getValidForMs(),
            request.getLeaseSubject(),
            now,
            txn);
        // The commit comes before the response, so GRANTED is sent only once the renewal is
        // stored.
        txn.commit();
        call.sendResponse(VIRTUALIP$RenewVirtualIpResponse.newBuilder()
                              .setVirtualIpState(VIRTUALIP$RenewVirtualIpResponse$State.GRANTED)
                              .setCurrentOwner(request.getRequestor())
                              .build(), null);
      } else {
        // The transaction closes without a commit. The current owner is empty when the lease is
        // unowned.
        call.sendResponse(
            VIRTUALIP$RenewVirtualIpResponse.newBuilder()
                .setVirtualIpState(VIRTUALIP$RenewVirtualIpResponse$State.DENIED)
                .setCurrentOwner(!lease.isInvalid() ? lease.getOwner() : "")
                .build(), null);
      }
    }
  }

  // Subscription to get notified when a lease changes.
  @Override
  public synchronized void streamVirtualIpLeases(
      VIRTUALIP$StreamVirtualIpLeasesRequest request, RpcCall call) {
    ServiceAccessControl.allowOnlyServices(call);
    Preconditions.checkArgument(
        !request.getRequestorServiceUuid().isEmpty(), "Need requestor");

    try (DatabaseTransaction txn = database.beginTransaction()) {
      // Register for future lease updates first.
      leaseNotifier.subscribe(request.getRequestorServiceUuid(),
                              Collections.singletonList(request.getRequestorServiceUuid()), call, leaseStream, null);
      Logging.logMessage(
          Logging.LEVEL_DEBUG, this,
          "NFS gateway %s has subscribed", request.getRequestorServiceUuid());

      long now = TimeSync.getMillis();
      // Schedule updates for all Vips of this service.
      List<VirtualIpLease> leaseTimeouts =
          database.listLeasesOwnedBy(now, request.getRequestorServiceUuid(), txn);
      // Re-arms timeouts for the leases this gateway already holds.
      for (VirtualIpLease ownedLease : leaseTimeouts) {
        scheduleLeaseExpiry(ownedLease.getIp(), ownedLease.getOwner(), now, txn);
      }
      // The gateway is marked as seen before activeGateways is computed, so the new subscriber
      // takes part in the rebalance.
      gatewayLastSeen.put(request.getRequestorServiceUuid(), now);
      assigner.refreshLeasesFor(request.getRequestorServiceUuid(), now, activeGateways(now), txn);
      txn.commit();
    }
  }

  // Assigns the lease to the owner and schedules a timeout check for it in the timer wheel.
  public synchronized void scheduleLeaseExpiry(String svip, String owner, long now, DatabaseTransaction txn) {
    VirtualIpLease lease = database.acquireLease(svip, owner, now, txn);
    if (timeoutFuture == null) {
      scheduleNextTimeout();
    }
    timeoutWheel.schedule(
        (int) lease.getPotentiallyValidUntilMs(), new VirtualIpLeaseTimeout(this, svip, owner));
  }

  // Renew lease for multiple virtual IP addresses only if the lastProcessedMessageId matches
  // the last message sent to the requestor (not checked on shutdown).
  @Override
  public synchronized void renewVirtualIps(VIRTUALIP$RenewVirtualIpsRequest request, RpcCall call) {
    ServiceAccessControl.allowOnlyServices(call);
    Preconditions.checkArgument(
        !request.getRequestorServiceUuid().isEmpty(), "Need requestor");

    // A renewal from a gateway that has not processed the latest push is answered but not applied,
    // so its leases keep running toward expiry. Shutdown requests skip this check.
    if (!request.getShutdown()) {
      String lastUpdated = assigner.getLastSentMessageId(request.getRequestorServiceUuid());
      if (lastUpdated == null || !lastUpdated.equals(request.getLastProcessedMessageId())) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this,
            "skip renew virtual ips request from %s: lastProcessedMessage: %s, lastSentMessage: %s",
            request.getRequestorServiceUuid(), request.getLastProcessedMessageId(), lastUpdated);
        call.sendResponse(VIRTUALIP$RenewVirtualIpsResponse.getDefaultInstance(), null);
        return;
      }
    }

    try (DatabaseTransaction txn = database.beginTransaction()) {
      long now = TimeSync.getMillis();
      // renew and schedule updates for all vips of this requestor
      List<VirtualIpLease> leases =
          database.listLeasesOwnedBy(now, request.getRequestorServiceUuid(), txn);
      for (VirtualIpLease lease : leases) {
        // Leases the gateway holds but does not list are released.
        if (request.getVirtualIpsList().contains(lease.getIp())) {
          scheduleLeaseExpiry(lease.getIp(), lease.getOwner(), now, txn);
        } else {
          Logging.logMessage(Logging.LEVEL_INFO, this,
              "NFS gateway %s gives back lease for virtual IP %s%s",
              request.getRequestorServiceUuid(), lease.getIp(),
              (request.getShutdown()) ? " due to shutdown" : "");
          database.releaseLease(lease.getIp(), txn);
        }
      }

      if (request.getShutdown()) {
        Logging.logMessage(
            Logging.LEVEL_DEBUG, this,
            "NFS gateway %s shutdowns", request.getRequestorServiceUuid());
        // The gateway is removed so it gets nothing in the rebalance that hands out its released
        // leases.
        gatewayLastSeen.remove(request.getRequestorServiceUuid());
        assigner.refreshAllLeases(now, activeGateways(now), txn);
      } else {
        gatewayLastSeen.put(request.getRequestorServiceUuid(), now);
        assigner.refreshLeasesFor(
            request.getRequestorServiceUuid(), now, activeGateways(now), txn);
      }
      txn.commit();
    }
    call.sendResponse(VIRTUALIP$RenewVirtualIpsResponse.getDefaultInstance(), null);
  }

  private synchronized Set<String> activeGateways(long now) {
    // Drops gateways not heard from within the lease timeout. A copy is returned so later updates
    // to gatewayLastSeen do not change the caller's set.
    gatewayLastSeen.entrySet().removeIf(e -> e.getValue() + LeaseDatabase.leaseTimeout.getInMs() < now);
    return new HashSet<>(gatewayLastSeen.keySet());
  }

  // Check if a lease has timed out and redistribute the leases in that case.
  // lastServiceUuid is used for logging only.
  final synchronized void expireLease(String svip, long timeNow, String lastServiceUuid) {
    try (DatabaseTransaction txn = database.beginTransaction()) {
      VirtualIpLease lease = database.getLease(svip, timeNow, txn);
      if (!lease.isInvalid()) {
        // Lease was renewed but stray timeout is still in queue.
        return;
      }
      Logging.logMessage(
          Logging.LEVEL_INFO, this,
          "lease for virtual IP %s owned by NFS gateway %s timed out", svip, lastServiceUuid);

      assigner.refreshLeases(timeNow, activeGateways(timeNow), txn);
      txn.commit();
    }
  }
}
