/*
 * Names the four operations MultipartRequest can choose; each carries a name spelled the same as
 * its constant.
 */
package com.peldavik.s3.request2;

public enum OperationType
{

    InitiateMultipartUpload("InitiateMultipartUpload"),
    CompleteMultipartUpload("CompleteMultipartUpload"),
    restore("restore"),
    select("select"),
    ;

    private final String operationName;

    private OperationType(String name)
    {
        this.operationName = name;
    }

    public String getName()
    {
        return operationName;
    }
}
