package com.peldavik.data.replication2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** A compare-and-replace of an object with no stored version takes commit id 0 as its current one. */
class ReplicatedFileState2Test {
    @Test
    void replaceOfUnwrittenObjectComparesWithCommitIdZero() {
        ReplicatedFileState2 state = new ReplicatedFileState2(4096, 1);
        state.replaceObjectVersion(3, 5, 9, 0);
        assertEquals(9, state.getObjectCommitId(3));
        assertEquals(5, state.getObjectVersion(3));
    }
}
