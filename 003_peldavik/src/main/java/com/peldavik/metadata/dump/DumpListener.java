package com.peldavik.metadata.dump;

import com.peldavik.db.core.DbRecordEntry;
import java.io.PrintStream;

/** Sees the raw records of dumped log entries, e.g. to print more about them. */
interface DumpListener {

    /** A record of the entry being dumped; its text has been printed. */
    void onRecord(DbRecordEntry record, PrintStream out);

    /** The entry is dumped completely. */
    void onFinish(PrintStream out);
}
