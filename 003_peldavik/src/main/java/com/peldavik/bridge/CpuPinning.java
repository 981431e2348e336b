package com.peldavik.bridge;

import com.google.protobuf.InvalidProtocolBufferException;
import com.peldavik.proto.JNI$CpuInfo;

import java.util.Collection;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class CpuPinning {

  /** Pin current thread to a core */
  public static native boolean pinToCore(int cpuCore);

  /** Pin thread to a set of cores */
  public static native boolean pinToCores(int[] cpuCores);

  /**
   * Pin current thread to a set of cores Please note! This takes a list of Integers instead of ints
   */
  public static boolean pinToCoreCollection(Collection cpuCores) {
    // The collection is raw, so every element must be an Integer or the cast throws
    // ClassCastException. A null element throws NullPointerException on unboxing, and an empty
    // collection passes an empty array.
    int[] coarray = new int[cpuCores.size()];
    Iterator coit = cpuCores.iterator();
    for (int index = 0; index < coarray.length; index++) {
      coarray[index] = (Integer) coit.next();
    }

    return pinToCores(coarray);
  }

  /** Get an array of the available cores */
  public static native int[] getAvailableCores();

  /** Get the available cores as set */
  public static SortedSet getAvailableCoreSet() {
    // The TreeSet keeps cores ascending and drops any duplicates from the native array.
    SortedSet result = new TreeSet();
    int[] ia = getAvailableCores();
    for (int index = 0; index < ia.length; index++) {
      result.add(ia[index]);
    }

    return result;
  }

  public static int getAvailableCoreCount() {
    // This asks the native side on every call; nothing is cached.
    return getAvailableCores().length;
  }

  /** Get best core number for the given socket */
  public static native int getIncomingCoreForSocket(int port);

  /** The CPU topology of this machine (sockets, cores, threads, L3 cache of each CPU). */
  public static JNI$CpuInfo getCpuTopology() throws InvalidProtocolBufferException {
    return JNI$CpuInfo.parseFrom(getCpuTopologyBytes());
  }

  /** Serialized JNI.CpuInfo. */
  private static native byte[] getCpuTopologyBytes();

  /** Set scheduling policy and priority. Use constants for the first parameters. */
  public static native int setScheduling(int policy, int priority);

  public static native int setPriority(int priority);

  /** Attempt to set an rt policy and priority. */
  public static native int trySetRTPriority(int policy, int priority);

  /** Set a name for the current thread */
  public static native int setNativeThreadName(String name);

  /** Scheduling policy constants. */
  public static int SCHED_OTHER = 0;
  public static int SCHED_FIFO = 1;
  public static int SCHED_RR = 2;
  public static int SCHED_BATCH = 3;
  public static int SCHED_IDLE = 5;
  public static int SCHED_DEADLINE = 6;

  static {
    NativeLibraryLoader.load("bridgejni");
  }
}
