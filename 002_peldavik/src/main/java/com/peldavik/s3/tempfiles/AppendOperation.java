/*
 * Tags for the append latency histogram; toString gives the label text, such as "op=wait".
 */
package com.peldavik.s3.tempfiles;

enum AppendOperation {
    WAIT("op=wait"),
    APPEND("op=append"),
    CLOSE("op=close");

    private final String operationName;

    AppendOperation(String operation) {
        this.operationName = operation;
    }

    @Override
    public String toString() {
        return operationName;
    }
}
