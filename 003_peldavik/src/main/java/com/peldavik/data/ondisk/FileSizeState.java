package com.peldavik.data.ondisk;

import com.peldavik.data.EcStateSnapshot;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;

/** Size of a file (as the write response reports it) and, for EC files, its EC state. */
public class FileSizeState {
    public final GlobalTypes$OSDWriteResponse sizeResponse;
    public final EcStateSnapshot ecState;

    public FileSizeState(GlobalTypes$OSDWriteResponse sizeResponse, EcStateSnapshot ecState) {
        this.sizeResponse = sizeResponse;
        this.ecState = ecState;
    }
}
