/*
 * Holds a certificate fingerprint and a subject string, and reads access rules from the subject's
 * comma-separated fields. getServiceType splits the single CN value on a backslash-semicolon
 * separator and maps its first component, a one-byte marker, to a service type. OU values are
 * split the same way, and their first component decides whether the second is a volume id or
 * volume name restriction. hasVolumeAccess checks these restrictions against a request, and
 * extractAccessRestrictionsFromCertificateSubject copies them into caller sets. A static check
 * separately matches a source address against a list of address-with-subnet strings.
 */
package com.peldavik.authorization;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.tls.TlsConnection;
import com.peldavik.network.AddressParser;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.util.ByteStringUtil;

import java.net.InetAddress;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

public class X509Credentials {

    /**
     * Compared with the first component of each OU value; the second component is then the
     * restricted volume id, the volume name or an ignored legacy entry.
     */
    private static final ByteString volumeIdMarker = ByteString.copyFromUtf8("D");
    private static final ByteString volumeNameMarker = ByteString.copyFromUtf8("V");
    private static final ByteString legacyGroupMarker = ByteString.copyFromUtf8("G");

    /**
     * May be null; toString then prints an empty fingerprint.
     */
    private final ByteString certificateFingerprint;
    private final String originalCertificateSubject;


    public X509Credentials(ByteString certificateFingerprint, String originalCertificateSubject) {
        this.certificateFingerprint = certificateFingerprint;
        this.originalCertificateSubject = originalCertificateSubject;
    }

    /**
     * Client credentials for testing. Creates credentials with the given subject.
     */
    public static X509Credentials forClientForTest(String volumeId, String volumeName) {
        String subject = "CN=C\\;abc";
        if (volumeId != null) {
            subject += ",OU=D\\;" + volumeId;
        }
        if (volumeName != null) {
            subject += ",OU=V\\;" + volumeName;
        }
        return new X509Credentials(ByteString.copyFromUtf8("fingerprint"), subject);
    }

    public ByteString getCertificateFingerprint() {
        return certificateFingerprint;
    }

    public String getOriginalCertificateSubject() {
        return originalCertificateSubject;
    }

    /**
     * Contains the full certificate fingerprint.
     */
    @Override
    public String toString() {
        return String.format("fingerprint=%s",
                              certificateFingerprint == null ? "" : certificateFingerprint.toStringUtf8());
    }

    /**
     * Two bytes, a backslash then a semicolon, dividing the marker from the value in CN and OU
     * fields.
     */
    private static final ByteString separator = ByteString.copyFromUtf8("\\;");

    /**
     * Parses a service type from the principal of a service certificate. On failure,
     * returns INVALID_CERTIFICATE and logs an error message.
     */
    public static ClientIdentity.ServiceType getServiceType(String principal) {
        // The subject must hold exactly one CN field, because Iterables.getOnlyElement throws when
        // there are none or several. For CN=M\;abc the first component is M, which maps to
        // METADATA.
        List<ByteString> principalComponents = ByteStringUtil.split(
                ByteString.copyFromUtf8(Iterables.getOnlyElement(extractFieldValues(principal, "CN", '=', ","))), separator
        );
        // Kept as the result when the split yields no components.
        ClientIdentity.ServiceType serviceType = ClientIdentity.ServiceType.INVALID_CERTIFICATE;
        if (principalComponents.size() >= 1) {
            serviceType = serviceTypeFromMarker(principalComponents.get(0));
            // Null means the marker is not exactly one byte; this path logs the info message here
            // and also the error message below. A single unknown byte comes back as
            // INVALID_CERTIFICATE instead and logs only the error.
            if (serviceType == null) {
                Logging.logMessage(
                        Logging.LEVEL_INFO,
                        TlsConnection.class,
                        "Not a Peldavik certificate created by peldavik_create_service,  unparseable principal "
                                + principal + "(expected CN=<service>;<uuid>).");
                serviceType = ClientIdentity.ServiceType.INVALID_CERTIFICATE;
            }
        }
        if (serviceType == ClientIdentity.ServiceType.INVALID_CERTIFICATE) {
            Logging.logMessage(Logging.LEVEL_ERROR, TlsConnection.class,
                    "Not a Peldavik certificate created by peldavik_create service, "
                            + "unparseable principal %s in certificate",
                    principal);
        }
        return serviceType;
    }

