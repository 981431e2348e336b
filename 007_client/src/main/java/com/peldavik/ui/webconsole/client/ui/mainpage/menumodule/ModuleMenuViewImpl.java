/*
 * Builds the console's left navigation column: a one-row grid whose first cell holds the module
 * entries plus a row of user, info and support menus, and whose second cell shows a sub-menu,
 * filled only for the configuration module. Clicks on entries and sub-menu items are re-published
 * through this view's own observables, so presenters register on the view rather than on the
 * individual widgets. Sidebar menu choices go to a SidebarMenuProcessor, whose logout, password,
 * and support dump events are relayed into those same observables. Callers then drive the view:
 * they pick the active module, set counts, status and tooltips, apply per-module visibility from
 * the user's privileges, and feed cluster name and health data to the header. Picking a module
 * fires a LayoutChangeEvent carrying the menu's current width, so page content can start to its
 * right.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage.menumodule;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.web.bindery.event.shared.EventBus;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.events.AppLayout;
import com.peldavik.ui.webconsole.client.events.LayoutChangeEvent;
import com.peldavik.ui.webconsole.client.events.UserPrivilegesSetEvent;
import com.peldavik.ui.webconsole.client.ui.alerts.AlertsCounter;
import com.peldavik.ui.webconsole.client.ui.mainpage.SystemHealthIndicator;
import com.peldavik.ui.webconsole.client.ui.mainpage.menumodule.sidebarmenu.SidebarMenuKeys;
import com.peldavik.ui.webconsole.client.ui.mainpage.menumodule.sidebarmenu.SidebarMenuProcessor;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuConstantKey;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.SidebarMenu;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.NotificationBar;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5;
import com.peldavik.ui.webconsole.shared.GetSupportDumpStatusResponse;
import com.peldavik.ui.webconsole.shared.LinksToServices;
import com.peldavik.ui.webconsole.shared.healthmanager.HealthManagerStatus;
import com.peldavik.ui.webconsole.shared.login.UserParameter;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Injected as a single instance; the entries map and the widgets built in createMenuWidget are the
 * shared state every public method reads, so all of them assume construction has finished.
 */
@Singleton
public class ModuleMenuViewImpl extends Composite implements ModuleMenuView {

    /**
     * Created through GWT deferred binding; each method returns its DefaultMessage text or a
     * translation, with any {0} placeholder filled from the argument.
     */
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    /**
     * Carries the Module of a clicked main entry to observers added through addEntryClickObserver;
     * the header and the dashboard entry both report START_PAGE.
     */
    private final Observable<Module> menuEntryObservable =
            Observable.createObservable();

    /**
     * Carries the SubModule chosen in the configuration sub-menu; only the SubMenuConfigsWidget
     * built in createMenuWidget feeds it.
     */
    private final Observable<SubModule> subMenuEntryObservable =
            Observable.createObservable();

    private final Observable<Module> menuConfigObservable =
            Observable.createObservable();

    /**
     * This and the next three observables re-publish what the SidebarMenuProcessor reports, so
     * callers never need a reference to the processor; the password change carries a UserParameter
     * and the dump request an Integer.
     */
    private final Observable<Void> logoutObservable =
            Observable.createObservable();

    private final Observable<UserParameter> changePasswordObservable =
            Observable.createObservable();

    private final Observable<Integer> requestSupportDumpObservable =
            Observable.createObservable();

    private final Observable<Void> cancelSupportDumpObservable =
            Observable.createObservable();

    /**
     * One widget per module, filled in createMenuWidget; the setters look modules up here without
     * a null check, so a module that was never put in throws NullPointerException, while a null
     * key simply finds nothing in this HashMap.
     */
    private final Map<Module, MenuEntryWidget> entries;

    /**
     * Sub-menu widgets by module; only CONFIGS has one, and setActiveModule casts it to
     * SubMenuConfigsWidget.
     */
    private final Map<Module, SubMenuGroup> subMenuGroups;

    /**
     * Queried again on every visibility or menu-entry decision, so answers reflect the privileges
     * held at call time, not at construction.
     */
    private UserPrivileges userPrivileges;
    private EventBus eventBus;

    /**
     * Second grid column; emptied on every setActiveModule call and refilled only for CONFIGS,
     * which widens the width reported by getMenuWidth.
     */
    private FlowPanel subMenuWidget;

    /**
     * Root widget of this composite; its left position and rendered width define getMenuWidth.
     */
    private FlexTableExtended menuGrid;

    /**
     * Receives every key chosen in the sidebar menus, along with the dump status and service links
     * passed to this view.
     */
    private SidebarMenuProcessor sidebarMenuActionProcessor;

    /**
     * Header label and health indicator, both created in createMenuWidget and updated by
     * setClusterName and the health setters.
     */
    private Label clusterNameLabel;
    private SystemHealthIndicator systemHealthIndicator;


