/*
 * A details cell that shows a comment of the latest audit event and can ask, through its title, to
 * navigate to the audit log. The title becomes clickable once setLatestLogEventTitleHtml supplies
 * a subject id. A click then notifies the go-to-target observers with an AUDIT_LOG target for that
 * id, but only when the user's privileges include the AUDIT_LOG feature. setLatestLogEvent
 * replaces the body text.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.shared;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.HTML;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.widgets.details.DetailsCell;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver.Target;
import com.peldavik.ui.webconsole.shared.events.AuditEvent;

/**
 * Shows the comment of the latest audit log event of a subject. For users who may read the
 * audit log, the title links to the audit log of that subject.
 */
public class LatestAuditLogCell extends DetailsCell {
  private static final String TITLE = "Latest audit log event";

  private final Observable<Target> goToTargetObservable = Observable.createObservable();
  private final UserPrivileges userPrivileges;
  private final HTML content;
  /**
   * Null until setLatestLogEventTitleHtml is called; clicks before that do nothing.
   */
  private String subjectId;

  public LatestAuditLogCell(UserPrivileges userPrivileges, int widthPx, CellStyle style) {
    // The body starts with a fixed placeholder text until setLatestLogEvent is called.
    this(userPrivileges, widthPx, style, new HTML("\u2014"));
  }

  /**
   * The content widget is a parameter so that the same HTML instance reaches both super and the
   * content field; a constructor cannot build it in a local variable before calling super.
   */
  private LatestAuditLogCell(UserPrivileges userPrivileges, int widthPx, CellStyle style,
      HTML content) {
    super(style, TITLE, content, widthPx);
    this.userPrivileges = userPrivileges;
    this.content = content;
    getTitleWidget().addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        // Privileges are checked again at click time, not only when the link style was set.
        if (subjectId != null && canOpenAuditLog()) {
          goToTargetObservable.notifyObservers(new Target(Target.Type.AUDIT_LOG, subjectId));
        }
      }
    });
  }

  public HandlerRegistration addGoToTargetObserver(Observer<Target> observer) {
    return goToTargetObservable.registerObserver(observer);
  }

  /** Names the subject in the title, e.g. "Latest audit log event of task 12". */
  public void setLatestLogEventTitleHtml(AuditEvent.SubjectType subjectType, String subjectId) {
    this.subjectId = subjectId;
    // The constant name is lower-cased and its underscores become spaces: a constant named
    // USER_GROUP with id "5" gives "Latest audit log event of user group 5".
    String text = TITLE + " of " + subjectType.name().toLowerCase().replace('_', ' ') + " "
        + subjectId;
    getTitleWidget().setText(text);
    // The link style is added for privileged users and removed for everyone else.
    getTitleWidget().setStyleName(
        com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle.getCss().link(),
        canOpenAuditLog());
  }

  public void setLatestLogEvent(String comment) {
    content.setText(comment);
  }

  private boolean canOpenAuditLog() {
    return userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.AUDIT_LOG);
  }
}
