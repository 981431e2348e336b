package com.peldavik.statuspage;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.peldavik.foundation.logging.Logging;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Index page of a status server (empty path): names the service, lists the local devices, the
 * one-line summaries of the registered components and links to every module of the server.
 * Between start and shutdown the registered components are refreshed periodically.
 */
public class IndexModule extends StatusModule {

  private static final long REFRESH_INTERVAL_S = 10;

  private final String serviceName;
  private final Object uuid;
  private final StatusServer server;
  private final List<ComponentStatus> components = new CopyOnWriteArrayList<>();
  private final List<StatusModule> sections = new CopyOnWriteArrayList<>();
  private final Map<String, String> devices = new ConcurrentSkipListMap<>();
  private ScheduledExecutorService refresher;

  public IndexModule(String serviceName, Object uuid, StatusServer server) {
    this.serviceName = serviceName;
    this.uuid = uuid;
    this.server = server;
  }

  public void register(ComponentStatus component) {
    components.add(component);
  }

  /**
   * Shows a module near the top of the index page: one that implements ComponentStatus is
   * registered as a component (refreshed, with its summary); any other is listed as a link.
   */
  public void addSection(StatusModule module) {
    if (module instanceof ComponentStatus) {
      register((ComponentStatus) module);
    } else {
      sections.add(module);
    }
  }

  /**
   * Lists a local device on the index page: device is its identity (a ConfigHelper, DeviceId or
   * id; shown by toString), location where its data lives (directory or mount path).
   */
  public void registerDevice(Object device, Object location) {
    devices.put(String.valueOf(device), String.valueOf(location));
  }

  public void unregisterDevice(Object device) {
    devices.remove(String.valueOf(device));
  }

  public synchronized void start() {
    if (refresher != null) {
      return;
    }
    refresher = Executors.newSingleThreadScheduledExecutor(
        new ThreadFactoryBuilder().setDaemon(true).setNameFormat("status-refresh-%d").build());
    refresher.scheduleWithFixedDelay(this::refreshAll, 0, REFRESH_INTERVAL_S, TimeUnit.SECONDS);
  }

  public synchronized void shutdown() {
    if (refresher != null) {
      refresher.shutdownNow();
      refresher = null;
    }
  }

  void refreshAll() {
    for (ComponentStatus component : components) {
      try {
        component.refresh();
      } catch (RuntimeException e) {
        Logging.logError(Logging.LEVEL_WARN, this, e);
      }
    }
  }

  @Override
  public void render(String uri, HttpServletRequest request, HttpServletResponse response) {
    StringBuilder page = new StringBuilder();
    HtmlWriter.writeHeader(page, getTitle());
    page.append("<b>UUID:</b> ").append(uuid).append("<br>\n");

    if (!sections.isEmpty()) {
      List<String> sectionLinks = new ArrayList<>();
      for (StatusModule section : sections) {
        sectionLinks.add(link(section));
      }
      page.append("<h2>Sections</h2>\n").append(HtmlTables.listTable(sectionLinks, false));
    }
    if (!devices.isEmpty()) {
      page.append("<h2>Devices</h2>\n").append(HtmlTables.mapTable(devices, false));
    }
    if (!components.isEmpty()) {
      page.append("<h2>Components</h2>\n<table class=\"mainTable\">\n");
      for (ComponentStatus component : components) {
        String title = component instanceof StatusModule ? link((StatusModule) component)
            : component.getClass().getSimpleName();
        page.append("<tr class=\"mainTable\"><td>").append(title).append("</td><td>")
            .append(component.summary()).append("</td></tr>\n");
      }
      page.append("</table>\n");
    }

    Map<String, StatusModule> modules = new TreeMap<>();
    for (Object module : server.getModules()) {
      StatusModule statusModule = (StatusModule) module;
      if (statusModule != this) {
        modules.put(statusModule.getTitle(), statusModule);
      }
    }
    List<String> links = new ArrayList<>();
    for (StatusModule module : modules.values()) {
      links.add(link(module));
    }
    page.append("<h2>Status Pages</h2>\n").append(HtmlTables.listTable(links, false));
    HtmlWriter.writeFooter(page);
    HtmlWriter.writeHtml(response, page.toString());
  }

  private static String link(StatusModule module) {
    return "<a href=\"" + module.getPath() + "\">" + module.getTitle() + "</a>";
  }

  @Override
  public String getTitle() {
    return serviceName;
  }

  @Override
  public String getPath() {
    return "";
  }

  @Override
  public boolean isPublic() {
    return true;
  }
}
