package com.peldavik.proto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ProtoClassesTest {

    /** Every outer class's descriptor builds, and every message class reflects its fields. */
    @Test
    void everyOuterDescriptorLoads() throws Exception {
        File dir = new File(CERTIFICATE.class.getResource("CERTIFICATE.class").toURI()).getParentFile();
        List<String> outers = new ArrayList<>();
        for (String name : dir.list()) {
            if (name.endsWith(".class") && !name.contains("$")) {
                Class<?> c = Class.forName("com.peldavik.proto." + name.substring(0, name.length() - 6));
                try {
                    Object d = c.getMethod("getDescriptor").invoke(null);
                    if (d instanceof Descriptors.FileDescriptor) {
                        outers.add(c.getSimpleName());
                        for (Descriptors.Descriptor m : ((Descriptors.FileDescriptor) d).getMessageTypes()) {
                            checkMessage(c.getSimpleName() + "$" + m.getName(), m);
                        }
                    }
                } catch (NoSuchMethodException notAnOuterClass) {
                    // service, parser and helper classes
                }
            }
        }
        assertTrue(outers.contains("CERTIFICATE") && outers.contains("MRCDATAMODEL") && outers.contains("RPC"));
    }

    private static void checkMessage(String flatName, Descriptors.Descriptor descriptor) throws Exception {
        if (descriptor.getOptions().getMapEntry()) {
            return;
        }
        Message message = (Message) Class.forName("com.peldavik.proto." + flatName)
                .getMethod("getDefaultInstance").invoke(null);
        assertEquals(descriptor, message.getDescriptorForType());
        assertTrue(message.getAllFields().isEmpty(), flatName);
        for (Descriptors.Descriptor nested : descriptor.getNestedTypes()) {
            checkMessage(flatName + "$" + nested.getName(), nested);
        }
    }

    /** First-commit class with a generated nested message, an enum list and a string list. */
    @Test
    void heldMessageRoundTrip() throws Exception {
        CERTIFICATE$CertificateSubject subject = CERTIFICATE$CertificateSubject.newBuilder()
                .addServiceType(CERTIFICATE$CertificateSubject$ServiceType.S3_PROXY)
                .addServiceType(CERTIFICATE$CertificateSubject$ServiceType.CLIENT)
                .addRestrictToHosts("host1")
                .addRestrictToSubjects(CERTIFICATE$DelegationSubject.newBuilder()
                        .setTenant("t").addGroups("g1").addGroups("g2").setReadOnly(true))
                .build();
        CERTIFICATE$CertificateSubject parsed = CERTIFICATE$CertificateSubject.parseFrom(subject.toByteArray());
        assertEquals(subject, parsed);
        assertEquals(CERTIFICATE$CertificateSubject$ServiceType.CLIENT, parsed.getServiceType(1));
        assertEquals("g2", parsed.getRestrictToSubjects(0).getGroups(1));
        assertEquals(subject.toByteString(), parsed.toBuilder().build().toByteString());
    }

    /** Generated class with a repeated nested message holding an enum. */
    @Test
    void generatedMessageRoundTrip() throws Exception {
        GlobalTypes$AccessControlList acl = GlobalTypes$AccessControlList.newBuilder()
                .addEntries(GlobalTypes$AccessControlList$AccessControlEntry.newBuilder()
                        .setType(GlobalTypes$AccessControlList$AceType.DENY).setPrincipal("u").setPermissions(7))
                .addEntries(GlobalTypes$AccessControlList$AccessControlEntry.newBuilder()
                        .setType(GlobalTypes$AccessControlList$AceType.ALLOW).setPrincipalBytes(ByteString.copyFromUtf8("g")))
                .setPosixAccessMask(0755)
                .build();
        GlobalTypes$AccessControlList parsed = GlobalTypes$AccessControlList.parseFrom(acl.toByteString());
        assertEquals(acl, parsed);
        assertEquals(2, parsed.getEntriesCount());
        assertEquals(GlobalTypes$AccessControlList$AceType.DENY, parsed.getEntries(0).getType());
        assertFalse(parsed.getEntries(1).hasPermissions());
    }
}
