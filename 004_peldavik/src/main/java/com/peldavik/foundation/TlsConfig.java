/*
 * Builds one SSLContext per instance, at construction, from CA certificates and either a PKCS12
 * store or a PEM certificate and private key, each given as a file name or inline content. Every
 * input is read fully into a ByteArrayInputStream, and the private getters rewind it before each
 * use, so the same bytes can be parsed for the key store, the trust store, host CA handling, error
 * messages and toCliArgs. createSslContext fills a key store, then a trust store plus host CAs,
 * publishes CA fingerprints, initialises the context and finally checks its own certificates
 * against the trust managers.
 */
package com.peldavik.foundation;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.StringConstant;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.monitoring.metrics.StringMetric;
import com.peldavik.monitoring.metrics.TimestampMetric;
import com.peldavik.proto.Metrics;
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
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import lombok.Getter;
import lombok.SneakyThrows;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;

/**
 * Builds a {@link SSLContext} with {@link KeyManagerFactory} and {@link TrustManagerFactory} from the given CA
 * certificates and key material, and checks the own certificates against the resulting trust managers.
 * <p>
 * Use {@link #getSslContext()} to get a SSL context for the given role. Create a new TlsConfig to reload
 * certificates from files.
 * <p>
 * TlsConfig supports two keystore formats:
 * <br>
 * PKCS12: a bundle of certificates and private key.
 * <br>
 * Raw PEM-encoded files containing the necessary certificates.
 */
public class TlsConfig {
    /**
     * In-memory copies of the inputs; each stays null when its constructor did not receive that
     * input, and the getters pass the null on.
     */
    private InputStream pkcs12Stream;
    private InputStream certStream;
    private InputStream keyStream;
    private InputStream caStream;
    /**
     * Never reassigned, so PKCS12 stores are opened and key managers initialised with an empty
     * password.
     */
    private char[] keyStorePassword = emptyChars;
    private char[] trustStorePassword = emptyChars;
    /**
     * PKCS12 or JKS for the constructors with key material, null for the CA-only one; null means
     * no key store, no key managers and no own-certificate check.
     */
    @Getter
    private String keyStoreType;
    @Getter
    private final String certificateFormat;

    private final SSLContext sslContext;
    private static final String pemType = "PEM";
    private static final String pkcs12Type = "PKCS12";
    private static final String jksType = "JKS";

    /**
     * Static, so every instance writes the same metric and the most recently checked
     * configuration's value remains.
     */
    private static final TimestampMetric expirationMetric = new TimestampMetric(
            "/certificate/expiration_timestamp", Metrics$MetricDescription$Unit.SECONDS,
            "Timestamp of X509 certificate expiration");

    /**
     * Read once at class initialisation, so later changes to the constant do not reach this field.
     */
    public static final String fingerprintAlgorithm =
            new StringConstant("certificates.fingerprintAlgorithm", "SHA-256").get();

    public static final BooleanConstant forbidPlaintextClients =
            new BooleanConstant("rpc.forbidPlaintextClients", false);

    public static final BooleanConstant useHostTrustedCAs =
            new BooleanConstant("tls.useHostTrustedCAs", true);

    /**
     * Shared zero-length array used as the default for both passwords.
     */
    private static char[] emptyChars = new char[0];

    private Boolean cachedBoolean;

    /**
     * Only the CA-only constructor derives this from forbidPlaintextClients; the others leave it
     * false until allowPlaintext is called.
     */
    @Getter
    private boolean plaintextAllowed;

    static {
        // Runs once at class load and edits JVM-wide security settings, so it affects every TLS
        // connection in the process, not only those built here.
        String disabledAlgos = Security.getProperty("jdk.tls.disabledAlgorithms");
        if (disabledAlgos != null) {
            /* Enable NULL cipher suites which are disabled by default. */
            disabledAlgos = disabledAlgos.replaceAll(", NULL", "");
            Security.setProperty("jdk.tls.disabledAlgorithms", disabledAlgos);
        }

        /* Reject client-initiated renegotiation. */
        System.setProperty("jdk.tls.rejectClientInitiatedRenegotiation", "true");
    }

