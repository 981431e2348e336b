package com.peldavik.registry.keystore;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.peldavik.constants.LongConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.Gauge;
import com.peldavik.proto.KEYSTOREServiceClient;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.registry.client.RegistryClientFactory;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide start-up state of the registry's key store: the holder of the master key and the
 * unlock of the key store with the master key of the other registry replicas. Set up once by
 * {@link #initialize()} before the registry server is built.
 */
public class RegistryStartup {
    /** 1 while the key store holds the master key, otherwise 0. */
    public static final Gauge keystoreUnlockedGauge = new Gauge("/keystore/unlocked",
            Metrics$MetricDescription$Unit.NO_UNIT, "Whether the key store is unlocked");

    /** How long to wait before asking the replicas for the master key again. */
    static final LongConstant UNLOCK_RETRY_MS =
            new LongConstant("dir.keystore.unlock_retry_ms", 10_000L);

    private static volatile RegistryStartup instance;

    private final MasterKeyHolder keyHolder;
    private final ScheduledExecutorService retryExecutor;
    private volatile RegistryClientFactory clientFactory;
    private volatile List<String> replicaTargets = new ArrayList<>();
    private volatile boolean stopped;

    RegistryStartup() {
        keyHolder = new MasterKeyHolder(this);
        retryExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                .setDaemon(true).setNameFormat("keystore-unlock-%d").build());
    }

    /**
     * Sets up the process-wide state. Calling it again has no effect. Also makes sure the
     * BouncyCastle security provider is installed, which the certificate and key code uses.
     */
    public static synchronized void initialize() {
        if (instance != null) {
            return;
        }
        installBouncyCastle();
        instance = new RegistryStartup();
    }

    /** The process-wide state, set up on first use. */
    public static RegistryStartup get() {
        RegistryStartup startup = instance;
        if (startup == null) {
            initialize();
            startup = instance;
        }
        return startup;
    }

    private static void installBouncyCastle() {
        if (Security.getProvider("BC") != null) {
            return;
        }
        try {
            Class<?> providerClass = Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");
            Security.addProvider((Provider) providerClass.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException | LinkageError e) {
            Logging.logMessage(Logging.LEVEL_WARN, RegistryStartup.class,
                    "BouncyCastle security provider not available: %s", e);
        }
    }

    MasterKeyHolder getKeyHolder() {
        return keyHolder;
    }

    /**
     * Sets where the master key is asked for: the clients of the factory sent to the given RPC
     * targets, which name the registry replicas.
     */
    public void setReplicaSource(RegistryClientFactory factory, List<String> targets) {
        this.clientFactory = factory;
        this.replicaTargets = new ArrayList<>(targets);
    }

    public boolean isUnlocked() {
        return keyHolder.isUnlocked();
    }

    /** The master key, or null while the key store is locked. */
    public byte[] getMasterKeyBytes() {
        return keyHolder.getMasterKeyBytes();
    }

    /** Installs the master key; false when one was installed before. */
    public boolean installMasterKey(byte[] key) {
        return keyHolder.installKeyBytes(key);
    }

    /** Starts asking the replicas for the master key, unless it is known already. */
    public void startUnlock() {
        if (keyHolder.isUnlocked() || stopped) {
            return;
        }
        retryExecutor.execute(new MasterKeyFetcher(this, keyHolder));
    }

    /**
     * A client that asks all replicas at once and hands their errors to the fetcher.
     *
     * @throws ErrorResponseException UNKNOWN_RPC_TARGET when no replica is known yet.
     */
    KEYSTOREServiceClient createKeystoreClient(MasterKeyFetcher fetcher) throws ErrorResponseException {
        RegistryClientFactory factory = clientFactory;
        List<String> targets = replicaTargets;
        if (factory == null || targets.isEmpty()) {
            throw new ErrorResponseException(RPC$ErrorType.UNKNOWN_RPC_TARGET,
                    "No registry replicas known yet");
        }
        return factory.newKeystoreClientWithErrorHandler(targets, fetcher);
    }

    /** Asks the replicas again after {@link #UNLOCK_RETRY_MS}. */
    void scheduleUnlockRetry() {
        if (stopped || keyHolder.isUnlocked()) {
            return;
        }
        retryExecutor.schedule(new MasterKeyFetcher(this, keyHolder), UNLOCK_RETRY_MS.get(),
                TimeUnit.MILLISECONDS);
    }

    /** Stops asking for the master key. */
    public void shutdown() {
        stopped = true;
        retryExecutor.shutdownNow();
    }
}
