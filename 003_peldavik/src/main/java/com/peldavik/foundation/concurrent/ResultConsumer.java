/*
 * Single callback for an untyped outcome; ResultHandler.fail routes failures here.
 */
package com.peldavik.foundation.concurrent;

public interface ResultConsumer {
        void accept(Object result);
}
