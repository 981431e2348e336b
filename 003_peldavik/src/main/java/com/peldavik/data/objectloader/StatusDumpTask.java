/*
 * Builds the loader's status on the loader thread and passes it to the handler as an ordered map.
 * Header keys with dashed values split it into four sections. INTERFACE has the queue sizes and
 * DEVICES has the writable and online device ids. BACKLOG has each priority's read and write
 * limits plus its batch limit's own rows. STATE is added only when devices are online, with a file
 * count per device and the rows of each file state.
 */
package com.peldavik.data.objectloader;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * For replies and debugging.
 *
 */
class StatusDumpTask implements LoopTask {
    final ObjectLoader loader;

    final com.peldavik.foundation.concurrent.ResultHandler handler;

    StatusDumpTask(final ObjectLoader loader,
                      final com.peldavik.foundation.concurrent.ResultHandler handler) {
        super();
        this.loader = loader;
        this.handler = handler;
    }

    @Override
    public void run() {
        Preconditions.checkState(loader.isLoaderThread());

        // LinkedHashMap keeps the order of the puts, so the status page shows the rows section by
        // section; a repeated key overwrites its row in place.
        Map status = new LinkedHashMap();

        // interface data
        status.put("INTERFACE",
                "---------------------------------------------------------------");
        status.put("Inbound operations queued (count):", Integer.toString(loader.inboundQueue.size()));
        status.put("Outbound operations queued (count):", Integer.toString(loader.outboundQueue.size()));

        // device data
        status.put("DEVICES",
                "---------------------------------------------------------------");
        // writableDevices holds devices with a session from setDevice, while onlineDevices holds
        // those added and not yet removed, so the two sets can differ.
        status.put("Writeable devices (ids):", String.valueOf(loader.writableDevices.keySet()));
        status.put("Online devices (ids):", String.valueOf(loader.onlineDevices.keySet()));

        // Batch priorities data
        status.put("BACKLOG",
                "---------------------------------------------------------------");
        for(ReplicationMode prio : ReplicationMode.values()) {
            // The value joins the two limits, so a read limit of 4 and a write limit of 2 show as
            // "4/2".
            status.put("p:" + prio + " (r/w):", prio.getReadLimit() + "/" + prio.getWriteLimit());
            PriorityBatchLimit limit = (PriorityBatchLimit) loader.batchLimitsByPriority.get(prio);
            limit.describe(prio, status);
        }

        if (!loader.onlineDevices.isEmpty()) {
            status.put("STATE",
                    "---------------------------------------------------------------");
            for(Iterator deviceIter = loader.onlineDevices.keySet().iterator(); deviceIter.hasNext();) {
                Long deviceObj = (Long) deviceIter.next();
                // The id is unboxed here and boxed again by the get below, which finds the same
                // entry.
                long deviceId = deviceObj.longValue();

                Collection fileStates =
                    ((Map) loader.onlineDevices.get(deviceId)).values();
                status.put("d:" + deviceId + " files (count):",
                    Integer.toString(fileStates.size()));
                for(Iterator fileStateIter = fileStates.iterator(); fileStateIter.hasNext();) {
                    FileLoadState fileState = (FileLoadState) fileStateIter.next();

                    fileState.describe(status);
                }
            }
        }

        handler.succeed(status);
    }
}
