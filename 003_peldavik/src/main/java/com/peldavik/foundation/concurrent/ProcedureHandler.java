package com.peldavik.foundation.concurrent;

import java.nio.ByteBuffer;

/**
 * Looks into a serialized request of one RPC interface before it is scheduled and fills the
 * response builder with what the scheduler needs: operation name, status and the file key.
 */
public interface ProcedureHandler {

    void dispatch(int proc, ByteBuffer body, long xid, ResponseBuilder respBuilder);
}
