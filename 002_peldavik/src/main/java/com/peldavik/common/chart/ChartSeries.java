/*
 * Collects the values of one chart series, grouped by bucket key. Renderers call addValue once per
 * key for each bucket, then read getBuckets to write one bar per key; name, label, unit type,
 * field index and colors steer the labels, formatting and bar color.
 */
package com.peldavik.common.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChartSeries {
   private String name;
   private String label;
   private int fieldIndex;
   private UnitType unitType;
   private List entries;
   private LinkedHashMap buckets;
   private List colors;
   private long threshold;

   public ChartSeries(String name, String label, UnitType unitType, int fieldIndex) {
     this.name = name;
     this.label = label;
     this.unitType = unitType;
     this.fieldIndex = fieldIndex;
     this.entries = new ArrayList();
     this.buckets = new LinkedHashMap();
   }

   public String getName() {
     return name;
   }

   public String getLabel() {
     return label;
   }

   public UnitType getUnitType() {
     return unitType;
   }

   public int getFieldIndex() {
     return fieldIndex;
   }

   public long getThreshold() {
     return threshold;
   }

   public List getEntries() {
    return entries;
  }

  public Map getBuckets() {
     return buckets;
  }

  /**
   * The first value for a key creates its list, and LinkedHashMap keeps keys in first-seen order,
   * so bars come out in that order. Values are stored as strings so that the list prints as a
   * JavaScript array.
   */
  public void addValue(String bucket, Long value) {
     List<String> seriesValues = (List<String>) buckets.get(bucket);
     if (seriesValues == null) {
       seriesValues = new ArrayList();
       buckets.put(bucket, seriesValues);
     }
     seriesValues.add(String.valueOf(value));
  }

  public void setColors(List colors) {
    this.colors = colors;
  }

  public List getColors() {
    return colors;
  }
}
