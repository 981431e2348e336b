/*
 * Callback with three outcomes: completion, cancellation, or an error carrying its cause.
 */
package com.peldavik.foundation;

public interface CompletionListener {
    void onComplete();
    void onCancel();
    void onError(Throwable throwable);
}