    public VolumeAccessResult hasVolumeAccess(ByteString volumeId, ByteString volumeName) {
        // Each kind of restriction applies only if at least one matching OU field exists, and then
        // the request must match one of the listed values.
        boolean volumeIdRestricted = false;
        boolean volumeIdFound = false;
        boolean volumeNameRestricted = false;
        boolean volumeNameFound = false;
        for (String ouString : extractFieldValues(originalCertificateSubject, "OU", '=', ",")) {
            List<ByteString> ouComponents =
                    ByteStringUtil.split(ByteString.copyFromUtf8(ouString), separator);
            // An OU value without the separator fails this check with IllegalArgumentException
            // rather than being skipped.
            Preconditions.checkArgument(ouComponents.size() >= 2);
            // With a null volumeId, D fields are not restrictions here; they fall through to the
            // unknown-marker warning.
            if (ouComponents.get(0).equals(volumeIdMarker)
                    && volumeId != null) {
                volumeIdRestricted = true;
                volumeIdFound |= ouComponents.get(1).equals(volumeId);
            } else if (ouComponents.get(0).equals(volumeNameMarker)) {
                volumeNameRestricted = true;
                // A null volumeName never equals a listed name, so any V field then denies access.
                volumeNameFound |= ouComponents.get(1).equals(volumeName);
            } else if (ouComponents.get(0).equals(legacyGroupMarker)) {
                Logging.logMessage(Logging.LEVEL_ERROR, TlsConnection.class,
                        "Ignoring legacy group field in OU field: %s", ouString);
            } else {
                Logging.logMessage(Logging.LEVEL_WARN, TlsConnection.class,
                        "Ignoring unknown magic character in OU field: %s", ouString);
            }
        }
        // Example: for a subject with OU=D\;v1,OU=V\;n1, a request for id v1 and name n2 is denied
        // because the name restriction is unmatched; with name n1 it is ACCESS_PERMITTED.
        if ((volumeIdRestricted && !volumeIdFound) || (volumeNameRestricted && !volumeNameFound)) {
            return VolumeAccessResult.ACCESS_DENIED;
        }
        // Only a subject with no effective id or name restriction yields
        // ACCESS_PERMITTED_NO_RESTRICTIONS.
        return (!volumeIdRestricted && !volumeNameRestricted)
                ? VolumeAccessResult.ACCESS_PERMITTED_NO_RESTRICTIONS : VolumeAccessResult.ACCESS_PERMITTED;
    }

    /**
     * Extracts volume id and volume name restrictions from the subject of
     * this certificate and adds them to the two passed in sets.
     */
    public void extractAccessRestrictionsFromCertificateSubject(
            Set<ByteString> volumeIDs, Set<ByteString> volumeNames) {
        // The sets must start empty; the asserts check this only when assertions are enabled.
        // Unlike hasVolumeAccess, this collects every D field, and duplicate values collapse in
        // the sets.
        assert volumeIDs.isEmpty();
        assert volumeNames.isEmpty();
        for (String ouString : extractFieldValues(originalCertificateSubject, "OU", '=', ",")) {
            List<ByteString> ouComponents =
                    ByteStringUtil.split(ByteString.copyFromUtf8(ouString), separator);
            // As in hasVolumeAccess, an OU value without the separator throws
            // IllegalArgumentException, which can leave the sets partly filled.
            Preconditions.checkArgument(ouComponents.size() >= 2);
            if (ouComponents.get(0).equals(volumeIdMarker)) {
                volumeIDs.add(ouComponents.get(1));
            } else if (ouComponents.get(0).equals(volumeNameMarker)) {
                volumeNames.add(ouComponents.get(1));
            } else if (ouComponents.get(0).equals(legacyGroupMarker)) {
                Logging.logMessage(
                        Logging.LEVEL_ERROR,
                        TlsConnection.class,
                        "Ignoring legacy group field in OU field: %s", ouString);
            } else {
                Logging.logMessage(Logging.LEVEL_WARN, TlsConnection.class,
                        "Ignoring unknown magic character in OU field: %s", ouString);
            }
        }
    }

