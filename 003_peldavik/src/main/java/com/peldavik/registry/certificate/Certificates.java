/*
 * Creates a self-signed RSA certificate authority, signs PKCS#10 requests with its key, and reads
 * the fingerprint, serial and validity back from stored certificates. Certificates, keys and
 * requests are carried as PEM strings inside the protobuf messages. parse turns stored text into
 * an X509Certificate for the readers, toPem turns generated objects back into text, and
 * parseRequest reads a request. signRequest reads the CA certificate and its private key from the
 * same certificate message, as createAuthority stores them.
 */
package com.peldavik.registry.certificate;

import com.google.common.io.BaseEncoding;
import com.peldavik.proto.CERTIFICATE$Certificate;
import com.peldavik.proto.CERTIFICATE$CertificateAuthority;
import com.peldavik.proto.CERTIFICATE$CertificateSigningRequest;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * X.509 work of the registry's certificate authority: creating a CA, signing requests, and the
 * fingerprint, serial number and validity of certificates. Certificates, keys and requests are
 * kept as PEM text.
 */
public class Certificates {
    /**
     * Both the CA certificate and every certificate it issues are signed this way; createAuthority
     * generates an RSA key to match.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    /**
     * 3650 days, 315,360,000,000 ms, added to the creation time to give the CA's notAfter.
     */
    private static final long CA_VALIDITY_MS = TimeUnit.DAYS.toMillis(3650);
    /**
     * 825 days, 71,280,000,000 ms, from the signing time to the notAfter of each issued
     * certificate.
     */
    private static final long CERTIFICATE_VALIDITY_MS = TimeUnit.DAYS.toMillis(825);

    private Certificates() {
    }

    /**
     * The PEM text is decoded as US-ASCII bytes for the X.509 CertificateFactory; text that does
     * not parse throws CertificateException, which the readers below pass on or turn into false.
     */
    public static X509Certificate parse(CERTIFICATE$Certificate certificate) throws CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(certificate.getCertificate().getBytes(StandardCharsets.US_ASCII)));
    }

    private static String toPem(Object object) throws IOException {
        StringWriter text = new StringWriter();
        // Closing the writer flushes it, so the text is complete only after this block ends.
        try (JcaPEMWriter writer = new JcaPEMWriter(text)) {
            writer.writeObject(object);
        }
        return text.toString();
    }

    /** SHA-256 of the DER encoded certificate, hex. */
    public static String fingerprint(CERTIFICATE$Certificate certificate)
            throws CertificateException, java.security.NoSuchAlgorithmException {
        // The digest covers the DER encoding, not the PEM text, so line breaks in the stored
        // string do not change it; 32 bytes give 64 lowercase hex characters.
        return BaseEncoding.base16().lowerCase().encode(
                MessageDigest.getInstance("SHA-256").digest(parse(certificate).getEncoded()));
    }

    public static String getSerialNumber(CERTIFICATE$Certificate certificate) throws CertificateException {
        // Lowercase hex without leading zeros: a serial of 255 gives "ff".
        return parse(certificate).getSerialNumber().toString(16);
    }

    /** A certificate that parses and is within its validity period. */
    public static boolean isValid(CERTIFICATE$Certificate certificate) {
        try {
            // An expired or not-yet-valid certificate throws a subclass of CertificateException,
            // as does text that does not parse, so all three cases give false.
            parse(certificate).checkValidity();
            return true;
        } catch (CertificateException e) {
            return false;
        }
    }

    /** A new self-signed CA with its private key. */
    public static CERTIFICATE$CertificateAuthority createAuthority(String name) throws IOException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keys = generator.generateKeyPair();
            // Issuer and subject are the same name, which makes the certificate self-signed.
            X500Name subject = new X500Name("CN=" + name);
            long now = System.currentTimeMillis();
            // The creation time in milliseconds serves as both serial and notBefore. Both
            // extensions are critical: basic constraints marks a CA, and key usage limits the key
            // to signing certificates and CRLs.
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(now),
                    new Date(now), new Date(now + CA_VALIDITY_MS), subject, keys.getPublic())
                    .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
                    .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
            ContentSigner signer = new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(keys.getPrivate());
            X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(builder.build(signer));
            return CERTIFICATE$CertificateAuthority.newBuilder()
                    .setName(name)
                    .setCertificate(CERTIFICATE$Certificate.newBuilder()
                            .setCertificate(toPem(certificate))
                            .setPrivateKey(toPem(keys.getPrivate())))
                    .build();
        } catch (Exception e) {
            // Any failure, from key generation to PEM writing, surfaces as one IOException that
            // names the CA and keeps the cause.
            throw new IOException("Could not create CA " + name, e);
        }
    }

    private static PKCS10CertificationRequest parseRequest(CERTIFICATE$CertificateSigningRequest csr) throws IOException {
        try (PEMParser parser = new PEMParser(new StringReader(csr.getCsrDescription()))) {
            Object parsed = parser.readObject();
            // Also taken when the text holds no PEM object, since readObject then gives null.
            if (!(parsed instanceof PKCS10CertificationRequest)) {
                throw new IOException("Not a certificate signing request");
            }
            return (PKCS10CertificationRequest) parsed;
        }
    }

    /** The subject of the request, null if it does not parse. */
    public static String getCsrSubject(CERTIFICATE$CertificateSigningRequest csr) {
        try {
            return parseRequest(csr).getSubject().toString();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Signs the request with the CA's key, with the given serial number, for the given subject
     * (the request's subject for null).
     */
    public static CERTIFICATE$Certificate signRequest(CERTIFICATE$CertificateSigningRequest csr,
            CERTIFICATE$CertificateAuthority ca, long serial, String subject) throws Exception {
        PKCS10CertificationRequest request = parseRequest(csr);
        X509Certificate caCertificate = parse(ca.getCertificate());
        PrivateKey caKey;
        try (PEMParser parser = new PEMParser(new StringReader(ca.getCertificate().getPrivateKey()))) {
            Object key = parser.readObject();
            // PEMParser gives a PEMKeyPair for a traditional key block and a PrivateKeyInfo for a
            // PKCS#8 block; both become a JCA PrivateKey, and any other object fails the cast.
            caKey = key instanceof PEMKeyPair ? new JcaPEMKeyConverter().getKeyPair((PEMKeyPair) key).getPrivate()
                    : new JcaPEMKeyConverter().getPrivateKey((org.bouncycastle.asn1.pkcs.PrivateKeyInfo) key);
        }
        long now = System.currentTimeMillis();
        // The issuer is built from the CA subject's encoded bytes, so it matches the CA
        // certificate exactly. A non-null subject string replaces the request's subject, while the
        // public key always comes from the request.
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(
                X500Name.getInstance(caCertificate.getSubjectX500Principal().getEncoded()),
                BigInteger.valueOf(serial), new Date(now), new Date(now + CERTIFICATE_VALIDITY_MS),
                subject != null ? new X500Name(subject) : request.getSubject(), request.getSubjectPublicKeyInfo());
        // The returned message holds only the certificate text, with no private key.
        X509CertificateHolder signed = builder.build(new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(caKey));
        return CERTIFICATE$Certificate.newBuilder()
                .setCertificate(toPem(new JcaX509CertificateConverter().getCertificate(signed)))
                .build();
    }
}
