/*
 * Orders devices by last FSTRIM time ascending, so the longest-untrimmed device sorts first.
 */
package com.peldavik.healthmanager.maintenance;

import com.peldavik.d.model.AbstractDevice;

import java.util.Comparator;

class FstrimDeviceComparator implements Comparator<AbstractDevice> {

  public int compareTrimDue(AbstractDevice d1, AbstractDevice d2) {
    // Long.compare avoids the overflow that subtracting two longs could cause.
    return Long.compare(d1.getLastFstrimMs(), d2.getLastFstrimMs());
  }

  @Override
  public int compare(AbstractDevice d1, AbstractDevice d2) {
    return compareTrimDue(d1, d2);
  }
}