    /**
     * Checks X509 certificate restrictions.
     */
    @SneakyThrows
    public static void checkCertificateHostRestrictions(InetAddress sourceIP, List<ByteString> addressWithSubnetLengthStrings) {
        // An empty list never sets this flag, so every address is rejected. Otherwise the first
        // entry whose parsed range contains the address allows it.
        boolean allowed = false;
        for (ByteString addressWithSubnetLengthString : addressWithSubnetLengthStrings) {
            if (AddressParser.parse(
                    addressWithSubnetLengthString.toStringUtf8()).contains(sourceIP)) {
                allowed = true;
                break;
            }
        }
        if (!allowed) {
            // A rejection is reported as an EACCES error response naming the source address.
            throw new ErrorResponseException(
                    RPC$POSIXErrno.POSIX_ERROR_EACCES,
                    "Certificate is associated with host restrictions "
                            + "that do not include your address %s. "
                            + "Please verify the associated host restrictions (<IP>/<subnet length>).",
                    sourceIP);
        }
    }

    /**
     * Returns null for a null marker or one that is not exactly one byte, and INVALID_CERTIFICATE
     * for an unlisted byte. The byte is compared with ASCII letters.
     */
    private static ClientIdentity.ServiceType serviceTypeFromMarker(ByteString principalMarker) {
        if (principalMarker == null || principalMarker.size() > 1 || principalMarker.size() < 1) {
            return null;
        }
        switch (principalMarker.byteAt(0)) {
            case 'C':
                return ClientIdentity.ServiceType.CLIENT;
            case 'A':
                return ClientIdentity.ServiceType.API;
            case 'M':
                return ClientIdentity.ServiceType.METADATA;
            case 'D':
                return ClientIdentity.ServiceType.DATA;
            case 'W':
                return ClientIdentity.ServiceType.WEBCONSOLE;
            case 'S':
                return ClientIdentity.ServiceType.S3;
            case 'R':
                return ClientIdentity.ServiceType.REGISTRY;
            case 'N':
                return ClientIdentity.ServiceType.NFS;
            default:
                return ClientIdentity.ServiceType.INVALID_CERTIFICATE;
        }
    }

    /**
     * Extracts the values for the fields identified by fieldName from the subject. A field
     * consists of fieldName followed by fieldSeparator (e.g. "=") followed by the value. Supports
     * fields with identical names. Fields are separated by recordSeparator.
     * <p>
     * It does NOT support escaping.
     */
    private static List<String> extractFieldValues(String subject, String fieldName,
            char fieldSeparator,
            String recordSeparator) {
        List<String> values = Lists.newArrayList();
        // A null subject throws NullPointerException.
        Preconditions.checkNotNull(subject);
        // The preamble is the name plus the separator, e.g. OU=, and must start the field exactly,
        // so a field with a space after the comma is not matched. For CN=C\;abc,OU=D\;v1,OU=V\;n1
        // and OU this returns [D\;v1, V\;n1] in subject order.
        String fieldPreamble = String.format("%s%c", fieldName, fieldSeparator);
        // String.split treats the record separator as a regular expression; a comma matches
        // itself.
        for (String field : subject.split(recordSeparator)) {
            if (!field.startsWith(fieldPreamble)) {
                continue;
            }
            // The value starts after the first separator character, so any further '=' characters
            // stay in the value.
            values.add(field.substring(field.indexOf(fieldSeparator) + 1));
        }
        return values;
    }
}
