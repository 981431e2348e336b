/*
 * Builds a one-row summary of a device group's aggregate counters and shows it inside a FlowPanel.
 * setSummary chooses which sections to show and in what order, based on the group type and the
 * expanded flag. Each add* helper then appends its widgets to one shared EntryRow.Builder. The
 * built row becomes the container's only child. Most sections add nothing when their counters are
 * zero, so the row shows only what is non-empty.
 */
package com.peldavik.ui.webconsole.client.ui.devices;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.peldavik.ui.webconsole.client.XssuiConstants;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.EntryRow;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.DeviceUtil;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;
import com.peldavik.ui.webconsole.shared.devices.DeviceContent;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor;

import java.util.List;

public class GroupSummaryWidget extends Composite {
  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  /**
   * Passed as the last argument to the builder calls of every section here. The hardware-type icon
   * is the exception and passes 0 there instead.
   */
  private static final int PADDING = 16;

  private FlowPanel container;
  private DeviceDescriptor.DeviceGroupType groupType;
  private int rowHeight;

  /**
   * Null means setSummary has never run, so the first call always renders, whichever flag it
   * passes.
   */
  private Boolean isGroupExpanded = null;

  public GroupSummaryWidget(DeviceDescriptor.DeviceGroupType groupType, int rowHeight) {
    this.groupType = groupType;
    this.rowHeight = rowHeight;

    this.container = new FlowPanel();
    initWidget(container);
  }

  public void setSummary(GroupSummary summary, boolean isGroupExpanded) {
    // Rendering depends only on the expanded flag changing. A call with the same flag as the
    // previous call returns here and keeps the current content, whatever summary it passes.
    if (this.isGroupExpanded != null && this.isGroupExpanded.booleanValue() == isGroupExpanded) {
      return;
    }
    // The flag is stored before the null check. A null summary still records the state and leaves
    // the container empty, and a later call with the same flag will not refill it.
    this.isGroupExpanded = isGroupExpanded;

    container.clear();
    if (summary == null) {
      return;
    }

    EntryRow.Builder entryRowBuilder = new EntryRow.Builder();
    entryRowBuilder.setRowHeight(rowHeight);
    // The order of the calls in each case sets the left-to-right order of the sections. TAG_GROUP
    // forces the fill level (triggerAlways true) and shows utilization only while the group is
    // collapsed. Any type not listed fails fast here.
    switch (groupType) {
      case TAG_GROUP:
        addFillLevelToRow(entryRowBuilder, summary, true);
        addHardwareTypesToRow(entryRowBuilder, summary);
        addWarningParametersToRow(entryRowBuilder, summary);
        addStatesToRow(entryRowBuilder, summary);
        addUnformatedCounterToRow(entryRowBuilder, summary);
        if (!isGroupExpanded) {
          addUtilizationToRow(entryRowBuilder, summary);
        }
        break;
      case SERVER:
        addDeviceTypesToRow(entryRowBuilder, summary);
        addWarningParametersToRow(entryRowBuilder, summary);
        addStatesToRow(entryRowBuilder, summary);
        addTotalBytesToRow(entryRowBuilder, summary);
        addFillLevelToRow(entryRowBuilder, summary, false);
        addUnformatedCounterToRow(entryRowBuilder, summary);
        addUtilizationToRow(entryRowBuilder, summary);
        break;
      case STATUS:
        addHardwareTypesToRow(entryRowBuilder, summary);
        addWarningParametersToRow(entryRowBuilder, summary);
        addStatesToRow(entryRowBuilder, summary);
        addTotalBytesToRow(entryRowBuilder, summary);
        addFillLevelToRow(entryRowBuilder, summary, false);
        addUnformatedCounterToRow(entryRowBuilder, summary);
        addUtilizationToRow(entryRowBuilder, summary);
        break;
      case MEDIA_TYPE_NO_DECOMMISSIONED:
        addWarningParametersToRow(entryRowBuilder, summary);
        addStatesToRow(entryRowBuilder, summary);
        addFillLevelToRow(entryRowBuilder, summary, false);
        addUnformatedCounterToRow(entryRowBuilder, summary);
        addUtilizationToRow(entryRowBuilder, summary);
        break;
      case NONE_HIDE_DECOMMISSIONED:
      case NONE:
        addWarningParametersToRow(entryRowBuilder, summary);
        addStatesToRow(entryRowBuilder, summary);
        addFillLevelToRow(entryRowBuilder, summary, false);
        addUnformatedCounterToRow(entryRowBuilder, summary);
        addUtilizationToRow(entryRowBuilder, summary);
        break;
      default:
        throw new IllegalStateException("Unsupported device group type: " + groupType);
    }

    container.add(entryRowBuilder.build());
  }

