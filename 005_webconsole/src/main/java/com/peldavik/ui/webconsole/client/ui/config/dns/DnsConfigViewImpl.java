/*
 * Edits the DNS server setting: an on/off switch and a domain for the generated DNS records.
 * setData loads a config, or the defaults when it is null. It also makes the form read-only unless
 * the user has full access to the DEVICE_MANAGER feature. Flipping the switch shows or hides the
 * domain table, and typing in the domain box rewrites the comment below it with the record names
 * that domain yields. Save sends the edited config to save observers, while discard only signals
 * refresh observers.
 */
package com.peldavik.ui.webconsole.client.ui.config.dns;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.inject.Inject;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigTable;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigurationForm;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SwitchEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.TextBoxWithFocus;
import com.peldavik.ui.webconsole.shared.configs.DnsServerConfig;

public class DnsConfigViewImpl extends ConfigurationForm implements DnsConfigView {
  public static interface WidgetMessages extends Messages {
    @DefaultMessage("DNS server")
    @Description("Title")
    String configTitle();

    @DefaultMessage("The built-in DNS server runs in all Registry services on port 53, and answers"
        + " DNS queries for configured S3 domains, NFS virtual IPs and API and Webconsole in a way"
        + " that provides load-balancing and fail-over functionality.<br>Please delegate the domains"
        + " accordingly from your DNS server.")
    @Description("Description")
    String description();

    @DefaultMessage("Enable DNS server")
    @Description("Label")
    String enable();

    @DefaultMessage("Domain for Peldavik services")
    @Description("Label")
    String domainLabel();

    @DefaultMessage("will provide console., api., nfs.")
    @Description("Comment")
    String domainComment();
    
    @DefaultMessage("<b>nfs.{0}</b><br>"
        + "A/AAAA records with round-robin IP address (for load balancing) from the virtual IP pool"
        + " configured for NFS.")
    @Description("Comment")
    String provideNfs(String domain);

    @DefaultMessage("<b>*.s3.{0}</b><br>"
        + "Wildcard A/AAAA records with round-robin IP address (for load balancing) from pool of all"
        + " active S3 gateways.")
    @Description("Comment")
    String provideS3(String domain);

    @DefaultMessage("<b>api.{0}</b><br>A/AAAA records with single IP of one active API service"
        + " (sticky sessions).")
    @Description("Comment")
    String provideApi(String domain);

    @DefaultMessage("<b>console.{0}</b><br>"
        + "A/AAAA records with single IP of one active Webconsole service (sticky sessions).")
    @Description("Comment")
    String provideConsole(String domain);
  }

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  /**
   * Defaults used when no config is loaded; hasChanges compares against them in that case.
   */
  private static final boolean DEFAULT_FOR_ENABLE = false;
  private static final String DEFAULT_FOR_DOMAIN = "";

  private final Observable<Void> refreshObservable = Observable.createObservable();
  private final Observable<DnsServerConfig> saveObservable = Observable.createObservable();

  /**
   * Last config given to setData; it stays null before then or after a null load, which switches
   * hasChanges and extractConfig to their no-data paths.
   */
  private DnsServerConfig data;
  private UserPrivileges userPrivileges;
  private SwitchEntry enableCheckBox;
  private TextBoxWithFocus domainBox;
  private HTML domainComment;
  private ConfigTable configTable;

  @Inject
  public DnsConfigViewImpl(UserPrivileges userPrivileges) {
    this.userPrivileges = userPrivileges;

    FlowPanel panel = new FlowPanel();
    panel.addStyleName(APPStyle.getCss().configBox());
    super.addConfigContainerEntry(panel);

    Label title = new Label(MESSAGES.configTitle());
    title.addStyleName(APPStyle.getCss().contentBoxHeader());
    panel.add(title);

    HTML description = new HTML(MESSAGES.description());
    description.addStyleName(APPStyle.getCss().configTextField());
    description.addStyleName(APPStyle.getCss().label14_18_R());
    panel.add(description);

    enableCheckBox = new SwitchEntry(MESSAGES.enable());
    enableCheckBox.getElement().getStyle().setMarginTop(APPStyle.getCss()
        .marginBetweenConfigEntryColumns(), Style.Unit.PX);
    panel.add(enableCheckBox);
    // The handler reads configTable when the switch changes, not when it is registered;
    // configTable is assigned below before setDefaults runs.
    enableCheckBox.getSwitchWidget().addValueChangeHandler(new Observer<Boolean>() {

      @Override
      public void update(Boolean visible) {
        configTable.setVisible(visible);
      }
    });

    configTable = new ConfigTable("", "");
    panel.add(configTable);

    FlexTableExtended flexTableBox = new FlexTableExtended(0);

    domainBox = new TextBoxWithFocus();
    domainBox.addStyleName(APPStyle.getCss().inputField());
    domainBox.getElement().getStyle().setWidth(310, Style.Unit.PX);
    // The comment is refreshed on both blur and key-up, so it follows typing as well as changes
    // made without a key press, such as a mouse paste.
    domainBox.addBlurHandler(new BlurHandler() {

      @Override
      public void onBlur(BlurEvent event) {
        setDomainComment();
      }
    });
    domainBox.addKeyUpHandler(new KeyUpHandler() {

      @Override
      public void onKeyUp(KeyUpEvent event) {
        setDomainComment();
      }
    });
    flexTableBox.setWidget(0, 0, domainBox);

    domainComment = new HTML(MESSAGES.domainComment());
    domainComment.addStyleName(APPStyle.getCss().label12_16_R_g());
    domainComment.getElement().getStyle()
        .setPaddingLeft(APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);
    flexTableBox.setWidget(1, 0, domainComment);

    configTable.addRow(new ConfigEntry(MESSAGES.domainLabel(), flexTableBox, 0.0));

    // Brings the new form to the unloaded state: switch off, table hidden, domain empty, and
    // generic comment.
    setDefaults();
  }

