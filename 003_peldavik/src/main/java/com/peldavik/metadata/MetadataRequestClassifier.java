package com.peldavik.metadata;

import com.peldavik.proto.RPC$RPCHeader$RequestHeader;

import java.util.function.Function;

/**
 * Sorts incoming requests into admission control categories by the interface they call: file
 * system operations of clients, management, and everything else.
 */
class MetadataRequestClassifier implements Function<RPC$RPCHeader$RequestHeader, String> {
    static final String FILE_SYSTEM = "fs";
    static final String MANAGEMENT = "mgmt";
    static final String OTHER = "other";

    @Override
    public String apply(RPC$RPCHeader$RequestHeader header) {
        int interfaceId = header.getInterfaceId();
        if (interfaceId == com.peldavik.proto.MRCHIGHLEVELServiceConstants.INTERFACE_ID
                || interfaceId == com.peldavik.proto.MRCLOWLEVELServiceConstants.INTERFACE_ID
                || interfaceId == com.peldavik.proto.MRCEXTENDEDServiceConstants.INTERFACE_ID) {
            return FILE_SYSTEM;
        }
        if (interfaceId == com.peldavik.proto.MRCMANAGEMENTServiceConstants.INTERFACE_ID) {
            return MANAGEMENT;
        }
        return OTHER;
    }
}
