/*
 * Publishes metadata change events to Kafka and rebuilds or drops the producer as configuration
 * updates arrive. onConfigurationChanged builds the producer when the system config or the local
 * kafka.enabled constant turns the stream on, and closes it otherwise. publish wraps each event in
 * a SendTask for the dispatcher, and that task later reads topic, producer and the field flags
 * straight from this object. The producer doubles as the on switch: isEnabled is true only while
 * one exists.
 */
package com.peldavik.metadata.changestream;

import com.peldavik.common.config.ConfigurationListener;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.StringConstant;
import com.peldavik.foundation.concurrent.EventDispatcher;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.monitoring.metrics.Metric;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$MetadataChangeStreamConfig;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics$MetricDescription$Unit;

import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * A change stream which publishes events to Kafka. Send tasks are keyed by volume UUID.
 */
public class KafkaChangeStream implements ConfigurationListener {
    /**
     * Shared with SendTask: the first counts tasks that get past sending their record, the second
     * counts tasks rejected with a queue-full error.
     */
    static final Metric eventCountStat;
    static final Metric queueFullDroppedStat;

    /** Field names of the published ChangeEvent maps. */
    public static final String eventKey = "event";
    public static final String volumeUuidKey = "volume_uuid";
    public static final String pathKey = "path";
    public static final String inodeKey = "inode";
    public static final String userKey = "user";
    public static final String groupsKey = "groups";

    static {
        eventCountStat = new Metric("/metadata/changestream/events", Metrics$MetricDescription$Unit.NO_UNIT, "Event count");
        queueFullDroppedStat = new Metric("/metadata/changestream/queue_full_dropped", Metrics$MetricDescription$Unit.NO_UNIT, "Events dropped due Kafka being too slow");
    }

    /**
     * Local settings, combined with the system change-stream config: includeUser and resolvePaths
     * are OR-ed with it, bootstrapServers is a fallback when it names none, and topic,
     * includeGroups, pool size and queue length come only from here.
     */
    private static final BooleanConstant kafkaEnabled = new BooleanConstant("kafka.enabled", false);
    private static final StringConstant kafkaTopic = new StringConstant("kafka.topic", "peldavik.metadata.notify");
    static final StringConstant bootstrapServers = new StringConstant("kafka.bootstrapServers", "");
    private static final IntegerConstant threadPoolSize = new IntegerConstant("kafka.threadPoolSize", 2);
    private static final IntegerConstant maxQueueLength = new IntegerConstant("kafka.maxQueueLength", 10000);
    static final BooleanConstant includeUser = new BooleanConstant("kafka.includeUser", true);
    static final BooleanConstant includeGroups = new BooleanConstant("kafka.includeGroups", false);
    static final BooleanConstant resolvePaths = new BooleanConstant("kafka.resolvePaths", true);

    private static final String keySeparator = ".";

    private final String clientId;
    /**
     * Prefix of every record key, joined to the volume UUID with a dot in SendTask.
     */
    final String keyPrefix;
    private final EventDispatcher dispatcher;

    /**
     * Read without locking by SendTask threads, written under this object's lock through
     * reconfigure and closeProducer.
     */
    String topic;
    Producer producer;
    boolean resolvePathsEnabled;
    boolean includeUserEnabled;
    boolean includeGroupsEnabled;
    /**
     * Properties of the live producer, kept so an update naming the same bootstrap servers skips
     * the rebuild; closeProducer clears it so the next enable always builds afresh.
     */
    private Properties producerConfig;
    /**
     * Set when any reconfiguration throws; closeProducer never resets it, so the stream stays off
     * for the life of this object.
     */
    private boolean configFailed;

    public KafkaChangeStream(String clientId, String keyPrefix) {
        this.clientId = clientId;
        this.keyPrefix = keyPrefix;
        // Pool size and queue limit are read once here, so later changes to those constants do not
        // affect this instance.
        dispatcher = new EventDispatcher(threadPoolSize.get(), maxQueueLength.get(), false, "kafka");
    }

    @Override
    public void onConfigurationChanged(GLOBALCONFIGURATION$SystemConfiguration config) {
        // Either switch is enough: a system config with enable false still reconfigures when
        // kafka.enabled is true.
        if (config.getMetadataChangeStreamConfig().getEnable() || kafkaEnabled.get()) {
            reconfigure(config.getMetadataChangeStreamConfig());
        } else {
            closeProducer();
        }
    }

