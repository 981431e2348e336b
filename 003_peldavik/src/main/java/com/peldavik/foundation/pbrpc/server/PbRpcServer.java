package com.peldavik.foundation.pbrpc.server;

import com.peldavik.foundation.SslConfig;
import com.peldavik.foundation.pbrpc.history.CallHistory;
import com.peldavik.rpc.admission.AdmissionControl;
import com.peldavik.rpc.server.RpcDispatcher;

import java.net.InetAddress;

/**
 * The {@link RpcServer} under the name the API service uses.
 */
public class PbRpcServer extends RpcServer {
    public PbRpcServer(int port, InetAddress[] addresses, RpcDispatcher dispatcher, SslConfig sslConfig,
            AdmissionControl admissionControl, CallHistory callHistory, String name) {
        super(port, addresses, dispatcher, sslConfig, admissionControl, callHistory, name);
    }
}
