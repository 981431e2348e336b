/*
 * Names the stages of a log entry's path: LSN assignment, logger queueing, serialization and
 * writing, and replication, with success and failure outcomes.
 */
package com.peldavik.db.log.entry;

public enum LogEntryStage {
    ASSIGN_LSN,
    LOGGER_ENQUEUE,
    LOGGER_DEQUEUE,
    LOGGER_SERIALIZE,
    LOGGER_PREPARE_WRITE,
    LOGGER_WRITE,
    LOGGER_SUCCESS,
    LOGGER_FAILURE,
    REPL_PREPARE,
    REPL_SEND,
    REPL_ACKNOWLEGED,
    REPL_SEND_REPLSET,
    REPL_SUCCESS,
    REPL_FAILURE
}
