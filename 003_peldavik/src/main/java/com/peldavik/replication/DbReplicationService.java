/*
 * Server-side replication service that forwards each call to the replica device named in the
 * request. Every RPC parses the request's target device string as a long and looks it up in a
 * copy-on-write TreeMap. Calls for a known device go to that device's own replication skeleton;
 * unknown devices get an internal-error reply naming this service. Flease lease messages arriving
 * over UDP are parsed and handed to the device's flease stage in the same way. replicate and
 * sendReplicaSet always throw.
 */
package com.peldavik.replication;

import com.google.common.base.Preconditions;
import com.google.protobuf.CodedInputStream;
import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.udp.FleaseListener;
import com.peldavik.proto.DBFLEASE$FleaseRequest;
import com.peldavik.proto.DBREPLICATION;
import com.peldavik.proto.DBREPLICATION$CloseDatabaseStreamRequest;
import com.peldavik.proto.DBREPLICATION$GetChunkRequest;
import com.peldavik.proto.DBREPLICATION$GetLogSequenceNumberRequest;
import com.peldavik.proto.DBREPLICATION$GetStateRequest;
import com.peldavik.proto.DBREPLICATION$ReplicateRequest;
import com.peldavik.proto.DBREPLICATION$SendReplicaSetRequest;
import com.peldavik.proto.DBREPLICATION$StreamDatabaseChangesRequest;
import com.peldavik.proto.DBREPLICATION$VerifyCheckpointChecksumRequest;
import com.peldavik.proto.DBREPLICATIONServiceSkeleton;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.rpc.RpcCall;
import com.peldavik.rpc.RpcChecks;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.TreeMap;

public class DbReplicationService extends DBREPLICATIONServiceSkeleton implements FleaseListener {

  private final String serviceName;
  /**
   * Volatile and replaced as a whole by addDevice and removeDevice, so the RPC methods read it
   * without locking.
   */
  private volatile Map<Long, ReplicaDevice> devices;

  public DbReplicationService(String serviceName) {
    this.serviceName = serviceName;
    this.devices = new TreeMap<Long, ReplicaDevice>();
  }

  @Override
  public void replicate(DBREPLICATION$ReplicateRequest request,
      ReusableBuffer data,
      RpcCall rpcCall)
      throws IOException {
    // Always throws; this service does not accept replicate calls.
    throw new IOException("replicate not used");
  }

  @Override
  public void sendReplicaSet(
      DBREPLICATION$SendReplicaSetRequest request,
      RpcCall rpcCall) throws IOException {
    throw new IOException("sendReplicaSet not used");
  }

  @Override
  public void getLogSequenceNumber(
      DBREPLICATION$GetLogSequenceNumberRequest request,
      RpcCall rpcCall) {
    // A missing target device throws IllegalArgumentException out of the call; a non-numeric one
    // throws NumberFormatException from Long.parseLong.
    Preconditions.checkArgument(request.hasTargetDevice(), "Unknown device id");

    ReplicaDevice device = devices.get(Long.parseLong(request.getTargetDevice()));
    if (device != null) {
      device.getReplicationService().getLogSequenceNumber(request, rpcCall);
    }
    else {
      replyUnregistered(request.getTargetDevice(), rpcCall);
    }
  }

  @Override
  public void getState(
      DBREPLICATION$GetStateRequest request,
      RpcCall rpcCall) {
    Preconditions.checkArgument(request.hasTargetDevice(), "Unknown device id");

    ReplicaDevice device = devices.get(Long.parseLong(request.getTargetDevice()));
    if (device != null) {
      device.getReplicationService().getState(request, rpcCall);
    }
    else {
      replyUnregistered(request.getTargetDevice(), rpcCall);
    }
  }

