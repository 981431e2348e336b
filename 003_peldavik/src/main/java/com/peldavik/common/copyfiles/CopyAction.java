/*
 * Ways a copy job handles files, chosen by CopyFiles.action.
 */
package com.peldavik.common.copyfiles;

public enum CopyAction {
    COPY,
    MOVE, // ≙ COPY + DELETE_SOURCE_FILE
    RECODE
}
