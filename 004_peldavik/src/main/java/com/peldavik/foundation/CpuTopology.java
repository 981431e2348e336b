/*
 * Holds CPU facts taken once from a JNI CpuInfo message: the counts of cores per socket, threads
 * per core and sockets, vendor and model, plus an L3 cache map. Totals are products of these
 * counts, and no value changes after the constructor.
 */
package com.peldavik.foundation;

import com.google.common.collect.SetMultimap;
import com.google.common.collect.TreeMultimap;

/** Copy of the same protobuf class. */
public class CpuTopology {
    private final int totalCpus;
    private final int coresPerSocket;
    private final int threadsPerCore;
    private final int socketCount;
    private final String vendor;
    private final String model;
    private final SetMultimap coreToL3Cache;

    public CpuTopology(com.peldavik.proto.JNI$CpuInfo info) {
        this.coresPerSocket = info.getNumberOfCoresPerSocket();
        this.threadsPerCore = info.getNumberOfThreadsPerCore();
        this.socketCount = info.getNumberOfSockets();
        // Counts logical CPUs, e.g. 8 cores per socket, 2 threads per core and 2 sockets give 32.
        this.totalCpus = coresPerSocket * threadsPerCore * socketCount;
        this.vendor = info.getVendor();
        this.model = info.getModel();

        this.coreToL3Cache = TreeMultimap.create();
        // The message's list is indexed by core ID and holds that core's L3 cache ID; the map is
        // inverted, so [0,0,1,1] becomes {0=[0,1], 1=[2,3]}, with TreeMultimap keeping keys and
        // values sorted and unique.
        for (int i=0; i<info.getCoreIdToL3CacheIdCount(); i++) {
            final int l3CacheId = info.getCoreIdToL3CacheId(i);
            coreToL3Cache.put(l3CacheId, i);
        }
    }

    public int getTotalCpus() {
        return totalCpus;
    }

    public int getNumberOfCoresPerSocket() {
        return coresPerSocket;
    }

    public int getTotalCores() {
        return coresPerSocket * socketCount;
    }

    public int getNumberOfThreadsPerCore() {
        return threadsPerCore;
    }

    public int getNumberOfSockets() {
        return socketCount;
    }

    /** First element is cache ID, corresponds to the L3 ids in {@link com.peldavik.bridge.CpuPinning#getCpuTopology}.
     * Then the values are CPU IDs corresponding to zero-based CPU IDs from {@link com.peldavik.bridge.CpuPinning}. */
    public SetMultimap getCoreToL3CacheMap() {
        return coreToL3Cache;
    }

    public int getL3CacheCount() {
        // Counts distinct cache IDs, so [0,0,1,1] gives 2.
        return coreToL3Cache.keySet().size();
    }

    public String getVendor() {
        return vendor;
    }

    public String getModel() {
        return model;
    }
}
