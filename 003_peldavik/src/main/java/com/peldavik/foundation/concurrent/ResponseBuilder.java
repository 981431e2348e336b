package com.peldavik.foundation.concurrent;

/**
 * What a {@link ProcedureHandler} found in a request: the operation name, a status code, a result
 * object and a result string (e.g. the file id the request is about).
 */
public class ResponseBuilder {

    /** The status of a request that carries none of its own. */
    public static final int DEFAULT_STATUS = 0;

    private String operationName;
    private int statusCode = DEFAULT_STATUS;
    private Object result;
    private String resultString;

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public void setDefaultStatus() {
        this.statusCode = DEFAULT_STATUS;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public void setResultString(String resultString) {
        this.resultString = resultString;
    }

    public String getOperationName() {
        return operationName;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Object getResult() {
        return result;
    }

    public String getResultString() {
        return resultString;
    }
}
