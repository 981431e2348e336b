/*
 * Builds one TLS SSLContext at construction from a PEM CA bundle plus an optional local identity:
 * either a PKCS12 keystore given as a path or Base64, or a PEM certificate chain with a PEM
 * private key. Each input string is read as a file or, failing that, taken as inline text, and
 * kept as an in-memory stream that later calls rewind for error messages and CLI arguments.
 * buildSslContext turns the identity into key managers and the CAs into a trust store. It then
 * publishes the CA fingerprints and checks the identity against the CAs for the chosen endpoint
 * role. The static block edits JVM-wide security properties once per class load.
 */
package com.peldavik.foundation;

import static com.peldavik.foundation.logging.Logging.LEVEL_ERROR;
import static com.peldavik.foundation.logging.Logging.LEVEL_WARN;
import static com.peldavik.foundation.logging.Logging.logError;
import static com.peldavik.foundation.logging.Logging.logMessage;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.StringConstant;
import com.peldavik.instrumentation.metrics.Gauge;
import com.peldavik.instrumentation.metrics.SearchStatistic;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.util.BinaryCodec;
import com.peldavik.util.CertificateUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import lombok.SneakyThrows;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;

public class SslConfig {

    static {
        // Remove NULL (no encryption) from the disabled cipher suites
        final String cipherDisabledProperty = "jdk.tls.disabledAlgorithms";
        // replaceAll reads this as a regex that matches the literal text, so every ", NULL" is
        // deleted; a NULL entry at the very start of the list, with no comma before it, is left in
        // place.
        final String cipherNameWithNoEncryption = ", NULL";
        // These are process-wide Security and System properties, so the change reaches every TLS
        // connection the JVM makes afterwards, not only contexts built here; a missing property is
        // left untouched.
        String currentCiphers = Security.getProperty(cipherDisabledProperty);
        if (currentCiphers != null) {
            Security.setProperty(cipherDisabledProperty,
                    currentCiphers.replaceAll(cipherNameWithNoEncryption, ""));
        }
        // Sets, for the whole JVM, the JSSE property that refuses renegotiation started by
        // clients.
        System.setProperty("jdk.tls.rejectClientInitiatedRenegotiation","true");
    }

    /**
     * Gives certificate expiration time as Unix timestamp.
     */
    private static final Gauge expirationMetric = new Gauge("/certificate/expiration_timestamp",
            Metrics$MetricDescription$Unit.SECONDS, "Timestamp of X509 certificate expiration");

    /**
     * Read once when the class loads; this String does not follow later changes to the constant.
     */
    public static final String fingerprintAlgorithm = new StringConstant(
            "certificates.fingerprintAlgorithm", "SHA-256").get();

    /**
     * Kept as a constant object; only the CA-only constructor reads it, once per instance.
     */
    public static final BooleanConstant forbidPlaintextClients = new BooleanConstant(
            "rpc.forbidPlaintextClients", false);

    /**
     * Each pattern captures a whole marker such as "-----BEGIN CERTIFICATE-----" as group 1, which
     * addPemLineBreaks writes back with newlines around it.
     */
    private static final String PEM_BEGIN_PATTERN = "(-----BEGIN [A-Za-z0-9 ]*-----)";
    private static final String PEM_END_PATTERN = "(-----END [A-Za-z0-9 ]*-----)";

    /**
     * Holds the space-separated fingerprints of the trust store's certificates and is overwritten
     * by every buildSslContext call.
     */
    private static final SearchStatistic knownCaMetric = new SearchStatistic(
            "/certificate/known_ca", "Configured CA Certificates");

    // This is the password for the keystore and all contained private keys.
    private static char[] EMPTY_CHARS = new char[0];

    /**
     * JKS is also the type of the in-memory store that PEM identities and the CA trust store are
     * built in.
     */
    private static final String JKS_TYPE = "JKS";
    private static final String PKCS12_TYPE = "PKCS12";
    private static final String PEM_TYPE = "PEM";

    /**
     * No constructor sets either password, so the PKCS12 load, the key manager factory and the
     * getters all use these empty values.
     */
    private char[] keyPassword = EMPTY_CHARS;
    private char[] keystorePassword = EMPTY_CHARS;

    /**
     * Each constructor sets one identity source: pkcs12Stream, or certStream with keyStream, or
     * neither. All are ByteArrayInputStreams, so reset() rewinds them to the start for rereading.
     */
    private InputStream pkcs12Stream;

