package com.peldavik.registry;

import static com.peldavik.foundation.buffer.BufferPool.allocate;
import static com.peldavik.foundation.buffer.BufferPool.free;
import static com.peldavik.foundation.logging.Logging.LEVEL_DEBUG;
import static com.peldavik.foundation.logging.Logging.LEVEL_INFO;
import static com.peldavik.foundation.logging.Logging.logMessage;
import static com.peldavik.proto.Metrics$MetricDescription$Unit.NO_UNIT;

import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.pbrpc.udp.UdpPacketHandler;
import com.peldavik.foundation.pbrpc.udp.UdpServer;
import com.peldavik.instrumentation.metrics.Counter2;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.xbill.DNS.Flags;
import org.xbill.DNS.Header;
import org.xbill.DNS.Message;
import org.xbill.DNS.NameTooLongException;
import org.xbill.DNS.Opcode;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * Answers DNS queries from the current zone.
 *
 */
class DnsQueryHandler implements UdpPacketHandler {
    private static final Counter2 requestsReceived = new Counter2(
            "/dns/requests_received", NO_UNIT, "Total number of DNS queries received");
    private static final Counter2 unparseableErrors = new Counter2(
            "/dns/error_unparseable", NO_UNIT, "Total number of unparseable queries");
    private static final Counter2 unknownOperationErrors = new Counter2(
            "/dns/error_unknown_operation", NO_UNIT, "Total number of unknown operations");
    private static final Counter2 responsesSent = new Counter2(
            "/dns/responses_sent", NO_UNIT, "Total number of responses sent");

    private static final IntegerConstant maxSendPacketSize =
            new IntegerConstant("dns.maxSndPacketSizeBytes", 512);
    public static final IntegerConstant maxRcvBufferSize =
            new IntegerConstant("dns.maxRcvbufSizeBytes", 64 * 1024 * 1024);
    public static final IntegerConstant maxSendBufferSize =
            new IntegerConstant("dns.maxSndbufSizeBytes", 1024 * 1024);

    private final UdpServer server;
    /**
     * Volatile because setZone runs on the zone update task while receive runs on the UDP server
     * thread; a query reads either the old or the new zone as a whole.
     */
    private volatile Zone zone;

    DnsQueryHandler(UdpServer server) {
        this.server = server;
        this.server.registerListener(this);
        // The empty zone answers every name with NXDOMAIN until the first update replaces it.
        this.zone = new Zone();
    }

    void setZone(Zone zone) {
        // isSameAs ignores serial and TTL, so an unchanged zone keeps its old serial and the SOA
        // serial advances only on a real change.
        if (zone.isSameAs(this.zone)) {
            // nothing to do
            return;
        }
        // Serials count whole seconds, so two differing zones built within the same second have
        // equal serials and fail this check.
        assert this.zone.getSerial() < zone.getSerial() : "Each zone update must have a new serial";
        this.zone = zone;
    }

    @Override
    public void receive(ByteBuffer message, InetSocketAddress sender) {
        assert sender != null;
        requestsReceived.increment();
        // Copies the remaining bytes and leaves the incoming buffer consumed.
        byte[] queryWire = new byte[message.remaining()];
        message.get(queryWire);

        Message query;
        try {
            // An unparseable query is counted and logged, and no reply is sent at all.
            query = new Message(queryWire);
        } catch (IOException e) {
            unparseableErrors.increment();
            logMessage(LEVEL_INFO, this, "Could not parse DNS query from %s: %s",
                    sender.toString(), e.toString());
            return;
        }

        logMessage(LEVEL_DEBUG, this, "DNS query from %s: %s", sender.toString(), query.toString());

        // Only standard queries are answered; a query without a question gets FORMERR, and any
        // other opcode gets NOTIMPL with the question echoed back.
        switch (query.getHeader().getOpcode()) {
        case Opcode.QUERY:
            Message response = query.getQuestion() == null
                    ? buildErrorResponse(Rcode.FORMERR, query) : buildAnswer(query, sender);
            logMessage(LEVEL_DEBUG, this, "DNS response to %s: %s", sender.toString(), response.toString());
            sendResponse(sender, response);
            return;

        default:
            sendResponse(sender, buildErrorResponse(Rcode.NOTIMPL, query));
            unknownOperationErrors.increment();
            return;
        }
    }

    /**
     * Sends a response to a client via UDP.
     */
    private void sendResponse(InetSocketAddress target, Message response) {
        ReusableBuffer buf = null;
        try {
            // Capacity comes from maxSendPacketSize, 512 bytes by default, the classic DNS payload
            // limit over UDP. A larger response is cut to it, with the TC flag set.
            buf = allocate(maxSendPacketSize.get());
            buf.clear();
            buf.put(response.toWire(maxSendPacketSize.get()));
            buf.flip();
            server.send(buf.getBuffer(), target);
            responsesSent.increment();
        } finally {
            // Runs even if send throws, so the pooled buffer is returned on every path.
            free(buf);
        }
    }

    /**
     * Sets QR, AD and AA; RD is not copied from the query.
     */
    private Message buildAnswer(Message query, InetSocketAddress sender) {
        Message response = new Message();
        Header header = new Header(query.getHeader().getID());
        header.setFlag(Flags.QR);
        header.setFlag(Flags.AD);
        header.setFlag(Flags.AA);

        List<Record> answers;
        try {
            // Unsupported record types yield null. A lookup returns null for a name outside the
            // zone and an empty list for an entry without addresses of that family. Only a name
            // outside the zone becomes NXDOMAIN below; a name in the zone without records of the
            // type gets an empty answer.
            switch (query.getQuestion().getType()) {
            case Type.A:
                answers = zone.lookupIPv4(query.getQuestion().getName());
                break;
            case Type.AAAA:
                answers = zone.lookupIPv6(query.getQuestion().getName());
                break;
            case Type.NS:
                answers = zone.lookupNameServers(query.getQuestion().getName());
                break;
            case Type.SOA:
                answers = zone.lookupSoa(query.getQuestion().getName());
                break;
            default:
                answers = null;
            }
            if (answers == null && zone.lookupIPv4(query.getQuestion().getName()) != null) {
                answers = Collections.emptyList();
            }
        } catch (NameTooLongException | TextParseException e) {
            unparseableErrors.increment();
            answers = null;
        }
        response.setHeader(header);
        if (answers == null) {
            header.setRcode(Rcode.NXDOMAIN);
        } else {
            // Shuffles in place. This is safe because each lookup builds a new list. Seeding with
            // the query ID gives a retransmitted query the same order, while different IDs spread
            // clients across the addresses.
            Collections.shuffle(answers, new Random(query.getHeader().getID()));
            for (Record record : answers) {
                response.addRecord(record, Section.ANSWER);
            }
        }
        response.addRecord(query.getQuestion(), Section.QUESTION);
        return response;
    }

    /**
     * Carries only the ID, the rcode and the question, if there is one; no flags are set.
     */
    private Message buildErrorResponse(int rcode, Message message) {
        Message response = new Message();
        Header header = new Header(message.getHeader().getID());
        header.setRcode(rcode);
        response.setHeader(header);
        if (message.getQuestion() != null) {
            response.addRecord(message.getQuestion(), Section.QUESTION);
        }
        return response;
    }
}
