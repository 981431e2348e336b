package com.peldavik.common.chart;

/**
 * Device class a file's data is stored on; the ordinal is the PLACEMENT histogram value.
 */
public enum StorageType {
   HDD,
   SSD,
   NVME,
   EMPTY_FILE
}