    private InputStream certStream;
    private InputStream keyStream;
    private InputStream caStream;

    /**
     * Non-null means an identity is configured; the value picks the KeyStore type the identity is
     * loaded into.
     */
    private String keystoreType;

    private final String caType;
    private final SSLContext sslContext;

    private Boolean cachedValue;

    /**
     * Only the CA-only constructor sets this from the global constant, and the other constructors
     * start at false; setPlaintextForbidden can turn it on, and nothing here turns it off.
     */
    private boolean plaintextForbidden;

    /**
     * Trust-only setup: keystoreType stays null, so buildSslContext creates no key managers and
     * skips the identity check.
     */
    public SslConfig(String caCert, SslEndpointType connectionType) {
        this.caStream = toStream(caCert);

        // Currently only PEM is supported.
        this.caType = PEM_TYPE;
        plaintextForbidden = forbidPlaintextClients.get();

        this.sslContext = buildSslContext(connectionType);
    }

    @SneakyThrows
    public SslConfig(String caCert, String pkcs12Raw, SslEndpointType connectionType) {
        // pkcs12Raw is tried first as a file path; read errors other than a missing file escape
        // through @SneakyThrows.
        try (FileInputStream pkcs12File = new FileInputStream(pkcs12Raw)) {
            this.pkcs12Stream = new ByteArrayInputStream(ByteStreams.toByteArray(
                    pkcs12File));
        } catch (FileNotFoundException e) {
            // If no file opens, the string is decoded as standard Base64, and malformed input
            // throws IllegalArgumentException.
            this.pkcs12Stream = new ByteArrayInputStream(Base64.getDecoder().decode(pkcs12Raw));
        }

        // With the PKCS12 type, buildSslContext loads these bytes directly instead of assembling a
        // keystore from PEM.
        keystoreType = PKCS12_TYPE;

        this.caStream = toStream(caCert);
        this.caType = PEM_TYPE;

        this.sslContext = buildSslContext(connectionType);
    }

    /**
     * Builds the configuration from a PEM CA, a PEM certificate chain and a PEM private key.
     * @param caStream is the Certificate Authority
     * @param certKeystoreRaw is the certificate chain
     * @param pemKeystoreRaw is the private key
     * @param connectionType is CLIENT / SERVER / CLIENT_SERVER connection
     */
    public SslConfig(String caStream, String certKeystoreRaw, String pemKeystoreRaw,
                     SslEndpointType connectionType) {
        this.certStream = toStream(certKeystoreRaw);
        this.keyStream = toStream(pemKeystoreRaw);

        // JKS here is only the type of the empty store that the parsed PEM key and chain are
        // inserted into.
        this.keystoreType = JKS_TYPE;
        this.caStream = toStream(caStream);
        this.caType = PEM_TYPE;
        this.sslContext = buildSslContext(connectionType);
    }

