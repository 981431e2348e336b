package com.peldavik.flease.queue;

/** One entry of an {@link ActionQueue}: a queued message and an optional comment. */
public class QueuedAction {
    private final QueuedMessage message;
    private final String comment;

    public QueuedAction(QueuedMessage message, String comment) {
        this.message = message;
        this.comment = comment;
    }

    @Override
    public String toString() {
        return comment == null ? message.toString() : message + " (" + comment + ")";
    }
}
