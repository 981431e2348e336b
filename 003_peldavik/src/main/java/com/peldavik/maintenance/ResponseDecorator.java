/*
 * Changes a response message using caller information; defaultInstance returns a new pass-through
 * IdentityResponseDecorator.
 */
package com.peldavik.maintenance;

import com.google.protobuf.Message;

interface ResponseDecorator {
    Message decorate(Message response, Object callerInfo);

    static ResponseDecorator defaultInstance() {
        return new IdentityResponseDecorator();
    }
}
