package com.peldavik.common.stream;

/** A stream with subscribers, as its owner hands it out. */
public interface StreamRegistry {

    String getName();

    int getSubscriberCount();

    /** Ends every subscription; the subscribers' pending calls fail and they subscribe anew. */
    void closeAll();
}
