/*
 * When the servlet context starts, builds the management interface and a JSON-RPC handler for it.
 * Both are published as context attributes so they can be looked up by name; destroying the
 * context does nothing.
 */
package com.peldavik.api;

import com.google.common.base.Joiner;
import com.peldavik.foundation.jsonrpc.JsonRpcHandler;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

class ManagementContextListener implements ServletContextListener {
	ManagementContextListener(ApiService service, ApiConfig config) {
		this.service = service;
		this.config = config;
	}

	@Override
	public void contextInitialized(ServletContextEvent event) {
    ManagementInterface iface = new ManagementInterfaceImpl(
    		service.rpcClient, service.channelFactory, Joiner.on(",").join(config.getRegistryServices()));
    event.getServletContext().setAttribute(
        "mgmtInterface",
        iface);
    JsonRpcHandler handler = new JsonRpcHandler();
    handler.registerImplementation(iface.getRpcImplementation());
    event.getServletContext().setAttribute("jsonRpcHandler", handler);
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
	}
	  
  final ApiService service;
  final ApiConfig config;
}
