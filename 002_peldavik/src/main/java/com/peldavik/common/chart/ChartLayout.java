package com.peldavik.common.chart;

/**
 * Bar layout of a report chart; the TIERING layouts color the bars by storage type.
 */
public enum ChartLayout {
   TWO_BARS_TWO_Y_UNITS,
   TWO_BARS_TWO_Y_UNITS_TIERING,
   ONE_BAR_ONE_Y_UNIT_TIERING
}
