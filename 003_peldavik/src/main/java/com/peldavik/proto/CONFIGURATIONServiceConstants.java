/*
 * Maps the CONFIGURATION interface to its numeric IDs: interface 40001 plus one procedure ID per
 * method, which CONFIGURATIONServiceClient passes to the channel. It also provides a lookup from
 * method name to procedure ID that rejects unknown names with an ErrorResponseException.
 */
package com.peldavik.proto;

import com.peldavik.foundation.ErrorResponseException;

public class CONFIGURATIONServiceConstants {
    public static final int INTERFACE_ID = 40001;
    public static final String INTERFACE_NAME = "CONFIGURATION";
    /**
     * Procedure IDs are fixed values, not positions, and are declared out of numeric order (10
     * sits between 6 and 7). Reordering these lines is harmless, but changing a value changes what
     * gets sent.
     */
    public static final int PROC_ID_SETGLOBALCONFIGURATION = 1;
    public static final int PROC_ID_GETGLOBALCONFIGURATION = 2;
    public static final int PROC_ID_VERIFYLICENSE = 5;
    public static final int PROC_ID_GETLICENSEDETAILS = 6;
    public static final int PROC_ID_SETLICENSEKEY = 10;
    public static final int PROC_ID_STREAMSYSTEMCONFIGURATION = 7;
    public static final int PROC_ID_GETPOLICYENGINEENABLED = 8;
    public static final int PROC_ID_GETCLUSTERNAME = 9;
    public static final int PROC_ID_ACCEPTTERMSANDCONDITIONS = 11;
    public static final int PROC_ID_GETUSERDIRECTORYINFOS = 12;
    /**
     * Method names matched by getProcIdForMessageName; the match is exact and case-sensitive.
     */
    private static final String NAME_SETGLOBALCONFIGURATION = "setGlobalConfiguration";
    private static final String NAME_GETGLOBALCONFIGURATION = "getGlobalConfiguration";
    private static final String NAME_VERIFYLICENSE = "verifyLicense";
    private static final String NAME_GETLICENSEDETAILS = "getLicenseDetails";
    private static final String NAME_SETLICENSEKEY = "setLicenseKey";
    private static final String NAME_STREAMSYSTEMCONFIGURATION = "streamSystemConfiguration";
    private static final String NAME_GETPOLICYENGINEENABLED = "getPolicyEngineEnabled";
    private static final String NAME_GETCLUSTERNAME = "getClusterName";
    private static final String NAME_ACCEPTTERMSANDCONDITIONS = "acceptTermsAndConditions";
    private static final String NAME_GETUSERDIRECTORYINFOS = "getUserDirectoryInfos";

    /**
     * Example: "verifyLicense" returns 5. "VerifyLicense", or any other unlisted name, throws
     * ErrorResponseException with INVALID_PROC_ID and the name in its message. A null name throws
     * NullPointerException, as any switch on a null String does.
     */
    public static int getProcIdForMessageName(String messageName) throws ErrorResponseException {
        switch (messageName) {
            case NAME_SETGLOBALCONFIGURATION:
                return PROC_ID_SETGLOBALCONFIGURATION;
            case NAME_GETGLOBALCONFIGURATION:
                return PROC_ID_GETGLOBALCONFIGURATION;
            case NAME_VERIFYLICENSE:
                return PROC_ID_VERIFYLICENSE;
            case NAME_GETLICENSEDETAILS:
                return PROC_ID_GETLICENSEDETAILS;
            case NAME_SETLICENSEKEY:
                return PROC_ID_SETLICENSEKEY;
            case NAME_STREAMSYSTEMCONFIGURATION:
                return PROC_ID_STREAMSYSTEMCONFIGURATION;
            case NAME_GETPOLICYENGINEENABLED:
                return PROC_ID_GETPOLICYENGINEENABLED;
            case NAME_GETCLUSTERNAME:
                return PROC_ID_GETCLUSTERNAME;
            case NAME_ACCEPTTERMSANDCONDITIONS:
                return PROC_ID_ACCEPTTERMSANDCONDITIONS;
            case NAME_GETUSERDIRECTORYINFOS:
                return PROC_ID_GETUSERDIRECTORYINFOS;
            default:
                throw new ErrorResponseException(RPC$ErrorType.INVALID_PROC_ID,
                        "Unknown method name: " + messageName);
        }
    }
}
