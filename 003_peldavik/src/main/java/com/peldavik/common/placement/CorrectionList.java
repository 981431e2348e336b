package com.peldavik.common.placement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The corrections a placement check proposes for a replica set, with the set's state. */
public class CorrectionList implements Iterable<PlacementCorrection> {

    private final List<PlacementCorrection> corrections;
    private final CorrectionStatus status;
    private final boolean unrecoverable;

    public CorrectionList(List<PlacementCorrection> corrections, CorrectionStatus status, boolean unrecoverable) {
        this.corrections = new ArrayList<>(corrections);
        this.status = status;
        this.unrecoverable = unrecoverable;
    }

    /** The state is CORRECTABLE with corrections, else OK. */
    public CorrectionList(List<PlacementCorrection> corrections, boolean unrecoverable) {
        this(corrections, corrections.isEmpty() ? CorrectionStatus.OK : CorrectionStatus.CORRECTABLE, unrecoverable);
    }

    /**
     * Drops repeated corrections, and an ADD and a DELETE of the same device, which cancel out.
     * E.g. [ADD 1, DELETE 2, ADD 1, DELETE 1] gives [DELETE 2].
     */
    public void normalize() {
        List<PlacementCorrection> result = new ArrayList<>();
        for (PlacementCorrection correction : corrections) {
            if (result.contains(correction)) {
                continue;
            }
            CorrectionType opposite = correction.getType() == CorrectionType.ADD ? CorrectionType.DELETE
                    : correction.getType() == CorrectionType.DELETE ? CorrectionType.ADD : null;
            if (opposite != null && result.remove(new PlacementCorrection(opposite, correction.getTargetDeviceId()))) {
                continue;
            }
            result.add(correction);
        }
        corrections.clear();
        corrections.addAll(result);
    }

    public boolean isEmpty() {
        return corrections.isEmpty();
    }

    @Override
    public Iterator<PlacementCorrection> iterator() {
        return corrections.iterator();
    }

    public List<PlacementCorrection> getCorrections() {
        return corrections;
    }

    public CorrectionStatus replicaSetState() {
        return status;
    }

    /** True if the replica set cannot be restored from its remaining replicas. */
    public boolean isUnrecoverable() {
        return unrecoverable;
    }

    @Override
    public String toString() {
        return status + (unrecoverable ? " (unrecoverable) " : " ") + corrections;
    }
}
