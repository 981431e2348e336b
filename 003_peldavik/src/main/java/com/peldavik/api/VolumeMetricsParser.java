/*
 * Turns metric streams into one VolumeMetrics builder per database. parseMetrics picks a handler
 * by stream name, applySamples finds each sample's builder from its db= qualifier, and the handler
 * writes the value into it. Builders stay in a map for the life of the parser, so later streams
 * for the same database fill or overwrite fields of the same builder, which getVolumeMetrics reads
 * back.
 */
package com.peldavik.api;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.peldavik.proto.MGMTAPI;
import com.peldavik.proto.MGMTAPI$VolumeMetrics;
import com.peldavik.proto.MGMTAPI$VolumeMetrics$Builder;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics$MetricStream;
import com.peldavik.proto.Metrics$ValueSample;

import java.util.List;
import java.util.Map;

public class VolumeMetricsParser {
  public MGMTAPI$VolumeMetrics$Builder getVolumeMetrics(String dbName) {
    // Returns null for a database that no sample has named yet.
    return (MGMTAPI$VolumeMetrics$Builder) builders.get(dbName);
  }

  /**
   * Lists exactly the six stream names that parseMetrics handles.
   */
  public static List getMetricNames() {
    return Lists.newArrayList(
        "/db/transaction_commit",
        "/db/transaction_commit_rate",
        "/db/transaction_read_only",
        "/db/transaction_read_only_rate",
        "/db/iterations",
        "/db/iterations_rate");
  }

	public void parseMetrics(Metrics$MetricStream stream) {
		// A stream with any other name matches no case and is ignored.
		switch(stream.getName()) {
		case "/db/transaction_commit":
		  applySamples(stream, new CommitUpdater(this));
			break;
		case "/db/transaction_commit_rate":
		  applySamples(stream, new CommitRateUpdater(this));
				break;
		case "/db/transaction_read_only":
		  applySamples(stream, new ReadOnlyTransactionUpdater(this));
			break;
		case "/db/transaction_read_only_rate":
		  applySamples(stream, new ReadOnlyRateUpdater(this));
      break;
		case "/db/iterations":
      applySamples(stream, new IterationsUpdater(this));
      break;
	  case "/db/iterations_rate":
	    applySamples(stream, new IterationsRateUpdater(this));
	    break;
		}
	}

	private void applySamples(Metrics$MetricStream stream, MetricsSampleHandler handler) {
    MGMTAPI$VolumeMetrics$Builder builder;
    for (Metrics$ValueSample sample: stream.getSampleList()) {
      builder = getBuilderForSample(sample);
      // Samples with no usable database qualifier are skipped without creating a builder.
      if (builder == null) {
        continue;
      }
      handler.handle(sample, builder);
    }
	}
	
  private MGMTAPI$VolumeMetrics$Builder getBuilderForSample(Metrics$ValueSample sample) {
    String dbName = "";
    if (sample.getQualifierCount() < 1) {
      return null;
    }

    // If several qualifiers start with db=, the last one wins; replace strips every db=
    // occurrence, so db=orders gives orders.
    for (String qualifier: sample.getQualifierList()) {
      if (qualifier.startsWith(DB_QUALIFIER_PREFIX)) {
        dbName = qualifier.replace(DB_QUALIFIER_PREFIX, "");
      }
    }
    // A bare db= qualifier leaves an empty name, which is treated the same as having no qualifier.
    if (dbName.isEmpty()) {
      return null;
    }
    assert dbName != null;
    assert !dbName.isEmpty();
    MGMTAPI$VolumeMetrics$Builder builder = (MGMTAPI$VolumeMetrics$Builder) builders.get(dbName);
    // The first sample for a database creates its builder and stores it for later samples.
    if (builder == null) {
      builder = MGMTAPI$VolumeMetrics.newBuilder();
      builders.put(dbName, builder);
    }
    
    return builder;
  }
  
  private final Map builders = Maps.newHashMap();
  private static final String DB_QUALIFIER_PREFIX = "db=";
}
