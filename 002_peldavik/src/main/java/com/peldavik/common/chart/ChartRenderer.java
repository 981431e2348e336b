/*
 * Builds HTML report cards, each holding one ECharts bar chart. A renderSection overload turns
 * bucketed statistics into quoted x-axis labels and fills the given ChartSeries with per-bucket
 * values. It then picks a single- or dual-axis script builder by layout and appends a totals
 * sentence. The script builders emit a script that declares a byte-formatting helper and the axis
 * and tooltip formatter variables before the option object that refers to them by name, so those
 * declarations must stay ahead of the option. buildBarSeries turns each bucket of a series into
 * one bar object, and pickColor chooses a palette entry by storage type.
 */
package com.peldavik.common.chart;

import com.google.common.base.Strings;
import com.peldavik.util.SizeFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChartRenderer {
  /**
   * JavaScript method-chain fragment that is appended after a value expression such as params.;
   * the regex puts a comma before each run of three digits that ends the number, so 1234567
   * renders as 1,234,567.
   */
  private static final String THOUSANDS_SEPARATOR_JS = "toString().replace(/\\B(?=(\\d{3})+(?!\\d))/g, \",\")";
  private static final String TOOLTIP_FORMAT_NAME = "tooltipFormat";
  private static final String Y_FORMAT_NAME = "yFormat";
  private static final String BYTES_FORMAT_NAME = "bytesFormat";
  /**
   * JavaScript helper assigned to bytesFormat in each chart script. It grows the divisor by the
   * unit (1000 when useDecimalBytes is true, else 1024) while the quotient is still at least 1,
   * counting the steps in order. Example: binary 1536 ends with divisor 1024 and order 1, giving
   * 1.50 KiB; below one unit, order 0 prints the raw number plus bytes. The trailing semicolon
   * lets the next statement be concatenated directly.
   */
  private static final String BYTES_FORMAT_JS =
      "function(bytes, useDecimalBytes) {"
          + "  const unit = useDecimalBytes === true ? 1000 : 1024; "
          + "   var order = 0; "
          + "   var divisor = 1; "
          + "   while (divisor * unit > 0 && parseInt(bytes / (divisor * unit)) > 0) {"
          + "      divisor = parseInt(divisor * unit);"
          + "      order++;"
          + "    }"
          + "    var result = (bytes) / (divisor);"
          + "    switch (order) {"
          + "      case 0:"
          + "        return result + \" bytes\";"
          + "      case 1:"
          + "        return result.toFixed(2) + (useDecimalBytes ? \" KB\" : \" KiB\");"
          + "      case 2:"
          + "        return result.toFixed(2) + (useDecimalBytes ? \" MB\" : \" MiB\");"
          + "      case 3:"
          + "        return result.toFixed(2) + (useDecimalBytes ? \" GB\" : \" GiB\");"
          + "      case 4:"
          + "        return result.toFixed(2) + (useDecimalBytes ? \" TB\" : \" TiB\");"
          + "      case 5:"
          + "        return result.toFixed(2) + (useDecimalBytes ? \" PB\" : \" PiB\");"
          + "      case 6:"
          + "        return result.toFixed(2) + (useDecimalBytes ? \" EB\" : \" EiB\");"
          + "      default:"
          + "        return result + \" bytes\";"
          + "    }"
          + "};";

  /**
   * Each entry already carries single quotes, so List.toString yields a JavaScript array of string
   * literals; pickColor reads positions 0 to 3, one per storage type.
   */
  private static final List blueColors =
      Arrays.asList("'#1A4B7E'", "'#266EBA'", "'#4D92DB'", "'#88B6E7'", "'#C4DBF3'");
  private static final List greenColors =
      Arrays.asList("'#3BB537'", "'#5ACB56'", "'#84D881'", "'#ADE5AB'", "'#D6F2D5'");
  private static final int CHART_WIDTH = 860;
  private static final int CHART_HEIGHT = 400;
  private static final int LEGEND_WIDTH = 600;
  private static final int GRID_TOP = 60;

  /**
   * Renders a card from buckets whose values are lists of FileEntry. For every bucket, each series
   * receives one value per FileEntry, keyed by that entry's type name, so a series ends up with
   * one value list per type, and buildBarSeries stacks them. Dual-axis layouts read series[0] and
   * series[1], so they need at least two series. With no buckets, the card still renders with only
   * the title, description and an empty chart div.
   */
  public static String renderSection(
      ChartLayout layout,
      String title,
      String description,
      BucketMap buckets,
      UnitType unitType,
      ChartSeries... series) {
    StringBuilder content = new StringBuilder();
    HtmlBuilder.openDiv(content, "class=\"col\"");
    HtmlBuilder.openDiv(content, "class=\"card mb-4 border-0\" style=\"max-width:860px;min-width:860px\"");

    HtmlBuilder.openDiv(content, "class=\"card-header border-0 bg-white py-3\"");
    // Anchor id shared by the heading and its link: runs of whitespace become underscores and the
    // text is lowercased, so Size By Age gives size_by_age.
    String anchor = title.replaceAll("\\s+", "_").toLowerCase();
    HtmlBuilder.openDiv(content, "class=\"anchordiv\"");
    HtmlBuilder.appendAll(content,
        "<h3 class=\"my-0\" style=\"margin-right: 6px;\" id='" + anchor + "'>" + title + "</h3>",
        "<a href=\"#" + anchor + "\" class=\"hide\">" +
        "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"16\" height=\"16\" fill=\"currentColor\" class=\"bi bi-link\" viewBox=\"0 0 16 16\">" +
        "<path d=\"M6.354 5.5H4a3 3 0 0 0 0 6h3a3 3 0 0 0 2.83-4H9c-.086 0-.17.01-.25.031A2 2 0 0 1 7 10.5H4a2 2 0 1 1 0-4h1.535c.218-.376.495-.714.82-1z\"/>" +
        "<path d=\"M9 5.5a3 3 0 0 0-2.83 4h1.098A2 2 0 0 1 9 6.5h3a2 2 0 1 1 0 4h-1.535a4.02 4.02 0 0 1-.82 1H12a3 3 0 1 0 0-6H9z\"/>" +
        "</svg></a>");
    HtmlBuilder.closeDiv(content);
    HtmlBuilder.closeDiv(content); // card-header

    HtmlBuilder.openDiv(content, "class=\"card-body\"");
    content.append("<p>" + description + "</p>");
    // Becomes the chart div id; the generated script finds the div through getElementById with
    // this same value.
    long chart_id = System.nanoTime();
    HtmlBuilder.openDiv(content, "class='report_histogram' style='width:860px; height:400px;' id='"
        + chart_id
        + "'");

      // Starts at the report default and changes only for byte-unit buckets, so age and
      // plain-count charts format their byte total with the default unit.
      UnitType unit = FileStatsReport.DEFAULT_UNIT;
      if (buckets.size() > 0) {
        List labels = new ArrayList();
        for(Map.Entry<Long, List<FileEntry>> et : buckets.entries()) {
          String label = "";
          long bucket_bound = et.getKey();
          // Each label shows a bucket's upper bound: bound 30 with AGE_DAYS gives ≤ 30d ago, while
          // bound 1024 with BYTES_BINARY goes through SizeFormatter.formatBinary.
          switch (unitType) {
            case AGE_DAYS:
              label = "≤ " + bucket_bound + "d ago";
              break;
            case BYTES_BINARY:
              label = "≤ " + SizeFormatter.formatBinary(bucket_bound);
              unit = UnitType.BYTES_BINARY;
              break;
            case BYTES_DECIMAL:
              label = "≤ " + SizeFormatter.formatDecimal(bucket_bound);
              unit = UnitType.BYTES_DECIMAL;
              break;
            case NONE:
              label = "≤ " + Long.toString(bucket_bound);
              break;
            default: break;
          }
          // Wrapping each label in single quotes makes labels.toString() a JavaScript array
          // literal for the xAxis data, such as ['≤ 7d ago', '≤ 30d ago'].
          labels.add("'" + label + "'");

          for (ChartSeries s : series) {
            for (FileEntry entry : et.getValue()) {
              // Missing counters record 0 instead of being skipped, so the type's value list still
              // gains one entry for this bucket.
              Counters c = entry.getCounters();
              s.addValue(entry.getTypeName(),
                  c == null ? Long.valueOf(0L) : entry.getCounters().get(s.getFieldIndex()));
            }
          }
        }

        // Only the tiering layouts assign palettes here. Plain TWO_BARS_TWO_Y_UNITS keeps whatever
        // colors the series already have, and every layout other than the two-axis ones draws
        // series[0] alone.
        switch (layout) {
          case TWO_BARS_TWO_Y_UNITS:
            content.append(buildDualAxisChart(chart_id, labels, series[0], series[1]));
            break;
          case TWO_BARS_TWO_Y_UNITS_TIERING:
            series[0].setColors(blueColors);
            series[1].setColors(greenColors);
            content.append(buildDualAxisChart(chart_id, labels, series[0], series[1]));
            break;
          case ONE_BAR_ONE_Y_UNIT_TIERING:
            series[0].setColors(blueColors);
            content.append(buildSingleAxisChart(chart_id, labels, series[0]));
            break;
          default:
            content.append(buildSingleAxisChart(chart_id, labels, series[0]));
        }

        // Totals read FILE_COUNT and LOGICAL_BYTES from each entry's counters, whatever fields the
        // series plot, and entries without counters are skipped.
        long totalCount = 0L;
        long totalBytes = 0L;
        for (Map.Entry<Long, List<FileEntry>> et : buckets.entries()) {
          for (FileEntry entry : et.getValue()) {
            Counters c = entry.getCounters();
            if (c == null) {
              continue;
            }
            totalCount += c.get(StatKey.FILE_COUNT.ordinal());
            totalBytes += c.get(StatKey.LOGICAL_BYTES.ordinal());
          }
        }
        HtmlBuilder.openTextBlock(content, "class=\"histogram_totals\"");
        // A zero file count prints the no-files wording instead of a size; otherwise the byte
        // total is formatted in decimal units unless unit became BYTES_BINARY.
        content.append("This chart comprises "
            + (totalCount != 0L ? (totalCount
                + " files with total size of "
                + SizeFormatter.formatBytes(totalBytes, unit == UnitType.BYTES_DECIMAL)
                + ".") : " no files."));
        HtmlBuilder.closeTextBlock(content);
      }
    HtmlBuilder.closeDiv(content); // report_histogram

    HtmlBuilder.closeDiv(content); // card-body
    HtmlBuilder.closeDiv(content); // card
    HtmlBuilder.closeDiv(content); // col
    return content.toString();
  }

  /**
   * Renders the same card from a map of bucket bound to a single Counters. Each series adds its
   * value under its own name, so every series holds a single value list, which buildBarSeries does
   * not stack. Unlike the BucketMap overload, both layouts here assign palettes, and every layout
   * other than TWO_BARS_TWO_Y_UNITS draws series[0] on one axis.
   */
  public static String renderSection(
      ChartLayout layout,
      String title,
      String description,
      Map counters_buckets,
      UnitType unitType,
      ChartSeries... series
  ) {
    StringBuilder content = new StringBuilder();
    HtmlBuilder.openDiv(content, "class=\"col\"");
    HtmlBuilder.openDiv(content, "class=\"card mb-4 border-0\" style=\"max-width:860px;min-width:860px\"");

    HtmlBuilder.openDiv(content, "class=\"card-header border-0 bg-white py-3\"");
    String anchor = title.replaceAll("\\s+", "_").toLowerCase();
    HtmlBuilder.openDiv(content, "class=\"anchordiv\"");
    HtmlBuilder.appendAll(content,
        "<h3 class=\"my-0\" style=\"margin-right: 6px;\" id='" + anchor + "'>" + title + "</h3>",
        "<a href=\"#" + anchor + "\" class=\"hide\">" +
            "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"16\" height=\"16\" fill=\"currentColor\" class=\"bi bi-link\" viewBox=\"0 0 16 16\">" +
            "<path d=\"M6.354 5.5H4a3 3 0 0 0 0 6h3a3 3 0 0 0 2.83-4H9c-.086 0-.17.01-.25.031A2 2 0 0 1 7 10.5H4a2 2 0 1 1 0-4h1.535c.218-.376.495-.714.82-1z\"/>" +
            "<path d=\"M9 5.5a3 3 0 0 0-2.83 4h1.098A2 2 0 0 1 9 6.5h3a2 2 0 1 1 0 4h-1.535a4.02 4.02 0 0 1-.82 1H12a3 3 0 1 0 0-6H9z\"/>" +
            "</svg></a>");
    HtmlBuilder.closeDiv(content);
    HtmlBuilder.closeDiv(content); // card-header

    HtmlBuilder.openDiv(content, "class=\"card-body\"");
    content.append("<p>" + description + "</p>");
    long chart_id = System.nanoTime();
    HtmlBuilder.openDiv(content, "class='report_histogram' style='width:860px; height:400px;' id='"
        + chart_id
        + "'");

    UnitType unit = FileStatsReport.DEFAULT_UNIT;
    if (counters_buckets.size() > 0) {
      List labels = new ArrayList();
      for(Map.Entry<Long, Counters> et : (Set<Map.Entry<Long, Counters>>)counters_buckets.entrySet()) {
        String label = "";
        long bucket_bound = et.getKey();
        switch (unitType) {
          case AGE_DAYS:
            label = "≤ " + bucket_bound + "d ago";
            break;
          case BYTES_BINARY:
            label = "≤ " + SizeFormatter.formatBinary(bucket_bound);
            unit = UnitType.BYTES_BINARY;
            break;
          case BYTES_DECIMAL:
            label = "≤ " + SizeFormatter.formatDecimal(bucket_bound);
            unit = UnitType.BYTES_DECIMAL;
            break;
          case NONE:
            label = "≤ " + Long.toString(bucket_bound);
            break;
          default: break;
        }
        labels.add("'" + label + "'");

        for (ChartSeries s : series) {
          // The counter at the series' field index adds one entry per bucket in the map's
          // iteration order; labels are appended in the same loop, so values and labels line up.
          s.addValue(s.getName(),
              Long.valueOf(et.getValue().get(s.getFieldIndex())));
        }
      }

      switch (layout) {
        case TWO_BARS_TWO_Y_UNITS:
          series[0].setColors(blueColors);
          series[1].setColors(greenColors);
          content.append(buildDualAxisChart(chart_id, labels, series[0], series[1]));
          break;
        default:
          series[0].setColors(blueColors);
          content.append(buildSingleAxisChart(chart_id, labels, series[0]));
      }

      long totalCount = 0L;
      long totalBytes = 0L;
      for (Map.Entry<Long, Counters> et : (Set<Map.Entry<Long, Counters>>)counters_buckets.entrySet()) {
        Counters c = et.getValue();
        totalCount += c.get(StatKey.FILE_COUNT.ordinal());
        totalBytes += c.get(StatKey.LOGICAL_BYTES.ordinal());
      }
      HtmlBuilder.openTextBlock(content, "class=\"histogram_totals\"");
      content.append("This chart comprises "
          + (totalCount != 0L ? (totalCount
          + " files with total size of "
          + SizeFormatter.formatBytes(totalBytes, unit == UnitType.BYTES_DECIMAL)
          + ".") : " no files."));
      HtmlBuilder.closeTextBlock(content);
    }
    HtmlBuilder.closeDiv(content); // report_histogram

    HtmlBuilder.closeDiv(content); // card-body
    HtmlBuilder.closeDiv(content); // card
    HtmlBuilder.closeDiv(content); // col
    return content.toString();
  }


  /**
   * Emits a script for one y-axis. It first declares the bytesFormat helper and the yFormat0 and
   * tooltipFormat0 variables, because the option object names them. It then initialises ECharts on
   * the div whose id is chart_id and applies the option. labels and seriesBars are spliced in
   * through List.toString, which wraps their elements, already written as JavaScript, in brackets.
   */
  private static String buildSingleAxisChart(
      long chart_id,
      List labels,
      ChartSeries series) {
    StringBuilder content = new StringBuilder();
    content.append("<script type=\"text/javascript\">");
    content.append("var " + BYTES_FORMAT_NAME + " = " + BYTES_FORMAT_JS);
    content.append("var myChart = echarts.init(document.getElementById('" + chart_id + "'));");
    String yformatter = yFormatName(0);
    content.append(declareFormatter(yformatter, series.getUnitType()));
    String tpformatter = tooltipFormatName(0);
    content.append(declareTooltipFormatter(tpformatter, series.getUnitType()));
    List seriesBars = new ArrayList();
    // A null axis index leaves yAxisIndex out, so these bars bind to the only y-axis.
    seriesBars.add(buildBarSeries(series, tpformatter, null));

    content.append("var option = {"
        + "  title: {"
        + "  },"
        + "  tooltip: {"
        + "    trigger: 'axis',"
        + "  },"
        + "  legend: {"
        + "    width: " + LEGEND_WIDTH + ","
        + "  },"
        + "  xAxis: {"
        + "    axisLabel: { rotate: 45 },"
        + "    data: " + labels.toString() + ","
        + "    axisPointer: {"
        + "        type: 'shadow'"
        + "      }"
        + "  },"
        + "  yAxis: ["
        + "    {"
        + "      type: 'value',"
        + "      minInterval: 1,"
        + "      axisLabel: {formatter: " + yformatter + " }"
        + "    },"
        + "  ],"
        + "  series: " + seriesBars.toString() + ","
        + "};");
    content.append("myChart.setOption(option);");
    content.append("</script>\n");
    return content.toString();
  }


  /**
   * Same script shape with two y-axes: series1 bars use axis 0 and the formatters suffixed 0,
   * while series2 bars use axis 1 and the formatters suffixed 1.
   */
  private static String buildDualAxisChart(
      long chart_id,
      List labels,
      ChartSeries series1,
      ChartSeries series2) {
    StringBuilder content = new StringBuilder();
    content.append("<script type=\"text/javascript\">");
    content.append("var " + BYTES_FORMAT_NAME + " = " + BYTES_FORMAT_JS);
    content.append("var myChart = echarts.init(document.getElementById('" + chart_id + "'));");
    String yformatter1 = yFormatName(0);
    String yformatter2 = yFormatName(1);
    content.append(declareFormatter(yformatter1, series1.getUnitType()));
    content.append(declareFormatter(yformatter2, series2.getUnitType()));

    String tpformatter1 = tooltipFormatName(0);
    String tpformatter2 = tooltipFormatName(1);
    content.append(declareTooltipFormatter(tpformatter1, series1.getUnitType()));
    content.append(declareTooltipFormatter(tpformatter2, series2.getUnitType()));

    List seriesBars = new ArrayList();
    seriesBars.add(buildBarSeries(series1, tpformatter1, null));
    seriesBars.add(buildBarSeries(series2, tpformatter2, 1));

    // Axis names fall back to empty text when a series has no name. minInterval depends on each
    // series' threshold: with threshold 0, the first axis gets 1, which forces whole-number ticks,
    // and the second axis gets 0.
    content.append("var option = {"
        + "  title: {"
        + "  },"
        + "  tooltip: {"
        + "    trigger: 'axis',"
        + "  },"
        + "  grid: {"
        + "    top: " + GRID_TOP + ","
        + "  },"
        + "  legend: {"
        + "    width: " + LEGEND_WIDTH + ","
        + "  },"
        + "  xAxis: {"
        + "    type: 'category',"
        + "    axisLabel: { rotate: 45 },"
        + "    data: " + labels.toString() + ","
        + "    axisPointer: {"
        + "        type: 'shadow'"
        + "      }"
        + "  },"
        + "  yAxis: ["
        + "    {"
        + "      type: 'value',"
        + "      name: '" + (series1.getName() == null ? "" : series1.getName()) + "',"
        + "      alignTicks: true,"
        + "      minInterval: " + (series1.getThreshold() <= 5 ? "1" : "0") + ","
        + "      axisLabel: {"
        + "        formatter: " + yformatter1
        + "      },"
        + "    },"
        + "    {"
        + "      type: 'value',"
        + "      name: '" + ((series2.getName() == null) ? "" : series2.getName()) + "',"
        + "      minInterval: " + (series2.getThreshold() == 1 ? "1" : "0") + ","
        + "      axisLabel: {"
        + "        formatter: " + yformatter2
        + "      },"
        + "    }"
        + "  ],"
        + "  series: " + seriesBars.toString() + ","
        + "};");
    content.append("myChart.setOption(option);");
    content.append("</script>\n");
    return content.toString();
  }


  /**
   * Produces one ECharts bar object per bucket of the series, each followed by a comma, all in one
   * string. The bar name is the series label, with the bucket key added in parentheses when both
   * are present and differ: label Files with key SSD gives Files (SSD). An empty label gives just
   * the key.
   */
  private static String buildBarSeries(
      ChartSeries series,
      String format,
      Integer yAxisIndex) {
    StringBuilder content = new StringBuilder();
    // When set, the whole palette becomes the bar's color list as a JavaScript array; pickColor
    // may still set a per-type item color below.
    String colors = series.getColors() != null && !series.getColors().isEmpty() ?
        series.getColors().toString() : null;
    for (Map.Entry<String, List<String>> e : (Set<Map.Entry<String, List<String>>>)series.getBuckets().entrySet()) {
      String name = series.getLabel() == null ? "" : series.getLabel();
      if (!name.isEmpty()) {
        if (!Strings.isNullOrEmpty(e.getKey()) && !e.getKey().equals(name)) {
          name = name + " (" + e.getKey() + ")";
        }
      } else {
        if (!Strings.isNullOrEmpty(e.getKey()) && !e.getKey().equals(name)) {
          name = name + e.getKey();
        }
      }

      content.append("{"
          + "  name: '" + name + "',"
          + "  type: 'bar',"
          + "  tooltip: {"
          + "    valueFormatter: " + format + ","
          + "  },");

      if (colors != null) {
        content.append("color: " + colors + ",");
      }
      // The series name is used as the stack only when there is more than one bucket, so bars for
      // the different types pile up within each category.
      if (series.getBuckets().size() > 1) {
        content.append("stack: '" + series.getName() + "',");
      }
      if (yAxisIndex != null) {
        content.append("  yAxisIndex: " + yAxisIndex + ",");
      }
      // Chooses the item color by storage type; keys that are not a storage type get null, and
      // then only the palette above applies.
      String color = pickColor(e.getKey(), series.getColors());
      if (color != null) {
        content.append("itemStyle: {normal: {color: " + color + " }},");
      }
      // Values were stored as strings, so this prints a JavaScript number array such as [3, 0,
      // 12].
      content.append("data: " + e.getValue().toString() + ",");
      content.append("},");
    }
    return content.toString();
  }

  /**
   * Maps a bucket key to the palette entry for its storage type: HDD takes position 0, SSD 1, NVME
   * 2 and EMPTY_FILE 3. It returns null for an empty key, a missing palette, a key
   * BucketMap.typeOf does not recognise, or any other storage type.
   */
  private static String pickColor(String type_name, List colors) {
    if (Strings.isNullOrEmpty(type_name) || colors == null) {
      return null;
    }
    StorageType st = BucketMap.typeOf(type_name);
    if (st == null) {
      return null;
    }
    assert colors.size() >= 4;
    switch (st) {
      case HDD: return colors.size() > 0 ? (String)colors.get(0) : null;
      case SSD: return colors.size() > 1 ? (String)colors.get(1) : null;
      case NVME: return colors.size() > 2 ? (String)colors.get(2) : null;
      case EMPTY_FILE: return colors.size() > 3 ? (String)colors.get(3) : null;
      default: return null;
    }
  }

  /**
   * Suffixing the index keeps the two axes' formatter variables distinct, giving yFormat0 and
   * yFormat1, and likewise tooltipFormat0 and tooltipFormat1.
   */
  private static String yFormatName(int seriesIndex) {
    return Y_FORMAT_NAME + seriesIndex;
  }

  private static String tooltipFormatName(int seriesIndex) {
    return TOOLTIP_FORMAT_NAME + seriesIndex;
  }

  /**
   * Declares the y-axis label formatter. Byte units get a convertBytes function, and AGE_DAYS gets
   * an ECharts template in which {value} is replaced by the tick value, giving 30d ago. Other
   * units get the bare value template.
   */
  private static String declareFormatter(String formatterName, UnitType unitType) {
    switch (unitType) {
      case BYTES_DECIMAL:
        return "var " + formatterName + " = " + convertBytesFunction(true);
      case BYTES_BINARY:
        return "var " + formatterName + " = " + convertBytesFunction(false);
      case AGE_DAYS:
        return "var " + formatterName + " = \'{value}d ago\';";
      default:
        return "var " + formatterName + " = \'{value}\';";
    }
  }


  /**
   * Tooltip formatters show a dash for null or undefined values. Byte units delegate to the
   * bytesFormat helper declared at the top of the same script. Other units insert thousands
   * separators, and AGE_DAYS also adds a d ago suffix, so 1234 becomes 1,234d ago.
   */
  private static String declareTooltipFormatter(String formatterName, UnitType unitType) {
    switch (unitType) {
      case BYTES_DECIMAL:
        return "var " + formatterName + " = "
            + "function (value) { "
            + " if (value === null || value === undefined) {"
            + "    return '—';"
            + "  }"
            + "  return " + BYTES_FORMAT_NAME + "(value, true)};";
      case BYTES_BINARY:
        return "var " + formatterName + " = "
            + "function (value) { "
            + " if (value === null || value === undefined) {"
            + "    return '—';"
            + "  }"
            + "  return " + BYTES_FORMAT_NAME + "(value, false)};";
      case AGE_DAYS:
        return "var " + formatterName + " = "
            + "function (params) { "
            + " if (params === null || params === undefined) {"
            + "    return '—';"
            + "  }"
            + "  return `${params." + THOUSANDS_SEPARATOR_JS + "}d ago`};";
      default:
        return "var " + formatterName + " = "
            + "function (params) { "
            + " if (params === null || params === undefined) {"
            + "    return '—';"
            + "  }"
            + "  return `${params." + THOUSANDS_SEPARATOR_JS + "}`};";
    }
  }

  /**
   * Builds the axis-label byte converter. Values below one unit print with B; otherwise the value
   * is divided at least once, and division continues while the result is still at least one unit
   * and a larger unit name remains. Example: 1536 with decimal units becomes 1.536, printed as
   * 1.54 KB; with binary units it prints 1.50 KiB.
   */
  private static String convertBytesFunction(boolean decimalUnits) {
    return
        "function convertBytes(bytes) " +
            "{var kib = " + (decimalUnits ? "1000" : "1024") + ";" +
            "var units = "
            + (decimalUnits ? "['KB', 'MB', 'GB', 'TB', 'PB', 'EB', 'ZB', 'YB']"
            : "['KiB', 'MiB', 'GiB', 'TiB', 'PiB', 'EiB', 'ZiB', 'YiB']") + ";" +
            "if (bytes < kib) {return bytes + ' B';}" +
            "var u = -1;" +
            "do {bytes = bytes / kib;" +
            "++u;} " +
            "while (bytes >= kib && u < units.length - 1);" +
            "return bytes.toFixed(2) + ' ' + units[u];};";
  }
}
