package com.peldavik.common.datacube;

import com.peldavik.proto.AGGREGATES$DataCubeAggregate;
import com.peldavik.proto.AGGREGATES$DataCubeAggregate$Cell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sums data cubes: cells with the same dimension values are added up value by value. All merged
 * cubes have the same dimensions and values (names taken from the first).
 */
public class CubeAggregator {
    private final int dimensionCount;
    private final int valueCount;
    private List<String> dimensionNames = Collections.emptyList();
    private List<String> valueNames = Collections.emptyList();
    private final Map<List<String>, long[]> cells = new LinkedHashMap<>();

    public CubeAggregator(int dimensionCount, int valueCount) {
        this.dimensionCount = dimensionCount;
        this.valueCount = valueCount;
    }

    public synchronized void merge(AGGREGATES$DataCubeAggregate cube) {
        if (dimensionNames.isEmpty()) {
            dimensionNames = new ArrayList<>(cube.getDimensionNameList());
            valueNames = new ArrayList<>(cube.getValueNameList());
        }
        for (AGGREGATES$DataCubeAggregate$Cell cell : cube.getCellList()) {
            List<String> key = new ArrayList<>(cell.getDimensionValueList());
            long[] sums = cells.computeIfAbsent(key, k -> new long[valueCount]);
            for (int i = 0; i < Math.min(valueCount, cell.getValueCount()); i++) {
                sums[i] += cell.getValue(i);
            }
        }
    }

    public int getDimensionCount() {
        return dimensionCount;
    }

    public List<String> getDimensionNames() {
        return dimensionNames;
    }

    public List<String> getValueNames() {
        return valueNames;
    }

    /** The summed cells: dimension values to values. */
    public synchronized Map<List<String>, long[]> getCells() {
        return new LinkedHashMap<>(cells);
    }
}
