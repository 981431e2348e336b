/*
 * Builds the console's login form and sends the login request. The constructor lays out the user
 * and password fields, an error label and the button. A button click or Enter in the password box
 * both call login(), which checks the user name and sends the credentials through the context's
 * service. On success the returned LoginInfo goes to every observer registered with
 * addLoginObserver. The error label and the button state are shared by the input check and the
 * asynchronous callbacks.
 */
package com.peldavik.ui.webconsole.client.ui.login;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextBox;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ConsoleContext;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.shared.login.LoginInfo;

/**
 * The login form. The user is authenticated by the management API; the login observers get the
 * login.
 */
public class LoginPanel extends Composite {
  /**
   * Carries the LoginInfo of each successful login to the observers; nothing is sent when a login
   * fails.
   */
  private final Observable<LoginInfo> loginObservable = Observable.createObservable();
  private final ConsoleContext context;
  private final TextBox userName = new TextBox();
  private final PasswordTextBox password = new PasswordTextBox();
  private final Label error = new Label();
  private final Button loginButton = new Button("Log in");

  public LoginPanel(ConsoleContext context) {
    this.context = context;
    FlowPanel panel = new FlowPanel();
    panel.addStyleName(APPStyle.getCss().loginPanel());
    Label title = new Label("Web Console");
    title.addStyleName(APPStyle.getCss().contentBoxHeader());
    panel.add(title);
    panel.add(new Label("User"));
    userName.addStyleName(APPStyle.getCss().inputField());
    // Fixed element ids give the fields stable DOM handles, but they stay unique only while one
    // LoginPanel is on the page.
    userName.getElement().setId("login-user");
    panel.add(userName);
    panel.add(new Label("Password"));
    password.addStyleName(APPStyle.getCss().inputField());
    password.getElement().setId("login-password");
    panel.add(password);
    error.addStyleName(APPStyle.getCss().errorLabel());
    panel.add(error);
    loginButton.addStyleName(APPStyle.getCss().primaryButton());
    loginButton.getElement().setId("login-button");
    loginButton.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        login();
      }
    });
    // Enter in the password box submits just like the button does; Enter in the user name box does
    // nothing.
    password.addKeyDownHandler(new KeyDownHandler() {
      @Override
      public void onKeyDown(KeyDownEvent event) {
        if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
          login();
        }
      }
    });
    panel.add(loginButton);
    initWidget(panel);
  }

  public HandlerRegistration addLoginObserver(Observer<LoginInfo> observer) {
    return loginObservable.registerObserver(observer);
  }

  private void login() {
    // A blank or whitespace-only name stops here with a message and sends no request; an empty
    // password is not checked.
    if (userName.getText().trim().isEmpty()) {
      error.setText("Please enter a user name.");
      return;
    }
    error.setText("");
    // The button stays disabled until one of the two callbacks runs, and both callbacks enable it
    // again.
    loginButton.setEnabled(false);
    // Only the user name is trimmed; the password is sent exactly as typed, spaces included.
    context.getService().login(userName.getText().trim(), password.getText(),
        new AsyncCallback<LoginInfo>() {
          @Override
          public void onSuccess(LoginInfo result) {
            loginButton.setEnabled(true);
            // The password is cleared only after a success, so a failed attempt can be retried
            // without retyping it.
            password.setText("");
            loginObservable.notifyObservers(result);
          }

          @Override
          public void onFailure(Throwable caught) {
            loginButton.setEnabled(true);
            // The exception's message is shown as it is; if it has none, the label reads "Login
            // failed: null".
            error.setText("Login failed: " + caught.getMessage());
          }
        });
  }
}
