package com.peldavik.common.chart;

/**
 * How a file's data is kept redundant; the ordinal is the REDUNDANCY_METHOD histogram value.
 */
public enum RedundancyMethod {
   UNREPLICATED,
   REPLICATED,
   EC,
   MIXED,
   UNKNOWN
}
