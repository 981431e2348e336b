/*
 * Checks that CubeFormatter skips a null cube, so the JSON cube array starts with the first real
 * cube and has no comma before it.
 */
package com.peldavik.common.datacube;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import org.junit.jupiter.api.Test;

class CubeFormatterTest {
    @Test
    void nullFirstCubeWritesNoLeadingComma() {
        CubeFormatter formatter = new CubeFormatter();
        formatter.addCube(null);
        formatter.addCube(new CubeAggregator(0, 0));
        // An aggregator built with zeros gives empty dimensions, values and cells, and a null
        // globals argument is written as JSON null.
        assertEquals("{\"volumes\":1,\"name\":\"\",\"cubes\":[{\"dimensions\":[],\"values\":[],\"cells\":[]}],"
                + "\"globals\":null,\"xattrNames\":[]}", formatter.format(1, "", null, Collections.emptySet()));
    }
}