    /**
     * Holds the space-separated CA fingerprints from the last server-role configuration built in
     * the process.
     */
    private static final StringMetric knownCaMetric =
            new StringMetric("/certificate/known_ca", "Configured CA Certificates");

    /**
     * Uses the given CA certificates for establishing TLS connections as SSL client.
     *
     * @param caCertStore PEM-encoded trusted certificates, as filename or inline contents.
     */
    public TlsConfig(String caCertStore, TlsRole role) {
        // Checked only when assertions are enabled.
        assert role == TlsRole.CLIENT : "Cannot set up TLS server without key and server certificate. " +
                "Use other constructors to setup SERVER/CLIENT_SERVER";
        if (caCertStore == null) {
            this.caStream = null;
        } else {
            this.caStream = openPemOrFile(caCertStore);
        }
        certificateFormat = pemType;
        plaintextAllowed = !forbidPlaintextClients.get();
        // keyStoreType is still null here, so the context gets trust managers but no key managers
        // from this class.
        sslContext = createSslContext(role);
    }

    /**
     * Loads the given PKCS12 key store for SSL identification.
     *
     * @param pkcs12Store a regular PKCS12 store or base64-encoded content of that.
     */
    @SneakyThrows
    public TlsConfig(String caCertStore, String pkcs12Store, TlsRole role) {
        // A name that opens as a file is read whole; FileNotFoundException, which also covers an
        // existing but unreadable file, makes the string be decoded as base64 instead, and invalid
        // base64 throws IllegalArgumentException.
        try (FileInputStream pkcs12File = new FileInputStream(pkcs12Store)) {
            pkcs12Stream = new ByteArrayInputStream(
                    ByteStreams.toByteArray(pkcs12File));
        } catch (FileNotFoundException e) {
            // key store is base64-encoded raw data
            pkcs12Stream = new ByteArrayInputStream(Base64.getDecoder().decode(pkcs12Store));
        }

        this.keyStoreType = pkcs12Type;

        if (caCertStore == null) {
            this.caStream = null;
        } else {
            this.caStream = openPemOrFile(caCertStore);
        }
        certificateFormat = pemType;
        sslContext = createSslContext(role);
    }

    /**
     * Loads the given PEM-encoded certificate and key files/contents for SSL identification.
     * <p>
     *
     * @param certStream the server's X509 certificate filename or inline PEM contents
     * @param keyStream the server's PEM-encoded private key filename or inline contents
     */
    public TlsConfig(String caCertStream, String certStream, String keyStream, TlsRole role) {
        // Only opened here; the key and certificate are parsed later in createSslContext, where
        // format errors surface as IOException.
        this.certStream = openPemOrFile(certStream);
        this.keyStream = openPemOrFile(keyStream);
        // JKS serves only as an in-memory container for the PEM key and chain assembled in
        // createSslContext.
        this.keyStoreType = jksType;

        if (caCertStream == null) {
            this.caStream = null;
        } else {
            this.caStream = openPemOrFile(caCertStream);
        }
        this.certificateFormat = pemType;
        sslContext = createSslContext(role);
    }