    /**
     * Builds the widget tree, then creates the action processor and forwards each of its four
     * events, unchanged, to this view's observable of the same kind, and finally listens for
     * privilege updates on the bus.
     */
    @Inject
    public ModuleMenuViewImpl(UserPrivileges userPrivileges, EventBus eventBus, NotificationBar notificationBar) {
        this.userPrivileges = userPrivileges;
        this.eventBus = eventBus;

        // Both maps must exist before initWidget below, because createMenuWidget writes every
        // entry and the configuration sub-menu into them.
        entries = Maps.newHashMap();

        subMenuGroups = Maps.newHashMap();

        initWidget(createMenuWidget());

        // The sidebar handlers built inside createMenuWidget read this field only when an action
        // fires, not when they are created, which is why the processor can be made after
        // initWidget.
        sidebarMenuActionProcessor = new SidebarMenuProcessor(notificationBar, userPrivileges, eventBus);
        sidebarMenuActionProcessor.addLogoutObserver(new Observer<Void>() {
            @Override
            public void update(Void value) {
                logoutObservable.notifyObservers(value);
            }
        });
        sidebarMenuActionProcessor.addChangePasswordObserver(new Observer<UserParameter>() {
            @Override
            public void update(UserParameter value) {
                changePasswordObservable.notifyObservers(value);
            }
        });

        sidebarMenuActionProcessor.addRequestSupportDumpObserver(new Observer<Integer>() {
            @Override
            public void update(Integer value) {
                requestSupportDumpObservable.notifyObservers(value);
            }
        });
        sidebarMenuActionProcessor.addCancelSupportDumpObserver(new Observer<Void>() {
            @Override
            public void update(Void value) {
                cancelSupportDumpObservable.notifyObservers(value);
            }
        });

        // The returned registration is discarded, so nothing in this view removes the handler
        // again.
        eventBus.addHandler(UserPrivilegesSetEvent.TYPE, new UserPrivilegesSetEvent.Handler() {
            @Override
            public void onSet(UserPrivilegesSetEvent event) {
                // Reads the logged-in user from the shared privileges object when the event
                // arrives rather than at construction.
                sidebarMenuActionProcessor.setProcessor(userPrivileges.getLoggedInUser());
            }
        });
    }

    /**
     * Deactivates every entry and empties the sub-menu column first, so afterwards at most one
     * entry is marked active. A null module, or one without an entry, stops after that reset and
     * fires no layout event. For example, setActiveModule(CONFIGS, s) marks the configuration
     * entry, shows its sub-menu with s highlighted, and fires a layout whose left offset includes
     * the sub-menu column.
     */
    @Override
    public void setActiveModule(@Nullable Module module, @Nullable SubModule subModule) {
        for (MenuEntryWidget entryWidget : entries.values()) {
            entryWidget.setActive(false);
        }
        subMenuWidget.clear();
        MenuEntryWidget activeEntryWidget = entries.get(module);
        if (activeEntryWidget != null) {
            // the start page entry is never marked as active
            if (module != Module.START_PAGE) {
                activeEntryWidget.setActive(true);
            }

            // Only CONFIGS has a sub-menu; for every other module the column stays empty after the
            // clear above.
            if (module == Module.CONFIGS) {
                subMenuWidget.setVisible(true);
                SubMenuConfigsWidget subMenuConfigsWidget =
                        (SubMenuConfigsWidget) subMenuGroups.get(module);
                // Re-added on each call because clear() above detached it.
                subMenuWidget.add(subMenuConfigsWidget);
                // The requested sub-module is passed on as given, null included.
                subMenuConfigsWidget.setActive(subModule, true);
            }
            // Measured after the sub-menu change, so the left offset already counts or drops the
            // sub-menu column.
            AppLayout layout = new AppLayout();
            layout.setContentLeftInPx(getMenuWidth());
            // Fired on every successful call, even when the width is the same as before.
            eventBus.fireEvent(new LayoutChangeEvent(layout));
        }
    }

