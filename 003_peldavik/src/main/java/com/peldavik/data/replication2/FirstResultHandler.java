/*
 * Maps replica results to the first stored value, or null when none arrived.
 */
package com.peldavik.data.replication2;

import com.peldavik.foundation.ArrayMap;

class FirstResultHandler implements ResultMapper {

    @Override
    public Object map(ArrayMap arr) {
        return arr.isEmpty() ? null : arr.firstValue();
    }    
}
