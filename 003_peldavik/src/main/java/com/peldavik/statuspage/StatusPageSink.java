package com.peldavik.statuspage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Collects status modules built during a service start so they can be looked up afterwards.
 */
public class StatusPageSink {

  private final List<StatusModule> modules = new CopyOnWriteArrayList<>();

  public void register(StatusModule module) {
    modules.add(module);
  }

  public List<StatusModule> getModules() {
    return modules;
  }
}
