package com.peldavik.rpc;

import com.peldavik.proto.RESOLVER$QosSettings;

import java.net.InetSocketAddress;

/**
 * Where a request goes: the RPC target name (e.g. "registry:", "metadata_device:17") and the
 * resolved server address.
 */
public class ClientTarget {
  private final String rpcTarget;
  private final InetSocketAddress address;
  private final boolean encryptTraffic;
  private final RpcConnectionType connectionType;
  private RESOLVER$QosSettings rdmaOptions = RESOLVER$QosSettings.getDefaultInstance();

  public ClientTarget(String rpcTarget, InetSocketAddress address, boolean encryptTraffic) {
    this(rpcTarget, address, encryptTraffic, RpcConnectionType.TCP);
  }

  public ClientTarget(String rpcTarget, InetSocketAddress address, boolean encryptTraffic,
      RpcConnectionType connectionType) {
    this.rpcTarget = rpcTarget;
    this.address = address;
    this.encryptTraffic = encryptTraffic;
    this.connectionType = connectionType;
  }

  public ClientTarget(String rpcTarget, InetSocketAddress address, boolean encryptTraffic,
      RpcConnectionType connectionType, RESOLVER$QosSettings rdmaOptions) {
    this(rpcTarget, address, encryptTraffic, connectionType);
    this.rdmaOptions = rdmaOptions;
  }

  /** The traffic class, service level and DSCP of RDMA connections to the server. */
  public RESOLVER$QosSettings getRdmaOptions() {
    return rdmaOptions;
  }

  public RpcConnectionType getConnectionType() {
    return connectionType;
  }

  public String getRpcTarget() {
    return rpcTarget;
  }

  public InetSocketAddress getAddress() {
    return address;
  }

  /** Whether the server asks for encrypted connections. */
  public boolean getEncryptTraffic() {
    return encryptTraffic;
  }

  /** The server, as responses report it. */
  public InetSocketAddress getEndpointId() {
    return address;
  }

  public Endpoint getEndpoint() {
    return new Endpoint(address);
  }

  @Override
  public String toString() {
    return rpcTarget + "@" + address + (encryptTraffic ? " (TLS)" : "");
  }

  /** The server address in text form. */
  public static class Endpoint {
    private final InetSocketAddress address;

    Endpoint(InetSocketAddress address) {
      this.address = address;
    }

    /** "host:port". */
    public String getAddress() {
      return address.getHostString() + ":" + address.getPort();
    }
  }
}
