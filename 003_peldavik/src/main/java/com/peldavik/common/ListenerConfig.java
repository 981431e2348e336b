/*
 * Holds the settings for an HTTP/HTTPS listener. Ports, SSL options and bind addresses are fixed
 * at construction. Buffer sizes, idle timeout, scheme, Jetty connection statistics and HTTP
 * compliance can be adjusted through setters.
 */
package com.peldavik.common;

import com.peldavik.foundation.SslConfig;

import java.net.InetAddress;

import org.eclipse.jetty.http.HttpCompliance;
import org.eclipse.jetty.io.ConnectionStatistics;

public class ListenerConfig {

	private final int httpPort;
	private final InetAddress[] addresses;
	private final int httpsPort;
	private final SslConfig sslOptions;
	/**
	 * Defaults are an 8 KiB (8192-byte) request buffer and a 128 KiB (131072-byte) response
	 * buffer; idle timeout stays -1 and scheme 'https' until set, and statistics and compliance
	 * stay null unless set.
	 */
	private int requestBufferSize = 8 * 1024;
	private int responseBufferSize = 128 * 1024;
	private int idleTimeout = -1;
	private String scheme = "https";
	private ConnectionStatistics connectionStats = null;
	private HttpCompliance httpCompliance = null;
	
	public ListenerConfig(int httpPort, InetAddress[] addresses) {
		// Creates an HTTP-only listener, with HTTPS port -1 and no SSL options.
		this(httpPort, -1, null, addresses);
	}
	
	public ListenerConfig(int httpPort, int httpsPort, SslConfig sslOptions, InetAddress[] addresses) {
		this.httpPort = httpPort;
		this.httpsPort = httpsPort;
		this.sslOptions = sslOptions;
		this.addresses = addresses;
	}

	public int getHttpPort() {
		return httpPort;
	}

	public int getHttpsPort() {
		return httpsPort;
	}

	public SslConfig getSslOptions() {
		return sslOptions;
	}
	
	public InetAddress[] getAddresses() {
		// A null address array becomes a one-element array holding null, so callers looping over
		// the addresses still get one entry; otherwise the stored array itself is returned, not a
		// copy.
		return this.addresses == null ? new InetAddress[] { null } : addresses;
	}
	
	public void setRequestBufferSize(int requestBufferSize) {
		this.requestBufferSize = requestBufferSize;
	}
	
	public int getRequestBufferSize() {
		return requestBufferSize;
	}

	public void setConnectionStats(ConnectionStatistics connectionStats) {
		this.connectionStats = connectionStats;
	}

	public ConnectionStatistics getConnectionStats() {
		return connectionStats;
	}

	public int getIdleTimeout() {
		return idleTimeout;
	}

	public void setIdleTimeout(int idleTimeout) {
		this.idleTimeout = idleTimeout;
	}

	public HttpCompliance getHttpCompliance() {
		return httpCompliance;
	}

	public void setHttpCompliance(HttpCompliance httpCompliance) {
		this.httpCompliance = httpCompliance;
	}

	public int getResponseBufferSize() {
		return responseBufferSize;
	}

	public void setResponseBufferSize(int responseBufferSize) {
		this.responseBufferSize = responseBufferSize;
	}
	
	public void setScheme(String scheme) {
		this.scheme = scheme;
	}
	
	public String getScheme() {
		return scheme;
	}

}
