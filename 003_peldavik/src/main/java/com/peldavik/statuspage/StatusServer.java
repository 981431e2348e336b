/*
 * Runs an embedded Jetty server that serves registered status pages behind HTTP basic
 * authentication keyed on one token. The constructor chooses the token, either provided or
 * generated, registers the token logger page and configures the connector. registerModule stores
 * each page by path in a concurrent map shared with StatusPageHandler and adds login constraints
 * for it. start then wires in a login service holding one admin user whose password is the token,
 * adds the TokenAuthenticator and the page handler, and starts Jetty.
 */
package com.peldavik.statuspage;

import com.google.common.collect.Maps;
import com.peldavik.authorization.CryptoUtility;
import com.peldavik.common.ListenerConfig;
import com.peldavik.common.JettyUtil;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.logging.Logging;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Credential;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * Provides status pages at the given port number of the server where this
 * object is running.
 */
public class StatusServer {
    /** Jetty user -- only user registered */
    public static final String ADMIN_USER = "StatusServerAdmin";
    /**
     * Realm name of the login service built in createLoginService.
     */
    public static final String REALM = "storvane";
    /**
     * Connection idle timeout, with 15 minutes as the default given to TimeConstant.
     */
    private static final TimeConstant IDLE_TIMEOUT = new TimeConstant("statusServer.httpRequestIdleTimeout",
            15L, TimeUnit.MINUTES);
    private static final String ADMIN_ROLE = "admin";

    /**
     * Map from path to StatusModule, shared with StatusPageHandler; it is concurrent so
     * registration can run while requests are served.
     */
    private final Map modules = Maps.newConcurrentMap();
    private final Server server;
    /**
     * Set by start and cleared by shutdown, so shutdown does nothing on a server that was never
     * started.
     */
    private boolean started = false;
    private final StatusPageHandler handler;
    private final String token;
    private final ConstraintSecurityHandler securityHandler;
    /**
     * True only when a token was passed in; unless access is open, it forces a login constraint on
     * every page, even pages that don't require login.
     */
    private boolean customToken;
    private boolean openAccess;

