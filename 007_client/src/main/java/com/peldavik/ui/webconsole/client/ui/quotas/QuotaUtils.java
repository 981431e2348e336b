package com.peldavik.ui.webconsole.client.ui.quotas;

import com.peldavik.ui.webconsole.client.ui.widgets.shared.StatusBarWidget;
import com.peldavik.ui.webconsole.shared.quotas.QuotaResource;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Quota usage helpers.
 */
public class QuotaUtils {
  /** The resource types the console shows quota usage for, in order of preference. */
  public static final List<QuotaResource.Type> SUPPORTED_QUOTA_RESOURCE_TYPES =
      Collections.unmodifiableList(Arrays.asList(
          QuotaResource.Type.LOGICAL_DISK_SPACE,
          QuotaResource.Type.PHYSICAL_DISK_SPACE,
          QuotaResource.Type.FILE_COUNT));

  /** From this usage factor on, a quota is shown as a warning. */
  public static final double WARNING_USAGE = 0.8;

  private QuotaUtils() {
  }

  /**
   * Usage divided by limit, e.g. 30 of 120 gives 0.25. Null when either is unknown or the limit is
   * not positive.
   */
  public static Double calculateUsageFactor(Double usage, Double limit) {
    if (usage == null || limit == null || limit <= 0) {
      return null;
    }
    return usage / limit;
  }

  /** Fills the bar by the usage factor and colors it: at 1 or more critical, from 0.8 warning. */
  public static void checkUsageAndApplyColor(StatusBarWidget widget, Double usage) {
    widget.setUsage(usage);
    if (usage == null) {
      widget.setLevel(StatusBarWidget.Level.NONE);
    } else if (usage >= 1) {
      widget.setLevel(StatusBarWidget.Level.CRITICAL);
    } else if (usage >= WARNING_USAGE) {
      widget.setLevel(StatusBarWidget.Level.WARNING);
    } else {
      widget.setLevel(StatusBarWidget.Level.OK);
    }
  }

  /** E.g. LOGICAL_DISK_SPACE gives "Logical disk space". */
  public static String convertResourceTypeToHumanReadable(QuotaResource.Type type) {
    if (type == null) {
      return "";
    }
    String text = type.name().replace('_', ' ').toLowerCase();
    return text.substring(0, 1).toUpperCase() + text.substring(1);
  }
}
