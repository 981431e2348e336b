package com.peldavik.ui.webconsole.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.RootPanel;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.events.UserPrivilegesSetEvent;
import com.peldavik.ui.webconsole.client.ui.login.LoginPanel;
import com.peldavik.ui.webconsole.client.ui.mainpage.MainPage;
import com.peldavik.ui.webconsole.shared.login.LoginInfo;

/**
 * Starts the console: the main page for a browser session that is still logged in, else the
 * login page.
 */
public class Webconsole implements EntryPoint {
  private final ConsoleContext context = new ConsoleContext();
  private MainPage mainPage;

  @Override
  public void onModuleLoad() {
    context.setLoginExpiredHandler(new Runnable() {
      @Override
      public void run() {
        showLogin();
      }
    });
    // Without an answer (e.g. the server is restarting) the login page is shown as well.
    context.getService().getLoginInfo(new AsyncCallback<LoginInfo>() {
      @Override
      public void onSuccess(LoginInfo loginInfo) {
        if (loginInfo == null) {
          showLogin();
        } else {
          showMainPage(loginInfo);
        }
      }

      @Override
      public void onFailure(Throwable caught) {
        showLogin();
      }
    });
  }

  private void showLogin() {
    RootPanel.get().clear();
    LoginPanel loginPanel = new LoginPanel(context);
    loginPanel.addLoginObserver(new Observer<LoginInfo>() {
      @Override
      public void update(LoginInfo loginInfo) {
        showMainPage(loginInfo);
      }
    });
    RootPanel.get().add(loginPanel);
  }

  private void showMainPage(LoginInfo loginInfo) {
    context.getUserPrivileges().setUser(loginInfo.getUserName(), loginInfo.getRole(),
        loginInfo.isBuiltinDbUser(), loginInfo.isPolicyEngineEnabled());
    RootPanel.get().clear();
    if (mainPage == null) {
      mainPage = new MainPage(context);
      mainPage.addLogoutObserver(new Observer<Void>() {
        @Override
        public void update(Void value) {
          showLogin();
        }
      });
    }
    context.getEventBus().fireEvent(new UserPrivilegesSetEvent());
    // attached first: the menu measures its width for the content's left edge
    RootPanel.get().add(mainPage);
    mainPage.start(loginInfo);
  }
}
