/*
 * Drives an Acceptor by hand with FleaseMessages for one cell and checks its replies. acceptor()
 * wires the lease callback into the leases map, so tests can read what was learned, and its
 * argument sets until when the acceptor stays in recovery. msg() builds a message with a given
 * ballot from proposer 7, a current send timestamp, and a lease held by dev-2 for ten seconds.
 */
package com.peldavik.flease.acceptor;

import static com.peldavik.proto.FLEASE$SerializedFleaseMessage$MsgType.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.protobuf.ByteString;
import com.peldavik.flease.FleaseConfig;
import com.peldavik.flease.FleaseEndpoint;
import com.peldavik.flease.StageContext;
import com.peldavik.flease.message.FleaseMessage;
import com.peldavik.flease.message.ProposalNumber;
import com.peldavik.proto.FLEASE$SerializedFleaseMessage$MsgType;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** Paxos rules of the acceptor: promises, NACKs, learned leases, stale and early messages. */
class AcceptorTest {

    private static final ByteString CELL = ByteString.copyFromUtf8("cell-1");

    /**
     * Filled by the acceptor's lease callback with cell to holder; a cleared lease is recorded as
     * null.
     */
    private final Map<ByteString, String> leases = new HashMap<>();
    private final FleaseConfig config =
            new FleaseConfig(15000, 500, 1000, FleaseEndpoint.LOCAL, "dev-1", 1);

    private Acceptor acceptor(long recoveryUntil) {
        // recoveryUntil 0 leaves recovery already over, while Long.MAX_VALUE keeps the acceptor in
        // recovery for the whole test.
        return new Acceptor(new StageContext("test"), (cell, holder, timeout) -> leases.put(cell, holder),
                config, (cell, view, sender) -> { }, recoveryUntil);
    }

    private static FleaseMessage msg(FLEASE$SerializedFleaseMessage$MsgType type, long ballot) {
        FleaseMessage m = new FleaseMessage(type, CELL);
        // Only the ballot varies between messages, while proposer id 7 stays fixed.
        m.setProposalNo(new ProposalNumber(ballot, 7));
        m.setProposalTimestamp(1);
        // A current send timestamp keeps the message from being dropped as stale; the stale test
        // shows that one ten seconds old gets no reply.
        m.setSendTimestamp(System.currentTimeMillis());
        m.setLeaseHolderId("dev-2");
        m.setLeaseTimeoutMs(System.currentTimeMillis() + 10000);
        return m;
    }

    @Test
    void promisesNewerProposalsAndRejectsOlderOnes() {
        Acceptor acc = acceptor(0);
        // After the promise at ballot 5, a PREPARE at 3 is NACKed and names 5 as the highest
        // accepted proposal. An ACCEPT at 4 is refused, and one at 5 is acked.
        assertEquals(MSG_PREPARE_ACK, acc.handle(msg(MSG_PREPARE, 5)).getType());
        FleaseMessage nack = acc.handle(msg(MSG_PREPARE, 3));
        assertEquals(MSG_PREPARE_NACK, nack.getType());
        assertEquals(new ProposalNumber(5, 7), nack.getHighestAcceptedProposalNo());
        assertEquals(MSG_ACCEPT_NACK, acc.handle(msg(MSG_ACCEPT, 4)).getType());
        assertEquals(MSG_ACCEPT_ACK, acc.handle(msg(MSG_ACCEPT, 5)).getType());
    }

    @Test
    void learnStoresLeaseAndReturnClearsIt() {
        Acceptor acc = acceptor(0);
        FleaseMessage accept = msg(MSG_ACCEPT, 2);
        // The ACCEPT comes first; a LEARN of the same ballot then stores dev-2 as holder and gets
        // no reply.
        acc.handle(accept);
        assertNull(acc.handle(msg(MSG_LEARN, 2)));
        assertEquals("dev-2", leases.get(CELL));
        // A lease return copied from the accepted message, but at the higher ballot 3, clears the
        // lease: the cell stays in the map with a null holder.
        FleaseMessage ret = new FleaseMessage(MSG_LEASE_RETURN, accept);
        ret.setProposalNo(new ProposalNumber(3, 7));
        ret.setSendTimestamp(System.currentTimeMillis());
        acc.handle(ret);
        assertTrue(leases.containsKey(CELL));
        assertNull(leases.get(CELL));
    }

    @Test
    void dropsStaleMessagesAndNonLearnDuringRecovery() {
        FleaseMessage stale = msg(MSG_PREPARE, 1);
        stale.setSendTimestamp(System.currentTimeMillis() - 10000);
        // A PREPARE sent ten seconds ago gets no reply, and during recovery even a fresh PREPARE
        // is ignored.
        assertNull(acceptor(0).handle(stale));
        assertNull(acceptor(Long.MAX_VALUE).handle(msg(MSG_PREPARE, 1)));
    }

    @Test
    void answersOutdatedViewWithWrongView() {
        Acceptor acc = acceptor(0);
        FleaseMessage m = msg(MSG_PREPARE, 1);
        // A message carrying NO_VIEW_ID is answered with WRONG_VIEW, which states the acceptor's
        // view id, 0 here.
        m.setViewId(FleaseMessage.NO_VIEW_ID);
        FleaseMessage reply = acc.handle(m);
        assertEquals(MSG_WRONG_VIEW, reply.getType());
        assertEquals(0, reply.getViewId());
    }
}
