/*
 * Acts on the entries of the user, info and support menus. processAction dispatches on the key:
 * logout goes straight to the observers, while password change, messages and support dump open
 * dialogs. The link entries open the service links stored earlier through setProcessor. The
 * password dialog hands its result to the observers as a UserParameter, and the support dump
 * dialog as either a request with an optional number or a cancel. The support dump status stored
 * by setSupportDumpStatus is read when a dialog is built and again when it is confirmed.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage.menumodule.sidebarmenu;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.web.bindery.event.shared.EventBus;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.ConfirmationDialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.NotificationBar;
import com.peldavik.ui.webconsole.shared.GetSupportDumpStatusResponse;
import com.peldavik.ui.webconsole.shared.LinksToServices;
import com.peldavik.ui.webconsole.shared.login.UserParameter;

/**
 * Performs the entries of the user, info and support menus. Logout, password changes and
 * support dump requests are passed to the observers; the rest is done here.
 */
public class SidebarMenuProcessor {

  /**
   * Texts for the menus and dialogs; GWT generates the implementation from the default messages
   * and fills {0} from the method argument.
   */
  public interface WidgetMessages extends Messages {
    @DefaultMessage("Change password")
    String changePassword();

    @DefaultMessage("Logout")
    String logout();

    @DefaultMessage("Messages")
    String messages();

    @DefaultMessage("CLI and API")
    String cliUndApi();

    @DefaultMessage("Get started")
    String getStarted();

    @DefaultMessage("Documentation")
    String documentation();

    @DefaultMessage("Support dump")
    String support();

    @DefaultMessage("Current password")
    String oldPassword();

    @DefaultMessage("New password")
    String newPassword();

    @DefaultMessage("Repeat new password")
    String repeatPassword();

    @DefaultMessage("The new passwords differ or are empty.")
    String passwordMismatch();

    @DefaultMessage("No messages yet.")
    String noMessages();

    @DefaultMessage("The API address is not known yet.")
    String noApiUrl();

    @DefaultMessage("No documentation is available.")
    String noDocumentation();

    @DefaultMessage("Collects the logs and state of all services into one support dump.")
    String supportDumpInfo();

    @DefaultMessage("Support ticket number (optional)")
    String supportTicket();

    @DefaultMessage("Status: {0}")
    String supportDumpStatus(String status);

    @DefaultMessage("Request dump")
    String requestDump();

    @DefaultMessage("Cancel dump")
    String cancelDump();
  }

  /**
   * Created once and shared by all instances and dialogs.
   */
  public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  private final Observable<Void> logoutObservable = Observable.createObservable();
  private final Observable<UserParameter> changePasswordObservable =
      Observable.createObservable();
  private final Observable<Integer> requestSupportDumpObservable = Observable.createObservable();
  private final Observable<Void> cancelSupportDumpObservable = Observable.createObservable();

  private final NotificationBar notificationBar;
  private final UserPrivileges userPrivileges;
  private String loggedInUser;
  private LinksToServices linksToServices;
  /**
   * Stays at NONE until the first status update arrives.
   */
  private GetSupportDumpStatusResponse.Status supportDumpStatus =
      GetSupportDumpStatusResponse.Status.NONE;
  /**
   * The text shown in the support dump dialog; setSupportDumpStatus keeps it in step with
   * supportDumpStatus.
   */
  private String supportDumpText = GetSupportDumpStatusResponse.Status.NONE.name();

  public SidebarMenuProcessor(NotificationBar notificationBar, UserPrivileges userPrivileges,
      EventBus eventBus) {
    this.notificationBar = notificationBar;
    this.userPrivileges = userPrivileges;
  }

  public HandlerRegistration addLogoutObserver(Observer<Void> observer) {
    return logoutObservable.registerObserver(observer);
  }

  public HandlerRegistration addChangePasswordObserver(Observer<UserParameter> observer) {
    return changePasswordObservable.registerObserver(observer);
  }