    public boolean isEnabled() {
        return producer != null;
    }

    public boolean getResolvePaths() {
        return resolvePathsEnabled;
    }

    public boolean getIncludeUserEnabled() {
        return includeUserEnabled;
    }

    public void publish(ChangeEvent event) {
        // Callers must check isEnabled first; the assert only fires with assertions on, and
        // otherwise SendTask drops the event when producer is null.
        assert isEnabled();
        dispatcher.submit(new SendTask(this, event.getVolumeUuid(), event));
    }

    public void start() {
        dispatcher.start();
    }

    public void shutdown() {
        dispatcher.shutdown();
        closeProducer();
    }

    /**
     * Returns null when no new producer should be built: the resolved servers equal the live
     * producer's, or the config is invalid.
     */
    Properties buildProducerConfig(GLOBALCONFIGURATION$SystemConfiguration$MetadataChangeStreamConfig config) {
        String bootstrapServers = config.getKafkaConfig().getBootstrapServers();
        if (bootstrapServers.isEmpty()) {
            bootstrapServers = KafkaChangeStream.bootstrapServers.get();
        }
        // With unchanged servers the topic and field flags are not refreshed, because the
        // assignments below are skipped.
        if (producerConfig != null && producerConfig.get("bootstrap.servers").equals(bootstrapServers)) {
            return null;
        }

        // Topic and flags are set before validation, so an invalid config still updates them; for
        // example, empty servers from both sources set the flags, log a warning and leave producer
        // as it was.
        topic = kafkaTopic.get();

        includeUserEnabled = config.getIncludeAccessingUser() || includeUser.get();
        includeGroupsEnabled = includeGroups.get();
        resolvePathsEnabled = config.getResolvePaths() || resolvePaths.get();

        if (bootstrapServers.isEmpty() || topic.isEmpty() || clientId.isEmpty()) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Ignoring invalid Kafka change stream config: bootstrap servers=%s, client id=%s, topic=%s",
                    KafkaChangeStream.bootstrapServers, clientId, kafkaTopic);
            return null;
        }

        Properties props = new Properties();
        props.put("bootstrap.servers", bootstrapServers);
        props.put("client.id", clientId);
        props.put("key.serializer", StringSerializer.class.getName());
        // Record keys are plain strings and values are the field maps from toFields, encoded by
        // ChangeEventSerializer.
        props.put("value.serializer", ChangeEventSerializer.class.getName());
        return props;
    }

    /**
     * Synchronized with closeProducer so producer and producerConfig are never swapped by two
     * threads at once.
     */
    private synchronized void reconfigure(GLOBALCONFIGURATION$SystemConfiguration$MetadataChangeStreamConfig config) {
        if (configFailed) {
            return;
        }

        try {
            Properties props = buildProducerConfig(config);
            if (props == null) {
                return;
            }
            // The new producer is installed before the old one is closed, so a SendTask reading
            // the field during a server change gets a producer rather than null.
            Producer oldProducer = producer;
            producer = new KafkaProducer(props);
            producerConfig = props;

            if (oldProducer != null) {
                oldProducer.close();
            }

            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Configured Kafka change stream: bootstrap servers=%s, client id=%s, topic=%s",
                    bootstrapServers, clientId, kafkaTopic);
        } catch (Throwable e) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Error while configuring Kafka change stream with bootstrap servers=%s, client id=%s, topic=%s: %s",
                    bootstrapServers, clientId, kafkaTopic, e);
            // Dropping the producer makes isEnabled false, and configFailed keeps later updates
            // from building another.
            configFailed = true;
            closeProducer();
            producer = null;
        }
    }

    /**
     * Clearing producerConfig first means the next reconfigure finds no prior servers and always
     * builds; errors from close are only logged.
     */
    private synchronized void closeProducer() {
        try {
            producerConfig = null;
            if (producer != null) {
                producer.close();
                producer = null;
            }

        } catch (Throwable e) {
            Logging.logMessage(Logging.LEVEL_INFO, KafkaChangeStream.class,
                    "Error while closing Kafka change stream: %s", e);
        }
    }
}