  private void addWarningParametersToRow(EntryRow.Builder builder, GroupSummary summary) {
    // The warning table is added only if at least one of these six counters is non-zero. Otherwise
    // the row gets no empty table.
    if (summary.getOfflineCounter() == 0
        && summary.getDefectiveCounter() == 0
        && summary.getCrcErrorCounter() == 0
        && summary.getIoErrorCounter() == 0
        && summary.getSmartErrorCounter() == 0
        && summary.getLifetimeExpiresCounter() == 0) {
      return;
    }

    // The table has a single row, and column holds the index of the cell written last. It stays 0
    // until the first section is written, which is how later sections know whether to leave a gap.
    FlexTableExtended warningParameterTable = new FlexTableExtended(0);
    warningParameterTable.addStyleName(APPStyle.getCss().groupRowSummaryWarningGrid());
    builder.addWidget(warningParameterTable, null, 0, PADDING);

    int column = 0;
    // offline
    if (summary.getOfflineCounter() != 0) {
      warningParameterTable.setWidget(0, column, new Label(MESSAGES.offline()));
      warningParameterTable.getCellFormatter().addStyleName(0, column,
          APPStyle.getCss().groupRowSummaryWarningLabel());

      // getCellCount(0) returns the next free index, so the value goes right after its label. With
      // the label at 0, the count is 1 and the value lands in cell 1.
      column = warningParameterTable.getCellCount(0);
      warningParameterTable
          .setWidget(0, column, new Label(XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT
              .format(summary.getOfflineCounter())));
      warningParameterTable.getCellFormatter().addStyleName(0, column,
          APPStyle.getCss().groupRowSummaryWarningLabelValue());
    }

    // defective
    if (summary.getDefectiveCounter() != 0) {
      // The gap is made by jumping ahead instead of adding widgets. With offline at cells 0 and 1,
      // column is 1, so defective's label goes to 4 and its value to 5, leaving cells 2 and 3
      // empty.
      if (column != 0) {
        // add divider
        column = column + 3;
      }

      warningParameterTable.setWidget(0, column, new Label(MESSAGES.defective()));
      warningParameterTable.getCellFormatter().addStyleName(0, column,
          APPStyle.getCss().groupRowSummaryWarningLabel());

      column = warningParameterTable.getCellCount(0);
      warningParameterTable
          .setWidget(0, column, new Label(XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT
              .format(summary.getDefectiveCounter())));
      warningParameterTable.getCellFormatter().addStyleName(0, column,
          APPStyle.getCss().groupRowSummaryWarningLabelValue());
    }

    // errors
    if (summary.getCrcErrorCounter() != 0
        || summary.getIoErrorCounter() != 0
        || summary.getSmartErrorCounter() != 0) {
      // Only error kinds with a positive count are named, joined with ", ", for example "CRC,
      // SMART" when only the CRC and SMART counters are set.
      List<String> parts = Lists.newArrayList();
      if (summary.getCrcErrorCounter() > 0) {
        parts.add(MESSAGES.crc());
      }
      if (summary.getIoErrorCounter() > 0) {
        parts.add(MESSAGES.io());
      }
      if (summary.getSmartErrorCounter() > 0) {
        parts.add(MESSAGES.smart());
      }

      if (column != 0) {
        // add divider
        column = column + 3;
      }

      warningParameterTable.setWidget(0, column, new Label(MESSAGES.errors()));
      warningParameterTable.getCellFormatter().addStyleName(0, column,
          APPStyle.getCss().groupRowSummaryWarningLabel());

      column = warningParameterTable.getCellCount(0);
      warningParameterTable.setWidget(0, column, new Label(Joiner.on(", ").join(parts)));
      warningParameterTable.getCellFormatter().addStyleName(0, column,
          APPStyle.getCss().groupRowSummaryWarningLabelValue());
    }

    // lifetime
    if (summary.getLifetimeExpiresCounter() > 0) {
      // Lifetime gets only a label cell and no value cell, because its message text already holds
      // the whole statement and the counter itself is not shown.
      if (column != 0) {
        // add divider
        column = column + 3;
      }

      warningParameterTable.setWidget(0, column, new Label(MESSAGES.lifetime()));
      warningParameterTable.getCellFormatter().addStyleName(0, column,
          APPStyle.getCss().groupRowSummaryWarningLabel());
    }
  }

