/*
 * Lists the registered Flease stages at "/fl". The page starts with the current TimeSync time in
 * microseconds, then shows each stage under its name with its snapshot entries joined by commas.
 * Stages are added and removed by name through registerStage and unregisterStage, and kept in a
 * plain HashMap, so they appear in no fixed order.
 */
package com.peldavik.statuspage;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.peldavik.flease.FleaseService;
import com.peldavik.foundation.TimeSync;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FleaseStagesPage extends StatusModule {
  
  /**
   * Registering the same name again replaces the earlier stage. A null stage is rejected by
   * checkNotNull, but a null name is accepted by the HashMap.
   */
  private final Map<String, FleaseService> stages = Maps.newHashMap();
  
  public void registerStage(String stageName, FleaseService stage) {
    Preconditions.checkNotNull(stage);
    stages.put(stageName, stage);
  }
  
  public void unregisterStage(String stageName) {
    stages.remove(stageName);
  }
  
  @Override
  public void render(String target, HttpServletRequest request, HttpServletResponse response) {
    StringBuilder sb = new StringBuilder();
    HtmlWriter.writeHeader(sb, getTitle());
    sb.append("Flease</h1>\n");
    sb.append("Current global time: ");
    sb.append(TimeSync.getMicros());
    sb.append("<br><br>\n");
    // With no stages registered, an italic note replaces the list.
    if (stages.isEmpty()) {
      sb.append("<div style=\"font-style:italic\">No Flease stages registered.</div>");
    } else {
      for (Map.Entry<String, FleaseService> e : stages.entrySet()) {
        sb.append("<h2>" + e.getKey() + "</h2><blockquote>\n");
        try {
          sb.append(HtmlTables.joinValues(e.getValue().getSnapshot().entrySet(), true));
        } catch (InterruptedException e1) {
          Thread.currentThread().interrupt();
          sb.append("no data");
        }
        sb.append("</blockquote>\n");
      }
    }
    HtmlWriter.writeFooter(sb);
    HtmlWriter.writeHtml(response, sb.toString());
  }
  
  @Override
  public String getTitle() {
    return "Flease";
  }

  @Override
  public String getPath() {
    return "/fl";
  }

  @Override
  public boolean isPublic() {
    return false;
  }

}
