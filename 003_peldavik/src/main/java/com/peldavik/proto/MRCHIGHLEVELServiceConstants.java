/*
 * Defines the numeric id of this remote interface and of each of its procedures, and maps a
 * procedure's method name back to its id. MRCHIGHLEVELServiceClient sends INTERFACE_ID plus one
 * PROC_ID value per call. getProcIdForMessageName turns the same method names into those ids and
 * raises an ErrorResponseException for any name it does not know.
 */
package com.peldavik.proto;

import com.peldavik.foundation.ErrorResponseException;

public class MRCHIGHLEVELServiceConstants {

    /**
     * Every client call passes this value as the interface id.
     */
    public static final int INTERFACE_ID = 20001;

    /**
     * Not used by the name lookup below. Client calls identify the interface only by INTERFACE_ID.
     */
    public static final String INTERFACE_NAME = "MRCHIGHLEVEL";

    /**
     * The ids are not contiguous: 16, 17, 21 and 26 are unused, and SETXATTRS (24) sits out of
     * numeric order. Never derive an id from a field's position. No two procedures share a value.
     */
    public static final int PROC_ID_FSETATTR = 2;
    public static final int PROC_ID_FTRUNCATE = 3;
    public static final int PROC_ID_GETATTR = 4;
    public static final int PROC_ID_GETXATTR = 5;
    public static final int PROC_ID_LINK = 6;
    public static final int PROC_ID_LISTXATTR = 7;
    public static final int PROC_ID_MKDIR = 8;
    public static final int PROC_ID_OPEN = 9;
    public static final int PROC_ID_READDIR = 10;
    public static final int PROC_ID_READLINK = 11;
    public static final int PROC_ID_REMOVEXATTR = 12;
    public static final int PROC_ID_RENAME = 13;
    public static final int PROC_ID_RMDIR = 14;
    public static final int PROC_ID_SETATTR = 15;
    public static final int PROC_ID_SETXATTRS = 24;
    public static final int PROC_ID_SYMLINK = 18;
    public static final int PROC_ID_UNLINK = 19;
    public static final int PROC_ID_ACCESS = 20;
    public static final int PROC_ID_UPDATE_FILE_SIZE = 22;
    public static final int PROC_ID_GET_OR_CREATE_SEGMENT = 23;
    public static final int PROC_ID_SETACL = 25;
    public static final int PROC_ID_RENEW_MULTIPLE_CREDENTIALS = 27;
    public static final int PROC_ID_GETFILESIZEANDTRUNCATEEPOCH = 28;

    /**
     * Each string equals the matching client method name exactly, including the mixed case of
     * setAcl and getFileSizeAndTruncateEpoch. They must stay compile-time constants to be usable
     * as switch case labels.
     */
    private static final String NAME_FSETATTR = "fsetattr";
    private static final String NAME_FTRUNCATE = "ftruncate";
    private static final String NAME_GETATTR = "getattr";
    private static final String NAME_GETXATTR = "getxattr";
    private static final String NAME_LINK = "link";
    private static final String NAME_LISTXATTR = "listxattr";
    private static final String NAME_MKDIR = "mkdir";
    private static final String NAME_OPEN = "open";
    private static final String NAME_READDIR = "readdir";
    private static final String NAME_READLINK = "readlink";
    private static final String NAME_REMOVEXATTR = "removexattr";
    private static final String NAME_RENAME = "rename";
    private static final String NAME_RMDIR = "rmdir";
    private static final String NAME_SETATTR = "setattr";
    private static final String NAME_SETXATTRS = "setxattrs";
    private static final String NAME_SYMLINK = "symlink";
    private static final String NAME_UNLINK = "unlink";
    private static final String NAME_ACCESS = "access";
    private static final String NAME_UPDATE_FILE_SIZE = "update_file_size";
    private static final String NAME_GET_OR_CREATE_SEGMENT = "get_or_create_segment";
    private static final String NAME_SETACL = "setAcl";
    private static final String NAME_RENEW_MULTIPLE_CREDENTIALS = "renew_multiple_credentials";
    private static final String NAME_GETFILESIZEANDTRUNCATEEPOCH = "getFileSizeAndTruncateEpoch";

    /**
     * Matches methodName exactly and case-sensitively, because a String switch compares with
     * equals. For example, 'mkdir' returns 8 and 'setAcl' returns 25, while 'setacl' or 'MKDIR'
     * fall to default. A null argument makes the switch itself throw NullPointerException before
     * any case is tried.
     */
    public static int getProcIdForMessageName(String methodName) throws ErrorResponseException {

        switch (methodName) {
            case NAME_FSETATTR:
                return PROC_ID_FSETATTR;
            case NAME_FTRUNCATE:
                return PROC_ID_FTRUNCATE;
            case NAME_GETATTR:
                return PROC_ID_GETATTR;
            case NAME_GETXATTR:
                return PROC_ID_GETXATTR;
            case NAME_LINK:
                return PROC_ID_LINK;
            case NAME_LISTXATTR:
                return PROC_ID_LISTXATTR;
            case NAME_MKDIR:
                return PROC_ID_MKDIR;
            case NAME_OPEN:
                return PROC_ID_OPEN;
            case NAME_READDIR:
                return PROC_ID_READDIR;
            case NAME_READLINK:
                return PROC_ID_READLINK;
            case NAME_REMOVEXATTR:
                return PROC_ID_REMOVEXATTR;
            case NAME_RENAME:
                return PROC_ID_RENAME;
            case NAME_RMDIR:
                return PROC_ID_RMDIR;
            case NAME_SETATTR:
                return PROC_ID_SETATTR;
            case NAME_SETXATTRS:
                return PROC_ID_SETXATTRS;
            case NAME_SYMLINK:
                return PROC_ID_SYMLINK;
            case NAME_UNLINK:
                return PROC_ID_UNLINK;
            case NAME_ACCESS:
                return PROC_ID_ACCESS;
            case NAME_UPDATE_FILE_SIZE:
                return PROC_ID_UPDATE_FILE_SIZE;
            case NAME_GET_OR_CREATE_SEGMENT:
                return PROC_ID_GET_OR_CREATE_SEGMENT;
            case NAME_SETACL:
                return PROC_ID_SETACL;
            case NAME_RENEW_MULTIPLE_CREDENTIALS:
                return PROC_ID_RENEW_MULTIPLE_CREDENTIALS;
            case NAME_GETFILESIZEANDTRUNCATEEPOCH:
                return PROC_ID_GETFILESIZEANDTRUNCATEEPOCH;
            // Unknown names are reported as INVALID_PROC_ID with the offending name in the
            // message. Callers therefore get a typed error rather than a sentinel id.
            default:
                throw new ErrorResponseException(RPC$ErrorType.INVALID_PROC_ID, "Unknown method name: " + methodName);
        }
    }
}
