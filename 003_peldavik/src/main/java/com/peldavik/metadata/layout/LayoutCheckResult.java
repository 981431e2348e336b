/*
 * Holds the immutable outcome of a layout check: a status plus, only for
 * MISMATCHING_REPLICATION_FACTOR, the positive replication factor that was expected. Common
 * outcomes are shared constants, and forReplicationFactor reuses instances for factors 1 and 3 but
 * creates new ones for other factors. Compare results by status and factor, not by identity.
 */
package com.peldavik.metadata.layout;

public class LayoutCheckResult {

    static final LayoutCheckResult okResult = new LayoutCheckResult(LayoutCheckStatus.OK, -1);

    static final LayoutCheckResult mismatchingLayoutResult = new LayoutCheckResult(LayoutCheckStatus.MISMATCHING_LAYOUT, -1);

    private static final LayoutCheckResult replicationFactorOneResult =
            new LayoutCheckResult(LayoutCheckStatus.MISMATCHING_REPLICATION_FACTOR, 1);

    private static final LayoutCheckResult replicationFactorThreeResult =
            new LayoutCheckResult(LayoutCheckStatus.MISMATCHING_REPLICATION_FACTOR, 3);

    private final LayoutCheckStatus status;

    /** expected replication factor, if status equals MISMATCHING_REPLICATION_FACTOR */
    private final int expectedReplicationFactor;

    static LayoutCheckResult forReplicationFactor(int expectedReplicationFactor) {
        assert expectedReplicationFactor > 0 : "expectedReplicationFactor must be > 0: " + expectedReplicationFactor;
        switch (expectedReplicationFactor) {
            case 1:
                return replicationFactorOneResult;
            case 3:
                return replicationFactorThreeResult;
        }
        return new LayoutCheckResult(LayoutCheckStatus.MISMATCHING_REPLICATION_FACTOR, expectedReplicationFactor);
    }

    private LayoutCheckResult(LayoutCheckStatus status, int expectedReplicationFactor) {
        // Exactly one side must hold. A replication factor mismatch needs a positive factor, and
        // every other status must carry a non-positive one, which is why the shared results use
        // -1.
        assert (status != LayoutCheckStatus.MISMATCHING_REPLICATION_FACTOR) ^ (expectedReplicationFactor > 0)
                : "expectedReplicationFactor must be > 0 if type equals MISMATCHING_REPLICATION_FACTOR.";
        this.status = status;
        this.expectedReplicationFactor = expectedReplicationFactor;
    }

    public LayoutCheckStatus getStatus() {
        return status;
    }

    public int getExpectedReplicationFactor() {
        assert status == LayoutCheckStatus.MISMATCHING_REPLICATION_FACTOR
                : "expectedReplicationFactor is not valid for type: " + status;
        return expectedReplicationFactor;
    }
}
