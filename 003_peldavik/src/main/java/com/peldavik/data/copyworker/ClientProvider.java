package com.peldavik.data.copyworker;

import com.peldavik.foundation.DispatcherException;
import com.peldavik.proto.COPYWORKER$CopyLocation;

/** Gives a copy task a client, with a reference taken, to the system of a copy location. */
public interface ClientProvider {
    ReferencedClient openClient(COPYWORKER$CopyLocation location) throws DispatcherException;
}
