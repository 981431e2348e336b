/*
 * Phases an execution context records to time its queueing and execution.
 */
package com.peldavik.foundation.concurrent;

enum ExecutionPhase {
    QUEUEING,
    BLOCKING,
    EXECUTION
}