    // if hostName is provided the server will only be bound to the corresponding
    // network interface for the hostname.
    public StatusServer(String name, int port, InetAddress hostName,
            boolean openAccess, String providedToken) {
        this.openAccess = openAccess;
        securityHandler = new ConstraintSecurityHandler();

        // Without a provided token, a random secret is generated per instance, so the password
        // changes each time a server is constructed.
        if (providedToken == null) {
            token = CryptoUtility.generateS3SecretAccessKey();
        } else {
          token = providedToken;
          customToken = true;
        }
        handler = new StatusPageHandler(modules);
        // The token is written to the info log so an operator can find the password.
        Logging.logMessage(Logging.LEVEL_INFO, this, "Use any username and password %s to access protected status pages",
                token);
        // Registered in the constructor so that /logToken exists on every server. With a custom
        // token this page is constrained too, because needsConstraint then ignores requiresLogin.
        registerModule(new TokenLoggerPage(token));

        if (hostName != null) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Binding status server on port %d to network interface(s): %s",
                    port, hostName.toString());
        }
        server = new Server(new QueuedThreadPool());

        // When hostName is null, a null address array is passed; otherwise the connector is
        // limited to that one address.
        ListenerConfig connectorConfiguration = new ListenerConfig(port,
                hostName == null ? null : new InetAddress[] { hostName });
        // The millisecond value is cast to int; the default of 15 minutes is 900000 ms, well
        // within range.
        connectorConfiguration.setIdleTimeout((int) IDLE_TIMEOUT.getInMs());
        JettyUtil.addConnector(server, connectorConfiguration);

        // Lets Jetty stop the server from a JVM shutdown hook.
        server.setStopAtShutdown(true);
    }

    /**
     * Register the provided handler under its path. Can be used to add custom
     * status pages.
     */
    public void registerModule(StatusModule module) {
        String path = module.getPath();
        addConstraints(module);
        // Only the index module may have an empty path; any other module with an empty path is
        // logged as an error but still registered.
        if (path.isEmpty() && !(module instanceof IndexModule)) {
            Logging.logMessage(Logging.LEVEL_ERROR, this, "Invalid path for module %s",
                    module.getClass().getCanonicalName());
        }
        // A duplicate path replaces the earlier module and is only logged. The earlier module's
        // constraint mappings stay in place, because addConstraints has already run and nothing
        // removes mappings.
        StatusModule prevModule = (StatusModule) modules.put(module.getPath(), module);
        if (prevModule != null) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Status server module %s with URI %s has been reregistered",
                    module.getClass().getCanonicalName(), module.getPath());
        }
    }

    /** Same as registerModule (the name some services use). */
    public void addPage(StatusModule module) {
        registerModule(module);
    }

    /** Same as registerModule (the name some services use). */
    public void register(StatusModule module) {
        registerModule(module);
    }

    private void addConstraints(StatusModule module) {
        if (!needsConstraint(false, openAccess, customToken, module.requiresLogin())) {
            return;
        }
        String path = module.getPath();
        // Empty path means / which is empty path and all subpaths. No other wildcards are needed. 
        String[] pathSpecs;
        if (path.equals("") || path.equals("/")) {
            pathSpecs = new String[]{ "" };
        } else {
            // Match the path and all subpaths.
            pathSpecs = new String[]{ path, path + "/*" };
        }
        for (String pathSpec : pathSpecs) {
            Constraint constraint = new Constraint();
            constraint.setName("admin");
            // Each constraint requires authentication and the admin role, which is the role
            // createLoginService gives the single admin user.
            constraint.setAuthenticate(true);
            constraint.setRoles(new String[] { ADMIN_ROLE });
            
            ConstraintMapping mapping = new ConstraintMapping();
            mapping.setPathSpec(pathSpec);
            mapping.setConstraint(constraint);
            securityHandler.addConstraintMapping(mapping);
        }
    }
    
    /**
     * Decides whether a module's path gets a login constraint, checking in order: development or
     * openAccess turn constraints off, a custom token forces them, and otherwise the module's
     * requiresLogin decides. For example, with openAccess and customToken both false, HealthPage
     * (requiresLogin false) stays open while BufferPoolsPage (true) is protected.
     */
    static boolean needsConstraint(
            boolean development, boolean openAccess, boolean customToken, boolean requiresLogin) {
      if (development) {
        return false;
      }
      if (openAccess) {
        return false;
      }
      if (customToken) {
        return true;
      }
      return requiresLogin;
  }

    public void start() throws Exception {
        HashLoginService service = createLoginService();
        // The login service is built from the final token and added as a bean so Jetty manages its
        // lifecycle along with the server.
        server.addBean(service);
        securityHandler.setAuthenticator(new TokenAuthenticator(token));
        securityHandler.setLoginService(service);
        securityHandler.setHandler(handler);
        // The security handler wraps the page handler, so every request passes the constraint
        // check before it is dispatched to a module.
        server.setHandler(securityHandler);
        server.start();
        started = true;
    }

    public void shutdown() throws Exception {
        if (started) {
            server.stop();
            started = false;
        }
    }

    /**
     * Stores the one user, ADMIN_USER, with the token as its password. Because TokenAuthenticator
     * replaces any supplied username with ADMIN_USER, only the password matters.
     */
    private HashLoginService createLoginService() {
        UserStore userStore = new UserStore();
        userStore.addUser(ADMIN_USER, Credential.getCredential(token),
                new String[]{ ADMIN_ROLE });

        HashLoginService loginService = new HashLoginService(REALM);
        loginService.setUserStore(userStore);
        return loginService;
    }

    /**
     * Package-private view of the registered modules; as a live view of the map's values, it also
     * shows later registrations.
     */
    Collection getModules() {
        return modules.values();
    }

  public String getToken() {
    return token;
  }
}
