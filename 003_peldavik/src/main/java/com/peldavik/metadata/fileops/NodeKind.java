/*
 * Kind of a rename source or target, produced by Renamer.classify.
 */
package com.peldavik.metadata.fileops;

enum NodeKind {
    DOES_NOT_EXIST, DIRECTORY, FILE_OR_SPECIAL_FILE;
}
