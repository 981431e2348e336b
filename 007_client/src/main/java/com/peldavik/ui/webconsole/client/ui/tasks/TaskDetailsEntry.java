/*
 * Shows the facts of a single task in a table of details cells, with an error box and a list of
 * subtasks that have problems. setData fills the labels and remembers the target volume, and the
 * click handlers read it later. A click on the target or on a subtask link does not navigate by
 * itself: it publishes a Target to the observers registered through addGoToTargetObserver, and
 * whoever holds the widget decides what happens. The problem list is filled separately through
 * setProblematicSubtasks.
 */
package com.peldavik.ui.webconsole.client.ui.tasks;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.ExternalStorageResolver;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.details.DetailsCell;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver.Target;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.client.utils.VolumeUtils;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;

import java.util.List;

/**
 * The facts of one task: type, state, progress, target and error, and links to its subtasks
 * with problems. Links go through the go-to-target observers.
 */
public class TaskDetailsEntry extends Composite {
  /**
   * The percent format multiplies by 100, so a fraction of 0.42 becomes "42%", with the exact
   * symbol and grouping depending on the locale.
   */
  private static final NumberFormat PERCENT = NumberFormat.getPercentFormat();

  /**
   * Both the target link and the subtask links publish here, so one registration receives volume
   * targets as well as task targets.
   */
  private final Observable<Target> goToTargetObservable = Observable.createObservable();
  private final TenantResolver tenantResolver;
  private final VolumeResolver volumeResolver;
  private final ExternalStorageResolver externalStorageResolver;
  private final UserPrivileges userPrivileges;
  private final Label typeLabel = new Label();
  private final Label stateLabel = new Label();
  private final Label progressLabel = new Label();
  private final Anchor targetLink = new Anchor();
  private final Label errorLabel = new Label();
  private final DetailsCell errorCell;
  private final FlowPanel problematicSubtasks = new FlowPanel();
  private final DetailsCell problematicCell;
  /**
   * This field is written only by setData and read when the target link is clicked, so it stays
   * null until the first setData.
   */
  private String targetVolumeUuid;

  public TaskDetailsEntry(TenantResolver tenantResolver, VolumeResolver volumeResolver,
      ExternalStorageResolver externalStorageResolver, UserPrivileges userPrivileges) {
    this.tenantResolver = tenantResolver;
    this.volumeResolver = volumeResolver;
    this.externalStorageResolver = externalStorageResolver;
    this.userPrivileges = userPrivileges;

    FlexTableExtended table = new FlexTableExtended(0);
    // The first table row holds four cells side by side. The last argument is the width given to
    // DetailsCell, and the Target cell gets more room than the others.
    table.setWidget(0, 0, new DetailsCell(DetailsCell.CellStyle.PLAIN, "Type", typeLabel, 250));
    table.setWidget(0, 1, new DetailsCell(DetailsCell.CellStyle.PLAIN, "State", stateLabel, 250));
    table.setWidget(0, 2,
        new DetailsCell(DetailsCell.CellStyle.PLAIN, "Progress", progressLabel, 250));
    table.setWidget(0, 3, new DetailsCell(DetailsCell.CellStyle.PLAIN, "Target", targetLink, 380));
    targetLink.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        // Both checks happen at click time, so a click before setData, or by a user without volume
        // access, publishes nothing.
        if (targetVolumeUuid != null && userPrivileges.hasAccessToFeature(
            UserPrivileges.UiFeature.VOLUMES)) {
          goToTargetObservable.notifyObservers(new Target(Target.Type.VOLUME, targetVolumeUuid));
        }
      }
    });
    errorLabel.addStyleName(APPStyle.getCss().errorText());
    // The error cell is visible when the widget is built, and the first setData call hides it if
    // the task has no error.
    errorCell = new DetailsCell(DetailsCell.CellStyle.BOXED, "Error", errorLabel, 1139);
    problematicCell = new DetailsCell(DetailsCell.CellStyle.PLAIN,
        "Subtasks with problems", problematicSubtasks, 1139);
    // The problem list stays hidden until setProblematicSubtasks is given a non-empty list.
    problematicCell.setVisible(false);

    FlowPanel panel = new FlowPanel();
    panel.add(table);
    panel.add(errorCell);
    panel.add(problematicCell);
    initWidget(panel);
  }

  public HandlerRegistration addGoToTargetObserver(Observer<Target> observer) {
    return goToTargetObservable.registerObserver(observer);
  }

  /**
   * This can be called again for another task: every field, including the error box and the stored
   * uuid, is overwritten, so nothing from the previous task remains.
   */
  public void setData(TaskInfo task) {
    typeLabel.setText(Tools.replaceUnderscoresBySpace(task.getTaskType()));
    // A null state shows the placeholder. Otherwise the enum name is lower-cased, so RUNNING is
    // shown as "running".
    stateLabel.setText(task.getTaskState() == null ? Tools.PLACEHOLDER
        : task.getTaskState().name().toLowerCase());
    String progress = PERCENT.format(task.getSuccessFraction());
    if (task.getProgressSummary() != null && !task.getProgressSummary().isEmpty()) {
      // A non-empty summary is appended after an en dash, so a fraction of 0.5 with the summary "3
      // of 6" shows "50% – 3 of 6".
      progress += " \u2013 " + task.getProgressSummary();
    }
    progressLabel.setText(progress);

    targetVolumeUuid = task.getVolumeUuid();
    String target;
    // The target is chosen in this order. A null or empty uuid shows the placeholder. A uuid that
    // the volume resolver does not know but the external storage resolver does shows the storage
    // name. Any other uuid gets the fully qualified volume name.
    if (targetVolumeUuid == null || targetVolumeUuid.isEmpty()) {
      target = Tools.PLACEHOLDER;
    } else if (volumeResolver.getVolumeName(targetVolumeUuid) == null
        && externalStorageResolver.getName(targetVolumeUuid) != null) {
      target = externalStorageResolver.getName(targetVolumeUuid);
    } else {
      target = VolumeUtils.getFullyQualifiedVolumeName(targetVolumeUuid, tenantResolver,
          volumeResolver);
    }
    targetLink.setText(target);

    boolean hasError = task.getErrorMessage() != null && !task.getErrorMessage().isEmpty();
    errorCell.setVisible(hasError);
    // The text is reset to empty when there is no error, so an error from an earlier task cannot
    // show up again if the cell becomes visible later.
    errorLabel.setText(hasError ? task.getErrorMessage() : "");
  }

  /** Lists the subtasks with problems as links to them; null or empty hides the list. */
  public void setProblematicSubtasks(List<TaskInfo> subtasks) {
    // Clearing first makes each call replace the list instead of adding to it. Visibility is set
    // before the null check, so null clears and hides the list in one step.
    problematicSubtasks.clear();
    problematicCell.setVisible(subtasks != null && !subtasks.isEmpty());
    if (subtasks == null) {
      return;
    }
    for (final TaskInfo subtask : subtasks) {
      // Each link shows the subtask id. Its handler captures the final loop variable, so every
      // link publishes its own subtask's id.
      Anchor link = new Anchor(subtask.getTaskId());
      link.addStyleName(APPStyle.getCss().link());
      link.addClickHandler(new ClickHandler() {
        @Override
        public void onClick(ClickEvent event) {
          goToTargetObservable.notifyObservers(new Target(Target.Type.TASK, subtask.getTaskId()));
        }
      });
      problematicSubtasks.add(link);
    }
  }
}
