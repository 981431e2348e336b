package com.peldavik.client;

import com.peldavik.monitoring.metrics.HistogramMetric;
import com.peldavik.monitoring.metrics.LabeledGauge;
import com.peldavik.monitoring.metrics.MetricTimer;
import com.peldavik.proto.Metrics$MetricDescription$Unit;

/**
 * The context client operations run in, and the metrics of the JNI calls they make: calls in
 * progress and their latency by call ("jni=<name>"), and the errnos the calls returned.
 */
class ClientContext {

  static final CallGauge activeCalls = new CallGauge();
  static final CallTimers timers = new CallTimers();
  static final ErrnoCounter errnoCounter = new ErrnoCounter();

  static final class CallGauge extends LabeledGauge {
    CallGauge() {
      super("/client/jni_active_calls", Metrics$MetricDescription$Unit.NO_UNIT, "JNI calls in progress");
    }

  }

  static final class CallTimers extends HistogramMetric {
    CallTimers() {
      super("/client/jni_call_latency", "Latency of JNI calls", DEFAULT_BUCKETS);
    }

  }

  static final class ErrnoCounter extends LabeledGauge {
    ErrnoCounter() {
      super("/client/jni_errors", Metrics$MetricDescription$Unit.NO_UNIT, "Errnos returned by JNI calls");
    }

    void record(int errno) {
      increment("errno=" + errno, 1);
    }
  }
}