    @SneakyThrows
    private SSLContext buildSslContext(SslEndpointType connectionType) {
        try {
            KeyManagerFactory keyfactory = null;
            KeyStore clientKeys = null;

            if (keystoreType != null) {
                clientKeys = KeyStore.getInstance(keystoreType);

                // PKCS12 branch: the decoded bytes are loaded with the empty key password.
                if (pkcs12Stream != null) {
                    clientKeys.load(pkcs12Stream, keyPassword);
                } else {
                    // Create a new empty keystore.
                    clientKeys.load(null /* WriteNewKeystore */);

                    // Registers the BouncyCastle provider JVM-wide the first time a PEM key is
                    // parsed, and leaves it in place afterwards.
                    if (Security.getProvider("BC") == null) {
                        Security.addProvider(new BouncyCastleProvider());
                    }

                    Object keyObject;
                    // Only the first PEM object is read. Closing the parser also closes keyStream,
                    // but closing a ByteArrayInputStream has no effect, so readFirstChars can
                    // still rewind and reread it.
                    try (PEMParser reader = new PEMParser(new InputStreamReader(keyStream,
                            StandardCharsets.UTF_8))) {
                        keyObject = reader.readObject();
                    }
                    // A null object means the parser found no PEM object, for example on empty
                    // input.
                    if (keyObject == null) {
                        throw new IOException("Failed to parse PEM private key. First characters: "
                            + readFirstChars(keyStream) + ". Please check its format.");
                    }

                    final byte[] pkcs8EncodedKey;

                    // Traditional key pairs and unencrypted PKCS#8 keys both reduce to PKCS#8 DER
                    // bytes. Encrypted keys and any other PEM object are rejected, with up to the
                    // first 31 characters of the key text in the message.
                    if (keyObject instanceof PEMKeyPair) {
                        pkcs8EncodedKey = ((PEMKeyPair)keyObject).getPrivateKeyInfo().getEncoded();
                    } else if (keyObject instanceof PrivateKeyInfo) {
                        pkcs8EncodedKey = ((PrivateKeyInfo)keyObject).getEncoded();
                    } else if (keyObject instanceof PEMEncryptedKeyPair) {
                        throw new IOException("Encrypted private keys are currently not supported. "
                            + "First characters: "
                            + readFirstChars(keyStream) + ". Please check its format.");
                    } else {
                        throw new IOException("Unsupported PEM object for private key "
                                + keyObject.getClass().getName() + ". "
                                + "First characters: "
                                + readFirstChars(keyStream) + ". Please check its format.");
                    }

                    // The PKCS#8 bytes are decoded with an RSA key factory; a spec it rejects is
                    // rethrown as IOException, with the original exception as cause.
                    KeyFactory factory = KeyFactory.getInstance("RSA");
                    PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(pkcs8EncodedKey);

                    PrivateKey privateKey;
                    try {
                        privateKey = factory.generatePrivate(keySpec);
                    } catch (InvalidKeySpecException e) {
                        throw new IOException("Failed to parse PKCS8 private key. "
                                + "First characters: "
                                + readFirstChars(keyStream) + ". Please check its format.", e);
                    }

                    Certificate[] chain;
                    try {
                        // Every certificate in certStream, in file order, becomes the chain stored
                        // with the private key.
                        chain = parseCertificates(certStream);
                    } catch (CertificateException e) {
                        throw new IOException("Failed to parse X509 certficate from PEM file. "
                                + "Reason: " + e.getMessage() + ". "
                                + "Please check its format.", e);
                    }

                    // Stored under alias "cert" with an empty entry password, matching the empty
                    // keyPassword given to the SunX509 key manager factory below.
                    clientKeys.setEntry(
                            "cert",
                            new KeyStore.PrivateKeyEntry(privateKey, chain),
                            new KeyStore.PasswordProtection(new char[0]));
                }

                keyfactory = KeyManagerFactory.getInstance("SunX509");
                keyfactory.init(clientKeys, keyPassword);
            }

            KeyStore caKeystore = null;
            if (caType.equals(PEM_TYPE)) {
                caKeystore = KeyStore.getInstance(JKS_TYPE);
                caKeystore.load(null /* WriteNewKeystore */);
                int i = 1;
                // Each CA certificate gets an alias in bundle order; a bundle of three, for
                // example, yields ca1, ca2 and ca3 in a new, empty JKS store.
                for (Certificate cert : parseCertificates(caStream)) {
                    caKeystore.setCertificateEntry("ca" + i, cert);
                    ++i;
                }
            } else {
                caKeystore = KeyStore.getInstance(caType);
                caKeystore.load(caStream, keystorePassword);
            }

            // Build list of all certificate aliases.
            StringBuilder sb = new StringBuilder();
            // Fingerprints are joined by single spaces with none at the end, so three aliases give
            // "f1 f2 f3" and an empty store publishes an empty string; the order follows the
            // keystore's alias enumeration.
            for (Enumeration<String> e = caKeystore.aliases(); e.hasMoreElements(); ) {
                String alias = e.nextElement();
                sb.append(CertificateUtil.fingerprint(
                        caKeystore.getCertificate(alias)));
                if (e.hasMoreElements()) {
                    sb.append(" ");
                }
            }
            knownCaMetric.set(sb.toString());

            // Initialised with caKeystore, so trust rests on exactly the CA certificates loaded
            // above rather than on the JVM's default trust store.
            TrustManagerFactory trustFactory = TrustManagerFactory
                    .getInstance("SunX509");
            trustFactory.init(caKeystore);
            SSLContext sslContext = SSLContext.getInstance("TLS");


            // Without an identity, null key managers are passed; the null SecureRandom in both
            // calls leaves that choice to the JSSE default.
            if (keyfactory != null) {
                sslContext.init(keyfactory.getKeyManagers(), trustFactory.getTrustManagers(), null);
            } else {
                sslContext.init(null, trustFactory.getTrustManagers(), null);
            }

            // The identity check runs only when an identity was loaded, and after init, so an
            // untrusted identity fails construction with an exception.
            if (clientKeys != null) {
                verifyCertificates(trustFactory, clientKeys, connectionType);
            }
            return sslContext;
        } catch (CertificateExpiredException cee) {
            logMessage(LEVEL_ERROR, this,
                    "Failed to load SSL configuration, since the certificate has expired: %s",
                    cee.getMessage());
            // An expired certificate is logged with the exception text but rethrown with a fixed
            // message and no cause.
            throw new IOException("Failed to load SSL configuration: certificate has expired.");
        } catch (UnrecoverableKeyException | KeyManagementException | KeyStoreException
                | NoSuchAlgorithmException | CertificateException e) {
            // Any other listed security failure is logged and rethrown with the original exception
            // as cause.
            logMessage(LEVEL_ERROR, this, "Failed to load SSL configuration: %s", e.getMessage());
            throw new IOException("Failed to load SSL configuration: " + e.getMessage(), e);
        }
    }

