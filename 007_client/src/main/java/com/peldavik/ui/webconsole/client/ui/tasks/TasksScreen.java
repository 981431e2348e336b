/*
 * Lists every task in a table and shows the details of the chosen task below it. The constructor
 * builds the layout and calls load, which fetches the tasks asynchronously and rebuilds the rows;
 * a successful cancel calls load again. Choosing a task, whether from its id link or from a
 * subtask link inside the details, fetches that task again and fills the details from three
 * separate responses: the task itself, its subtask summary and its latest audit event. Go-to
 * targets that are not tasks are passed on to this screen's own observers.
 */
package com.peldavik.ui.webconsole.client.ui.tasks;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ConsoleContext;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.ListTable;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver.Target;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.events.AuditEvent;
import com.peldavik.ui.webconsole.shared.tasks.SubTasksSummary;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;

import java.util.ArrayList;

/**
 * The tasks list; choosing a task shows its details (timing, subtasks, latest audit log event)
 * below the list.
 */
public class TasksScreen extends Composite {
  /**
   * This observable carries only targets that the screen does not handle itself, for example
   * volume links coming from the details panel.
   */
  private final Observable<Target> goToTargetObservable = Observable.createObservable();
  private final ConsoleContext context;
  /**
   * The sixth column has an empty header because it holds the per-row action links.
   */
  private final ListTable table = new ListTable("Task", "Type", "State", "Progress", "Created",
      "");
  private final TaskDetails details;

  public TasksScreen(final ConsoleContext context) {
    this.context = context;
    details = new TaskDetails(context.getTenantResolver(), context.getVolumeResolver(),
        context.getExternalStorageResolver(), context.getUserPrivileges());
    // The details panel stays hidden until a task is chosen for the first time.
    details.setVisible(false);
    details.addGoToTargetObserver(new Observer<Target>() {
      @Override
      public void update(Target target) {
        // Task targets come from the details' subtask links and are opened right here. Every other
        // target is forwarded to the outer observers.
        if (target.getType() == Target.Type.TASK) {
          showDetails(target.getId());
        } else {
          goToTargetObservable.notifyObservers(target);
        }
      }
    });
    FlowPanel panel = new FlowPanel();
    Label title = new Label("Tasks");
    title.addStyleName(APPStyle.getCss().contentBoxHeader());
    panel.add(title);
    panel.add(table);
    details.addStyleName(APPStyle.getCss().configBox());
    panel.add(details);
    initWidget(panel);
    // Loading starts in the constructor, so the request goes out as soon as the screen is created.
    load();
  }

  public HandlerRegistration addGoToTargetObserver(Observer<Target> observer) {
    return goToTargetObservable.registerObserver(observer);
  }

  private void load() {
    context.getService().getTasks(context.callback(
        new ConsoleContext.Receiver<ArrayList<TaskInfo>>() {
          @Override
          public void onResult(ArrayList<TaskInfo> tasks) {
            // The rows are cleared before they are added again, so a reload after a cancel
            // replaces the list instead of adding to it.
            table.clearRows();
            for (final TaskInfo task : tasks) {
              Anchor id = new Anchor(task.getTaskId());
              id.addClickHandler(new ClickHandler() {
                @Override
                public void onClick(ClickEvent event) {
                  showDetails(task.getTaskId());
                }
              });
              FlowPanel actions = new FlowPanel();
              // The Cancel link is added only for cancelable tasks; other rows keep an empty
              // actions panel.
              if (isCancelable(task)) {
                Anchor cancel = new Anchor("Cancel");
                cancel.addStyleName(APPStyle.getCss().link());
                cancel.addClickHandler(new ClickHandler() {
                  @Override
                  public void onClick(ClickEvent event) {
                    cancel(task.getTaskId());
                  }
                });
                actions.add(cancel);
              }
              // A null state leaves the State cell null. Progress is rounded to a whole percent
              // here, so a fraction of 0.456 gives 46 and is shown as "46%".
              table.addRow(id, Tools.replaceUnderscoresBySpace(task.getTaskType()),
                  task.getTaskState() == null ? null : task.getTaskState().name().toLowerCase(),
                  Math.round(task.getSuccessFraction() * 100) + "%",
                  Tools.formatToDateMedium(task.getSubmissionTimestampMs()), actions);
            }
          }
        }));
  }

  /**
   * A task can be cancelled only if the user has FULL access to the tasks feature and the task is
   * running, queued or scheduled. A null state is never cancelable.
   */
  private boolean isCancelable(TaskInfo task) {
    TaskInfo.TaskState state = task.getTaskState();
    return context.getUserPrivileges().hasAccessToFeature(UserPrivileges.UiFeature.TASKS,
        UserPrivileges.AccessType.FULL)
        && (state == TaskInfo.TaskState.RUNNING || state == TaskInfo.TaskState.QUEUED
            || state == TaskInfo.TaskState.SCHEDULED);
  }

  /**
   * The service takes a list of ids, so the single id is wrapped in a list. After a successful
   * cancel the whole table is reloaded to show the new state.
   */
  private void cancel(String taskId) {
    ArrayList<String> ids = new ArrayList<>();
    ids.add(taskId);
    context.getService().cancelTasks(ids, context.callback(new ConsoleContext.Receiver<Void>() {
      @Override
      public void onResult(Void result) {
        load();
      }
    }));
  }

  /**
   * The task is fetched again by id rather than taken from the row, so the details show current
   * data. A null response leaves the details panel as it is.
   */
  private void showDetails(String taskId) {
    context.getService().getTask(taskId, context.callback(
        new ConsoleContext.Receiver<TaskInfo>() {
          @Override
          public void onResult(TaskInfo task) {
            if (task != null) {
              showDetails(task);
            }
          }
        }));
  }

  private void showDetails(final TaskInfo task) {
    // The panel is shown and filled with the root data at once. The summary and the audit event
    // are requested next, run independently, and fill their parts when each response arrives.
    details.setVisible(true);
    details.setRootTaskData(task);
    context.getService().getSubTasksSummary(task.getTaskId(), context.callback(
        new ConsoleContext.Receiver<SubTasksSummary>() {
          @Override
          public void onResult(SubTasksSummary summary) {
            details.setSubTasksSummary(summary);
          }
        }));
    context.getService().getLatestAuditEvent(AuditEvent.SubjectType.TASK, task.getTaskId(),
        context.callback(new ConsoleContext.Receiver<AuditEvent>() {
          @Override
          public void onResult(AuditEvent event) {
            // If there is no audit event, no log is set.
            if (event != null) {
              details.setLatestLog(event);
              // For tasks owned by the health manager, the same event is also passed to the second
              // log setter.
              if (task.getOwnerTypeOrDefault() == TaskInfo.OwnerType.HEALTH_MANAGER) {
                details.setLatestHmLog(event);
              }
            }
          }
        }));
  }
}
