package com.peldavik.flease;

import com.google.protobuf.ByteString;
import com.peldavik.flease.message.FleaseMessage;
import com.peldavik.foundation.concurrent.ResultHandler;

import java.util.List;
import java.util.SortedMap;

/**
 * Interface to the fleaSE engine.
 *
 */
public interface FleaseService {

    /**
     * Returns the device associated with this flease instance.
     */
    String getDeviceName();

    /**
     * Looks up the cell with the given id.
     *
     * @return Information about cell state.
     */
    Lease lookupCell(ByteString cellId);

    /**
     * Sends the given list of messages to the cell.
     *
     * @param messages messages to send on execution.
     */
    void sendMessages(ByteString cellId, List messages);

    /**
     * Process the list of messages on the flease thread.
     *
     * @param messages messages to process on execution.
     */
    void processMessages(ByteString cellId, List messages);

    /**
     * Sets the flag of the cell and executes the callback when done.
     */
    void updateFlag(ByteString cellId, boolean metadata, ResultHandler client);

    /**
     * Enables or disables the cell and execute callback when done.
     */
    void setEnabled(boolean enabled, ResultHandler callback);

    /**
     * Removes a cell from the flease engine.
     *
     * @param cellId to be removed.
     */
    void removeCell(ByteString cellId);

    /**
     * Assembles a map of all cells.
     * <p>
     * Blocks until the flease thread assembled the information.
     * </p>
     */
    SortedMap getSnapshot() throws InterruptedException;
    
    /**
     * Returns a dump of the internal state of the cell.
     */
    String getCellInfo(ByteString cellId);

    /**
     * Queues a timer event for processing on the flease thread.
     */
    void queueTimer(FleaseMessage event);
    
    /**
     * Discards all cell data.
     */
    void flush();

    /** Stops the service. */
    void shutdown();

    /** Gives up the lease of the cell (and closes the cell). */
    void releaseLease(ByteString cellId, boolean returnCell, ResultHandler callback);

    /** The acceptors of the cell's proposer change to the given replicas. */
    void updateReplicaList(ByteString cellId, List replicas);
}
