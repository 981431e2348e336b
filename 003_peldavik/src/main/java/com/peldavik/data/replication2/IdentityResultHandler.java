/*
 * Maps replica results to the result map itself, unchanged.
 */
package com.peldavik.data.replication2;

import com.peldavik.foundation.ArrayMap;

class IdentityResultHandler implements ResultMapper {

    @Override
    public ArrayMap map(ArrayMap arr) {
        return arr;
    }
}