    /**
     * Flattens all aliases into one list: a key entry adds its whole chain, and a certificate-only
     * entry adds its single certificate; for the PEM store this is just the "cert" chain.
     */
    @SneakyThrows
    private List<X509Certificate> getCertificates(KeyStore clientKeys) {
        List<X509Certificate> certList = Lists.newArrayList();

        for (Enumeration<String> e = clientKeys.aliases(); e.hasMoreElements();) {
            String alias = e.nextElement();
            Certificate[] chain = clientKeys.getCertificateChain(alias);
            if (chain != null) {
                for (Certificate chainCert : chain) {
                    certList.add((X509Certificate) chainCert);
                }
            } else {
                X509Certificate cert = (X509Certificate) clientKeys.getCertificate(alias);
                certList.add(cert);
            }
        }

        return certList;
    }


    /**
     * Checks the whole identity chain with each trust manager using auth type RSA: CLIENT runs the
     * client check, SERVER the server check, and CLIENT_SERVER both. A failed check throws
     * CertificateException, which buildSslContext turns into IOException.
     */
    private void verifyCertificates(TrustManagerFactory trustFactory, KeyStore clientKeys,
            SslEndpointType connectionType) throws CertificateException {

        TrustManager[] trustManagers = trustFactory.getTrustManagers();

        for (TrustManager manager : trustManagers) {
            X509TrustManager x509Manager = (X509TrustManager) manager;
            X509Certificate[] certChain = getCertificates(clientKeys)
                    .toArray(new X509Certificate[0]);

            if (connectionType == SslEndpointType.CLIENT
                    || connectionType == SslEndpointType.CLIENT_SERVER) {
                x509Manager.checkClientTrusted(certChain, "RSA");
            }
            if (connectionType == SslEndpointType.SERVER
                    || connectionType == SslEndpointType.CLIENT_SERVER) {
                x509Manager.checkServerTrusted(certChain, "RSA");
            }
            // Records the first certificate's notAfter in whole seconds; for example 1,234,567 ms
            // becomes 1,234.
            expirationMetric.set(certChain[0].getNotAfter().getTime() / 1000);
        }
    }