  @Override
  public void getChunk(DBREPLICATION$GetChunkRequest request,
      RpcCall rpcCall) {
    Preconditions.checkArgument(request.hasTargetDevice(), "Unknown device id");

    ReplicaDevice device = devices.get(Long.parseLong(request.getTargetDevice()));
    if (device != null) {
      device.getReplicationService().getChunk(request, rpcCall);
    }
    else {
      replyUnregistered(request.getTargetDevice(), rpcCall);
    }
  }

  @Override
  public void verifyCheckpointChecksum(DBREPLICATION$VerifyCheckpointChecksumRequest request,
      RpcCall rpcCall) {
    // Unlike its sibling methods, this one checks the target with RpcChecks rather than
    // Preconditions.
    RpcChecks.checkArgument(request.hasTargetDevice(), "Unknown device id");

    ReplicaDevice device = devices.get(Long.parseLong(request.getTargetDevice()));
    if (device != null) {
      device.getReplicationService().verifyCheckpointChecksum(request, rpcCall);
    }
    else {
      replyUnregistered(request.getTargetDevice(), rpcCall);
    }
  }

  @Override
  public void streamDatabaseChanges(DBREPLICATION$StreamDatabaseChangesRequest request,
      RpcCall rpcCall) {
    Preconditions.checkArgument(request.hasTargetDevice(), "Unknown device id");

    ReplicaDevice device = devices.get(Long.parseLong(request.getTargetDevice()));
    if (device != null) {
      device.getReplicationService().streamDatabaseChanges(request, rpcCall);
    }
    else {
      replyUnregistered(request.getTargetDevice(), rpcCall);
    }
  }

  @Override
  public void closeDatabaseStream(DBREPLICATION$CloseDatabaseStreamRequest request,
      RpcCall rpcCall) {
    // The caller must pass the service-only access check before the target is even examined.
    ServiceAccessControl.allowOnlyServices(rpcCall);
    Preconditions.checkArgument(request.hasTargetDevice(), "Unknown device id");

    ReplicaDevice device = devices.get(Long.parseLong(request.getTargetDevice()));
    if (device != null) {
      device.getReplicationService().closeDatabaseStream(request, rpcCall);
    }
    else {
      replyUnregistered(request.getTargetDevice(), rpcCall);
    }
  }

  @Override
  public void receiveUdpMessage(RPC$RPCHeader header, InetSocketAddress socket, CodedInputStream message) {
    DBFLEASE$FleaseRequest msg;
    try {
      // Everything from parsing to forwarding sits in one try, so a bad message, missing target or
      // non-numeric id is only logged.
      msg = DBFLEASE$FleaseRequest.parseFrom(message);

      Preconditions.checkArgument(msg.hasTargetDevice(), "Unknown device id");

      ReplicaDevice device = devices.get(Long.parseLong(msg.getTargetDevice()));
      // A message for an unregistered device is dropped without a reply, since UDP messages have
      // no call to answer.
      if (device != null) {
        device.getFleaseStage().receive(msg);
      }
    }
    catch (Throwable exc) {
      Logging.logError(this,
          "Error while receiving flease message via UDP", exc);
    }
  }

  /**
   * Synchronized so concurrent updates copy from the latest map; a TreeMap copy keeps devices
   * ordered by id.
   */
  public synchronized void addDevice(long deviceId, ReplicaDevice device) {
    assert (device != null);

    Map<Long, ReplicaDevice> newDevices = new TreeMap<Long, ReplicaDevice>(devices);
    newDevices.put(deviceId, device);

    this.devices = newDevices;
  }

  public synchronized void removeDevice(long deviceId) {
    Map<Long, ReplicaDevice> newDevices = new TreeMap<Long, ReplicaDevice>(devices);
    newDevices.remove(deviceId);

    this.devices = newDevices;
  }

  /**
   * Sends an internal-error response that names both the device and this service, so an operator
   * can tell which service rejected it.
   */
  private void replyUnregistered(String deviceId, RpcCall rpcCall) {
    rpcCall.sendErrorResponse(RpcChecks.internalError("Device "
        + deviceId
        + " not registered for database replication requests on service "
        + serviceName));
  }
}
