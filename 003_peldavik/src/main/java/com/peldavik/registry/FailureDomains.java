/*
 * Keeps a map from service UUID to that service's failure domain list and rebuilds it
 * periodically, matching each registered service's network addresses against the configured
 * domains' IP lists and networks. scheduleRefresh registers the object with a scheduler. Each run
 * reads the configuration and the registrations, builds a new map with buildFailureDomainMap and
 * swaps it into the volatile field in one assignment. lookupFailureDomains and getValues read that
 * field. For a service with no entry they answer with a single MACHINE domain named after the
 * service's id. Until the first successful run the map is empty, so every lookup gets that
 * fallback.
 */
package com.peldavik.registry;

import com.google.protobuf.ByteString;
import com.peldavik.constants.TimeConstant;
import com.peldavik.d.model.TagValueSource;
import com.peldavik.network.AddressParser;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.PeriodicScheduler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRDATAMODEL$NetworkEndpoint;
import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistration;
import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistration$ServiceType;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.DIRREGISTRY$FailureDomainInfo;
import com.peldavik.proto.DIRREGISTRY$FailureDomainInfo$Builder;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.GLOBALCONFIGURATION$FailureDomain;
import com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainConfiguration;
import com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainType;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.database.Table;
import com.peldavik.registry.database.dao.ServiceDatabase;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static java.util.Collections.singletonList;
import static java.util.Collections.unmodifiableList;

public class FailureDomains implements TagValueSource, Runnable {

  /**
   * Placeholder name for a domain type that no configured domain matched. Configured domains that
   * carry this name are skipped, so the name stays reserved.
   */
  public static final ByteString NONE_NAME = ByteString.copyFromUtf8("none");

  /**
   * The first refresh runs 10 seconds after scheduling and later ones every 60 seconds (PERIOD);
   * both are passed to the scheduler in milliseconds.
   */
  static final TimeConstant INITIAL_DELAY = new TimeConstant("failureDomain.initialDelay", 10, TimeUnit.SECONDS);
  static final TimeConstant PERIOD = new TimeConstant("failureDomain.period", 60, TimeUnit.SECONDS);

  private final Table configStore;
  private final ServiceDatabase registrationStore;

  /**
   * Replaced as a whole by run and not modified after it is published, so readers see either the
   * old or the new complete map without locking.
   */
  private volatile Map<String, List<DIRREGISTRY$FailureDomainInfo>> failureDomainsByService;

  /**
   * Only registrations of these three service types get resolved failure domains; any other
   * service gets the MACHINE-only default on lookup.
   */
  private final static Set SERVICE_TYPES = Collections.unmodifiableSet(EnumSet.of(
          DIRDATAMODEL$NetworkServiceRegistration$ServiceType.DIRECTORY_SERVICE,
          DIRDATAMODEL$NetworkServiceRegistration$ServiceType.METADATA_SERVICE,
          DIRDATAMODEL$NetworkServiceRegistration$ServiceType.STORAGE_SERVICE));

  public FailureDomains(Table configStore, ServiceDatabase registrationStore) {
    this.configStore = configStore;
    this.registrationStore = registrationStore;
    // Empty until the first successful refresh.
    failureDomainsByService = Collections.emptyMap();
  }

  public void scheduleRefresh(PeriodicScheduler scheduler) {
    scheduler.schedule(this, INITIAL_DELAY.getInMs(), PERIOD.getInMs());
  }

