/*
 * Routes incoming replication RPCs to the replica device they name. Requests without a shard id go
 * straight to the delegate service. Otherwise the device id and database name are read from the
 * serialized message. The request is then queued as a ReplicationReplyHandler on that database's
 * SerialExecutor, where it is dispatched to the device's replication skeleton. Devices are kept in
 * a copy-on-write map that is replaced on every add or remove.
 */
package com.peldavik.replication;

import com.google.common.base.Strings;
import com.google.protobuf.CodedInputStream;
import com.peldavik.authorization.IdentityProvider;
import com.peldavik.db.log.execution.SerialExecutor;
import com.peldavik.db.store.DatabaseHandle;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ContextScope;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.pbrpc.history.RpcRequest;
import com.peldavik.proto.DBREPLICATIONServiceSkeleton;
import com.peldavik.proto.StringValueParser$GetValue;
import com.peldavik.rpc.RpcChecks;
import com.peldavik.rpc.service.RpcService;
import com.peldavik.rpc.service.Service;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DbReplicationHandler implements Service {

  /**
   * Indexed by procId; only slots 2 and 6 hold a getter, so other procIds throw on lookup and the
   * catch below answers them as internal errors.
   */
  final private StringValueParser$GetValue[] databaseNameGetters =
      new StringValueParser$GetValue[] {
        null,
        null,
        new StringValueParser$GetValue(1),
        null,
        null,
        null,
        new StringValueParser$GetValue(1)
      };

  final private StringValueParser$GetValue[] deviceIdGetters =
      new StringValueParser$GetValue[] {
        null,
        null,
        new StringValueParser$GetValue(3),
        null,
        null,
        null,
        new StringValueParser$GetValue(4)
      };

  /**
   * Copy-on-write: synchronized writers build a new map and swap the volatile reference, so
   * handleRequest reads a consistent snapshot without locking.
   */
  private volatile Map<Long, ReplicaDevice> devices;
  IdentityProvider identityProvider;
  private RpcService delegate_;

  /**
   * Service can later be started with {@link #start()} and stopped with {@link #shutdown()}.
   */
  public DbReplicationHandler(
      IdentityProvider identityProvider,
      RpcService delegate) {
    this.devices = new HashMap<Long, ReplicaDevice>();
    this.identityProvider = identityProvider;
    this.delegate_ = delegate;
  }

  /**
   * Copying under the lock keeps concurrent add and remove calls from losing each other's updates.
   */
  public synchronized void addDevice(long deviceId, ReplicaDevice device) {
    assert (device != null);

    Map<Long, ReplicaDevice> newDevices = new HashMap<Long, ReplicaDevice>(devices);
    newDevices.put(deviceId, device);

    this.devices = newDevices;
  }

  public synchronized void removeDevice(long deviceId) {
    Map<Long, ReplicaDevice> newDevices = new HashMap<Long, ReplicaDevice>(devices);
    newDevices.remove(deviceId);

    this.devices = newDevices;
  }

  @Override
  public void handleRequest(final RpcRequest request) {
    assert request.getHeader().getRequestHeader().getInterfaceId() == 100000
        : request.getHeader();

    // Only requests carrying a shard id are routed per device; all others are handled by the
    // delegate.
    if (!request.getHeader().getRequestHeader().hasShardId()) {
      delegate_.handleRequest(request);
      return;
    }

    long deviceId;
    String db;
    try {
      // Each getter gets its own CodedInputStream, so both reads start at the beginning of the
      // same buffer; a non-numeric id throws NumberFormatException, which is answered as an
      // internal error.
      deviceId = Long.parseLong(deviceIdGetters[request.getHeader().getRequestHeader().getProcId()]
          .getValue(CodedInputStream.newInstance(request.getMessage().getBuffer())));
      db = databaseNameGetters[request.getHeader().getRequestHeader().getProcId()]
          .getValue(CodedInputStream.newInstance(request.getMessage().getBuffer()));
    }
    catch (IOException exc) {
      request.sendError(RpcChecks.ioError(exc));
      return;
    }
    catch (Exception e) {
      request.sendError(RpcChecks.internalError(e));
      return;
    }
    // A null or empty database name is rejected before the device lookup.
    if (Strings.isNullOrEmpty(db)) {
      request.sendError(RpcChecks.invalidArgument("Unknown db "
          + request.getHeader()));
      return;
    }

    // The lookup uses the current map snapshot, so a device removed after this read still gets the
    // request.
    ReplicaDevice device = this.devices.get(deviceId);
    if (device == null) {
      request.sendError(RpcChecks.internalError(
          "Device " + deviceId
              + " not registered for database replication, device not present or OFFLINE."));
      return;
    }

    try {
      DBREPLICATIONServiceSkeleton skeleton = device.getReplicationService();
      DatabaseHandle handle = device.getDatabaseHandle();
      // getDatabase, getExecutor and submit may throw ErrorResponseException; its error response
      // is sent back to the caller.
      SerialExecutor executor = handle.getDatabase(db).getExecutor();
      try (
          ContextScope ignored =
          ExecutionContext.enter(request)) {
        // The execution-context scope covers only the submit call and closes once the task is
        // queued.
        executor.submit(new ReplicationReplyHandler(this, executor, request, skeleton));
      }
    }
    catch (ErrorResponseException exc) {
      request.sendError(exc.getErrorResponse());
    }
  }

  @Override
  public int getPendingRequestCount(long deviceId) {
    return 0;
  }

  @Override
  public void start() {
    delegate_.start();
  }

  @Override
  public void shutdown() {
    delegate_.shutdown();
  }
}
