/*
 * Tests the registry's DNS service at two levels. The first two tests start a real DnsServer on a
 * loopback UDP port and enable it for example.test through a system configuration change. They
 * query it over the network with dnsjava's SimpleResolver, while the service lookup is stubbed to
 * report one available API_PROXY at 127.0.0.2. The other tests drive a DnsQueryHandler directly
 * with a hand-built Zone. They use a UdpServer subclass whose send captures each outgoing
 * datagram, so the raw reply can be parsed and checked.
 */
package com.peldavik.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.common.config.ServiceProperties;
import com.peldavik.foundation.pbrpc.udp.UdpServer;
import com.peldavik.foundation.concurrent.PeriodicScheduler;
import com.peldavik.proto.DIRDATAMODEL$NetworkEndpoint;
import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistration$ServiceType;
import com.peldavik.proto.DIRREGISTRY$GetServicesRequest;
import com.peldavik.proto.DIRREGISTRY$GetServicesResponse;
import com.peldavik.proto.DIRREGISTRY$ServiceDescription;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

/** The DNS server answers api.<domain> with the API's address for the domain the system configuration sets. */
class DnsServerTest {
    @Test
    void configuredDomainServesApiName(@TempDir Path dir) throws Exception {
        Path cfg = dir.resolve("registry.cfg");
        // Minimal config with a uuid and a hostname; the empty last element adds a trailing
        // newline.
        Files.write(cfg, String.join("\n", "uuid = registry-test", "hostname = localhost", "").getBytes());
        int port;
        // Binds an ephemeral port only to learn a free port number; the socket is closed again
        // before the DNS server binds it.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            port = socket.getLocalPort();
        }
        DIRREGISTRYServiceClient services = new DIRREGISTRYServiceClient() {
            @Override
            public DIRREGISTRY$GetServicesResponse getServices(DIRREGISTRY$GetServicesRequest request) {
                return DIRREGISTRY$GetServicesResponse.newBuilder().addService(DIRREGISTRY$ServiceDescription
                        .newBuilder().setServiceType(DIRDATAMODEL$NetworkServiceRegistration$ServiceType.API_PROXY)
                        .setIsAvailable(true).addNetworkAddresses(
                                DIRDATAMODEL$NetworkEndpoint.newBuilder().setIpAddress("127.0.0.2"))).build();
            }
        };
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        DnsServer dns = new DnsServer(PeriodicScheduler.create("dns-test"), port, new InetAddress[] {loopback},
                services, new RegistryConfig(new ServiceProperties(cfg.toString())));
        // This configuration change is what binds the port, as the next test shows by expecting it
        // to throw while the port is taken.
        dns.onConfigurationChanged(GLOBALCONFIGURATION$SystemConfiguration.newBuilder().setDnsServerConfig(
                GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig.newBuilder().setEnable(true)
                        .setDomain("example.test")).build());
        try {
            SimpleResolver resolver = new SimpleResolver(loopback);
            resolver.setPort(port);
            // Asks for the A record of the absolute name api.example.test, with its trailing dot.
            Message query = Message.newQuery(Record.newRecord(Name.fromString("api.example.test."), Type.A, DClass.IN));
            Message answer = resolver.send(query);
            // The first zone is built right after the start; ask again until it is served.
            for (int i = 0; i < 50 && answer.getSection(Section.ANSWER).isEmpty(); i++) {
                Thread.sleep(100);
                answer = resolver.send(query);
            }
            assertEquals("127.0.0.2", ((ARecord) answer.getSection(Section.ANSWER).get(0)).getAddress().getHostAddress());
        } finally {
            // Shut down in finally, so the port and scheduler are released even when an assertion
            // fails.
            dns.shutdown();
        }
    }

    @Test
    void startsAfterAFailedStartOnceThePortIsFree(@TempDir Path dir) throws Exception {
        Path cfg = dir.resolve("registry.cfg");
        Files.write(cfg, String.join("\n", "uuid = registry-test", "hostname = localhost", "").getBytes());
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Holds the port on the same loopback address, so the server's bind fails.
        DatagramSocket blocker = new DatagramSocket(0, loopback);
        int port = blocker.getLocalPort();
        DIRREGISTRYServiceClient services = new DIRREGISTRYServiceClient() {
            @Override
            public DIRREGISTRY$GetServicesResponse getServices(DIRREGISTRY$GetServicesRequest request) {
                return DIRREGISTRY$GetServicesResponse.newBuilder().addService(DIRREGISTRY$ServiceDescription
                        .newBuilder().setServiceType(DIRDATAMODEL$NetworkServiceRegistration$ServiceType.API_PROXY)
                        .setIsAvailable(true).addNetworkAddresses(
                                DIRDATAMODEL$NetworkEndpoint.newBuilder().setIpAddress("127.0.0.2"))).build();
            }
        };
        DnsServer dns = new DnsServer(PeriodicScheduler.create("dns-retry-test"), port, new InetAddress[] {loopback},
                services, new RegistryConfig(new ServiceProperties(cfg.toString())));
        GLOBALCONFIGURATION$SystemConfiguration config = GLOBALCONFIGURATION$SystemConfiguration.newBuilder()
                .setDnsServerConfig(GLOBALCONFIGURATION$SystemConfiguration$DnsServerConfig.newBuilder()
                        .setEnable(true).setDomain("example.test")).build();
        // The port is taken, so the first start fails; the next configuration change starts it.
        assertThrows(RuntimeException.class, () -> dns.onConfigurationChanged(config));
        // Frees the port; the failed start must leave nothing behind that blocks the next attempt.
        blocker.close();
        dns.onConfigurationChanged(config);
        try {
            SimpleResolver resolver = new SimpleResolver(loopback);
            resolver.setPort(port);
            // Bounds each query attempt to two seconds while the retry loop waits for the first
            // zone.
            resolver.setTimeout(java.time.Duration.ofSeconds(2));
            Message query = Message.newQuery(Record.newRecord(Name.fromString("api.example.test."), Type.A, DClass.IN));
            Message answer = resolver.send(query);
            // Same wait as in the first test: up to 50 extra tries, 100 ms apart, until the answer
            // section is filled.
            for (int i = 0; i < 50 && answer.getSection(Section.ANSWER).isEmpty(); i++) {
                Thread.sleep(100);
                answer = resolver.send(query);
            }
            assertEquals("127.0.0.2", ((ARecord) answer.getSection(Section.ANSWER).get(0)).getAddress().getHostAddress());
        } finally {
            dns.shutdown();
        }
    }

    @Test
    void answerLargerThanAPacketIsSentTruncated() throws Exception {
        List<InetAddress> addresses = new ArrayList<>();
        // Worked example: with name compression each A record in the answer needs 2+2+2+4+2+4 = 16
        // bytes, so 40 records take 640 bytes. That already exceeds the 512-byte limit for a plain
        // UDP reply.
        for (int i = 1; i <= 40; i++) {
            addresses.add(InetAddress.getByName("10.0.0." + i));
        }
        List<byte[]> sent = new ArrayList<>();
        // Overriding send captures each reply: it copies the buffer's remaining bytes instead of
        // writing them to a socket.
        UdpServer server = new UdpServer(0, new InetAddress[0], "dns-truncation-test", 1) {
            @Override
            public void send(ByteBuffer buffer, InetSocketAddress destination) {
                byte[] datagram = new byte[buffer.remaining()];
                buffer.get(datagram);
                sent.add(datagram);
            }
        };
        DnsQueryHandler handler = new DnsQueryHandler(server);
        // One exact-match entry for api in example.test that holds all 40 addresses.
        handler.setZone(new Zone(60, "ns.example.test", "admin.example.test", Collections.singletonList(
                new ZoneEntry(MatchType.EXACT, "api", "example.test", addresses, Collections.emptyList())),
                Collections.singletonList("ns.example.test")));
        Message query = Message.newQuery(Record.newRecord(Name.fromString("api.example.test."), Type.A, DClass.IN));
        // The assertions right after this call rely on the reply being sent before receive
        // returns.
        handler.receive(ByteBuffer.wrap(query.toWire()), new InetSocketAddress("127.0.0.1", 5353));

        // Exactly one datagram, within 512 bytes, with the TC flag set to tell the client the
        // answer was truncated and should be asked again over TCP.
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).length <= 512);
        assertTrue(new Message(sent.get(0)).getHeader().getFlag(Flags.TC));
    }

    /** Sends the query to a handler serving api.example.test with one IPv4 address, returns the reply. */
    private static Message ask(byte[] query) throws Exception {
        List<byte[]> sent = new ArrayList<>();
        // Captures the reply the same way as the truncation test.
        UdpServer server = new UdpServer(0, new InetAddress[0], "dns-answer-test", 1) {
            @Override
            public void send(ByteBuffer buffer, InetSocketAddress destination) {
                byte[] datagram = new byte[buffer.remaining()];
                buffer.get(datagram);
                sent.add(datagram);
            }
        };
        DnsQueryHandler handler = new DnsQueryHandler(server);
        handler.setZone(new Zone(60, "ns.example.test", "admin.example.test", Collections.singletonList(
                new ZoneEntry(MatchType.EXACT, "api", "example.test",
                        Collections.singletonList(InetAddress.getByName("10.0.0.1")), Collections.emptyList())),
                Collections.singletonList("ns.example.test")));
        handler.receive(ByteBuffer.wrap(query), new InetSocketAddress("127.0.0.1", 5353));
        // Each query must produce exactly one reply datagram.
        assertEquals(1, sent.size());
        return new Message(sent.get(0));
    }

    @Test
    void existingNameWithoutRecordsOfTheTypeGetsAnEmptyAnswer() throws Exception {
        // api exists but holds only one IPv4 address, so AAAA and MX queries get NOERROR with an
        // empty answer, not NXDOMAIN.
        for (int type : new int[] {Type.AAAA, Type.MX}) {
            Message answer = ask(Message.newQuery(Record.newRecord(Name.fromString("api.example.test."), type,
                    DClass.IN)).toWire());
            assertEquals(Rcode.NOERROR, answer.getHeader().getRcode());
            assertTrue(answer.getSection(Section.ANSWER).isEmpty());
        }
        // www is not in the zone at all, so it gets NXDOMAIN, unlike the existing name above.
        Message unknown = ask(Message.newQuery(Record.newRecord(Name.fromString("www.example.test."), Type.AAAA,
                DClass.IN)).toWire());
        assertEquals(Rcode.NXDOMAIN, unknown.getHeader().getRcode());
    }

    @Test
    void queryWithoutQuestionGetsFormatError() throws Exception {
        // A message with id 4711 and no question section; the reply must echo that id and report
        // FORMERR.
        Message answer = ask(new Message(4711).toWire());
        assertEquals(4711, answer.getHeader().getID());
        assertEquals(Rcode.FORMERR, answer.getHeader().getRcode());
    }
}