  @Override
  public void run() {
    try {
      configStore.checkAvailable();
      GLOBALCONFIGURATION$FailureDomainConfiguration configuration =
              (GLOBALCONFIGURATION$FailureDomainConfiguration) configStore.get("ALL");
      List<DIRDATAMODEL$NetworkServiceRegistration> registrations =
              registrationStore.getRegistrations(SERVICE_TYPES);

      // Assigned only after both reads and the build have succeeded, so any exception leaves the
      // previous map in place.
      failureDomainsByService = buildFailureDomainMap(configuration, registrations);
    } catch (ErrorResponseException e) {
      // Only internal server errors are logged. Other error responses are dropped quietly, and the
      // old map is kept until the next period.
      if (e.getErrorType() == RPC$ErrorType.INTERNAL_SERVER_ERROR) {
        Logging.logError(Logging.LEVEL_ERROR, this, e);
      }
    } catch (Throwable t) {
      // Catching Throwable keeps any unexpected failure from propagating out of run to the
      // scheduler.
      Logging.logError(Logging.LEVEL_ERROR, this, t);
    }
  }

  /**
   * For each service the list holds one entry per FailureDomainType, in values() order. The get
   * and set calls below index it by getNumber(), so they rely on each type's number matching its
   * position.
   */
  static Map<String, List<DIRREGISTRY$FailureDomainInfo>> buildFailureDomainMap(
          GLOBALCONFIGURATION$FailureDomainConfiguration configuration,
          List<DIRDATAMODEL$NetworkServiceRegistration> registrations) {
    // With no configured domains the map is empty, so every service gets the MACHINE-only default
    // from the lookup methods.
    if (configuration == null || configuration.getDomainList().isEmpty()) {
      return Collections.emptyMap();
    }

    Map<String, List<DIRREGISTRY$FailureDomainInfo>> failureDomainsByService = new HashMap<>();

    for (DIRDATAMODEL$NetworkServiceRegistration registration : registrations) {
      // A registration without a UUID has no key and is left out.
      if (registration.getUuidBytes().isEmpty()) {
        continue;
      }

      // resolve failure domains for specific service
      // start with failure domains with MACHINE as each service is per default member of MACHINE
      List<DIRREGISTRY$FailureDomainInfo> serviceFailureDomains = new ArrayList<>();
      for(GLOBALCONFIGURATION$FailureDomainType domainType : GLOBALCONFIGURATION$FailureDomainType.values()) {
        DIRREGISTRY$FailureDomainInfo$Builder domain = DIRREGISTRY$FailureDomainInfo.newBuilder().setDomainType(domainType);
        if (domainType == GLOBALCONFIGURATION$FailureDomainType.MACHINE) {
          domain.setNameBytes(registration.getUuidBytes());
        } else {
          domain.setNameBytes(NONE_NAME);
        }

        serviceFailureDomains.add(domain.build());
      }

      // Highest domain type number matched by a configured domain. It stays 0 when nothing
      // matched, and then the fill-in loop below does not run.
      int maxDomain = 0;
      for (GLOBALCONFIGURATION$FailureDomain failureDomain : configuration.getDomainList()) {
        if (failureDomain.getDomainType() == GLOBALCONFIGURATION$FailureDomainType.MACHINE) {
          // MACHINE failure domain is built-in and cannot be overriden
          continue;
        }

        if (failureDomain.getNameBytes().equals(NONE_NAME)) {
          // special value is reserved
          continue;
        }

        // The first matching endpoint sets the name. A later configured domain of the same type
        // that also matches overwrites it, so the last match in the configuration wins.
        for (DIRDATAMODEL$NetworkEndpoint networkEndpoint : registration.getNetworkAddressesList()) {
          if (!matchesDomain(failureDomain, networkEndpoint)) {
            // check next network endpoint
            continue;
          }

          // add failure domain to resolved list
          int domainTypeNr = failureDomain.getDomainType().getNumber();
          DIRREGISTRY$FailureDomainInfo info = serviceFailureDomains.get(domainTypeNr).toBuilder().setNameBytes(failureDomain.getNameBytes()).build();
          maxDomain = Math.max(maxDomain, domainTypeNr);
          serviceFailureDomains.set(domainTypeNr, info);
          break;
        }
      }

      // Walks from the highest matched type down to index 1; index 0 is never changed here. Each
      // unmatched entry below a matched one takes the name of the nearest matched entry above it
      // plus "_" plus its own type. Example: maxDomain 3, entry 3 named dc1, entries 2 and 1 none.
      // Entry 2 becomes dc1_ plus type 2's name, and entry 1 becomes dc1_ plus type 1's name,
      // because last is not moved to filled entries.
      DIRREGISTRY$FailureDomainInfo last = null;
      for (int i = maxDomain; i > 0; i--) {
        if (last != null && serviceFailureDomains.get(i).getNameBytes().equals(NONE_NAME)) {
          assert (serviceFailureDomains.get(i).getNameBytes().equals(NONE_NAME));
          // set name to last name + _ + domain type
          serviceFailureDomains.set(i, serviceFailureDomains.get(i).toBuilder().setName(
                  last.getName() + "_" + serviceFailureDomains.get(i).getDomainType()).build());
        } else {
          // Reached when last is still unset, which happens first at maxDomain (a matched entry),
          // or at a matched entry further down.
          assert (!serviceFailureDomains.get(i).getNameBytes().equals(NONE_NAME));
          last = serviceFailureDomains.get(i);
        }
      }

      // A later registration with the same UUID replaces the list of an earlier one.
      failureDomainsByService.put(registration.getUuid(), serviceFailureDomains);
    }

    return failureDomainsByService;
  }

