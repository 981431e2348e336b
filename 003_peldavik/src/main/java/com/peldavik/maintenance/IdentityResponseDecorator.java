/*
 * Pass-through decorator: returns the response unchanged and ignores the caller information.
 */
package com.peldavik.maintenance;

import com.google.protobuf.Message;

class IdentityResponseDecorator implements ResponseDecorator {
    @Override
    public Message decorate(Message response, Object callerInfo) {
        return response;
    }
}
