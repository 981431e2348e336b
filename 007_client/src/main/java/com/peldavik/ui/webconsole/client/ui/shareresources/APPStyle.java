/*
 * Holds the console's one shared stylesheet bundle and hands out its class names and spacing
 * constants to every screen. GWT generates the bundle once, and the static initializer injects the
 * CSS when the class is first loaded, so callers only ever need getCss.
 */
package com.peldavik.ui.webconsole.client.ui.shareresources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;

/**
 * The console's stylesheet (APPStyle.css), injected on first use.
 */
public class APPStyle {

  public interface Resources extends ClientBundle {
    @Source("APPStyle.css")
    Css css();
  }

  /** Class names of the stylesheet, and its spacing constants in px. */
  public interface Css extends CssResource {
    int marginBetweenConfigEntryColumns();

    int marginBetweenConfigEntryRows();

    int marginItemAndRightLabel();

    String buttonBar();

    String clusterIndicatorGrid();

    String clusterName();

    String configBox();

    String configTable();

    String configTextField();

    String contentBoxHeader();

    String detailsCell();

    String detailsCellBoxed();

    String detailsTable();

    String deviceTypeIcon();

    String deviceTypeIconFilled();

    String deviceTypeIconUnavailable();

    String deviceTypeIconUnregistered();

    String dialogBox();

    String dialogDivider();

    String dropDownMenu();

    String dropDownMenuEntry();

    String dropDownMenuEntryDisabled();

    String dropDownMenuSeparator();

    String entryRow();

    String entryRowItem();

    String errorLabel();

    String errorText();

    String expandButton();

    String groupContextLabel();

    String groupEntries();

    String groupHeader();

    String groupRow();

    String groupRowSummaryWarningGrid();

    String groupRowSummaryWarningLabel();

    String groupRowSummaryWarningLabelValue();

    String healthDot();

    String healthDotDegraded();

    String healthDotUnknown();

    String inputField();

    String label12_16_M();

    String label12_16_R_g();

    String label14_16_R();

    String label14_17_M();

    String label14_18_R();

    String label14_21_M();

    String link();

    String logo();

    String menuEntry();

    String menuEntryActive();

    String menuEntryCount();

    String menuEntryStatus();

    String menuEntryTitle();

    String menuIcon();

    String menuWidget();

    String notificationBar();

    String notificationBarError();

    String policyItems();

    String policyWidget();

    String primaryButton();

    String scopeRow();

    String secondaryButton();

    String sidebarMenuIcon();

    String statusBar();

    String statusBarCritical();

    String statusBarFill();

    String statusBarLabels();

    String statusBarRightValue();

    String statusBarWarning();

    String statusError();

    String statusWarning();

    String subMenuEntry();

    String subMenuGroup();

    String subMenuWidget();

    String switchEntry();

    String switchWidget();

    String switchWidgetDisabled();

    String switchWidgetOn();

    String systemHealthIndicator();

    String warningBadge();

    String mainBody();

    String mainMenu();

    String mainContent();

    String actionsMenu();

    String listTable();

    String listTableHeader();

    String loginPanel();

    String selectedRow();
  }

  /**
   * GWT.create returns the generated bundle, and keeping it in a static final field means every
   * caller shares the same bundle instance.
   */
  private static final Resources RES = GWT.create(Resources.class);

  static {
    // Injection is tied to class initialization, which happens on the first static access, so the
    // CSS is already in the page before any getCss caller applies a class name; ensureInjected
    // does nothing if the sheet is already in.
    RES.css().ensureInjected();
  }

  /**
   * The constructor is private because everything here is reached statically.
   */
  private APPStyle() {
  }

  /**
   * Calls to this method keep returning the same css object, so class names stay consistent across
   * screens.
   */
  public static Css getCss() {
    return RES.css();
  }
}
