package com.peldavik.bridge;

/**
 * Receiver of the TCP socket statistics that Bridge.triggerNetlinkStatistics (or, for sockets
 * with retransmissions only, triggerNetlinkStatisticsOnlyRetransmit) gathers: called once per
 * socket.
 */
public interface NetlinkCallbackInterface {
  /**
   * @param localAddress "host:port" of the local end
   * @param remoteAddress "host:port" of the peer
   * @param state the kernel's TCP state number (1 = established)
   * @param retransmits retransmission timeouts of the socket not yet recovered from
   */
  void onSocketStatistics(String localAddress, String remoteAddress, int state, long retransmits);
}
