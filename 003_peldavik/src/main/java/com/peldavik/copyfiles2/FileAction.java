package com.peldavik.copyfiles2;

/**
 * Action to be performed on the copy. Includes replication factor updates.
 */
public class FileAction {
    /**
     * -1 marks "no replication factor" for every action except UPDATE_REPLICATION_FACTOR.
     */
    public static final FileAction NO_ACTION =
        new FileAction(FileActionType.NONE, /* replicationFactor */ -1);
    public static final FileAction RECODE =
        new FileAction(FileActionType.RECODE, /* replicationFactor */ -1);
    public static final FileAction COPY =
        new FileAction(FileActionType.COPY, /* replicationFactor */ -1);
        
    /**
     * Shared instances for the common factors 1 and 3.
     */
    public static final FileAction REPLICATE_ONE =
        new FileAction(FileActionType.UPDATE_REPLICATION_FACTOR, /* replicationFactor */ 1);
    public static final FileAction REPLICATE_THREE =
        new FileAction(FileActionType.UPDATE_REPLICATION_FACTOR, /* replicationFactor */ 3);

    private final FileActionType action;
    private final int replicationFactor;
    
    /**
     * Factors other than 1 and 3 get a new instance each call, so compare by action and factor,
     * not by identity.
     */
    public static FileAction forReplicationFactor(final int targetReplicationFactor) {
        // Checked only with assertions enabled; otherwise a factor of 0 or less reaches the
        // constructor.
        assert (targetReplicationFactor > 0) : "targetReplicationFactor must be > 0: " + targetReplicationFactor;
        switch (targetReplicationFactor) {
        case 1:
            return REPLICATE_ONE;
        case 3:
            return REPLICATE_THREE;
        default:
            return new FileAction(FileActionType.UPDATE_REPLICATION_FACTOR,
                    targetReplicationFactor);
        }
    }
    
    /**
     * Creates a file action with the replication factor for the target.
     * 
     * @param action the action to perform on the target file.
     * @param targetReplicationFactor Greater than 0 iff the file action is
     *          {@link FileActionType#UPDATE_REPLICATION_FACTOR}, else
     *          -1.
     */
    public FileAction(final FileActionType action, final int targetReplicationFactor) {
        // Exactly one side must hold: (COPY, -1) and (UPDATE_REPLICATION_FACTOR, 3) pass,
        // (UPDATE_REPLICATION_FACTOR, 0) and (COPY, 2) fail.
        assert (action != FileActionType.UPDATE_REPLICATION_FACTOR) ^ (targetReplicationFactor > 0) :
                "Missing targetReplicationFactor.";
        this.action = action;
        this.replicationFactor = targetReplicationFactor;
    }
    
    public FileActionType getAction() {
        return action;
    }
    
    /**
     * Valid only for replication updates; other actions hold -1.
     */
    int getTargetReplicationFactor() {
        assert action == FileActionType.UPDATE_REPLICATION_FACTOR && replicationFactor > 0 :
                "Unexpected call for FileAction: " + this;
        return replicationFactor;
    }

    @Override
    public String toString() {
        // E.g. "UPDATE_REPLICATION_FACTOR(3)" or "COPY(-1)".
        return action.toString() + "(" + replicationFactor + ")"; 
    }
}