  @Override
  public HandlerRegistration addSaveObserver(Observer<DnsServerConfig> observer) {
    return saveObservable.registerObserver(observer);
  }

  @Override
  public HandlerRegistration addRefreshObserver(Observer<Void> observer) {
    return refreshObservable.registerObserver(observer);
  }

  @Override
  public void reset() {
  }

  @Override
  public void resetScroll() {
    Window.scrollTo(0, 0);

  }

  @Override
  public void clearAll() {
    super.clear();
  }

  @Override
  public void setDefaults() {
    enableCheckBox.setSwitchOn(DEFAULT_FOR_ENABLE);
    // Visibility is set directly from the switch value instead of waiting on the change handler,
    // so the table always matches after a programmatic set.
    configTable.setVisible(enableCheckBox.getValue());
    domainBox.setText(DEFAULT_FOR_DOMAIN);
    setDomainComment();
  }

  @Override
  public void setData(DnsServerConfig data) {
    this.data = data;
    // Access is checked before the null test, so a user without FULL access gets a read-only form
    // even when only defaults are shown.
    setReadOnly(!userPrivileges.hasAccessToFeature(
  		  com.peldavik.ui.webconsole.client.UserPrivileges.UiFeature.DEVICE_MANAGER, 
  		  com.peldavik.ui.webconsole.client.UserPrivileges.AccessType.FULL));
    if (data == null) {
      setDefaults();
      return;
    }
    enableCheckBox.setSwitchOn(data.isEnable());
    configTable.setVisible(enableCheckBox.getValue());
    domainBox.setText(data.getDomain());
    setDomainComment();
  }

  @Override
  public void setReadOnly(boolean readOnly) {
    // Read-only hides the form buttons and disables both inputs, so neither save nor discard can
    // be triggered.
    super.setButtonsVisible(!readOnly);
    enableCheckBox.setEnabled(!readOnly);
    domainBox.setEnabled(!readOnly);
  }

  @Override
  public boolean hasChanges() {
    if (data == null) {
      // With nothing loaded, the form counts as changed if the switch is on or the domain is not
      // empty; for example, switch off with an empty domain gives false.
      return enableCheckBox.getValue() | !domainBox.getText().equals(DEFAULT_FOR_DOMAIN);
    }
    // The non-short-circuit | evaluates every comparison, and the leading false adds nothing. For
    // example, loaded enable=true and domain "a.b" with the switch turned off and the same domain
    // gives true.
    return false |
           data.isEnable() != enableCheckBox.getValue() |
           !data.getDomain().equals(domainBox.getText());
  }

  @Override
  protected boolean isValid() {
    // Any input is accepted here, including an empty domain while the switch is on.
    return true;
  }

  @Override
  protected void saveConfiguration() {
    // Save observers get a fresh config built from the current inputs.
    saveObservable.notifyObservers(extractConfig());
  }

  @Override
  protected void discardChanges() {
    // Discard does not reset the inputs itself; it only sends a null (Void) notification to
    // refresh observers.
    refreshObservable.notifyObservers(null);
  }
  
  /**
   * Switches between four per-record descriptions for a non-empty domain and the generic hint for
   * an empty one.
   */
  private void setDomainComment() {
    String domain = domainBox.getText();
    if (domain != null && !domain.isEmpty()) {
      // appendHtmlConstant inserts its text unescaped, so the typed domain is escaped first. For
      // example, "a<b" becomes "a&lt;b". For the domain "example.com", the rows read
      // nfs.example.com, *.s3.example.com, api.example.com and console.example.com.
      String escapedDomain = SafeHtmlUtils.htmlEscape(domain);
      domainComment.setHTML(new SafeHtmlBuilder()
          .appendHtmlConstant("<div style=\"margin-bottom:8px;margin-top:8px;\">"
                              + MESSAGES.provideNfs(escapedDomain)
                              + "<br></div>")
          .appendHtmlConstant("<div style=\"margin-bottom:8px;\">"
                              + MESSAGES.provideS3(escapedDomain)
                              + "<br></div>")
          .appendHtmlConstant("<div style=\"margin-bottom:8px;\">"
                              + MESSAGES.provideApi(escapedDomain)
                              + "<br></div>")
          .appendHtmlConstant("<div style=\"margin-bottom:8px;\">"
                              + MESSAGES.provideConsole(escapedDomain)
                              + "<br></div>")
          .toSafeHtml()
      );
    } else {
      // An empty domain falls back to the hint text listing console., api. and nfs.
      domainComment.setHTML(MESSAGES.domainComment());
    }
  }

  private DnsServerConfig extractConfig() {
    // Starts from the loaded config's builder when there is one, so fields that this form does not
    // show are carried over; only enable and domain are overwritten from the inputs.
    DnsServerConfig.Builder config = new DnsServerConfig.Builder();
    if (data != null) {
      config = data.toBuilder();
    }
    config.enable(enableCheckBox.getValue());
    config.domain(domainBox.getText());
    return config.build();
  }

}
