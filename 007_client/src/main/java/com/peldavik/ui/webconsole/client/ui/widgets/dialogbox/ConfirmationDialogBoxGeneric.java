package com.peldavik.ui.webconsole.client.ui.widgets.dialogbox;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Event.NativePreviewEvent;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;

/**
 * A dialog of entries (optionally titled) with a confirm and a deny button. Enter confirms and
 * Escape denies, unless a widget of the dialog needs the key ({@link #hasKeyEventConsumer}).
 * The creator shows it with {@link #showCentered}.
 */
public abstract class ConfirmationDialogBoxGeneric extends DialogBox {
  private final FlowPanel content = new FlowPanel();
  private final FlexTableExtended entries = new FlexTableExtended(0);
  private final Label errorLabel = new Label();
  private final Button confirmButton = new Button(SharedMessages.MESSAGES.ok());
  private final Button denyButton = new Button(SharedMessages.MESSAGES.cancelButtonText());

  protected ConfirmationDialogBoxGeneric() {
    super(false, false);
    setGlassEnabled(true);
    addStyleName(APPStyle.getCss().dialogBox());
    content.add(entries);

    errorLabel.addStyleName(APPStyle.getCss().errorLabel());
    errorLabel.setVisible(false);
    content.add(errorLabel);

    FlowPanel buttons = new FlowPanel();
    buttons.addStyleName(APPStyle.getCss().buttonBar());
    confirmButton.addStyleName(APPStyle.getCss().primaryButton());
    confirmButton.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        processYesClick();
      }
    });
    denyButton.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        processNoClick();
      }
    });
    buttons.add(confirmButton);
    buttons.add(denyButton);
    content.add(buttons);
    setWidget(content);
  }

  public Button getConfirmButton() {
    return confirmButton;
  }

  public Button getDenyButton() {
    return denyButton;
  }

  public void setDialogBoxMaxWidthInPx(int px) {
    content.getElement().getStyle().setProperty("maxWidth", px + "px");
  }

  /** A header line across the dialog; with a divider line above it. */
  public void addDialogHeader(String text, boolean withDivider) {
    Label header = new Label(text);
    header.addStyleName(APPStyle.getCss().contentBoxHeader());
    if (withDivider) {
      header.addStyleName(APPStyle.getCss().dialogDivider());
    }
    addDialogEntry(header);
  }

  /** A widget across the whole dialog. */
  public void addDialogEntry(Widget widget) {
    int row = entries.getRowCount();
    entries.setWidget(row, 0, widget);
    entries.getFlexCellFormatter().setColSpan(row, 0, 2);
  }

  /** A titled entry: the title in a column of the given width, the widget to its right. */
  public void addDialogEntry(String title, Widget widget, int titleWidthPx) {
    int row = entries.getRowCount();
    Label titleLabel = new Label(title);
    titleLabel.addStyleName(APPStyle.getCss().label14_16_R());
    entries.setWidget(row, 0, titleLabel);
    entries.getCellFormatter().getElement(row, 0).getStyle().setWidth(titleWidthPx, Style.Unit.PX);
    entries.getCellFormatter().setVerticalAlignment(row, 0, HasVerticalAlignment.ALIGN_TOP);
    entries.setWidget(row, 1, widget);
  }

  /** An empty text hides the message. */
  public void setErrorMessage(String message) {
    errorLabel.setText(message);
    errorLabel.setVisible(message != null && !message.isEmpty());
  }

  public void showCentered() {
    center();
  }

  /**
   * @return true if a widget of the dialog handles this key itself, so the dialog must not
   *         confirm or deny on it
   */
  protected abstract boolean hasKeyEventConsumer(int keyCode);

  protected abstract void processYesClick();

  protected abstract void processNoClick();

  @Override
  protected void onPreviewNativeEvent(NativePreviewEvent event) {
    super.onPreviewNativeEvent(event);
    if (event.getTypeInt() != Event.ONKEYDOWN || !isShowing()) {
      return;
    }
    int keyCode = event.getNativeEvent().getKeyCode();
    if (hasKeyEventConsumer(keyCode)) {
      return;
    }
    if (keyCode == KeyCodes.KEY_ENTER && confirmButton.isEnabled() && confirmButton.isVisible()) {
      event.cancel();
      processYesClick();
    } else if (keyCode == KeyCodes.KEY_ESCAPE) {
      event.cancel();
      processNoClick();
    }
  }
}
