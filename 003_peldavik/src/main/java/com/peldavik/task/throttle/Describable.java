/*
 * Lets a request render itself as text for in-flight diagnostics.
 */
package com.peldavik.task.throttle;

interface Describable {
    public String describe();
}
