/*
 * A mutable plain record of creation and update times, a label, and integer-keyed long attributes.
 */
package com.peldavik.foundation.concurrent;

import java.util.Map;

public class TaggedRecord {

        public long createdAt;
        public long updatedAt;
        public String label;
        public Map<Integer, Long> attributes;

    }
