/*
 * Issues the versions reserved by EpochCounter.reserveVersions, from initialVersion up to rangeEnd
 * exclusive, each packed with the owner's epoch. rangeStart holds the same value as rangeEnd and
 * serves as the stop mark. Reserving 3 at version 10 yields 10, 11 and 12, then throws
 * IndexOutOfBoundsException.
 */
package com.peldavik.data.replication2;

class EpochRange implements Countable {
    final EpochCounter owner;

    final int rangeEnd;

    final int initialVersion;

    final int rangeStart;

    int nextVersion;

    EpochRange(EpochCounter owner, int rangeEnd, int initialVersion) {
        this.owner = owner;
        this.rangeEnd = rangeEnd;
        this.initialVersion = initialVersion;
        rangeStart = this.rangeEnd;
        nextVersion = this.initialVersion;
    }

    @Override
    public long getCount() { // implements Countable
        if (nextVersion == rangeStart) {
            throw new IndexOutOfBoundsException("Version range exhausted.");
        }
        return EpochCounter.packEpoch(owner.primaryEpoch, nextVersion++);
    }

}
