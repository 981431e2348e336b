/*
 * Parses the text of an incoming JSON-RPC request into method, id, params and retry behavior
 * without throwing. When a step fails, parse records the failure as a message and still returns an
 * instance holding whatever was read before it. getMethod and getParams report that message as an
 * IOException, while getId, getRetryBehavior and getRawRequest always answer, so the id and raw
 * text stay available after a failure. The retry member is removed from params during parsing, so
 * the parameters handed on no longer contain it.
 */
package com.peldavik.foundation.jsonrpc;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.peldavik.foundation.json.JsonCodec;
import com.peldavik.foundation.json.JsonParseException;
import com.peldavik.foundation.json.JsonSource;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.rpc.RetryOptions$RetryBehavior;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

public class RpcRequest implements RpcRequestView {
  public final static String PARAMS_KEY = "params";
  public final static String ID_KEY = "id";
  public final static String METHOD_KEY = "method";
  /**
   * Read from inside params, not from the top level, and removed there.
   */
  public final static String RETRY_KEY = "retry";
  public final static RetryOptions$RetryBehavior DEFAULT_RETRY_BEHAVIOR =
      RetryOptions$RetryBehavior.INTERACTIVE;
  public final static String ERROR_KEY = "error";

  private final String method;
  private final String id;
  private final String parseError;
  private final String rawRequest;
  private final RetryOptions$RetryBehavior retryBehavior;
  /**
   * Not final because getParams replaces a missing map with an empty one.
   */
  private Map params;

  private RpcRequest(String method, String id,
      Map params, String parseError, String rawRequest,
      RetryOptions$RetryBehavior retryBehavior) {
    this.method = method;
    this.id = id;
    this.params = params;
    this.parseError = parseError;
    this.rawRequest = rawRequest;
    this.retryBehavior = retryBehavior;
  }

  public static RpcRequest parse(String request) {
    String method = null;
    String id = null;
    Map params = null;
    // Stays INTERACTIVE unless params carries a valid retry entry.
    RetryOptions$RetryBehavior retryBehavior = DEFAULT_RETRY_BEHAVIOR;
    try {
      Object tree = JsonCodec.parse(new JsonSource(request));
      if (tree == null) {
        throw new JsonParseException("request is null");
      }
      if (!(tree instanceof Map)) {
        throw new JsonParseException("illegal request type, expected object, got " +
            tree.getClass().getSimpleName());
      }
      Map req = (Map) tree;
      Object m = req.get(METHOD_KEY);
      // Checks run in the order method, id, params, retry, and a failure keeps the values already
      // set: a missing id leaves method filled and id null.
      if (m == null) {
        throw new JsonParseException("RPC '" + METHOD_KEY + "' missing");
      }
      if (!(m instanceof String)) {
        throw new JsonParseException("RPC '" + METHOD_KEY + "' is not a string, but a " +
            m.getClass().getSimpleName());
      }
      method = (String) m;
      Object i = req.get(ID_KEY);
      if (i == null) {
        throw new JsonParseException("RPC '" + ID_KEY + "' missing");
      }
      // Numeric ids are stored as text, so 7 becomes "7" and a BigDecimal 1.50 becomes "1.50";
      // booleans, objects and arrays are rejected.
      if (i instanceof String || i instanceof Integer ||
          i instanceof Long || i instanceof BigDecimal) {
        id = i.toString();
      } else {
        throw new JsonParseException("RPC '" + ID_KEY + "' is not a string or number, " +
            "but a " + i.getClass().getSimpleName());
      }
      // A params key holding JSON null is present but is neither a Map nor a List, so it is
      // rejected.
      if (req.containsKey(PARAMS_KEY)) {
        Object o = req.get(PARAMS_KEY);
        if (o instanceof Map) {
          params = (Map) o;
        } else if (o instanceof List) {
          List l = (List) o;
          // An empty array is taken as no parameters and becomes an empty map; a non-empty array
          // is rejected.
          if (l.isEmpty()) {
            params = Maps.newHashMap();
          } else {
            throw new JsonParseException("illegal params type (array), expected object");
          }
        } else {
          throw new JsonParseException("illegal params type, expected object");
        }
      }
      if (params != null) {
        String rawRetryBehavior = null;
        try {
          // Removing the entry keeps retry out of the parameters handed to the method; it changes
          // the parsed map itself.
          Object ro = params.remove(RETRY_KEY);
          if (ro != null) {
            if (!(ro instanceof String)) {
              throw new JsonParseException("RPC '" + RETRY_KEY + "' is not a string, but a " +
                  ro.getClass().getSimpleName());
            }
            rawRetryBehavior = (String) ro;
            // valueOf needs the exact constant name, so another spelling throws
            // IllegalArgumentException, which becomes a parse error below.
            retryBehavior = RetryOptions$RetryBehavior.valueOf(rawRetryBehavior);
          } else {
            Logging.logMessage(Logging.LEVEL_DEBUG, RpcRequest.class,
                "Missing retry behavior for %s (%s). " +
                    "Default retry behavior will be used: %s.", method, id,
                retryBehavior);
          }
        } catch (UnsupportedOperationException ue) {
          // If the parsed map does not support removal, the default retry behavior is kept and
          // parsing continues.
          Logging.logMessage(Logging.LEVEL_WARN, RpcRequest.class,
              "Could not remove retry behavior from the request message: %s " +
                  "%s (%s). " + "Default retry behavior will be used: %s",
              ue.getMessage(), method, id, retryBehavior);
        } catch (IllegalArgumentException ae) {
          throw new JsonParseException("RPC '" + RETRY_KEY +
              "' is not a valid retry method, got " + rawRetryBehavior);
        }
      }
    } catch (Exception e) {
      // The message embeds the exception's toString, so its class name appears in the text.
      return new RpcRequest(method, id,
          params, "Cannot parse request: " + e, request, retryBehavior);
    }
    return new RpcRequest(method, id, params, null, request, retryBehavior);
  }

  @Override
  @SneakyThrows
  public String getMethod() {
    if (parseError != null) {
      throw new IOException(parseError);
    }
    // An empty method string passes parse and is rejected only here.
    if (Strings.isNullOrEmpty(method)) {
      throw new IOException("No method specified");
    }
    return method;
  }

  @Override
  @SneakyThrows
  public Map getParams() {
    if (parseError != null) {
      throw new IOException(parseError);
    }
    if (params == null) {
      // Stored back, so later calls return the same map and changes made to it persist.
      params = Maps.newHashMap();
    }
    return params;
  }

  @Override
  public RetryOptions$RetryBehavior getRetryBehavior() {
    // Never throws, even after a parse failure; it then holds the default unless a valid retry
    // entry had already been read.
    return retryBehavior;
  }

  @Override
  public String getId() {
    // May be null when parsing failed before the id was read.
    return id;
  }

  @Override
  public String getRawRequest() {
    return rawRequest;
  }
}