  public HandlerRegistration addRequestSupportDumpObserver(Observer<Integer> observer) {
    return requestSupportDumpObservable.registerObserver(observer);
  }

  public HandlerRegistration addCancelSupportDumpObserver(Observer<Void> observer) {
    return cancelSupportDumpObservable.registerObserver(observer);
  }

  /** The user whose password the password dialog changes. */
  public void setProcessor(String loggedInUser) {
    // Stays null until set, and is passed as it is into the password change request.
    this.loggedInUser = loggedInUser;
  }

  /**
   * Used by the link entries; while it is null, they show a message instead of opening anything.
   */
  public void setProcessor(LinksToServices linksToServices) {
    this.linksToServices = linksToServices;
  }

  /** E.g. "RUNNING (dump 7, 40%, 2 min left)". */
  public void setSupportDumpStatus(GetSupportDumpStatusResponse.Status status, String dumpId,
      Integer progress, Integer etaSeconds) {
    supportDumpStatus = status;
    StringBuilder text = new StringBuilder(status.name());
    // Details are added only when there is a dump id; progress and time left given without an id
    // are dropped.
    if (dumpId != null) {
      text.append(" (dump ").append(dumpId);
      if (progress != null) {
        text.append(", ").append(progress).append("%");
      }
      if (etaSeconds != null) {
        // Rounds up to whole minutes: 61 seconds gives (61 + 59) / 60 = 2, 60 gives 1, and 0 gives
        // 0.
        text.append(", ").append((etaSeconds + 59) / 60).append(" min left");
      }
      text.append(")");
    }
    supportDumpText = text.toString();
  }

