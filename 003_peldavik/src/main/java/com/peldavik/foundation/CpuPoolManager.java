/*
 * Splits the CPUs this process may run on into named pools and a set for socket IO threads, using
 * one instance built at class load from the available CPU set and the machine topology. When
 * pinning is active, the constructor may first hold back CPU ids 0 through threads-per-core minus
 * one, and each registerPool call then takes the lowest still-unreserved ids and shrinks the
 * unreserved set. socketWorkerCpus computes its set once, on the first call, from the NIC-local
 * CPUs or from the unreserved set at that moment, so pools registered later do not change it. When
 * pinning is off, every query falls back to all CPUs and registration does nothing. The public
 * methods that touch mutable state are synchronized on the instance.
 */
package com.peldavik.foundation;

import com.google.common.primitives.Ints;
import com.peldavik.bridge.CpuPinning;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.StringConstant;
import com.peldavik.network.AddressParser;
import com.peldavik.network.LocalAddressResolver;
import com.peldavik.foundation.logging.Logging;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class CpuPoolManager {

  public final static String LOW_LATENCY = "lowlatency";

  /**
   * Pinning counts as enabled only when this flag is on and at least minCpuCountForPinning CPUs (8
   * by default) are available; see isEnabled.
   */
  private static final BooleanConstant pinningEnabled = new BooleanConstant("cpuPinning.enable", true);
  private static final IntegerConstant minCpuCountForPinning = new IntegerConstant("cpuPinning.minCpuCountForPinning", 8);
  /**
   * nicLocalCpus uses an interface with this name when its scan reaches it, but an interface
   * earlier in the enumeration that carries the default gateway route is picked first.
   */
  private static final StringConstant pinSocketInterface = new StringConstant("cpuPinning.pinSocketThreadsToInterface", "");
  private static final BooleanConstant onlyPhysicalCoresForSocketWorkers = new BooleanConstant("cpuPinning.onlyUsePhysicalCoresForSocketWorkers", true);
  /**
   * When on, the constructor reserves CPU ids 0 up to threads-per-core minus one before any pool
   * is registered.
   */
  private static final BooleanConstant noPoolsOnCore0 = new BooleanConstant("cpuPinning.noPoolsOnCore0", true);

  /**
   * Built during class initialization, so the topology is read and logged as soon as the class is
   * first used.
   */
  private static final CpuPoolManager INSTANCE = new CpuPoolManager(CpuPinning.getAvailableCoreSet(), CpuUtils.getCpuTopology());

  private final CpuTopology topology;
  /**
   * The full CPU set exactly as passed in; the unreserved set and the fallbacks are derived from
   * it.
   */
  private final SortedSet<Integer> cpus;
  /**
   * Ids held back for the kernel or taken by pools; the set only grows.
   */
  private final Set<Integer> reservedCores;
  private final Map<String, Set<Integer>> pools;

  /**
   * Always equals cpus minus reservedCores, and is replaced after each successful registration.
   */
  private SortedSet<Integer> availableCpus;
  /**
   * Stays null until the first socketWorkerCpus call with pinning enabled, then is cached for
   * good.
   */
  private SortedSet<Integer> socketCpus;

  CpuPoolManager(SortedSet<Integer> availableCpus, CpuTopology topology) {
    this.cpus = availableCpus;
    // Copied so that removals leave the caller's set, still held in cpus, untouched.
    this.availableCpus = new TreeSet<>(availableCpus);
    this.reservedCores = new HashSet<>();
    this.pools = new HashMap<>();
    this.topology = topology;
    Logging.logMessage(Logging.LEVEL_INFO, this, "Running on a %s with %d sockets, %d physical cores per socket (%d total physical cores), %d threads per core (%d total logical cores/CPUs)",
            topology.getModel().trim().replaceAll(" +", " "), topology.getNumberOfSockets(), topology.getNumberOfCoresPerSocket(), topology.getTotalCores(), topology.getNumberOfThreadsPerCore(), topology.getTotalCpus());
    // A count below the topology total means CPU affinity restricts the process; socketWorkerCpus
    // tests the same condition.
    if (!(availableCpus.size() == topology.getTotalCpus())) {
      Logging.logMessage(Logging.LEVEL_INFO, this, "This process is restricted to specific CPUs (logical cores): %d available CPUs found, process is restricted to: %s (%d CPUs)", topology.getTotalCpus(), availableCpus, availableCpus.size());
    }

    if (!isEnabled()) {
      Logging.logMessage(Logging.LEVEL_INFO, this, "CPU pinning effectively disabled (not enough availables cores: %s)", availableCpus);
      // With pinning disabled nothing is reserved, so availableCpus keeps every CPU.
      return;
    }
    if (noPoolsOnCore0.get()) {
      // With 2 threads per core, this removes ids 0 and 1.
      for (int i = 0; i < topology.getNumberOfThreadsPerCore(); i++) {
        this.availableCpus.remove(i);
        reservedCores.add(i);
      }
      Logging.logMessage(Logging.LEVEL_INFO, this, "Leaving cores %s for kernel work", reservedCores);
    }
  }

  /**
   * Socket workers are bound to the CPUs local to the NIC on which the default
   * gateway traffic flows (or to the configured interface).
   *
   * If Peldavik is configured to use only physical cores for sockets, not all
   * HTs of a socket may be bound to the IO threads.
   */
  /** The same as {@link #socketWorkerCpus()}. */
  public Set<Integer> getSocketWorkerCpus() {
    return socketWorkerCpus();
  }

  public synchronized Set<Integer> socketWorkerCpus() {
    if (!isEnabled()) {
      // Returns the stored set itself rather than a copy.
      return cpus;
    }

    if (socketCpus == null) {
      // Null means the interfaces could not be listed or no interface matched.
      SortedSet<Integer> targetCores = nicLocalCpus();
      if (targetCores == null) {
        targetCores = availableCpus;
        Logging.logMessage(Logging.LEVEL_INFO, this, "Could not determine NIC-local CPUs (no default gateway?), using all available CPUs for socket workers");
      } else if (!(cpus.size() == topology.getTotalCpus())) {
        targetCores = availableCpus;
        Logging.logMessage(Logging.LEVEL_INFO, this, "As this process is restricted to specific cores, we don't pin socket workers");
      }
      // Both sources go through selectCpus, so hyperthread thinning applies either way.
      socketCpus = selectCpus(targetCores, topology.getNumberOfThreadsPerCore());
      Logging.logMessage(Logging.LEVEL_INFO, this, "Binding %d socket IO threads to CPUs %s", socketCpus.size(), Arrays.toString(Ints.toArray(socketCpus)));
    }

    return socketCpus;
  }

  /** If hyperthreading is present and only physical cores are to be used for
   * socket workers, only the first CPU of each group of hyperthreadingCount
   * CPUs is selected.
   */
  static SortedSet<Integer> selectCpus(SortedSet<Integer> cpus, int hyperthreadingCount) {
    SortedSet<Integer> selected = new TreeSet<>();
    if (hyperthreadingCount > 1 && onlyPhysicalCoresForSocketWorkers.get()) {
      Iterator<Integer> it = cpus.iterator();
      // Selection goes by position in sorted order, not by id: {2,3,4,5,6,7} with a count of 2
      // gives {2,4,6}; with a count of 1 or the flag off, every CPU is copied.
      for (int i = 0; i < cpus.size(); i++) {
        int core = it.next();
        if (i % hyperthreadingCount == 0) {
          selected.add(core);
        }
      }
    } else {
      for (int cpu : cpus) {
        selected.add(cpu);
      }
    }
    return selected;
  }

  private static SortedSet<Integer> nicLocalCpus() {
    Enumeration<NetworkInterface> interfaces;
    try {
      // A listing failure yields null, and the caller then uses the unreserved CPUs.
      interfaces = NetworkInterface.getNetworkInterfaces();
    } catch (SocketException se) {
      return null;
    }

    // address on the default gateway route
    InetAddress targetAddress = LocalAddressResolver.getDefaultGateway();
    SortedSet<Integer> targetCpus = new TreeSet<>();

    while (interfaces.hasMoreElements()) {
      NetworkInterface iface = interfaces.nextElement();
      // For each interface the name test runs before its addresses are checked.
      if (pinSocketInterface.get().equals(iface.getName())) {
        SortedSet<Integer> nicLocalcpus = CpuUtils.getNicLocalCpus(iface.getName());
        Logging.logMessage(Logging.LEVEL_INFO, CpuPoolManager.class, "Configured interface %s is local to CPUs %s", iface.getName(), nicLocalcpus);
        return nicLocalcpus;
      }

      for (InterfaceAddress interfaceAddress : iface.getInterfaceAddresses()) {
        InetAddress ifAddr = interfaceAddress.getAddress();
        // Wildcard, loopback and link-local addresses can never match the gateway, so they are
        // skipped.
        if (ifAddr.isAnyLocalAddress() || ifAddr.isLoopbackAddress() || ifAddr.isLinkLocalAddress()) {
          continue;
        }
        final AddressParser addr = new AddressParser(interfaceAddress);
        // If no default gateway is known, the first interface with a remaining address wins.
        if (targetAddress == null || addr.contains(targetAddress)) {
          SortedSet<Integer> nicLocalcpus = CpuUtils.getNicLocalCpus(iface.getName());
          Logging.logMessage(Logging.LEVEL_INFO, CpuPoolManager.class, "Default gateway interface %s is local to CPUs %s", iface.getName(), nicLocalcpus);
          return nicLocalcpus;
        }
      }
    }
    return null;
  }

  public static void initialize() {
    // Touching the instance forces class initialization, so the constructor runs and logs at this
    // point.
    getInstance();
  }

  public static CpuPoolManager getInstance() {
    return INSTANCE;
  }

  /**
   * The argument checks below run only when assertions are enabled; a duplicate name is logged and
   * the first registration is kept.
   */
  public synchronized void registerPool(String poolName, int minCpusPerHt, int maxCpusPerHt, double maxFraction) {
    if (!isEnabled()) {
      return;
    }
    if (pools.containsKey(poolName)) {
      Logging.logMessage(Logging.LEVEL_WARN, this, "Skipping registration of CPU pool %s because it has already been registered.", poolName);
      return;
    }
    assert minCpusPerHt >= 1;
    assert maxCpusPerHt >= 1;
    assert maxCpusPerHt >= minCpusPerHt;
    assert maxFraction > 0 && maxFraction <= 1.0;

    // Calculate number of cores we are going to reserve.
    int totalCpus = (int) (cpus.size() * maxFraction);
    // Example: 16 CPUs, 2 threads per core, min 1, max 4, fraction 0.25 gives totalCpus 4 and
    // max(2, min(8, 4)) = 4 CPUs.
    int cpusToReserve = Math.max(minCpusPerHt * topology.getNumberOfThreadsPerCore(), Math.min(maxCpusPerHt * topology.getNumberOfThreadsPerCore(), totalCpus));
    // A rejected request leaves every set unchanged.
    if (cpusToReserve > availableCpus.size()) {
      Logging.logMessage(Logging.LEVEL_INFO, this, "Could not reserve %d CPUs for CPU pool %s because only %d unreserved CPUs are available. Requested: %d/%d/%f.",
              cpusToReserve, poolName, availableCpus.size(), minCpusPerHt, maxCpusPerHt, maxFraction);
      return;
    }

    SortedSet<Integer> poolCpus = new TreeSet<>();
    // availableCpus is sorted, so the lowest unreserved ids are taken first, e.g. {2,3,4,5} when 0
    // and 1 are held for the kernel.
    for (int cpuCore : availableCpus) {
      reservedCores.add(cpuCore);
      poolCpus.add(cpuCore);

      if (poolCpus.size() == cpusToReserve) {
        break;
      }
    }

    // Recomputed from cpus minus all reserved ids, so the kernel-held ids stay excluded as well.
    SortedSet<Integer> availableCpusAfterReservation = new TreeSet<>(cpus);
    availableCpusAfterReservation.removeAll(reservedCores);
    this.availableCpus = availableCpusAfterReservation;

    pools.put(poolName, poolCpus);
    Logging.logMessage(Logging.LEVEL_INFO, this, "Created CPU pool %s with %d cores (%s), leaving %d cores (%s) for general use",
        poolName, poolCpus.size(), poolCpus, availableCpus.size(), availableCpus);
  }

  public synchronized Set<Integer> getPool(String poolName) {
    Set<Integer> pool = pools.get(poolName);
    if (pool == null) {
      Logging.logMessage(Logging.LEVEL_DEBUG, this, "Could not find CPU pool with name %s, using all", poolName);
      // Unknown names, including every name while pinning is off, get a fresh copy of all CPUs; a
      // registered pool is returned as its stored set.
      return new TreeSet<>(cpus);
    }
    return pool;
  }

  public synchronized Set<Integer> unreservedCpus() {
    // Returns a copy, so callers cannot alter the reservation state.
    return new TreeSet<>(availableCpus);
  }

  private boolean isEnabled() {
    // minCpuCountForPinning is compared with the full CPU set, not with the unreserved one.
    return pinningEnabled.get() && cpus.size() >= minCpuCountForPinning.get();
  }
}
