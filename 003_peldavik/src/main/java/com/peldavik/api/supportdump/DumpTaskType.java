package com.peldavik.api.supportdump;

/**
 * What a per-service dump is part of: the support dump of the whole system collects a service's
 * status pages; a dump of one service also takes its log.
 */
enum DumpTaskType {
  SUPPORT_DUMP,
  SERVICE_DUMP
}
