/*
 * Builds and updates the group row shown when the services list is grouped by server. The row
 * holds a header with the server address, service totals, and a set of host-metric labels.
 * createGroupRow creates every label once, and setGroupSummary and setHostMetrics later only
 * change their text, visibility or title. Host metrics arrive one at a time through
 * setHostMetrics. The four IPMI failure metrics are gathered in a shared IpmiMetrics instance,
 * which merges them into one status badge and tooltip. Shown text comes from the localised
 * WidgetMessages bundle.
 */
package com.peldavik.ui.webconsole.client.ui.services.group;

import com.google.common.base.Joiner;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GroupRow;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.MetricContants;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.SystemMetric;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class ServiceListGroupByServer extends ServiceListGroup {

  /**
   * Localised texts for the row. The label methods wrap one formatted value, and the tooltip
   * methods describe each label.
   */
  public static interface WidgetMessages extends Messages {
    @DefaultMessage("Operating system")
    @Description("Title for metric")
    String os();

    @DefaultMessage("Number of processors")
    @Description("Tooltip for metric")
    String cpu();

    @DefaultMessage("Number of cores per socket")
    @Description("Tooltip for metric")
    String core();

    @DefaultMessage("Number of threads per core")
    @Description("Tooltip for metric")
    String threads();

    @DefaultMessage("Number of sockets")
    @Description("Title for metric")
    String sockets();

    @DefaultMessage("Total random-access memory size")
    @Description("Tooltip for metric")
    String ram();

    @DefaultMessage("Total swap space")
    @Description("Tooltip for metric")
    String swap();

    @DefaultMessage("Java Runtime Environment version")
    @Description("Tooltip for metric")
    String javaVersion();

    @DefaultMessage("Java version {0}")
    @Description("Label text for metric")
    String javaVersionLabel(String version);

    @DefaultMessage("Swap: {0}")
    @Description("Label text for metric")
    String swapLabel(String swap);

    @DefaultMessage("{0}")
    @Description("Label text for metric")
    String osNameLabel(String os);

    @DefaultMessage("Usable RAM: {0}")
    @Description("Label text for metric")
    String ramLabel(String ram);

    @DefaultMessage("Cores: {0}")
    @Description("Label text for metric")
    String coreLabel(String cores);

    @DefaultMessage("HT: {0}")
    @Description("Label text for metric")
    String threadsLabel(String available);

    @DefaultMessage("Sockets: {0}")
    @Description("Label text for metric")
    String socketLabel(String sockets);

    @DefaultMessage("IPMI: {0}")
    @Description("Label text for metric")
    String ipmiStatus(String status);

    @DefaultMessage("Intelligent Platform Management Interface (Hardware Health)")
    @Description("Tooltip for metric")
    String ipmiTooltip();

    @DefaultMessage("Services: {0}")
    @Description("Tooltip for metric")
    String total(int number);

    @DefaultMessage("Unavailable: {0}")
    @Description("Tooltip for metric")
    String unavailable(int number);

    @DefaultMessage("Chassis error")
    @Description("IPMI message")
    String chassisError();

    @DefaultMessage("Fan error")
    @Description("IPMI message")
    String fanError();

    @DefaultMessage("Temp error")
    @Description("IPMI message")
    String tempError();

    @DefaultMessage("Voltage error")
    @Description("IPMI message")
    String voltageError();

    @DefaultMessage("Check IPMI for errors")
    @Description("IPMI message")
    String multipleIpmiErrors();

    @DefaultMessage("Healthy")
    @Description("IPMI message")
    String healthy();
  }
  
  /**
   * Stores the latest known state of each of the four IPMI failure flags for one host. A null flag
   * means the value is unknown. After every update it rebuilds a summary report and tooltip from
   * all four flags.
   */
  static class IpmiMetrics {
    private Boolean hasChassisFailure;
    private Boolean hasFanFailure;
    private Boolean hasTemperatureFailure;
    private Boolean hasVoltageFailure;
    private String report;
    private String tooltip;
    
    /**
     * Only the four IPMI metrics are accepted; any other metric throws. A null value marks the
     * flag unknown, 0 marks it healthy, and any other number marks a failure. For example, 1.0 for
     * IPMI_FAN_FAILURE sets hasFanFailure to true.
     */
    public void setMetric(MetricContants.ServiceHostMetric metric, @Nullable Double value) {
      switch(metric) {
        case IPMI_CHASSIS_FAILURE:
          hasChassisFailure = value == null ? null : (value != 0);
          break;
          
        case IPMI_FAN_FAILURE:
          hasFanFailure = value == null ? null : (value != 0);
          break;
          
        case IPMI_TEMPERATURE_FAILURE:
          hasTemperatureFailure = value == null ? null : (value != 0);
          break;
          
        case IPMI_VOLTAGE_FAILURE:
          hasVoltageFailure = value == null ? null : (value != 0);
          break;
          
        default:
          throw new IllegalStateException("Unknown IPMI metric: " + metric);
      }
      // Rebuilds on every call, so report and tooltip always match the flags set so far, even when
      // only some have arrived.
      generateReport();
    }
    
    /**
     * Null until setMetric has been called once.
     */
    public String getReport() {
      return report;
    }
    
    public String getTooltip() {
      return tooltip;
    }
    
    /**
     * The tooltip is reset each time before error details are appended, so repeated calls do not
     * pile up text.
     */
    private void generateReport() {
      tooltip = MESSAGES.ipmiTooltip();
      // Only when all four flags are unknown is a dash shown; a single known flag is enough to
      // produce a verdict.
      if (hasChassisFailure == null && hasFanFailure == null && 
          hasTemperatureFailure == null && hasVoltageFailure == null) {
        report = "—";
        return;
      }
      List<String> errorList = new ArrayList<>();
      // Boolean.TRUE.equals treats null (unknown) the same as no failure here.
      if (Boolean.TRUE.equals(hasChassisFailure)) {
        errorList.add(MESSAGES.chassisError());
      }
      if (Boolean.TRUE.equals(hasFanFailure)) {
        errorList.add(MESSAGES.fanError());
      }
      if (Boolean.TRUE.equals(hasTemperatureFailure)) {
        errorList.add(MESSAGES.tempError());
      }
      if (Boolean.TRUE.equals(hasVoltageFailure)) {
        errorList.add(MESSAGES.voltageError());
      }
      if (errorList.isEmpty()) {
        report = MESSAGES.healthy();
      } else {
        // The error text is added with appendEscaped inside a fixed span carrying the warning
        // badge class.
        SafeHtmlBuilder builder = new SafeHtmlBuilder().
               appendHtmlConstant("<span class=" + APPStyle.getCss().warningBadge()
                   + " style='padding: 0 6px 0 6px;'>");
        // A single error is named in the badge. Several errors give a generic badge, while the
        // tooltip lists them all. For example, fan and temperature failures give the badge "Check
        // IPMI for errors" and the tooltip ending ": Fan error, Temp error".
        if (errorList.size() == 1) {
          builder.appendEscaped(errorList.get(0));
          tooltip += ": " + errorList.get(0);
        } else {
          builder.appendEscaped(MESSAGES.multipleIpmiErrors());
          tooltip += ": " + Joiner.on(", ").join(errorList);
        }
        report = builder.appendHtmlConstant("</span>").
            toSafeHtml().asString();
      }
    }
  }

  /**
   * Static so that the nested IpmiMetrics class can use the same bundle.
   */
  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  /**
   * Kept across calls, because each IPMI metric arrives in its own setHostMetrics call and the
   * badge must reflect all of them.
   */
  private final IpmiMetrics ipmiMetrics = new IpmiMetrics();
  /**
   * These widgets are null until createGroupRow assigns them.
   */
  private Label serverLabel;
  private Label osNameLabel;
  private Label coreLabel;
  private Label threadsLabel;
  private Label socketLabel;
  private Label totalRamLabel;
  private Label totalSwapLabel;
  private Label javaVersionLabel;
  private Label totalLabel;
  private Label unavailableLabel;
  private HTML ipmiLabel;

  public ServiceListGroupByServer(String hostNameToGroupBy, String serverAddress, 
      Integer numberOfServicesOfUuidCaseInsensitive, UserPrivileges privileges) {
    super(hostNameToGroupBy, numberOfServicesOfUuidCaseInsensitive, privileges);
    // Requires createGroupRow to have already assigned serverLabel by this point; otherwise this
    // throws a NullPointerException.
    serverLabel.setText(Tools.handleEmptyString(serverAddress));
  }

  @Override
  public void setGroupSummary(GroupSummary groupSummary) {
    // The superclass receives the summary first, even when it is null; only then is null rejected
    // here.
    super.setGroupSummary(groupSummary);
    if (groupSummary == null) {
      return;
    }
    totalLabel.setText(MESSAGES.total(groupSummary.getTotalCount()));
    // The unavailable label is hidden when the count is zero or below, so only a positive count is
    // shown. For example, 3 shows "Unavailable: 3".
    if (groupSummary.getUnavailableCount() > 0) {
      unavailableLabel.setVisible(true);
      unavailableLabel.setText(MESSAGES.unavailable(groupSummary.getUnavailableCount()));
    } else {
      unavailableLabel.setVisible(false);
    }
  }

  /**
   * Updates the one label that matches metricName. Numeric metrics read the first entry of
   * getValuesList and text metrics read the first entry of getTextValuesList. A missing or empty
   * list shows a dash. A null systemMetric is ignored, and an unlisted metric name throws.
   */
  public void setHostMetrics(SystemMetric systemMetric, MetricContants.ServiceHostMetric metricName) {
    if (systemMetric == null) {
      return;
    }
    switch(metricName) {
      case NUM_CORES:
        coreLabel.setText(MESSAGES.coreLabel(systemMetric.getValuesList() == null
            || systemMetric.getValuesList().isEmpty() ? "—"
            : String.valueOf(systemMetric.getValuesList().get(0))));
        break;

      case MEMORY_SWAP_TOTAL:
        totalSwapLabel.setText(MESSAGES.swapLabel(systemMetric.getValuesList() == null
            || systemMetric.getValuesList().isEmpty() ? "—"
            : NumberUnitFormatter.getBinaryBytesFormat().
                format(systemMetric.getValuesList().get(0))));
        break;

      case NUM_SOCKETS:
        socketLabel.setText(MESSAGES.socketLabel(systemMetric.getValuesList() == null
            || systemMetric.getValuesList().isEmpty() ? "—"
            : String.valueOf(systemMetric.getValuesList().get(0))));
        break;
        
      case MEMORY_TOTAL:
        // Using binary format => 1 GiB = 2**30 B
        totalRamLabel.setText(MESSAGES.ramLabel(systemMetric.getValuesList() == null
            || systemMetric.getValuesList().isEmpty() ? "—"
            : NumberUnitFormatter.getBinaryBytesFormat().
                format(systemMetric.getValuesList().get(0))));
        break;

      case NUM_THREADS_PER_CORE:
        // A value above 1 shows "yes". For example, 2.0 gives "HT: yes", while 1.0 gives "HT: no".
        threadsLabel.setText(MESSAGES.threadsLabel(systemMetric.getValuesList() == null
            || systemMetric.getValuesList().isEmpty() ? "—"
            : systemMetric.getValuesList().get(0) > 1
            ? "yes" : "no"));
        break;

      case OS_NAME:
        osNameLabel.setText(MESSAGES.osNameLabel(systemMetric.getTextValuesList() == null
            || systemMetric.getTextValuesList().isEmpty() ? "—"
            : systemMetric.getTextValuesList().get(0)));
        break;
        
      case JAVA_VERSION:
        javaVersionLabel.setText(MESSAGES.javaVersionLabel(systemMetric.getTextValuesList() == null
            || systemMetric.getTextValuesList().isEmpty() ? "—"
            : systemMetric.getTextValuesList().get(0)));
        break;
        
      case IPMI_CHASSIS_FAILURE:
      case IPMI_FAN_FAILURE:
      case IPMI_TEMPERATURE_FAILURE:
      case IPMI_VOLTAGE_FAILURE:
        // A missing value is passed on as null, so that flag becomes unknown rather than healthy.
        Double value = systemMetric.getValuesList() == null ||
            systemMetric.getValuesList().isEmpty() ? null : systemMetric.getValuesList().get(0);
        ipmiMetrics.setMetric(metricName, value);
        // setHTML is used because the report may contain the badge span markup. The tooltip is
        // replaced with the rebuilt one, which names the errors.
        ipmiLabel.setHTML(MESSAGES.ipmiStatus(ipmiMetrics.getReport()));
        ipmiLabel.setTitle(ipmiMetrics.getTooltip());
        break;
              
      default:
        throw new IllegalStateException("Unknown metric name: " + metricName);
    }
  }

  /**
   * Creates group by server view in list of services tab
   */
  @Override
  protected Widget createGroupRow() {
    // Builds the row with labels in fixed order: server header, totals, unavailable count, IPMI
    // status, then host details. The label fields assigned here are later updated by
    // setGroupSummary and setHostMetrics.
    final GroupRow.Builder groupRow = new GroupRow.Builder();
    /*Expand details if clicked on group panel*/
    addGroupPanelClickedObserver(new Observer<Void>() {

      @Override
      public void update(Void ignore) {
        // Clicking anywhere on the group panel acts like pressing the options box expand button.
        optionsBox.fireClickExpandButton();
      }
    });

    serverLabel = new Label();
    groupRow.addHeaderLabel(serverLabel, 416, 0, 18);
    
    totalLabel = new Label();
    groupRow.addDataContextLabel(totalLabel, null, 0, 18);
    
    unavailableLabel = new Label();
    // The unavailable label's spacing comes from its own right padding, with 0 passed to the
    // builder. So when setGroupSummary hides the label, the gap goes away with it.
    unavailableLabel.getElement().getStyle().setPaddingRight(18, Style.Unit.PX);
    groupRow.addDataContextLabel(unavailableLabel, null, 0, 0);

    ipmiLabel = new HTML();
    // Sets a default tooltip so the IPMI label has a title before any IPMI metric has arrived.
    ipmiLabel.setTitle(MESSAGES.ipmiTooltip());
    groupRow.addDataContextLabel(ipmiLabel, null, 0, 18);

    osNameLabel = new Label();
    osNameLabel.setTitle(MESSAGES.os());
    groupRow.addDataContextLabel(osNameLabel, null, 0, 18);

    coreLabel = new Label();
    coreLabel.setTitle(MESSAGES.core());
    groupRow.addDataContextLabel(coreLabel, null, 0, 18);

    threadsLabel = new Label();
    threadsLabel.setTitle(MESSAGES.threads());
    groupRow.addDataContextLabel(threadsLabel, null, 0, 18);

    socketLabel = new Label();
    socketLabel.setTitle(MESSAGES.sockets());
    groupRow.addDataContextLabel(socketLabel, null, 0, 18);

    totalRamLabel = new Label();
    totalRamLabel.setTitle(MESSAGES.ram());
    groupRow.addDataContextLabel(totalRamLabel, null, 0, 18);

    totalSwapLabel = new Label();
    totalSwapLabel.setTitle(MESSAGES.swap());
    groupRow.addDataContextLabel(totalSwapLabel, null, 0, 18);

    javaVersionLabel = new Label();
    javaVersionLabel.setTitle(MESSAGES.javaVersion());
    groupRow.addDataContextLabel(javaVersionLabel, null, 0, 18);

    return groupRow.build();
  }
}