    @SneakyThrows
    private SSLContext createSslContext(TlsRole role) {
        try {
            KeyManagerFactory keyFactory = null;
            KeyStore keyStore = null;

            if (keyStoreType != null) {
                keyStore = KeyStore.getInstance(keyStoreType);

                // The getter rewinds the stream on each call, so calling it twice here reads from
                // the start both times.
                if (getPkcs12Stream() != null) {
                    keyStore.load(getPkcs12Stream(), keyStorePassword);
                } else {
                    // Loading null creates an empty store to receive the PEM-derived entry.
                    keyStore.load(null);

                    // Registers BouncyCastle process-wide, only when no provider named BC is
                    // present yet.
                    if (java.security.Security.getProvider("BC") == null) {
                        java.security.Security.addProvider(new BouncyCastleProvider());
                    }

                    // Keeps the same stream the parser reads so readFirstCharacters can rewind it
                    // and quote the key's first 31 bytes in error messages.
                    InputStream keyStreamForError = null; // this is just for logging
                    PrivateKey privateKey;
                    PrivateKeyInfo privateKeyInfo;
                    try (
                            PEMParser keyParser = new PEMParser(
                                    new InputStreamReader(
                                            keyStreamForError = getKeyStream(), StandardCharsets.UTF_8));
                    ) {
                        // Reads only the first PEM object; readObject returns null when no PEM
                        // block is found.
                        Object keyObject = keyParser.readObject();
                        if (keyObject == null) {
                            throw new IOException("Failed to parse PEM private key. First characters: " +
                                    readFirstCharacters(keyStreamForError) + ". Please check its format.");
                        }
                        // A traditional "RSA PRIVATE KEY" block parses to a PEMKeyPair and a
                        // PKCS#8 "PRIVATE KEY" block to a PrivateKeyInfo; both branches end with
                        // PKCS#8 key info.
                        if (keyObject instanceof PEMKeyPair) {
                            PEMKeyPair kp = (PEMKeyPair) keyObject;
                            privateKeyInfo = kp.getPrivateKeyInfo();
                        } else if (keyObject instanceof PrivateKeyInfo) {
                            privateKeyInfo = (PrivateKeyInfo) keyObject;
                        } else if (keyObject instanceof PEMEncryptedKeyPair) {
                            throw new IOException("Encrypted private keys are currently not supported. First characters: " +
                                    readFirstCharacters(keyStreamForError) + ". Please check its format.");
                        } else {
                            throw new IOException("Unsupported PEM object for private key " +
                                    keyObject.getClass().getName() + ". First characters: " +
                                    readFirstCharacters(keyStreamForError) + ". Please check its format.");
                        }
                    }

                    // Re-encodes to PKCS#8 DER and always uses an RSA KeyFactory, so a key of
                    // another algorithm fails generatePrivate and becomes the IOException below.
                    byte[] encoded = privateKeyInfo.getEncoded();
                    KeyFactory factory = KeyFactory.getInstance("RSA");
                    PKCS8EncodedKeySpec eks = new PKCS8EncodedKeySpec(encoded);
                    try {
                        privateKey = factory.generatePrivate(eks);
                    } catch (InvalidKeySpecException e) {
                        throw new IOException("Failed to parse PKCS8 private key. First characters: " +
                                readFirstCharacters(keyStreamForError) + ". Please check its format.", e);
                    }

                    Certificate[] certChain;
                    try {
                        // Reads every certificate in the PEM input in order; PrivateKeyEntry
                        // expects the first to match the private key and rejects an empty chain
                        // with IllegalArgumentException.
                        certChain = parseCertificates(getCertStream());
                    } catch (CertificateException e) {
                        throw new IOException("Failed to parse X509 certficate from PEM file. Reason: " +
                                e.getMessage() + ". Please check its format.", e);
                    }

                    // Stored under the alias "cert" with an empty password, matching the empty
                    // keyStorePassword that KeyManagerFactory.init uses to recover it.
                    keyStore.setEntry("cert",
                            new KeyStore.PrivateKeyEntry(privateKey, certChain),
                            new KeyStore.PasswordProtection(new char[0]));
                }

                keyFactory = KeyManagerFactory.getInstance("SunX509");
                keyFactory.init(keyStore, keyStorePassword);
            }

            // The trust store starts empty; CA certificates get aliases ca1, ca2 and so on in file
            // order, e.g. a bundle of three gives ca1 to ca3.
            KeyStore trustKeyStore = KeyStore.getInstance("JKS");
            // load empty keystore
            trustKeyStore.load(null);
            if (getCaStream() != null) {
                if (certificateFormat.equals(pemType)) {
                    int i = 1;
                    for (Certificate certificate : parseCertificates(getCaStream())) {
                        trustKeyStore.setCertificateEntry("ca" + i, certificate);
                        i += 1;
                    }
                } else {
                    trustKeyStore.load(getCaStream(), trustStorePassword);
                }
            }

            // finally add system and host certificates etc.
            addCertificates(role, keyFactory, keyStore, trustKeyStore);

            // Host CAs were added just before, so the fingerprint list covers them too;
            // fingerprints are joined by single spaces in alias order, for server roles only.
            if (role == TlsRole.SERVER || role == TlsRole.CLIENT_SERVER) {
                StringBuilder knownCas = new StringBuilder();
                Enumeration<String> trustedAliases = trustKeyStore.aliases();
                while (trustedAliases.hasMoreElements()) {
                    knownCas.append(CertificateUtil.fingerprint(
                            trustKeyStore.getCertificate(trustedAliases.nextElement())));
                    if (trustedAliases.hasMoreElements()) {
                        knownCas.append(" ");
                    }
                }
                knownCaMetric.set(knownCas.toString());
            }

            // Trust managers are built from the store as it stands at init, so every entry must be
            // in place before this call.
            TrustManagerFactory trustFactory = TrustManagerFactory.getInstance("SunX509");
            trustFactory.init(trustKeyStore);

            // The null third argument of init selects the default SecureRandom.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            if (keyFactory != null) {
                sslContext.init(keyFactory.getKeyManagers(), trustFactory.getTrustManagers(), null);
            } else {
                sslContext.init(null, trustFactory.getTrustManagers(), null);
            }

            if (keyStore != null) { // not sure if this is the best check
                // Runs after init, so own certificates the trust store does not accept fail
                // construction instead of a later handshake.
                checkTrustedCertificates(trustFactory, keyStore, role);
            }

            return sslContext;
        } catch (CertificateExpiredException e) {
            Logging.logMessage(Logging.LEVEL_ERROR, this, "Failed to load SSL configuration, since the certificate has expired: %s",
                    e.getMessage());
            throw new IOException("Failed to load SSL configuration: certificate has expired.");
         } catch (UnrecoverableKeyException | KeyManagementException | KeyStoreException |
                 NoSuchAlgorithmException | CertificateException e) {
            Logging.logMessage(Logging.LEVEL_ERROR, this, "Failed to load SSL configuration: %s", e.getMessage());
            throw new IOException("Failed to load SSL configuration: " + e.getMessage(), e);
        }
    }

    /**
     * ByteArrayInputStream.reset returns to the mark, position 0 unless mark was called, so each
     * getter hands out the same object rewound to its start; two readers of one stream must not
     * interleave.
     */
    private InputStream getPkcs12Stream() throws IOException {
        if (pkcs12Stream == null) {
            return null;
        }

        pkcs12Stream.reset();
        return pkcs12Stream;
    }

    private InputStream getCertStream() throws IOException {
        if (certStream == null) {
            return null;
        }

        certStream.reset();
        return certStream;
    }

    private InputStream getKeyStream() throws IOException {
        if (keyStream == null) {
            return null;
        }

        keyStream.reset();
        return keyStream;
    }

    private InputStream getCaStream() throws IOException {
        if (caStream == null) {
            return null;
        }

        caStream.reset();
        return caStream;
    }

    /**
     * Adds the current host's trusted certificates to the given trust keystore, if enabled.
     */
    private void addCertificates(TlsRole role,
                                 KeyManagerFactory keyFactory,
                                 KeyStore keyStore,
                                 KeyStore trustKeyStore) throws IOException, KeyStoreException {
        // Controlled by the tls.useHostTrustedCAs constant, default true; when off, the trust
        // store holds only the configured CAs.
        if (!useHostTrustedCAs.get()) {
            return;
        }

        HostTrustManager x509TrustManager = new HostTrustManager();
        if (getCaStream() != null) {
            // Gets the CA input rewound again, after createSslContext has already parsed it once.
            x509TrustManager.readCaCertificates(getCaStream());
        }

        if (role == TlsRole.CLIENT_SERVER || role == TlsRole.SERVER) {
            KeyManager[] keyFactoryManagers = keyFactory.getKeyManagers();

            // Only the first X509KeyManager is used, because of the break below; for it, every key
            // store alias's chain is handed to the host trust manager along with the trust store.
            for (KeyManager curKeyManager : keyFactoryManagers) {
                if (!(curKeyManager instanceof X509KeyManager)) {
                    continue;
                }

                X509KeyManager curX509KeyManager = (X509KeyManager) curKeyManager;

                // Chain from our certificate,
                // can be null so never rely on it.
                Enumeration<String> aliasesEnumeration = keyStore.aliases();
                while (aliasesEnumeration.hasMoreElements()) {
                    X509Certificate[] certificateChain = curX509KeyManager.getCertificateChain(
                            aliasesEnumeration.nextElement());
                    x509TrustManager.addChainCertificates(certificateChain, trustKeyStore);
                }
                break;
            }
        } else if (role == TlsRole.CLIENT) {
            x509TrustManager.addHostCertificates(trustKeyStore);
        }
    }

    @SneakyThrows
    private List<Certificate> toCertificateList(KeyStore trustKeyStore) {
        List<Certificate> certs = Lists.newArrayList();
        Enumeration<String> aliasesEnumeration = trustKeyStore.aliases();
        while (aliasesEnumeration.hasMoreElements()) {
            certs.add((X509Certificate) trustKeyStore.getCertificate(aliasesEnumeration.nextElement()));
        }
        return certs;
    }

    /**
     * Checks the key store's certificates against all trust managers and records the expiration of the first one.
     *
     * @throws CertificateException if any of the key store's certificates is not trusted
     */
    private void checkTrustedCertificates(TrustManagerFactory trustFactory, KeyStore modifiableKeyStore, TlsRole role)
            throws CertificateException {
        TrustManager[] trustManagers = trustFactory.getTrustManagers();
        // Each trust manager receives the same list; CLIENT_SERVER must pass both the client and
        // the server check, always with auth type RSA.
        for (int i = 0; i < trustManagers.length; i++) {
            X509TrustManager trustManager = (X509TrustManager) trustManagers[i];
            List<Certificate> certificateList = toCertificateList(modifiableKeyStore);
            X509Certificate[] trustedKeys = certificateList.toArray(new X509Certificate[0]);
            if (role == TlsRole.CLIENT || role == TlsRole.CLIENT_SERVER) {
                trustManager.checkClientTrusted(trustedKeys, "RSA");
            }
            if (role == TlsRole.SERVER || role == TlsRole.CLIENT_SERVER) {
                trustManager.checkServerTrusted(trustedKeys, "RSA");
            }
            // getNotAfter is in milliseconds and the metric in seconds, e.g. 86400500 ms gives
            // 86400; with several trust managers the last loop pass sets the value.
            X509Certificate first = trustedKeys[0];
            expirationMetric.set(first.getNotAfter().getTime() / 1000);
        }
    }

    /**
     * Parses the given stream of PEM-encoded certs into a chain.
     *
     * @return an array of certificates
     */
    private Certificate[] parseCertificates(InputStream certStream) throws CertificateException {
        // generateCertificates reads every certificate in the stream, so a concatenated PEM bundle
        // yields them all in file order.
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        Collection<? extends Certificate> chain = certFactory.generateCertificates(certStream);
        return chain.toArray(new Certificate[0]);
    }

    /**
     * Allows the client to use plaintext connections.
     */
    public void allowPlaintext() {
        // Only the flag changes; the SSLContext built at construction is left as it was.
        plaintextAllowed = true;
    }

    private String readBase64Body(InputStream is) throws IOException {
        if (is == null) {
            // A missing stream yields an empty string, so toCliArgs passes "--ca" with an empty
            // value when no CA was configured.
            return "";
        }

        // readLine drops line endings, so lines join directly, markers included: a certificate
        // over several lines becomes one line such as "-----BEGIN CERTIFICATE-----MIIBABCD-----END
        // CERTIFICATE-----".
        BufferedReader b = new BufferedReader(new InputStreamReader(is, Charsets.US_ASCII));
        String certLine;
        StringBuilder stringBuilder = new StringBuilder();
        while ((certLine = b.readLine()) != null) {
            stringBuilder.append(certLine.replaceAll("\\n", ""));
        }
        return stringBuilder.toString();
    }

    /**
     * Reads the rewound store in 16 KiB chunks and encodes the bytes with BinaryCodec; the stream
     * is left at its end until the next getter call rewinds it.
     */
    public String getPkcs12Base64() throws IOException {
        InputStream pkcs12Stream = getPkcs12Stream();
        if (pkcs12Stream == null) {
            return "";
        }

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int length;
        while ((length = pkcs12Stream.read(buffer, 0, buffer.length)) != -1) {
            result.write(buffer, 0, length);
        }

        return BinaryCodec.encode(result.toByteArray());
    }

    static String readFirstCharacters(InputStream is) throws IOException {
        if (is == null) {
            return "";
        }
        // Counts bytes, not characters, and decodes them as UTF-8, so a multi-byte character cut
        // at the boundary decodes as a replacement character; a 100-byte stream stops after one
        // 31-byte read, a 10-byte one after reading 10 and then getting -1.
        final int numberCharacters = 31;
        final byte[] buffer = new byte[numberCharacters];
        // Rewinds first because the parser has usually consumed the stream already.
        is.reset();
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        int length, bytesRead = 0;
        while ((bytesRead < numberCharacters) &&
                (length = is.read(buffer, 0, Math.min(numberCharacters - bytesRead, buffer.length))) != -1) {
            result.write(buffer, 0, length);
            bytesRead += length;
        }

        return new String(result.toByteArray(), Charsets.UTF_8);
    }

    public boolean hasKeyStore() {
        return keyStoreType != null;
    }

    public String getKeyPassword() {
        return new String(keyStorePassword);
    }

    public String getTrustStorePassword() {
        return new String(trustStorePassword);
    }

    public SSLContext getSslContext() {
        return sslContext;
    }

    /**
     * Generates CLI arguments that pass the client certificates on.
     */
    public List<String> toCliArgs() {
        // PKCS12 takes precedence; a PEM configuration needs both certificate and key, and a
        // CA-only configuration yields an empty list.
        List<String> result = Lists.newArrayList();
        try {
            if (getPkcs12Stream() != null) {
                result.add("--pkcs12");
                result.add(getPkcs12Base64());
            } else if (getCertStream() != null && getKeyStream() != null) {
                result.add("--ca");
                result.add(readBase64Body(getCaStream()));
                result.add("--cert");
                result.add(readBase64Body(getCertStream()));
                result.add("--key");
                result.add(readBase64Body(getKeyStream()));
            }
        } catch (IOException e) {
            // On a read failure the arguments added so far are kept, e.g. "--ca", its value and
            // "--cert" when the certificate read fails.
            Logging.logError(Logging.LEVEL_WARN, this, "Failed to read SSL certificates for generating Client CLI arguments.", e);
        }
        return result;
    }

    private final static String beginMarkerPattern = "(-----BEGIN [A-Za-z0-9 ]*-----)";
    private final static String endMarkerPattern   = "(-----END [A-Za-z0-9 ]*-----)";
    /** @return PEM payload with properly formatted newlines
     * <p>
     * Parsers like BouncyCastle require the BEGIN and END lines plus newlines at the start and end of the file. The
     * other stuff can be folded anywhere, including completely omitting newlines. */
    private static String normalizePemNewlines(String input) {
        // Puts a newline after each BEGIN marker and around each END marker, so the one-line form
        // from readBase64Body turns back into "-----BEGIN CERTIFICATE-----\nMIIBABCD\n-----END
        // CERTIFICATE-----\n"; input that already has these newlines gains extra blank lines.
        return input.replaceAll(beginMarkerPattern, "$1\n").replaceAll(endMarkerPattern, "\n$1\n");
    }

    /** @param filenameOrPemPayload "filename" or multi-line payload with delimiters
     * @throws IOException
     * <p>
     * Accepts file names as well as the values directly. */
    @SneakyThrows
    private static InputStream openPemOrFile(String filenameOrPemPayload) {
        // A readable file is copied wholly into memory, so reset can rewind it later and the file
        // handle closes at once.
        try (FileInputStream pemFile = new FileInputStream(filenameOrPemPayload)) {
            return new ByteArrayInputStream(ByteStreams.toByteArray(pemFile));
        } catch (FileNotFoundException e) {
            // Reached also for a file that exists but cannot be opened; trimming first means only
            // an inner newline counts, so a bare name with a trailing newline still counts as a
            // filename unless it contains BEGIN.
            if (filenameOrPemPayload.trim().contains("\n") || filenameOrPemPayload.contains("BEGIN") ||
                    java.nio.file.Files.isReadable(new File(filenameOrPemPayload).toPath())) {
                final String pemWithNewlines = normalizePemNewlines(filenameOrPemPayload);
                return new ByteArrayInputStream(pemWithNewlines.getBytes(Charsets.UTF_8));
            } else {
                throw new IOException(filenameOrPemPayload + " looks like a filename, but the file is not readable. " +
                        "Check permissions for user fsdaemon.");
            }
        }
    }
}
