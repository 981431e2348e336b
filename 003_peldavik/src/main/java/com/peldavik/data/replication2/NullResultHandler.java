/*
 * Discards replica results, mapping every result map to null.
 */
package com.peldavik.data.replication2;

import com.peldavik.foundation.ArrayMap;

class NullResultHandler implements ResultMapper {

    @Override
    public Void map(ArrayMap arr) {
        return null;
    }
}
