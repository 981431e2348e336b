package com.peldavik.maintenance.mrc;

import com.peldavik.proto.MRCMANAGEMENT$Condition;
import com.peldavik.proto.MRCMANAGEMENT$GetSuitableStorageDeviceResponse;

/**
 * The metadata service's answer to a search for a suitable device for one replica: the device (and
 * the file's current storage descriptor), or the condition the file is in instead. Either may be
 * missing (null).
 */
public class CorrectionResult {
    private final MRCMANAGEMENT$GetSuitableStorageDeviceResponse suitableResponse;
    private final MRCMANAGEMENT$Condition condition;

    public CorrectionResult(MRCMANAGEMENT$GetSuitableStorageDeviceResponse suitableResponse,
            MRCMANAGEMENT$Condition condition) {
        this.suitableResponse = suitableResponse;
        this.condition = condition;
    }

    public MRCMANAGEMENT$GetSuitableStorageDeviceResponse getSuitableResponse() {
        return suitableResponse;
    }

    public boolean hasCondition() {
        return condition != null;
    }

    public MRCMANAGEMENT$Condition getCondition() {
        return condition;
    }
}
