/*
 * Wraps a JNDI LDAP context so that each search is timed and counted, and so that closing it also
 * ends any TLS session. When the constructor gets a non-null credentials table, it runs a Start
 * TLS extended operation and negotiates it, and only then copies each credential into the context
 * environment. search records latency and an in-flight count around the delegated call. close
 * shuts the TLS response before the context, and it logs failures instead of throwing them.
 */
package com.peldavik.authorization;

import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Gauge;
import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.Metrics$MetricDescription$Unit;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;

/**
 * Wraps an LDAP context. If credentials are given, a Start TLS session is negotiated
 * before they are applied to the context.
 * <p/>
 * This class adds two LDAP metrics.
 *
 */
public class LdapClient$LdapContext implements AutoCloseable {
    /**
     * Static, so one gauge counts in-flight searches across every instance; search raises it and
     * lowers it again in its finally block.
     */
    private static final Gauge queriesInFlightMetric = new Gauge("/ldap/queries_in_flight",
            Metrics$MetricDescription$Unit.NO_UNIT, "Number of LDAP requests in flight");
    private static final LatencyMetric queryLatencyMetric = new LatencyMetric(
            "/ldap/query_latency", "LDAP operation latency", LatencyMetric.DEFAULT_BUCKETS);

    private final javax.naming.ldap.LdapContext context;
    /**
     * Stays null when no credentials were given, which is how close knows there is no TLS session
     * to end.
     */
    private StartTlsResponse tlsResponse;

    LdapClient$LdapContext(javax.naming.ldap.LdapContext ctx, Hashtable<String, Object> credentials) throws NamingException {
        this.context = ctx;
        // An empty but non-null table still starts and negotiates TLS; it just copies no entries.
        if (credentials != null) {
            try {
                // Connection only with connection encryption started
                tlsResponse = (StartTlsResponse) context.extendedOperation(new StartTlsRequest());
                // An IOException from negotiation becomes the NamingException below, but a
                // NamingException from the extended operation propagates unchanged.
                tlsResponse.negotiate();
                for (Map.Entry<String, Object> entryCreds : credentials.entrySet()) {
                    ctx.addToEnvironment(entryCreds.getKey(), entryCreds.getValue());
                }
            } catch (IOException e) {
                Logging.logMessage(Logging.LEVEL_WARN, this, "Could not establish TLS session: %s", e);
                throw new NamingException("Could not establish TLS session:" + e.getMessage());
            }
        }
    }

    public NamingEnumeration search(String name, String filterExpr, SearchControls cons) throws NamingException {
        // The timer and gauge cover only the search call itself, not the later iteration of the
        // returned enumeration.
        LatencyTimer timer = queryLatencyMetric.start();
        try {
            queriesInFlightMetric.increment();
            return context.search(name, filterExpr, cons);
        } finally {
            timer.stop();
            queriesInFlightMetric.decrement();
        }
    }

    @Override
    public void close() {
        // The TLS session is closed before the context. Each step has its own catch, so a failure
        // in the first step still lets the context close.
        if (tlsResponse != null) {
            try {
                tlsResponse.close();
            } catch (IOException e) {
                Logging.logMessage(Logging.LEVEL_WARN, this, "TLS connection could not be closed: %s", e);
            }
        }
        try {
            context.close();
        } catch (NamingException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "LDAP connection could not be closed: %s", e.getMessage());
        }
    }
}
