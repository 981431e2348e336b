package com.peldavik.client;

/** What to do once an asynchronous task has run. */
interface Continuation {
    void resume();
}
