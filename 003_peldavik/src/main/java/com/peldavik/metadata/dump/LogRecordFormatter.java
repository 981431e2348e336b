package com.peldavik.metadata.dump;

import com.peldavik.db.log.entry.LogEntry;
import java.io.UnsupportedEncodingException;

/** Turns a log entry into the text a log dump prints (null: the entry is not printed). */
public interface LogRecordFormatter {

    String format(long offset, LogEntry logEntry) throws UnsupportedEncodingException;
}