  private void addStatesToRow(EntryRow.Builder builder, GroupSummary summary) {
    // Each non-zero state counter becomes its own HTML label, with the count formatted by the
    // shared decimal-separator format. States with a zero count are left out.
    if (summary.getOnlineCounter() != 0) {
      HTML onlineLabel = new HTML(MESSAGES.online(XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT
          .format(summary.getOnlineCounter())));
      EntryRow.decorateLabelAsGroupContext(onlineLabel);
      builder.addWidget(onlineLabel, null, 0, PADDING);
    }

    if (summary.getUnavailableCounter() != 0) {
      HTML unavailableLabel = new HTML(MESSAGES.unavailable(XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT
          .format(summary.getUnavailableCounter())));
      EntryRow.decorateLabelAsGroupContext(unavailableLabel);
      builder.addWidget(unavailableLabel, null, 0, PADDING);
    }

    if (summary.getMaintenanceCounter() != 0) {
      HTML maintenanceLabel = new HTML(MESSAGES.maintenance(XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT
          .format(summary.getMaintenanceCounter())));
      EntryRow.decorateLabelAsGroupContext(maintenanceLabel);
      builder.addWidget(maintenanceLabel, null, 0, PADDING);
    }
  }
  
  /**
   * Unlike the other sections, storage is always added, even when both byte totals are zero. The
   * used and total byte counts are formatted as decimal byte units.
   */
  private void addTotalBytesToRow(EntryRow.Builder builder, GroupSummary summary) {
    HTML usage = new HTML(MESSAGES.usage(
        NumberUnitFormatter.getDecimalBytesFormat().format(summary.getTotalUsageBytes()), 
        NumberUnitFormatter.getDecimalBytesFormat().format(summary.getTotalCapacityBytes())
        ));
    EntryRow.decorateLabelAsGroupContext(usage);
    builder.addWidget(usage, null, 0, PADDING);
  }

  private void addFillLevelToRow(
      EntryRow.Builder builder, GroupSummary summary, boolean triggerAlways) {
    // Tag groups pass triggerAlways true so the fill level shows even at zero usage. Other group
    // types skip the section when the maximum usage is exactly 0.
    if (!triggerAlways && summary.getMaxUsage() == 0f) {
      return;
    }

    String mdash = "\u2014";
    // The GWT percent format multiplies by 100, so the usage values are fractions: 0.25 becomes
    // "25%".
    String minUsage = NumberFormat.getPercentFormat().format(summary.getMinUsage());
    String maxUsage = NumberFormat.getPercentFormat().format(summary.getMaxUsage());
    String zeroUsage = NumberFormat.getPercentFormat().format(0);

    String fillRange = null;
    // An exact zero maximum is shown as the literal "0%". Only tag groups reach this branch, since
    // other types returned above.
    if (summary.getMaxUsage() == 0f) {
      fillRange = "0%";
    } else {
      // The formatted strings are compared, not the raw floats, so values that round to the same
      // percent collapse into one. For example, 0.251 and 0.254 both show "25%".
      if (minUsage.equals(maxUsage)) {
        fillRange = maxUsage;
      } else {
        fillRange = minUsage + mdash + maxUsage;
      }
      
      // When the minimum rounds to zero, for example min 0.001 and max 0.4, non-tag groups show "<
      // 40%" instead of "0%—40%".
      if (!triggerAlways && minUsage.equals(zeroUsage)) {
        // only show max usage in case of non-tag groups
        fillRange = "< " + maxUsage;
      }
    }

    if (summary.getFullDeviceCounter() != 0) {
      // The full-device note is concatenated straight onto the range, giving, for example,
      // "25%—40%(3 are full)" with the default message text.
      fillRange = fillRange.concat(MESSAGES.areFull(XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT
          .format(summary.getFullDeviceCounter())));
    }

    HTML fillLevelLabel = new HTML(MESSAGES.fillLevel(fillRange));
    EntryRow.decorateLabelAsGroupContext(fillLevelLabel);
    builder.addWidget(fillLevelLabel, null, 0, PADDING);
  }

