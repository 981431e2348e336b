/*
 * Passes each dump callback to every listener given to the constructor, in argument order; the
 * varargs array is stored as given, and a listener that throws stops the ones after it.
 */
package com.peldavik.metadata.dump;

import com.peldavik.db.core.DbRecordEntry;

import java.io.PrintStream;

class CompositeDumpListener implements DumpListener {
  private final DumpListener[] listeners;

  CompositeDumpListener(final DumpListener... listeners) {
    this.listeners = listeners;
  }

  @Override
  public void onRecord(DbRecordEntry record, PrintStream out) {
    for (DumpListener listener : listeners) {
      listener.onRecord(record, out);
    }
  }

  @Override
  public void onFinish(PrintStream out) {
    for (DumpListener listener : listeners) {
      listener.onFinish(out);
    }
  }
}
