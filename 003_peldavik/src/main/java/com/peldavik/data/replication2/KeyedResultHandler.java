/*
 * Picks from the replica results the value stored under the key given at construction, as used for
 * the local replica's result.
 */
package com.peldavik.data.replication2;

import com.peldavik.common.common.ConfigHelper;
import com.peldavik.foundation.ArrayMap;

class KeyedResultHandler implements ResultMapper {
    final ConfigHelper key;
    
    KeyedResultHandler(ConfigHelper key) {
        this.key = key;
    }

    @Override
    public Object map(ArrayMap arr) {
        return arr.get(key);
    }
}