  private void addUnformatedCounterToRow(EntryRow.Builder builder, GroupSummary summary) {
    if (summary.getUnformattedDeviceCounter() == 0) {
      return;
    }

    HTML unformattedLabel = new HTML(MESSAGES.unformatted(XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT
        .format(summary.getUnformattedDeviceCounter())));
    EntryRow.decorateLabelAsGroupContext(unformattedLabel);
    builder.addWidget(unformattedLabel, null, 0, PADDING);
  }

  private void addUtilizationToRow(EntryRow.Builder builder, GroupSummary summary) {
    // The section is skipped only when both raw values are exactly zero. Values that merely round
    // to "0%" still reach the cases below.
    if (summary.getMinUtilization() == 0 && summary.getMaxUtilization() == 0) {
      return;
    }

    String mdash = "\u2014";
    String minUsage = NumberFormat.getPercentFormat().format(summary.getMinUtilization());
    String maxUsage = NumberFormat.getPercentFormat().format(summary.getMaxUtilization());
    String zeroUsage = NumberFormat.getPercentFormat().format(0);

    // The dash stays as the result when the maximum rounds to zero but the minimum does not. For
    // example, min 0.2 and max 0.001 give "20%" and "0%", and so show "—".
    String utilizationRange = mdash;
    if (minUsage.equals(zeroUsage) || maxUsage.equals(zeroUsage)) {
      if (minUsage.equals(zeroUsage)) {
        // A minimum that rounds to zero shows as "≤ max": min 0.002 and max 0.5 give "≤ 50%", and
        // if both round to zero the result is "≤ 0%".
        utilizationRange = "\u2264" + " " + maxUsage;
      }
    } else {
      if (minUsage.equals(maxUsage)) {
        utilizationRange = maxUsage;
      } else {
        utilizationRange = minUsage + mdash + maxUsage;
      }
    }

    HTML utilLabel = new HTML(MESSAGES.utilization(utilizationRange));
    EntryRow.decorateLabelAsGroupContext(utilLabel);
    builder.addWidget(utilLabel, null, 0, PADDING);
  }

  private void addDeviceTypesToRow(EntryRow.Builder builder, GroupSummary summary) {
    // The icons sit in consecutive cells of a one-row table inside a SimplePanel, and this panel
    // is the one section added with 70 as the builder's second argument. The panel is added to the
    // row before the table is filled, so later cells still appear because the same table object is
    // used.
    SimplePanel deviceTypePanel = new SimplePanel();
    FlexTableExtended deviceTypeTable = new FlexTableExtended(0);
    deviceTypePanel.add(deviceTypeTable);
    deviceTypeTable.setCellPaddingRightPx(2);
    builder.addWidget(deviceTypePanel, 70, 0, PADDING);

    int column = 0;
    if (summary.getDataType() != null) {
      SimplePanel deviceTypeIcon = new SimplePanel();
      deviceTypeTable.setWidget(0, column, deviceTypeIcon);
      DeviceUtil.setupDeviceTypeIcon(deviceTypeIcon, DeviceContent.ContentType.DATA_DEVICE, false, summary
          .getDataType().isRegistered(), summary.getDataType().isAvailable(), summary
          .getDataType().isHasCounter());
      // column advances only after an icon is placed, so absent types leave no empty cells. With
      // no metadata type, the directory icon sits in cell 1.
      column++;
    }

    if (summary.getMetadataType() != null) {
      SimplePanel deviceTypeIcon = new SimplePanel();
      deviceTypeTable.setWidget(0, column, deviceTypeIcon);
      DeviceUtil.setupDeviceTypeIcon(deviceTypeIcon, DeviceContent.ContentType.METADATA_DEVICE, false, summary
          .getMetadataType().isRegistered(), summary.getMetadataType().isAvailable(), summary
          .getMetadataType().isHasCounter());
      column++;
    }

    if (summary.getDirectoryType() != null) {
      SimplePanel deviceTypeIcon = new SimplePanel();
      deviceTypeTable.setWidget(0, column, deviceTypeIcon);
      // Only the directory icon passes its own isPrimary value. The data and metadata icons pass
      // false in that position.
      DeviceUtil.setupDeviceTypeIcon(deviceTypeIcon, DeviceContent.ContentType.DIR_DEVICE, summary
          .getDirectoryType().isPrimary(), summary.getDirectoryType().isRegistered(), summary
          .getDirectoryType().isAvailable(), summary.getDirectoryType().isHasCounter());
    }
  }