    /**
     * Reads every certificate up to the end of the stream, so a bundle of concatenated PEM blocks
     * yields one entry per certificate.
     */
    private Certificate[] parseCertificates(InputStream is) throws CertificateException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        return cf.generateCertificates(is).toArray(new Certificate[]{});
    }

    public void setPlaintextForbidden() {
        this.plaintextForbidden = true;
    }

    public boolean isPlaintextForbidden() {
        return plaintextForbidden;
    }

    /**
     * Returns the live stream itself; reading it moves the position, which getPkcs12Base64 undoes
     * with reset().
     */
    public InputStream getPkcs12Stream() {
        return pkcs12Stream;
    }

    /**
     * Rewinds the stream and returns its lines joined with nothing in between, so lines "A" and
     * "B" give "AB"; a null stream gives an empty string.
     */
    private String readAsciiText(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return "";
        }
        inputStream.reset();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,
                Charsets.US_ASCII));
        StringBuilder text = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            text.append(line.replaceAll("\\n", ""));
        }
        return text.toString();
    }

    /**
     * Rewinds the PKCS12 stream, copies all of its bytes in 16 KiB chunks and encodes them with
     * BinaryCodec; without PKCS12 it returns an empty string.
     */
    public String getPkcs12Base64() throws IOException {
        if (pkcs12Stream == null) {
            return "";
        }
        pkcs12Stream.reset();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int nRead;
        byte[] data = new byte[16384];

        while ((nRead = this.pkcs12Stream.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }
        return BinaryCodec.encode(buffer.toByteArray());
    }

    /**
     * Returns up to the first 31 bytes, decoded as UTF-8, for error messages. The loop repeats
     * short reads until it has 31 bytes or reaches the end, so a 10-byte key yields all 10 bytes.
     * A multi-byte character cut off at byte 31 decodes as a replacement character.
     */
    static String readFirstChars(InputStream inputStream) throws IOException {
        final int maxLength = 31;
        if (inputStream == null) {
            return "";
        }
        inputStream.reset();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int nRead;
        byte[] data = new byte[maxLength];
        int offset = 0;
        while (offset < maxLength) {
            nRead = inputStream.read(data, 0, Math.min(maxLength - offset, data.length));
            if (nRead == -1) {
                break;
            }
            buffer.write(data, 0, nRead);
            offset += nRead;
        }
        return new String(buffer.toByteArray(), Charsets.UTF_8);
    }

    /**
     * True for the PKCS12 and PEM constructors, false for the CA-only one.
     */
    public boolean hasKeystore() {
        return keystoreType != null;
    }

    public String getKeystoreType() {
        return keystoreType;
    }

    public String getKeyPassword() {
        return new String(keyPassword);
    }

    public InputStream getCaStream() {
        return caStream;
    }

    public String getCaType() {
        return caType;
    }

    public String getKeystorePassword() {
        return new String(keystorePassword);
    }

    public SSLContext getSslContext() {
        return sslContext;
    }

    /**
     * Generate CLI arguments for connecting to the services.
     */
    public List<String> toCliArguments() {
        // A PKCS12 identity takes precedence and yields two entries. A PEM identity yields six:
        // CA, certificate and key text, each after its flag. A trust-only config yields an empty
        // list. A read failure is logged as a warning, and the arguments gathered so far are
        // returned, possibly ending with a flag that has no value.
        final List<String> arguments = Lists.newArrayList();
        try {
            if (pkcs12Stream != null) {
                arguments.add("--pkcs12");
                arguments.add(getPkcs12Base64());
            } else if (certStream != null && keyStream != null) {
                arguments.add("--ca");
                arguments.add(readAsciiText(caStream));

                arguments.add("--cert");
                arguments.add(readAsciiText(certStream));

                arguments.add("--key");
                arguments.add(readAsciiText(keyStream));
            }
        } catch (IOException ex) {
            logError(LEVEL_WARN, this,
                    "Failed to read SSL certificates for generating Client CLI arguments.", ex);
        }

        return arguments;
    }

    /** This adds line breaks to <code>pem</code> so that the BEGIN and the END
     * blocks are on a separate line. */
    private static String addPemLineBreaks(String pem) {
        // Every BEGIN and END is split, e.g. "-----BEGIN X-----AB-----END X-----" becomes three
        // lines, also for each certificate of a bundle.
        return pem.replaceAll(PEM_BEGIN_PATTERN, "$1\n")
                  .replaceAll(PEM_END_PATTERN, "\n$1\n");
    }

    @SneakyThrows
    private static InputStream toStream(String value) {
        // First treats value as a file path and returns the file's bytes. If no file opens, a
        // one-line value without "BEGIN" that is not a readable path is reported as an unreadable
        // filename. Any other value is treated as inline PEM, gets line breaks around its markers
        // and is encoded as UTF-8. So a missing path throws IOException, while one-line PEM text
        // containing BEGIN is accepted.
        try (FileInputStream valueFile = new FileInputStream(value)) {
            return new ByteArrayInputStream(
                    ByteStreams.toByteArray(valueFile));
        } catch (java.io.FileNotFoundException ex) {
            if (!value.trim().contains("\n")
                    && !value.contains("BEGIN")
                    && !Files.isReadable((new File(value)).toPath())) {
                throw new IOException(value + " looks like a filename, but the file"
                        + " is not readable. Check permissions for user storaged.");
            }
            value = addPemLineBreaks(value);
            return new ByteArrayInputStream(value.getBytes(Charsets.UTF_8));
        }
    }
}
