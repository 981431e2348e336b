/*
 * Exposes a count whose reading may fail with an ErrorResponseException.
 */
package com.peldavik.data.replication2;

import com.peldavik.foundation.ErrorResponseException;

public interface Countable {
    long getCount() throws ErrorResponseException;
}