  /**
   * Tries an exact string match against the domain's IP list first. Only then does it resolve the
   * endpoint address and test it against each configured network.
   */
  static boolean matchesDomain(GLOBALCONFIGURATION$FailureDomain failureDomain,
                               DIRDATAMODEL$NetworkEndpoint endpoint) {
    // check if network endpoint matches failure domain
    if (failureDomain.getIpList().contains(endpoint.getIpAddress())) {
      return true;
    }
    try {
      // getByName takes a literal IP address as it is but may do a name lookup for a host name.
      InetAddress address = InetAddress.getByName(endpoint.getIpAddress());
      for (String network : failureDomain.getNetworkList()) {
        if (AddressParser.parse(network).contains(address)) {
          return true;
        }
      }
      return false;
    } catch (ErrorResponseException | UnknownHostException e) {
      Logging.logMessage(Logging.LEVEL_ERROR, FailureDomains.class, "Could not parse failure domain network: %s",
              e.getMessage());
      return false;
    }
  }

  /**
   * Returns the stored list itself rather than a copy, or a new single MACHINE entry named after
   * id when the service has no entry. The assert only fires when assertions are enabled.
   */
  public Iterable<DIRREGISTRY$FailureDomainInfo> lookupFailureDomains(String id) {
    assert !id.isEmpty() : "cannot determine failure domains without service identifier";

    Iterable<DIRREGISTRY$FailureDomainInfo> domains = failureDomainsByService.get(id);
    if (domains == null) {
      // No additional failure domains configured for this service. Return the default which is
      // MACHINE.
      domains = singletonList(
              DIRREGISTRY$FailureDomainInfo.newBuilder().setDomainType(GLOBALCONFIGURATION$FailureDomainType.MACHINE).setName(id).build());
    }
    return domains;
  }

  @Override
  public List<DIRREGISTRY$FailureDomainInfo> getValues(final String serviceUuid) {
    assert !serviceUuid.isEmpty() : "cannot determine failure domains without service identifier";
    Collection<DIRREGISTRY$FailureDomainInfo> domains = failureDomainsByService.get(serviceUuid);
    if (domains == null) {
      // No additional failure domains configured for this service. Return the default which is
      // MACHINE.
      return singletonList(
              DIRREGISTRY$FailureDomainInfo.newBuilder().setDomainType(GLOBALCONFIGURATION$FailureDomainType.MACHINE).setName(serviceUuid).build());
    }
    // Unlike lookupFailureDomains, this returns an unmodifiable copy, so callers cannot change the
    // list held in the shared map.
    return unmodifiableList(new ArrayList<>(domains));
  }
}
