package com.peldavik.registry;

/**
 * Implementations return raw HTML, because TargetResolverServlet inserts the result without
 * escaping.
 */
public interface TargetDescriber {
    /** Returns the HTML body shown on the resolver status page **/
    String describe();
}
