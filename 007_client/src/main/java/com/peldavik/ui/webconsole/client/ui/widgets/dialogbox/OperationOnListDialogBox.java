/*
 * Lists the entities an operation will affect, sorted by name, and asks the user to confirm. The
 * constructor fills the dialog and shows it, so callers register confirm observers afterwards. ids
 * keeps every entity id in display order, while checkBoxes maps ids to their checkboxes only when
 * checkboxes were requested. On confirm the dialog hides and, if any id is left, observers get
 * that list; deny only hides it.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.dialogbox;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.utils.IdNamePair;
import com.peldavik.ui.webconsole.client.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Asks to confirm an operation on a list of entities and shows itself at once. With checkboxes,
 * the user can leave entities out; the confirm observers get the ids confirmed.
 */
public class OperationOnListDialogBox extends ConfirmationDialogBoxGeneric {
  private final Observable<List<String>> confirmObservable = Observable.createObservable();
  private final Map<String, CheckBox> checkBoxes = new LinkedHashMap<>();
  /**
   * Holds all ids in sorted order, with or without checkboxes, so processYesClick can build its
   * result in display order.
   */
  private final List<String> ids = new ArrayList<>();

  public OperationOnListDialogBox(Set<IdNamePair> entities, String title, String helpInfo,
      String confirmText, String cancelText, String targetName, boolean withCheckBoxes) {
    setText(title);
    getConfirmButton().setText(confirmText);
    getDenyButton().setText(cancelText);

    Label help = new Label(helpInfo);
    help.addStyleName(APPStyle.getCss().label14_18_R());
    addDialogEntry(help);
    // For example, targetName "Hosts" with three entities gives the header "Hosts (3)".
    addDialogHeader(targetName + " (" + entities.size() + ")", false);

    List<IdNamePair> sorted = new ArrayList<>(entities);
    // Entities are ordered by StringUtil.compareAlphanumeric on their names, and ids and rows
    // follow that order.
    Collections.sort(sorted, new Comparator<IdNamePair>() {
      @Override
      public int compare(IdNamePair a, IdNamePair b) {
        return StringUtil.compareAlphanumeric(a.getName(), b.getName());
      }
    });
    FlowPanel list = new FlowPanel();
    for (IdNamePair entity : sorted) {
      // An entity named "web" with id "7" is shown as "web (7)", so entities with equal names can
      // still be told apart.
      String text = entity.getName() + " (" + entity.getId() + ")";
      ids.add(entity.getId());
      if (withCheckBoxes) {
        CheckBox checkBox = new CheckBox(text);
        // Every entity starts checked; the user unchecks the entities to leave out.
        checkBox.setValue(true);
        checkBoxes.put(entity.getId(), checkBox);
        list.add(checkBox);
      } else {
        Label label = new Label(text);
        label.addStyleName(APPStyle.getCss().label12_16_M());
        list.add(label);
      }
    }
    addDialogEntry(list);
    // With an empty set the confirm button is disabled, and the base class's Enter handling also
    // checks isEnabled, so nothing can be confirmed.
    getConfirmButton().setEnabled(!entities.isEmpty());
    showCentered();
  }

  public HandlerRegistration addConfirmObserver(Observer<List<String>> observer) {
    return confirmObservable.registerObserver(observer);
  }

  @Override
  protected boolean hasKeyEventConsumer(int keyCode) {
    // No widget of this dialog claims Enter or Escape, so both keys always reach the base class
    // handling.
    return false;
  }

  @Override
  protected void processYesClick() {
    List<String> confirmed = new ArrayList<>();
    for (String id : ids) {
      CheckBox checkBox = checkBoxes.get(id);
      // A missing checkbox means the dialog was built without checkboxes, and then every id counts
      // as confirmed.
      if (checkBox == null || checkBox.getValue()) {
        confirmed.add(id);
      }
    }
    // The dialog hides first, so observers run with it closed. If every box was unchecked, the
    // dialog just closes and observers hear nothing.
    hide();
    if (!confirmed.isEmpty()) {
      confirmObservable.notifyObservers(confirmed);
    }
  }

  @Override
  protected void processNoClick() {
    hide();
  }
}
