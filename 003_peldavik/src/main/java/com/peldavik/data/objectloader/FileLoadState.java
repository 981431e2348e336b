package com.peldavik.data.objectloader;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The loads of one file onto one device: the requests attached, the version each object is to
 * be loaded in (the highest asked for), the reads in flight and the objects loaded. Only the
 * loader thread uses it.
 */
final class FileLoadState {
    private final CapabilityRequest request;
    private final List<ObjectLoadRequest> requests = new ArrayList<>();
    private final Map<Long, Long> versions = new HashMap<>();
    private final Map<Long, PendingObjectLoad> loads = new HashMap<>();
    private final Map<Long, Long> loaded = new HashMap<>();
    private boolean closed;

    FileLoadState(CapabilityRequest request) {
        this.request = request;
    }

    CapabilityRequest getRequest() {
        return request;
    }

    long getDeviceId() {
        return request.getDevice().getDeviceId();
    }

    String getFileId() {
        return request.getFileId();
    }

    /** The version the object is to be loaded in. */
    long getObjectVersion(long objectNumber) {
        return versions.getOrDefault(objectNumber, 0L);
    }

    void attach(ObjectLoadRequest loadRequest) {
        requests.add(loadRequest);
        for (ObjectVersionRef ref : loadRequest.refs) {
            versions.merge(ref.getObjectNumber(), ref.getObjectVersion(), Math::max);
        }
    }

    /**
     * Registers a read that is about to start. An object already loaded in that version, or
     * being read already in it or a higher one, needs no read of its own: the load is finished
     * right away.
     */
    void track(PendingObjectLoad load) {
        long done = loaded.getOrDefault(load.objectNumber, 0L);
        if (done >= load.objectVersion) {
            load.markFinished();
            objectDone(load.objectNumber);
        } else if (loads.containsKey(load.objectNumber)
                && loads.get(load.objectNumber).objectVersion >= load.objectVersion) {
            load.markFinished();
        } else {
            loads.put(load.objectNumber, load);
        }
    }

    /**
     * A read (and write) of the file ended, with null on success. The requests that need the
     * object are answered when that was their last object, or with the error.
     */
    void loadEnded(ObjectLoader loader, PendingObjectLoad load, RPC$RPCHeader$ErrorResponse error) {
        ((PriorityBatchLimit) loader.batchLimitsByPriority.get(load.getPriority())).removeInFlight(load);
        if (closed || loads.get(load.objectNumber) != load) {
            return;
        }
        loads.remove(load.objectNumber);
        if (error == null) {
            loaded.merge(load.objectNumber, load.objectVersion, Math::max);
            objectDone(load.objectNumber);
        } else {
            for (Iterator<ObjectLoadRequest> it = requests.iterator(); it.hasNext();) {
                ObjectLoadRequest r = it.next();
                if (r.needs(load.objectNumber)) {
                    r.fail(error);
                    r.finish();
                    ((PriorityBatchLimit) loader.batchLimitsByPriority.get(r.mode)).complete(r);
                    it.remove();
                }
            }
        }
        loader.removeFile(getDeviceId(), getFileId());
    }

    private void objectDone(long objectNumber) {
        for (Iterator<ObjectLoadRequest> it = requests.iterator(); it.hasNext();) {
            ObjectLoadRequest r = it.next();
            if (r.needs(objectNumber) && r.objectLoaded(objectNumber)) {
                r.finish();
                it.remove();
            }
        }
    }

    /** Answers the requests none of whose objects is needed below the version any more. */
    void dropBelow(long version) {
        for (Iterator<ObjectLoadRequest> it = requests.iterator(); it.hasNext();) {
            ObjectLoadRequest r = it.next();
            boolean needed = false;
            for (ObjectVersionRef ref : r.refs) {
                needed |= ref.getObjectVersion() >= version && r.needs(ref.getObjectNumber());
            }
            if (!needed) {
                for (ObjectVersionRef ref : r.refs) {
                    r.objectLoaded(ref.getObjectNumber());
                }
                r.finish();
                it.remove();
            }
        }
    }

    /** Whether the load no longer belongs to the file state (it was detached or replaced). */
    boolean isClosedFor(PendingObjectLoad load) {
        return closed || loads.get(load.objectNumber) != load;
    }

    boolean isBusy() {
        return !requests.isEmpty() || !loads.isEmpty();
    }

    /** The requests not answered yet. */
    Collection<ObjectLoadRequest> pendingRequests() {
        return new ArrayList<>(requests);
    }

    /** The state is detached; reads still in flight end without effect. */
    void close() {
        closed = true;
        requests.clear();
        loads.clear();
    }

    void describe(Map status) {
        status.put("d:" + getDeviceId() + " f:" + getFileId() + " (requests/reads/loaded):",
                requests.size() + "/" + loads.size() + "/" + loaded.size());
    }
}
