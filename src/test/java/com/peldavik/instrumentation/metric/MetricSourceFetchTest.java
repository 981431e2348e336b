/*
 * Fetches from two metric data source clients. The first throws a checked exception it does not
 * declare, and the test checks that the second client's sample still reaches the metric source.
 */
package com.peldavik.instrumentation.metric;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.foundation.PBRPCException;
import com.peldavik.proto.Metrics$MetricStream;
import com.peldavik.proto.MetricsDataSource$PollRequest;
import com.peldavik.proto.MetricsDataSource$PollResponse;
import com.peldavik.proto.MetricsDataSourceServiceClient;
import com.peldavik.proto.RPC$ErrorType;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/** A service whose poll fails (e.g. registered without endpoints yet) does not end the fetch round. */
class MetricSourceFetchTest {

    /**
     * Rethrows any throwable without wrapping. The cast to the type parameter E is erased at run
     * time, so a checked exception passes through a method that does not declare it. The
     * RuntimeException return type lets callers write throw sneaky(...).
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneaky(Throwable t) throws E {
        throw (E) t;
    }

    @Test
    void fetchGoesOnPastAFailingService() {
        MetricsDataSourceServiceClient failing = new MetricsDataSourceServiceClient() {
            @Override
            public MetricsDataSource$PollResponse poll(MetricsDataSource$PollRequest request) {
                // as RpcControl.get() throws it: checked, undeclared
                throw sneaky(new PBRPCException(RPC$ErrorType.UNKNOWN_RPC_TARGET, "RPC target %s has no endpoints", "service:m1"));
            }
        };
        MetricsDataSourceServiceClient working = new MetricsDataSourceServiceClient() {
            @Override
            public MetricsDataSource$PollResponse poll(MetricsDataSource$PollRequest request) {
                return MetricsDataSource$PollResponse.newBuilder().addStream(Metrics$MetricStream.newBuilder()
                        .setName("/metrics/global_now_millis").addSample(com.peldavik.proto.Metrics$ValueSample.newBuilder().addQualifier("service-uuid=d1").setDoubleValue(42)))
                        .build();
            }
        };
        // The failing client comes first, so the working one is reached only if the failure is
        // contained.
        MetricSource source = new MetricSource();
        source.fetch(Collections.emptyList(), Arrays.asList(failing, working));
        // The value is read back by metric name and service-uuid label, so 42 shows that the
        // second poll's answer was stored.
        assertEquals(42.0, source.compute("/metrics/global_now_millis", "service-uuid").get("service-uuid=d1").getDouble());
    }
}
