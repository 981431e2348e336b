/*
 * Checks how RetryPolicy decides from a RetryState under three RetryOptions behaviors. Errors are
 * fed through fail() from targets A and B, which differ only by port. NEVER follows one redirect
 * and nothing else. ONCE_PER_TARGET allows a move to a new target but stops once a target it
 * already failed on fails again. INFINITELY retries a timeout but not invalid arguments, in line
 * with RpcChecks.shouldAbandon.
 */
package com.peldavik.rpc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.proto.RPC$ErrorType;

import java.net.InetSocketAddress;
import org.junit.jupiter.api.Test;

class RetryPolicyTest {
    private static final InetSocketAddress A = new InetSocketAddress("127.0.0.1", 1);
    private static final InetSocketAddress B = new InetSocketAddress("127.0.0.1", 2);

    private static RetryPolicy policy(RetryOptions$RetryBehavior behavior) {
        return new RetryPolicy(RetryOptions.fromBehavior(behavior));
    }

    /**
     * Records one error with the default backoff at the state's current attempt and returns the
     * same state, so calls can be chained to build an error history.
     */
    private static RetryState fail(RetryState state, RPC$ErrorType type, InetSocketAddress from) {
        state.recordError(type, "e", from, BackoffStrategy.createDefault(), state.getAttempt());
        return state;
    }

    @Test
    void neverFollowsOnlyTheFirstRedirect() {
        RetryPolicy never = policy(RetryOptions$RetryBehavior.NEVER);
        RetryState state = fail(new RetryState(), RPC$ErrorType.REDIRECT, A);
        assertTrue(never.shouldRetry(state));
        // A second redirect, this time from B, is refused; a first I/O error is refused as well.
        assertFalse(never.shouldRetry(fail(state, RPC$ErrorType.REDIRECT, B)));
        assertFalse(never.shouldRetry(fail(new RetryState(), RPC$ErrorType.IO_ERROR, A)));
    }

    @Test
    void oncePerTargetStopsWhenATargetRepeatsItsError() {
        RetryPolicy once = policy(RetryOptions$RetryBehavior.ONCE_PER_TARGET);
        RetryState state = fail(new RetryState(), RPC$ErrorType.NETWORK_ERROR, A);
        assertTrue(once.shouldRetry(state));
        // After one error on A the policy also asks for a switch to another target.
        assertTrue(once.shouldSwitchTarget(state));
        assertTrue(once.shouldRetry(fail(state, RPC$ErrorType.NETWORK_ERROR, B)));
        // The state now holds errors from A, B and A again; the repeat on A ends retrying.
        assertFalse(once.shouldRetry(fail(state, RPC$ErrorType.NETWORK_ERROR, A)));
    }

    @Test
    void infinitelyRetriesOnlyRetryableErrors() {
        RetryPolicy infinitely = policy(RetryOptions$RetryBehavior.INFINITELY);
        assertTrue(infinitely.shouldRetry(fail(new RetryState(), RPC$ErrorType.TIMEOUT, A)));
        assertFalse(infinitely.shouldRetry(fail(new RetryState(), RPC$ErrorType.INVALID_ARGUMENTS, A)));
        // shouldAbandon agrees: a timeout response is not abandoned, an invalid-argument one is.
        assertFalse(RpcChecks.shouldAbandon(
                RpcChecks.getErrorResponse(RPC$ErrorType.TIMEOUT, "t")));
        assertTrue(RpcChecks.shouldAbandon(RpcChecks.invalidArgument("x")));
    }
}
