package com.peldavik.common.copy;

/** What a copy files job does with the files it copies. */
public enum JobType {
    /** Copies to another place, the source files stay. */
    COPY,
    /** Copies to another place and deletes the source files. */
    MOVE,
    /** Rewrites the files in place (same volume and path), e.g. with a new redundancy. */
    RECODE
}