    /**
     * Each add method registers on exactly one observable and returns that registration unchanged.
     */
    @Override
    public HandlerRegistration addEntryClickObserver(Observer<Module> observer) {
        return menuEntryObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addSubMenuEntryClickObserver(Observer<SubModule> observer) {
        return subMenuEntryObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addConfigClickObserver(Observer<Module> observer) {
        return menuConfigObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addLogoutObserver(Observer<Void> observer) {
        return logoutObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addChangePasswordObserver(Observer<UserParameter> observer) {
        return changePasswordObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addRequestSupportDumpObserver(Observer<Integer> observer) {
        return requestSupportDumpObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addCancelSupportDumpObserver(Observer<Void> observer) {
        return cancelSupportDumpObservable.registerObserver(observer);
    }

    /**
     * Same lookup rule as every setter here: an unknown module throws, and START_PAGE reaches the
     * dashboard entry, not the header.
     */
    @Override
    public void setCount(Module module, String counter) {
        entries.get(module).setCount(counter);
    }

    /**
     * Only looks the entry up and delegates; how a Status is drawn belongs to MenuEntryWidget.
     */
    @Override
    public void setStatusIndicator(Module module, Status status) {
        entries.get(module).setStatusIndicator(status);
    }

    /**
     * Zero selects the all-available tooltip; any other value, negative included, selects the
     * count message, so 3 yields "3 devices unavailable" with the default text.
     */
    @Override
    public void setDeviceStatusTooltip(int unavailableDevices) {
        if (unavailableDevices != 0) {
            entries.get(Module.DEVICES).setStatusTooltip(
                    MESSAGES.deviceUnavailableStatusTooltip(unavailableDevices));
        } else {
            entries.get(Module.DEVICES).setStatusTooltip(
                    MESSAGES.deviceAvailableStatusTooltip());
        }
    }

    /**
     * Each entry is shown only if the user holds one of the listed access types for its feature,
     * and hidden otherwise, so the method can be run again after privileges change. Quotas and
     * Devices also accept LIMITED_ACTIONS, and the START_PAGE lookup reaches the dashboard entry.
     */
    @Override
    public void setModuleMenuVisibility() {
        // Dashboard/ Homepage (with health status indicator)
        entries.get(Module.START_PAGE).setVisible(userPrivileges.hasAccessToFeature(
                UserPrivileges.UiFeature.DASHBOARD, UserPrivileges.AccessType.FULL,
                UserPrivileges.AccessType.READONLY));
        // Volumes
        entries.get(Module.VOLUMES).setVisible(userPrivileges.hasAccessToFeature(
                UserPrivileges.UiFeature.VOLUMES, UserPrivileges.AccessType.FULL,
                UserPrivileges.AccessType.READONLY));
        // Policies
        entries.get(Module.POLICY_RULES).setVisible(userPrivileges.hasAccessToFeature(
                UserPrivileges.UiFeature.POLICY_RULES, UserPrivileges.AccessType.FULL,
                UserPrivileges.AccessType.READONLY));
        // With the policy engine off, the policy entry's counter shows the literal text "inactive"
        // instead of a number.
        if (!userPrivileges.isPolicyEngineEnabled()) {
            entries.get(Module.POLICY_RULES).setCount("inactive");
        }
        // Quotas
        entries.get(Module.QUOTAS).setVisible(userPrivileges.hasAccessToFeature(
                UserPrivileges.UiFeature.QUOTAS, UserPrivileges.AccessType.FULL,
                UserPrivileges.AccessType.READONLY, UserPrivileges.AccessType.LIMITED_ACTIONS));
        // Clients
        entries.get(Module.CLIENTS).setVisible(userPrivileges.hasAccessToFeature(
                UserPrivileges.UiFeature.CLIENTS, UserPrivileges.AccessType.FULL,
                UserPrivileges.AccessType.READONLY));
        // Tasks
        entries.get(Module.TASKS).setVisible(userPrivileges.hasAccessToFeature(
                UserPrivileges.UiFeature.TASKS, UserPrivileges.AccessType.FULL,
                UserPrivileges.AccessType.READONLY));
        // Alerts
        entries.get(Module.ALERTS).setVisible(userPrivileges.hasAccessToFeature(
                UserPrivileges.UiFeature.ALERT_RULES, UserPrivileges.AccessType.FULL,
                UserPrivileges.AccessType.READONLY));
        // Services
        entries.get(Module.SERVICES).setVisible(userPrivileges.hasAccessToFeature(
                UserPrivileges.UiFeature.SERVICES, UserPrivileges.AccessType.FULL,
                UserPrivileges.AccessType.READONLY));
        // Software Devices
        entries.get(Module.DEVICES).setVisible(userPrivileges.hasAccessToFeature(
                UserPrivileges.UiFeature.DEVICES, UserPrivileges.AccessType.FULL,
                UserPrivileges.AccessType.READONLY, UserPrivileges.AccessType.LIMITED_ACTIONS));
        // Audit Log
        entries.get(Module.AUDIT_LOG).setVisible(userPrivileges.hasAccessToFeature(
                UserPrivileges.UiFeature.AUDIT_LOG, UserPrivileges.AccessType.FULL,
                UserPrivileges.AccessType.READONLY));
        // Configuration
        entries.get(Module.CONFIGS).setVisible(userPrivileges.hasAccessToFeature(
                UserPrivileges.UiFeature.CONFIG, UserPrivileges.AccessType.FULL,
                UserPrivileges.AccessType.READONLY));
        // My Peldavik
        entries.get(Module.MY_PELDAVIK).setVisible(
                userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.FEATURE_MANAGEMENT_UNPRIVILEGED_USER,
                        UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY)
                        && !userPrivileges.isDefaultPeldavikUser());
    }

    /**
     * Only forwards; the processor's setProcessor overload for service links decides what is done
     * with them.
     */
    @Override
    public void setLinksToServices(LinksToServices linksToServices) {
        sidebarMenuActionProcessor.setProcessor(linksToServices);
    }

    /**
     * Forwards the dump state to the processor as is; dumpId, progress and etaSeconds may each be
     * null.
     */
    @Override
    public void setSupportDumpStatus(GetSupportDumpStatusResponse.Status status, @Nullable String dumpId,
                                     @Nullable Integer progress, @Nullable Integer etaSeconds) {
        sidebarMenuActionProcessor.setSupportDumpStatus(status, dumpId, progress, etaSeconds);
    }

    /**
     * A null or empty name shows the fixed text "Unnamed cluster"; in both branches the label ends
     * up visible.
     */
    @Override
    public void setClusterName(String clusterName) {
        if(!Strings.isNullOrEmpty(clusterName)){
            clusterNameLabel.setText(clusterName);
            clusterNameLabel.setVisible(true);
        } else {
            clusterNameLabel.setText("Unnamed cluster");
            clusterNameLabel.setVisible(true);
        }
    }

    /**
     * The indicator starts hidden in createMenuWidget, so it first appears here, and only if the
     * user has full or read-only dashboard access; visibility is checked again on each call.
     */
    @Override
    public void setHealthStatus(HealthManagerStatus status, boolean healthMgrFailed) {
        // Dashboard/ Homepage ( health status indicator)
        systemHealthIndicator.setVisible(userPrivileges.hasAccessToFeature(
                UserPrivileges.UiFeature.DASHBOARD, UserPrivileges.AccessType.FULL,
                UserPrivileges.AccessType.READONLY));
        systemHealthIndicator.setHealthStatus(status, healthMgrFailed);
    }
    /**
     * This and the next two setters only forward to the health indicator; within this view only
     * setHealthStatus changes its visibility.
     */
    @Override
    public void setActionableDevices(int actionable){
        systemHealthIndicator.setActionableDevices(actionable);
    }

    @Override
    public void setAlerts(AlertsCounter alertsCounter) {
        systemHealthIndicator.setAlerts(alertsCounter);
    }

    @Override
    public void setMigrationStatus(boolean migrating) {
        systemHealthIndicator.setMigrationState(migrating);
    }

    /**
     * Returns the menu's right edge in pixels: the grid's left position from Tools.getLeft plus
     * its rendered width. With the grid at left 0 and 240 pixels wide it returns 240; showing the
     * sub-menu column widens the grid and raises the value.
     */
    @Override
    public int getMenuWidth(){
        return Tools.getLeft(menuGrid.getElement()) + menuGrid.getElement().getOffsetWidth();
    }

    /**
     * Builds the one-row grid that becomes this composite's root, with the entry list in column 0
     * and the sub-menu in column 1. As a side effect it fills entries and subMenuGroups and sets
     * menuGrid, subMenuWidget, clusterNameLabel and systemHealthIndicator, so it must run after
     * both maps exist. Entries appear on screen in the order they are added to menuPanel.
     */
    private FlexTableExtended createMenuWidget() {

        menuGrid = new FlexTableExtended(0);
        // Full height so the menu column spans the height of its container.
        menuGrid.getElement().getStyle().setHeight(100, Style.Unit.PCT);

        // Menu entry list
        FlowPanel menuPanel = new FlowPanel();
        menuPanel.addStyleName(APPStyle.getCss().menuWidget());

        // Sub menu widget container
        subMenuWidget = new FlowPanel();
        subMenuWidget.addStyleName(APPStyle.getCss().subMenuWidget());

        // Both cells are aligned to the top so the entry list and the sub-menu start at the same
        // height.
        menuGrid.setWidget(0, 0, menuPanel);
        menuGrid.getCellFormatter().setVerticalAlignment(0, 0, HasVerticalAlignment.ALIGN_TOP);
        menuGrid.setWidget(0, 1, subMenuWidget);
        menuGrid.getCellFormatter().setVerticalAlignment(0, 1, HasVerticalAlignment.ALIGN_TOP);

        // Header / Menu entry to the Dashboard page
        FlowPanel headerPanel = new FlowPanel();
        // Has no child widget; whatever it shows comes from its logo style class.
        SimplePanel logoPanel = new SimplePanel();
        headerPanel.add(logoPanel);
        logoPanel.addStyleName(APPStyle.getCss().logo());
        // Cluster Name Indicator (with system health indicator)
        FlexTableExtended clusterIndicatorGrid = new FlexTableExtended(0);
        clusterIndicatorGrid.addStyleName(APPStyle.getCss().clusterIndicatorGrid());
        headerPanel.add(clusterIndicatorGrid);
        // Cluster name info
        clusterNameLabel = new Label();
        clusterNameLabel.addStyleName(APPStyle.getCss().label14_21_M());
        clusterNameLabel.addStyleName(APPStyle.getCss().clusterName());
        // Column 0 of the header grid holds the name and column 1 the health indicator.
        clusterIndicatorGrid.setWidget(0, 0, clusterNameLabel);
        // System health indicator
        systemHealthIndicator = new SystemHealthIndicator();
        // Hidden until setHealthStatus sets visibility from dashboard access.
        systemHealthIndicator.setVisible(false);
        systemHealthIndicator.addStyleName(APPStyle.getCss().systemHealthIndicator());
        clusterIndicatorGrid.setWidget(0, 1, systemHealthIndicator);
        // Menu entry widget for dashboard (with container panel for cluster info)
        MenuEntryWidget headerEntry = new MenuEntryWidget(headerPanel);
        headerEntry.setCount("");
        entries.put(Module.START_PAGE, headerEntry);
        menuPanel.add(headerEntry);
        // Reports START_PAGE through the same observable as the dashboard entry, so observers
        // cannot tell the two clicks apart.
        headerEntry.addClickObserver(new Observer<Void>() {
            @Override
            public void update(Void value) {
                menuEntryObservable.notifyObservers(Module.START_PAGE);
            }
        });

        // Main menu entry, Dashboard/ Homepage
        MenuEntryWidget dashboardEntry = new MenuEntryWidget(MESSAGES.titleDashboard(),
                new MenuIconContainer(
                        new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.HOUSE)
                                .style(FontAwesome5.Style.LIGHT).build().toSafeHtml()),
                        new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.HOUSE)
                                .build().toSafeHtml())
                ), false);
        // From the put below on, entries returns this widget for START_PAGE. Like every entry
        // here, it was given a light-style and a default-style variant of the same Font Awesome
        // icon through MenuIconContainer.
        dashboardEntry.setCount("");
        entries.put(Module.START_PAGE, dashboardEntry);
        dashboardEntry.addClickObserver(new Observer<Void>() {
            @Override
            public void update(Void value) {
                menuEntryObservable.notifyObservers(Module.START_PAGE);
            }

        });
        // Added to the panel after its observer is attached, unlike the other entries; the panel
        // order still places it right after the header.
        menuPanel.add(dashboardEntry);

        // My Peldavik
        MenuEntryWidget myPeldavikEntry = new MenuEntryWidget(MESSAGES.titleMyPeldavik(),
                new MenuIconContainer(
                        new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.USER)
                                .style(FontAwesome5.Style.LIGHT).build().toSafeHtml()),
                        new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.USER)
                                .build().toSafeHtml())
                ), false);
        // Its visibility also requires that the user is not the default user, applied in
        // setModuleMenuVisibility.
        myPeldavikEntry.setCount("");
        entries.put(Module.MY_PELDAVIK, myPeldavikEntry);
        menuPanel.add(myPeldavikEntry);
        myPeldavikEntry.addClickObserver(new Observer<Void>() {
            @Override
            public void update(Void value) {
                menuEntryObservable.notifyObservers(Module.MY_PELDAVIK);
            }
        });

        // Volumes
        MenuEntryWidget volumesEntry = new MenuEntryWidget(MESSAGES.titleVolumes(),
                new MenuIconContainer(
                        new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.CODE_BRANCH)
                                .style(FontAwesome5.Style.LIGHT).build().toSafeHtml()),
                        new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.CODE_BRANCH)
                                .build().toSafeHtml())
                ), false);
        volumesEntry.setCount("");
        entries.put(Module.VOLUMES, volumesEntry);
        menuPanel.add(volumesEntry);
        volumesEntry.addClickObserver(new Observer<Void>() {
            @Override
            public void update(Void value) {
                menuEntryObservable.notifyObservers(Module.VOLUMES);
            }
        });

        // Quotas
        MenuEntryWidget quotasEntry = new MenuEntryWidget(MESSAGES.titleQuotas(),
                new MenuIconContainer(
                        new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.ANALYTICS)
                                .style(FontAwesome5.Style.LIGHT).build().toSafeHtml()),
                        new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.ANALYTICS)
                                .build().toSafeHtml())
                ), false);
        entries.put(Module.QUOTAS, quotasEntry);
        menuPanel.add(quotasEntry);
        quotasEntry.addClickObserver(new Observer<Void>() {
            @Override
            public void update(Void value) {
                menuEntryObservable.notifyObservers(Module.QUOTAS);
            }
        });

        // Policy Rules
        MenuEntryWidget policyEntry = new MenuEntryWidget(MESSAGES.titlePolicies(),
                new MenuIconContainer(
                        new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.SLIDERS_V_SQUARE)
                                .style(FontAwesome5.Style.LIGHT).build().toSafeHtml()),
                        new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.SLIDERS_V_SQUARE)
                                .build().toSafeHtml())
                ), false);
        // Its counter may be set to "inactive" in setModuleMenuVisibility when the policy engine
        // is off.
        entries.put(Module.POLICY_RULES, policyEntry);
        menuPanel.add(policyEntry);
        policyEntry.addClickObserver(new Observer<Void>() {
            @Override
            public void update(Void value) {
                menuEntryObservable.notifyObservers(Module.POLICY_RULES);
            }
        });

        // task manager
        MenuEntryWidget taskEntry = new MenuEntryWidget(MESSAGES.titleTasks(),
                new MenuIconContainer(
                        new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.HOUR_GLASS_START)
                                .style(FontAwesome5.Style.LIGHT).build().toSafeHtml()),
                        new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.HOUR_GLASS_START)
                                .build().toSafeHtml())
                ), false);
        taskEntry.setCount("");
        entries.put(Module.TASKS, taskEntry);
        menuPanel.add(taskEntry);
        taskEntry.addClickObserver(new Observer<Void>() {
            @Override
            public void update(Void value) {
                menuEntryObservable.notifyObservers(Module.TASKS);
            }
        });

        // alerts
        MenuEntryWidget alertsEntry = new MenuEntryWidget(MESSAGES.titleAlerts(),
                new MenuIconContainer(
                        new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.BELL)
                                .style(FontAwesome5.Style.LIGHT).build().toSafeHtml()),
                        new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.BELL)
                                .build().toSafeHtml())
                ), false);
        entries.put(Module.ALERTS, alertsEntry);
        menuPanel.add(alertsEntry);
        alertsEntry.addClickObserver(new Observer<Void>() {
            @Override
            public void update(Void value) {
                menuEntryObservable.notifyObservers(Module.ALERTS);
            }
        });

        // Clients
        MenuEntryWidget clientsEntry = new MenuEntryWidget(MESSAGES.titleClients(),
                new MenuIconContainer(
                        new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.FOLDER_OPEN)
                                .style(FontAwesome5.Style.LIGHT).build().toSafeHtml()),
                        new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.FOLDER_OPEN)
                                .build().toSafeHtml())
                ), false);
        entries.put(Module.CLIENTS, clientsEntry);
        menuPanel.add(clientsEntry);
        clientsEntry.addClickObserver(new Observer<Void>() {
            @Override
            public void update(Void value) {
                menuEntryObservable.notifyObservers(Module.CLIENTS);
            }
        });

        // Services
        MenuEntryWidget serviceEntry = new MenuEntryWidget(MESSAGES.titleServices(),
                new MenuIconContainer(
                        new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.SERVER)
                                .style(FontAwesome5.Style.LIGHT).build().toSafeHtml()),
                        new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.SERVER)
                                .build().toSafeHtml())
                ), false);
        entries.put(Module.SERVICES, serviceEntry);
        menuPanel.add(serviceEntry);
        serviceEntry.addClickObserver(new Observer<Void>() {
            @Override
            public void update(Void value) {
                menuEntryObservable.notifyObservers(Module.SERVICES);
            }
        });


        // Software Devices
        MenuEntryWidget deviceEntry = new MenuEntryWidget(MESSAGES.titleDevices(),
                new MenuIconContainer(
                        new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.HDD)
                                .style(FontAwesome5.Style.LIGHT).build().toSafeHtml()),
                        new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.HDD)
                                .build().toSafeHtml())
                ), false);
        // Its tooltip is set through setDeviceStatusTooltip, which reaches this entry by
        // Module.DEVICES.
        deviceEntry.setCount("");
        entries.put(Module.DEVICES, deviceEntry);
        menuPanel.add(deviceEntry);
        deviceEntry.addClickObserver(new Observer<Void>() {
            @Override
            public void update(Void value) {
                menuEntryObservable.notifyObservers(Module.DEVICES);
            }
        });


        // Audit Log
        MenuEntryWidget auditLogEntry = new MenuEntryWidget(MESSAGES.titleAuditLog(),
                new MenuIconContainer(
                        new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.FILE_ALT)
                                .style(FontAwesome5.Style.LIGHT).build().toSafeHtml()),
                        new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.FILE_ALT)
                                .build().toSafeHtml())
                ), false);
        auditLogEntry.setCount("");
        entries.put(Module.AUDIT_LOG, auditLogEntry);
        menuPanel.add(auditLogEntry);
        auditLogEntry.addClickObserver(new Observer<Void>() {
            @Override
            public void update(Void value) {
                menuEntryObservable.notifyObservers(Module.AUDIT_LOG);
            }
        });


        // Configuration
        MenuEntryWidget configEntry = new MenuEntryWidget(MESSAGES.titleConfig(),
                new MenuIconContainer(
                        new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.WRENCH)
                                .style(FontAwesome5.Style.LIGHT).build().toSafeHtml()),
                        new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.WRENCH)
                                .build().toSafeHtml())
                ), false);
        configEntry.setCount("");
        // CONFIGS is the one entry whose activation in setActiveModule also opens the sub-menu
        // created below.
        entries.put(Module.CONFIGS, configEntry);
        menuPanel.add(configEntry);
        configEntry.addClickObserver(new Observer<Void>() {
            @Override
            public void update(Void value) {
                menuEntryObservable.notifyObservers(Module.CONFIGS);
            }
        });

        // Sidebar Menus
        menuPanel.add(createSidebarMenus());

        // Sub menu handling for Configuration
        SubMenuConfigsWidget subMenuConfigsWidget = new SubMenuConfigsWidget(userPrivileges, eventBus);
        // Sub-menu clicks are relayed as SubModule values through subMenuEntryObservable.
        subMenuConfigsWidget.addSubmenuClickedObserver(new Observer<SubModule>() {
            @Override
            public void update(SubModule value) {
                subMenuEntryObservable.notifyObservers(value);
            }
        });
        // Stored under CONFIGS so setActiveModule can find and cast it; it is not placed in the
        // grid until that module is activated.
        subMenuGroups.put(Module.CONFIGS, subMenuConfigsWidget);

        return menuGrid;
    }

    /**
     * Builds a one-row table of three sidebar menus (user, info, support) placed 24 pixels from
     * the left and bottom. Every choice in any of them raises a ValueChangeEvent with the chosen
     * MenuKey, which goes straight to sidebarMenuActionProcessor.processAction; the processor, not
     * this view, decides what each key does.
     */
    private Widget createSidebarMenus() {

        FlexTableExtended sidebarMenu = new FlexTableExtended(0);
        // Absolute placement takes the table out of the entry list's flow even though it is added
        // to menuPanel after all entries.
        sidebarMenu.getElement().getStyle().setPosition(Style.Position.ABSOLUTE);
        sidebarMenu.getElement().getStyle().setLeft(24, Style.Unit.PX);
        sidebarMenu.getElement().getStyle().setBottom(24, Style.Unit.PX);

        // current user, logout
        SidebarMenu userMenu = new SidebarMenu(
                new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.USER)
                        .style(FontAwesome5.Style.LIGHT).build().toSafeHtml()),
                new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.USER)
                        .build().toSafeHtml())) {
            @Override
            protected List<MenuEntry> generateMenuEntries() {
                List<MenuEntry> items = Lists.newArrayList();
                items.add(new MenuEntry(SidebarMenuKeys.UserMenuKeys.CHANGE_PASSWORD,
                        SidebarMenuProcessor.MESSAGES.changePassword() + SharedMessages.MESSAGES.elipsis(),
                        !userPrivileges.isDefaultPeldavikUser() && userPrivileges.isBuiltinDbUser()));
                // Separator entries use the constant key with its enum name as text and a false
                // flag.
                items.add(new MenuEntry(MenuConstantKey.SEPARATOR, MenuConstantKey.SEPARATOR.name(), false));
                items.add(new MenuEntry(SidebarMenuKeys.UserMenuKeys.LOGOUT,
                        SidebarMenuProcessor.MESSAGES.logout(), true));
                return items;
            }
        };
        // All three menus use this same handler shape: the chosen key is handed to the processor
        // without any translation here.
        userMenu.addValueChangeHandler(new ValueChangeHandler<MenuKey>() {
            @Override
            public void onValueChange(ValueChangeEvent<MenuKey> event) {
                sidebarMenuActionProcessor.processAction(event.getValue());
            }
        });
        sidebarMenu.setWidget(0, 0, userMenu);
        // Right padding on the first two cells spaces the icons apart; the last cell needs none.
        sidebarMenu.getCellFormatter().getElement(0, 0).getStyle().setPaddingRight(APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);
        // show info popup for "messages" and link to cli / API guide
        SidebarMenu infoMenu = new SidebarMenu(
                new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.INFO_CIRCLE)
                        .style(FontAwesome5.Style.LIGHT).build().toSafeHtml()),
                new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.INFO_CIRCLE)
                        .build().toSafeHtml())) {
            @Override
            protected List<MenuEntry> generateMenuEntries() {
                List<MenuEntry> items = Lists.newArrayList();
                // Both info entries pass true, so neither depends on privileges.
                items.add(new MenuEntry(SidebarMenuKeys.InfoMenuKeys.NOTIFICATIONS,
                        SidebarMenuProcessor.MESSAGES.messages() + SharedMessages.MESSAGES.elipsis(), true));
                items.add(new MenuEntry(MenuConstantKey.SEPARATOR, MenuConstantKey.SEPARATOR.name(), false));
                items.add(new MenuEntry(SidebarMenuKeys.InfoMenuKeys.CLI_AND_API,
                        SidebarMenuProcessor.MESSAGES.cliUndApi() + SharedMessages.MESSAGES.elipsis(), true));
                return items;
            }
        };
        infoMenu.addValueChangeHandler(new ValueChangeHandler<MenuKey>() {
            @Override
            public void onValueChange(ValueChangeEvent<MenuKey> event) {
                sidebarMenuActionProcessor.processAction(event.getValue());
            }
        });
        sidebarMenu.setWidget(0, 1, infoMenu);
        sidebarMenu.getCellFormatter().getElement(0, 1).getStyle().setPaddingRight(APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);
        // links to docs and support options
        SidebarMenu supportMenu = new SidebarMenu(
                new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.LIFE_RING)
                        .style(FontAwesome5.Style.LIGHT).build().toSafeHtml()),
                new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.LIFE_RING)
                        .build().toSafeHtml())) {
            @Override
            protected List<MenuEntry> generateMenuEntries() {
                List<MenuEntry> items = Lists.newArrayList();
                items.add(new MenuEntry(SidebarMenuKeys.SupportMenuKeys.GET_STARTED,
                        SidebarMenuProcessor.MESSAGES.getStarted(), true));
                items.add(new MenuEntry(SidebarMenuKeys.SupportMenuKeys.DOCUMENTATION,
                        SidebarMenuProcessor.MESSAGES.documentation(), true));
                // The support entry's flag follows SUPPORT_DUMP access, checked by feature alone
                // with no access types listed.
                items.add(new MenuEntry(SidebarMenuKeys.SupportMenuKeys.SUPPORT_DUMP,
                        SidebarMenuProcessor.MESSAGES.support() + SharedMessages.MESSAGES.elipsis(),
                        userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.SUPPORT_DUMP)));
                return items;
            }
        };
        supportMenu.addValueChangeHandler(new ValueChangeHandler<MenuKey>() {
            @Override
            public void onValueChange(ValueChangeEvent<MenuKey> event) {
                sidebarMenuActionProcessor.processAction(event.getValue());
            }
        });
        // The three menus fill columns 0 to 2 of the single row.
        sidebarMenu.setWidget(0, 2, supportMenu);

        return sidebarMenu;
    }

    /**
     * Localized texts for this view, created once as MESSAGES; each method's DefaultMessage is the
     * text used when no translation exists.
     */
    public interface WidgetMessages extends Messages {
        @DefaultMessage("Dashboard")
        @Description("Title for a menu entry that shows a dashboard.")
        String titleDashboard();

        @DefaultMessage("Devices")
        @Description("Title for a menu entry that shows a list of all servers.")
        String titleDevices();

        @DefaultMessage("Volumes")
        @Description("Title for a menu entry that shows a list of all volumes.")
        String titleVolumes();

        @DefaultMessage("Tasks")
        @Description("Title for a menu entry that shows running and scheduled tasks.")
        String titleTasks();

        @DefaultMessage("Services")
        @Description("Title for a menu entry that shows all services.")
        String titleServices();

        @DefaultMessage("Clients")
        @Description("Title for a menu entry that shows all server logs.")
        String titleClients();

        @DefaultMessage("Alerts")
        @Description("Title for a menu entry that shows automation config.")
        String titleAlerts();

        @DefaultMessage("Quotas")
        @Description("Title for a menu entry that shows quota config.")
        String titleQuotas();

        @DefaultMessage("Tenants")
        @Description("Title for a menu entry that shows quota config.")
        String titleTenants();

        @DefaultMessage("Audit Log")
        @Description("Title for a menu entry that audit log.")
        String titleAuditLog();

        @DefaultMessage("Volume Configs")
        @Description("Title for a menu entry volume configurations.")
        String titleVolumeConfig();

        @DefaultMessage("Policy Rules")
        @Description("Title for a menu entry volume configurations.")
        String titlePolicies();

        @DefaultMessage("Configuration")
        @Description("Title for a menu entry configurations.")
        String titleConfig();

        @DefaultMessage("My Peldavik")
        @Description("Title for a menu entry configurations.")
        String titleMyPeldavik();

        /**
         * Used by setDeviceStatusTooltip for any nonzero count, with {0} replaced by the int
         * argument.
         */
        @DefaultMessage("{0} devices unavailable")
        @Description("Tooltip for 'unavailable' device status indicator")
        String deviceUnavailableStatusTooltip(int unavailable);

        /**
         * Used by setDeviceStatusTooltip only when the count is exactly zero.
         */
        @DefaultMessage("all devices are available")
        @Description("Tooltip for 'all available' device status indicator")
        String deviceAvailableStatusTooltip();

    }
}
