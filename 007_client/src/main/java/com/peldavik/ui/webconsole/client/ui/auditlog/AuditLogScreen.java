/*
 * Builds a titled table and fills it once from getAuditLog, filtered by subjectId when one is
 * given; a null subjectId gives the title "Audit Log" and passes null to the service.
 */
package com.peldavik.ui.webconsole.client.ui.auditlog;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.webconsole.client.ConsoleContext;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.ListTable;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.events.AuditEvent;

import java.util.ArrayList;

/**
 * The latest audit log events, all or those of one subject.
 */
public class AuditLogScreen extends Composite {
  public AuditLogScreen(ConsoleContext context, String subjectId) {
    FlowPanel panel = new FlowPanel();
    Label title = new Label(subjectId == null ? "Audit Log" : "Audit Log of " + subjectId);
    title.addStyleName(APPStyle.getCss().contentBoxHeader());
    panel.add(title);
    final ListTable table = new ListTable("Time", "User", "Subject", "Action", "Comment");
    panel.add(table);
    initWidget(panel);
    context.getService().getAuditLog(null, subjectId, context.callback(
        new ConsoleContext.Receiver<ArrayList<AuditEvent>>() {
          @Override
          public void onResult(ArrayList<AuditEvent> events) {
            for (AuditEvent event : events) {
              // The subject cell is the lowercased subject type plus a space, e.g. VOLUME gives
              // "volume ", followed by the subject id after Tools.handleEmptyString; with no type,
              // only the id part remains. Event times are already in milliseconds and are
              // formatted as they are.
              table.addRow(Tools.formatToDateMedium(event.getTimestampMs()), event.getUsername(),
                  (event.getSubjectType() == null ? "" : event.getSubjectType().name()
                      .toLowerCase() + " ") + Tools.handleEmptyString(event.getSubjectId()),
                  event.getAction(), event.getComment());
            }
          }
        }));
  }
}
