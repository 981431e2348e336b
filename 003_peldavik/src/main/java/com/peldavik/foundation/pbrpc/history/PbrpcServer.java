package com.peldavik.foundation.pbrpc.history;

import com.peldavik.foundation.SslConfig;
import com.peldavik.foundation.pbrpc.server.RpcServer;
import com.peldavik.rpc.admission.AdmissionControl;
import com.peldavik.rpc.server.RpcDispatcher;

import java.net.InetAddress;

/**
 * The {@link RpcServer} under the name the S3 and web console services use.
 */
public class PbrpcServer extends RpcServer {
    public PbrpcServer(int port, InetAddress[] addresses, RpcDispatcher dispatcher, SslConfig sslConfig,
            AdmissionControl admissionControl, CallHistory callHistory, String name) {
        super(port, addresses, dispatcher, sslConfig, admissionControl, callHistory, name);
    }
}
