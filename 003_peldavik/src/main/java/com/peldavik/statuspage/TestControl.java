package com.peldavik.statuspage;

import com.google.common.collect.Multimap;
import com.peldavik.proto.NETWORKTESTMGMT$ConnectionTestJob;
import com.peldavik.proto.NETWORKTESTMGMT$GetNetworkTestResultResponse$Status;

import java.util.Collection;

/**
 * State of the network test the registry runs, as the network test page shows it.
 */
public interface TestControl {

  NETWORKTESTMGMT$GetNetworkTestResultResponse$Status getStatus();

  /** Finished connection test jobs by host. */
  Multimap<String, NETWORKTESTMGMT$ConnectionTestJob> getHostResults();

  /** Failed connection test jobs by host. */
  Multimap<String, NETWORKTESTMGMT$ConnectionTestJob> getHostErrors();

  /** The finished test results of the running network test. */
  Collection getResults();

  /** The hosts given jobs. */
  Collection<String> getHostNames();
}