  private void addHardwareTypesToRow(EntryRow.Builder entryRowBuilder, GroupSummary summary) {
    // Each hardware type with a non-zero count adds an icon and a count pair, in the fixed order
    // rotating, SSD, NVMe, shingled.
    if (summary.getRotatingDiskCounter() != 0) {
      addHardwareType(
          entryRowBuilder,
          DeviceDescriptor.DeviceHardwareType.ROTATING_DISK,
          summary.getRotatingDiskCounter());
    }

    if (summary.getSsdCounter() != 0) {
      addHardwareType(
          entryRowBuilder,
          DeviceDescriptor.DeviceHardwareType.SOLID_STATE_DISK,
          summary.getSsdCounter());
    }

    if (summary.getNvmeCounter() != 0) {
      addHardwareType(
          entryRowBuilder,
          DeviceDescriptor.DeviceHardwareType.SOLID_STATE_DISK_NVME,
          summary.getNvmeCounter());
    }

    if (summary.getShingledDiskCounter() != 0) {
      addHardwareType(
          entryRowBuilder,
          DeviceDescriptor.DeviceHardwareType.SHINGLED_DISK,
          summary.getShingledDiskCounter());
    }
  }

  /**
   * The icon goes in as HTML set up by DeviceUtil, with its font size fixed at 13px. It is
   * followed by a plain Label holding the unformatted count, which carries the 4 and PADDING
   * builder arguments.
   */
  private static void addHardwareType(
      EntryRow.Builder entryRowBuilder,
      DeviceDescriptor.DeviceHardwareType hwType,
      int counter) {
    HTML hardwareType = new HTML();
    EntryRow.decorateLabelAsGroupContext(hardwareType);
    DeviceUtil.setupDeviceHardwareTypeIcon(hardwareType, hwType);
    hardwareType.getElement().getStyle().setFontSize(13, Style.Unit.PX);
    entryRowBuilder.addHtml(hardwareType, null, 0, 0);

    Label counterLabel = new Label(String.valueOf(counter));
    EntryRow.decorateLabelAsGroupContext(counterLabel);
    entryRowBuilder.addLabel(counterLabel, null, 4, PADDING);
  }
  
  /**
   * The {0} and {1} placeholders take strings that callers have already formatted. Most of these
   * messages end up as the content of HTML widgets, so their text is read as HTML, not plain text.
   */
  public interface WidgetMessages extends Messages {
    @DefaultMessage("Online: {0}")
    String online(String count);

    @DefaultMessage("Offline:")
    String offline();
    
    @DefaultMessage("Defective:")
    String defective();
    
    @DefaultMessage("Unavailable: {0}")
    String unavailable(String count);

    @DefaultMessage("Fill: {0}")
    String fillLevel(String range);

    @DefaultMessage("Utilization: {0}")
    String utilization(String range);
    
    @DefaultMessage("({0} are full)")
    String areFull(String count);

    @DefaultMessage("Unformatted: {0}")
    String unformatted(String count);
    
    @DefaultMessage("Errors:")
    String errors();
    
    @DefaultMessage("CRC")
    String crc();
    
    @DefaultMessage("IO")
    String io();
    
    @DefaultMessage("SMART")
    String smart();

    /**
     * This message takes no argument and its text is fixed, so the lifetime counter's value never
     * appears in the row.
     */
    @DefaultMessage("Lifetime: < 20%")
    String lifetime();
    
    @DefaultMessage("Maintenance: {0}")
    String maintenance(String count);

    @DefaultMessage("Storage: {0} / {1}")
    String usage(String usageBytes, String capacityBytes);
  }
}
