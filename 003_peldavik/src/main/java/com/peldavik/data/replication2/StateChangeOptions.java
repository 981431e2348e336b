package com.peldavik.data.replication2;

/** How a file's replica connection is replaced: the action run once the new one is in place. */
public final class StateChangeOptions {
    private static final StateChangeOptions DEFAULTS = new StateChangeOptions(FileAction.NO_OP);

    private final FileAction action;

    private StateChangeOptions(FileAction action) {
        this.action = action;
    }

    /** No action after the change. */
    public static StateChangeOptions defaults() {
        return DEFAULTS;
    }

    public FileAction getAction() {
        return action;
    }
}
