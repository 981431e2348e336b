package com.peldavik.registry;

import com.peldavik.constants.StringConstant;
import com.peldavik.foundation.AccessDeniedException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The registry's entry in the name service: the name clients use to find the registry replicas,
 * "registry=<id>" followed by the domain suffix.
 */
public class QnsConfig {
    public static final StringConstant DOMAIN_SUFFIX = new StringConstant("qns.domainSuffix", ".mypeldavik.example");

    private final QnsClient client;

    QnsConfig(QnsClient client) {
        this.client = client;
    }

    /** Publishes the replicas' addresses (InetSocketAddress) as the registry name's addresses. */
    public void updateEndpoints(List endpoints, boolean replace) throws IOException, AccessDeniedException {
        List<String> addresses = new ArrayList<>();
        for (Object endpoint : endpoints) {
            InetSocketAddress address = (InetSocketAddress) endpoint;
            addresses.add(address.getHostString() + ":" + address.getPort());
        }
        client.updateRecords("registry", addresses, replace);
    }
}
