/*
 * Outcome of TargetLimiter.admit: send now, switch target, or backlogged.
 */
package com.peldavik.task.throttle;

enum LimitResult {
    CAN_SEND,
    SWITCH_TARGET,
    QUEUED
}