  public void processAction(MenuKey key) {
    // Keys are compared by identity against the enum constants; a key that matches none of them
    // does nothing.
    if (key == SidebarMenuKeys.UserMenuKeys.LOGOUT) {
      logoutObservable.notifyObservers(null);
    } else if (key == SidebarMenuKeys.UserMenuKeys.CHANGE_PASSWORD) {
      new ChangePasswordDialog().showCentered();
    } else if (key == SidebarMenuKeys.InfoMenuKeys.NOTIFICATIONS) {
      new MessagesDialog().showCentered();
    } else if (key == SidebarMenuKeys.InfoMenuKeys.CLI_AND_API) {
      openLink(linksToServices == null ? null : linksToServices.getApiUrl(),
          MESSAGES.noApiUrl());
    } else if (key == SidebarMenuKeys.SupportMenuKeys.GET_STARTED
        || key == SidebarMenuKeys.SupportMenuKeys.DOCUMENTATION) {
      // The get started entry and the documentation entry both open the documentation link.
      openLink(linksToServices == null ? null : linksToServices.getDocumentationUrl(),
          MESSAGES.noDocumentation());
    } else if (key == SidebarMenuKeys.SupportMenuKeys.SUPPORT_DUMP
        && userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.SUPPORT_DUMP)) {
      // Without the SUPPORT_DUMP feature this entry does nothing and shows no message.
      new SupportDumpDialog().showCentered();
    }
  }

  private void openLink(String url, String missingMessage) {
    // A null link and an empty link both show the missing message.
    if (url == null || url.isEmpty()) {
      notificationBar.showInfo(missingMessage);
    } else {
      // Opens the link in a new browser window or tab.
      Window.open(url, "_blank", "");
    }
  }

  /**
   * Asks for the current password and the new one twice. Only the new ones are checked here; the
   * current one is sent to the service together with them.
   */
  private class ChangePasswordDialog extends ConfirmationDialogBoxGeneric {
    private final PasswordTextBox oldPassword = new PasswordTextBox();
    private final PasswordTextBox newPassword = new PasswordTextBox();
    private final PasswordTextBox repeatPassword = new PasswordTextBox();

    ChangePasswordDialog() {
      setText(MESSAGES.changePassword());
      addDialogEntry(MESSAGES.oldPassword(), oldPassword, 180);
      addDialogEntry(MESSAGES.newPassword(), newPassword, 180);
      addDialogEntry(MESSAGES.repeatPassword(), repeatPassword, 180);
      getConfirmButton().setText(SharedMessages.MESSAGES.save());
    }

    @Override
    protected boolean hasKeyEventConsumer(int keyCode) {
      return false;
    }

    @Override
    protected void processYesClick() {
      // Rejects an empty new password or a repeat that differs, and keeps the dialog open with the
      // message.
      if (newPassword.getText().isEmpty()
          || !newPassword.getText().equals(repeatPassword.getText())) {
        setErrorMessage(MESSAGES.passwordMismatch());
        return;
      }
      // The dialog closes before the observers run, so whatever they report is not shown in it.
      hide();
      changePasswordObservable.notifyObservers(
          new UserParameter(loggedInUser, oldPassword.getText(), newPassword.getText()));
    }

    @Override
    protected void processNoClick() {
      hide();
    }
  }

  /**
   * Lists the notification bar's messages, or a placeholder when there are none; its only button
   * closes it.
   */
  private class MessagesDialog extends ConfirmationDialogBoxGeneric {
    MessagesDialog() {
      setText(MESSAGES.messages());
      FlowPanel list = new FlowPanel();
      if (notificationBar.getMessages().isEmpty()) {
        list.add(new Label(MESSAGES.noMessages()));
      }
      for (String message : notificationBar.getMessages()) {
        Label label = new Label(message);
        label.addStyleName(APPStyle.getCss().label12_16_M());
        list.add(label);
      }
      addDialogEntry(list);
      // Only the deny button, relabelled as close, is shown; both click paths just hide the
      // dialog.
      getConfirmButton().setVisible(false);
      getDenyButton().setText(SharedMessages.MESSAGES.close());
    }

    @Override
    protected boolean hasKeyEventConsumer(int keyCode) {
      return false;
    }

    @Override
    protected void processYesClick() {
      hide();
    }

    @Override
    protected void processNoClick() {
      hide();
    }
  }

  private class SupportDumpDialog extends ConfirmationDialogBoxGeneric {
    private final TextBox ticket = new TextBox();

    SupportDumpDialog() {
      setText(MESSAGES.support());
      addDialogEntry(new Label(MESSAGES.supportDumpInfo()));
      addDialogEntry(new Label(MESSAGES.supportDumpStatus(supportDumpText)));
      // The content and button text depend on the status when the dialog is built; while a dump is
      // running there is no number field and the button cancels the dump.
      boolean running = supportDumpStatus == GetSupportDumpStatusResponse.Status.RUNNING;
      if (!running) {
        addDialogEntry(MESSAGES.supportTicket(), ticket, 220);
      }
      getConfirmButton().setText(running ? MESSAGES.cancelDump() : MESSAGES.requestDump());
      getDenyButton().setText(SharedMessages.MESSAGES.close());
    }

    @Override
    protected boolean hasKeyEventConsumer(int keyCode) {
      return false;
    }

    @Override
    protected void processYesClick() {
      // The status is read again at click time, so if it changed while the dialog was open, the
      // current status decides the action.
      if (supportDumpStatus == GetSupportDumpStatusResponse.Status.RUNNING) {
        hide();
        cancelSupportDumpObservable.notifyObservers(null);
        return;
      }
      String text = ticket.getText().trim();
      // Allowing at most nine digits keeps Integer.valueOf within int range, since 999999999 is
      // below 2147483647; input such as "12a" or a ten-digit number is rejected.
      if (!text.isEmpty() && !text.matches("[0-9]{1,9}")) {
        setErrorMessage(SharedMessages.MESSAGES.invalidInput());
        return;
      }
      hide();
      // An empty field is sent as null, and " 42 " becomes 42 after trimming.
      requestSupportDumpObservable.notifyObservers(text.isEmpty() ? null : Integer.valueOf(text));
    }

    @Override
    protected void processNoClick() {
      hide();
    }
  }
}
