/*
 * Builds a GWT panel that shows one task: its id and priority, timing text, the latest audit log
 * entry, a Health Manager message, scheduling reasons, the root task's details entry and a subtask
 * summary with one details entry per problematic subtask. The constructor builds every widget once
 * through createDetails, and the public setters later fill them, so the widget must be fully
 * constructed before any setter runs. Navigation requests from the audit log cell, the root entry
 * and each subtask entry are all forwarded into goToTargetObservable, so an observer added through
 * addGoToTargetObserver receives all of them. subTaskDetailsMap links subtask ids to the entries
 * createSubTaskDetails creates, which lets setSubTasksSummary hand each one its data after all are
 * added.
 */
package com.peldavik.ui.webconsole.client.ui.tasks;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SimpleHtmlSanitizer;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.UserPrivileges.AccessType;
import com.peldavik.ui.webconsole.client.UserPrivileges.UiFeature;
import com.peldavik.ui.webconsole.client.data.ExternalStorageResolver;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.details.DetailsCell;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.LatestAuditLogCell;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver.Target;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.events.AuditEvent;
import com.peldavik.ui.webconsole.shared.events.AuditEvent.SubjectType;
import com.peldavik.ui.webconsole.shared.tasks.SubTaskInformation;
import com.peldavik.ui.webconsole.shared.tasks.SubTasksSummary;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo.OwnerType;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo.SchedulingReason;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo.TaskState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TaskDetails extends Composite {
    /**
     * GWT.create produces a generated implementation of WidgetMessages that returns the default or
     * alternate texts; the static instance is shared by every TaskDetails.
     */
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    private static final Resourses RES = GWT.create(Resourses.class);
    private static final Resourses.Css CSS = RES.css();
    /**
     * Passed as the width to both the latest audit log cell and the Health Manager cell, so the
     * two cells in the right column of the grid have the same width.
     */
    private static final int COMMENT_CELL_WIDTH = 579;
    
    static {
        // Inserts the stylesheet into the page once, when the class loads; without this call the
        // class names from CSS would match no rules.
        CSS.ensureInjected();
    }
    
    public interface WidgetMessages extends Messages {
        
        @DefaultMessage("Task")
        @Description("Task info title")
        String taskInfoTitle();
        
        @DefaultMessage("Subtask {0} ({1})")
        @Description("Execution problem message")
        String subTaskEntryHeader(String taskId,String state);

        @DefaultMessage("Subtasks")
        @Description("Message")
        String subTaskSummary();
        
        /**
         * The returned text ends in two non-breaking spaces and is later followed by the joined
         * state parts, so the whole summary is markup for setHTML.
         */
        @AlternateMessage({
            "=1", "Total: 1 subtask, which&nbsp&nbsp"
        })
        @DefaultMessage("Total: {0} subtasks of which&nbsp&nbsp")
        @Description("Subtask summary message")
        String stateOfSubtasks(@PluralCount int c);
        
        /**
         * Each "=-1" form in this and the following state messages leaves out the number; only the
         * -1 that setSubTasksSummary passes for a single subtask selects it.
         */
        @AlternateMessage({
            "=1", "{0} is finished {1}", "=-1", "is finished {1}"
        })
        @DefaultMessage("{0} were finished {1}")
        @Description("Subtask summary message")
        String finishedSubtasks(@PluralCount int count, String outcome);

        @AlternateMessage({
            "=1", "{0} is scheduled", "=-1", "is scheduled"
        })
        @DefaultMessage("{0} were scheduled")
        @Description("Subtask summary message")
        String scheduledSubtasks(@PluralCount int count);
        
        @AlternateMessage({
            "=1", "{0} is queued", "=-1", "is queued"
        })
        @DefaultMessage("{0} were queued")
        @Description("Subtask summary message")
        String queuedSubtasks(@PluralCount int count);

        @AlternateMessage({
            "=1", "{0} is running", "=-1", "is running"
        })
        @DefaultMessage("{0} are running")
        @Description("Subtask summary message")
        String runningSubtasks(@PluralCount int count);

        @AlternateMessage({
            "=1", "{0} is cancelled", "=-1", "is cancelled"
        })
        @DefaultMessage("{0} were cancelled")
        @Description("Subtask summary message")
        String cancelledSubtasks(@PluralCount int count);
        
        @AlternateMessage({
            "=1", "{0} is cancelling", "=-1", "is cancelling"
        })
        @DefaultMessage("{0} are cancelling")
        @Description("Subtask summary message")
        String cancellingSubtasks(@PluralCount int count);

        @AlternateMessage({
            "=1", "{0} has failed", "=-1", "has failed"
        })
        @DefaultMessage("{0} failed")
        @Description("Subtask summary message")
        String failedCounterSubtasks(@PluralCount int count);
        
        /**
         * The "=-1" form reads "This task shows potential problems" and is used when the task has
         * one subtask, so it refers to that subtask.
         */
        @AlternateMessage({
            "=1", "1 task shows potential problems", "=-1", "This task shows potential problems"
        })
        @Description("Subtask summary message")
        @DefaultMessage("{0} tasks show potential problems")
        String problematicCounterSubtasks(@PluralCount int count);

        @DefaultMessage("Following subtasks show problems:")
        @Description("Subtask summary message")
        String followingSubtaskProblems();

        @DefaultMessage("This task has no subtasks")
        @Description("Subtask message")
        String noSubtasks();
        
        @DefaultMessage("Latest scheduling decision")
        @Description("Task message")
        String schedulingDecisionReason();
        
        @DefaultMessage("Health Manager policy message")
        @Description("Task message")
        String latestHmLogEvent();

        /**
         * These three time texts contain <br> and are set with setHTML; the submission time {1} is
         * shown first although it is the second argument.
         */
        @DefaultMessage("Task created at {1}<br>" +
                "Elapsed time in state \"Running\": {0}<br>" +
                "Current execution started at {2} ({3})")
        @Description("Label")
        String runningTimeInfo(String totalRuntime, String submissionTime, String beginTime, String timeGone);

        @DefaultMessage("Task created at {1}<br>" +
                "Elapsed time in state \"Running\": {0}<br>" +
                "Task is waiting to be executed...")
        @Description("Label")
        String queuedTimeInfo(String totalRuntime, String submissionTime);

        @DefaultMessage("Task created at {1}<br>" +
                "Total time spent in state \"Running\": {0}<br>" +
                "Latest run ran from {2} to {3}")
        @Description("Label")
        String finishedTimeInfo(String totalRuntime, String submissionTime, String beginTime,
                String endTime);
    }
    
    /**
     * ClientBundle whose css() loads css/TaskDetails.css at compile time; the Css methods return
     * the class names defined there.
     */
    public interface Resourses extends ClientBundle{
        interface Css extends CssResource{
            /**
             * @return style for the container that houses the subtask details
             */
            String stuckOperationsContainer();
            /**
             * @return title style for container
             */
            String internalContainerTitle();
            /**
             * @return style for container
             */
            String internalContainer();
            /**
             * @return style for container
             */
            String problematicSubtasksContainer();
            /**
             * @return style for subtask details entry
             */
            String subTaskEntry();
        }
        
        @Source("css/TaskDetails.css")
        Css css();
    }
    
    /**
     * Single outlet for navigation: every child that can request navigation forwards its Target
     * here, and registered observers receive it.
     */
    private Observable<Target> goToTargetObservable = Observable.createObservable();
    /**
     * Keyed by subtask id and rebuilt on each non-empty summary; for duplicate ids put keeps only
     * the last entry, so the earlier entries with that id receive no data.
     */
    private final Map<String, TaskDetailsEntry>subTaskDetailsMap;
    private UserPrivileges userPrivileges ;
    private TenantResolver tenantResolver;
    private VolumeResolver volumeResolver; 
    private ExternalStorageResolver externalStorageResolver;
    
//Widgets:
    private FlowPanel taskDetails;
    /**
     * These widgets are created in createDetails and reused across calls; the setters only change
     * their content and visibility.
     */
    private HTML generalInfoLabel;
    private LatestAuditLogCell latestLogEvent;
    private DetailsCell latestHmLogEventCell;
    private HTML latestHmLogEvent;
    private FlowPanel subTasksContainer;
    private TaskDetailsEntry rootTaskDetailsEntry;
    private HTML timeInfoLabel;
    private Label schedulingDecisionsReasonLabel;
    private DetailsCell latestSchedulingDecisionReasonCell;
    
    /**
     * The resolvers and privileges are stored before createDetails, because it passes them to
     * LatestAuditLogCell and TaskDetailsEntry; assigning them afterwards would hand those children
     * null.
     */
    public TaskDetails( TenantResolver aTenantResolver,
            VolumeResolver aVolumeResolver, ExternalStorageResolver aExternalStorageResolver,
            UserPrivileges aUserPrivileges) {
        tenantResolver = aTenantResolver;
        volumeResolver = aVolumeResolver;
        externalStorageResolver = aExternalStorageResolver;
        userPrivileges = aUserPrivileges;
        subTaskDetailsMap = Maps.newHashMap();
        
        FlowPanel container = new FlowPanel();
        container.add(createDetails());
        initWidget(container);
        
        // Runs after createDetails because latestLogEvent is only assigned there; visibility
        // follows hasAccessToFeature for LATEST_AUDIT_LOG with FULL and READONLY.
        latestLogEvent.setVisible(userPrivileges.hasAccessToFeature(UiFeature.LATEST_AUDIT_LOG, 
                AccessType.FULL, AccessType.READONLY));
    }
    
    /**
     * The returned registration lets the caller remove the observer again.
     */
    public HandlerRegistration addGoToTargetObserver(Observer<Target> observer) {
        return goToTargetObservable.registerObserver(observer);
    }

    
    /**
     * Fills the header, timing, log title, Health Manager and scheduling cells from one TaskInfo
     * and passes it to the root entry; the priority is shown only when it is set and the state is
     * RUNNING, QUEUED, SCHEDULED or FINISHED, as its enum name passed through
     * Tools.replaceUnderscoresBySpace and lowercased.
     */
    public void setRootTaskData(TaskInfo taskInfo) {
        if(taskInfo.getTaskPriority() != null && (taskInfo.getTaskState() == TaskState.RUNNING
                || taskInfo.getTaskState() == TaskState.QUEUED
                || taskInfo.getTaskState() == TaskState.SCHEDULED
                || taskInfo.getTaskState() == TaskState.FINISHED)) {
            generalInfoLabel.setHTML(taskInfo.getTaskId() + "&nbsp&nbsp&nbsp&nbsp&nbsp " + 
              "(priority: " + Tools.replaceUnderscoresBySpace(taskInfo.getTaskPriority().name()).toLowerCase()+")" );
        } else {
            generalInfoLabel.setHTML(taskInfo.getTaskId());
        }
        
        // The end timestamp is not read here because only the terminal states below use it.
        final long total = taskInfo.getTotalRuntimeMs();
        final long begin = taskInfo.getBeginTimestampMs();
        final long submission = taskInfo.getSubmissionTimestampMs();
        
        // A null state makes this switch throw a NullPointerException; a state not listed leaves
        // timeInfoLabel with the text from the previous call.
        switch (taskInfo.getTaskState()) {
        case QUEUED:
        case SCHEDULED:
            timeInfoLabel.setHTML(MESSAGES.queuedTimeInfo(Tools.formatMilliseconds(total), 
                    Tools.formatToDateMedium(submission)));
            
            break;
        case FAILED:
        case CANCELED:
        case FINISHED:
            timeInfoLabel.setHTML(MESSAGES.finishedTimeInfo(
                    Tools.formatMilliseconds(total), Tools.formatToDateMedium(submission),
                    Tools.formatToDateMedium(begin), 
                    Tools.formatToDateMedium(taskInfo.getEndTimestampMs())));
            break;
        case CANCELING :
        case RUNNING:
            // CANCELING is shown like RUNNING, with the time passed since the current execution
            // began.
            timeInfoLabel.setHTML(MESSAGES.runningTimeInfo(Tools.formatMilliseconds(total), 
                    Tools.formatToDateMedium(submission),
                    Tools.formatToDateMedium(begin),
                    Tools.evaluateTimestampForTimeGone(begin)));
            break;
        default : 
            break;
        }

        // Only the title of the audit log cell is set here; its text comes later through
        // setLatestLog.
        latestLogEvent.setLatestLogEventTitleHtml(SubjectType.TASK, taskInfo.getTaskId());
        
        // The cell is shown only for tasks owned by the Health Manager; its text is set separately
        // by setLatestHmLog.
        latestHmLogEventCell.setVisible(taskInfo.getOwnerTypeOrDefault() == OwnerType.HEALTH_MANAGER);
        
        List<SchedulingReason> schedulingReasons = taskInfo.getSchedulingReasons();
        // The reasons cell appears only for SCHEDULED or QUEUED tasks that have at least one
        // reason, yet the label text below is updated in every state.
        latestSchedulingDecisionReasonCell.setVisible((taskInfo.getTaskState() == TaskState.SCHEDULED
                || taskInfo.getTaskState() == TaskState.QUEUED) 
                && schedulingReasons != null && !schedulingReasons.isEmpty());
        // Reasons are joined with "; ", so two reasons A and B give "A; B"; the separator is added
        // only once the string is non-empty, so a first reason that converts to an empty string
        // gets no leading separator.
        String reasonString = "";
        if (schedulingReasons != null) {
            for(SchedulingReason reason : schedulingReasons) {
                if(!reasonString.isEmpty()) {
                    reasonString = reasonString.concat("; ");
                }
                reasonString = reasonString.concat(TaskUtils.convertSchedulingReasonToHumanReadable(reason));
            }
        }
        schedulingDecisionsReasonLabel.setText(reasonString);
        
        // The root entry is updated last, after this widget's own cells.
        rootTaskDetailsEntry.setData(taskInfo);
    }
    
    /**
     * An empty or missing comment is replaced by a placeholder from
     * Tools.getNonEmptyStringOrPlaceholder.
     */
    public void setLatestLog(AuditEvent event) {
        latestLogEvent.setLatestLogEvent(Tools.getNonEmptyStringOrPlaceholder(event.getComment()));
    }
    public void setLatestHmLog(AuditEvent event) {
        // The comment goes into markup through setHTML, so it is passed through
        // SimpleHtmlSanitizer first, which escapes everything except a small set of simple tags.
        latestHmLogEvent.setHTML(SimpleHtmlSanitizer.sanitizeHtml(
                Tools.getNonEmptyStringOrPlaceholder(event.getComment())));
    }

    /**
     * @param summary
     *            Contains the states of the sub tasks and the problematic sub tasks
     * 
     */
    public void setSubTasksSummary(SubTasksSummary summary) {
        // Everything from the previous summary is removed, so each call rebuilds the subtask
        // section from scratch.
        subTasksContainer.clear();
        List<SubTaskInformation> subTasksInfos = summary.getSubTaskInformations();
        // A null or empty list shows only the "no subtasks" text. The root entry still receives
        // this summary's problematic list, so nothing from an earlier task remains.
        if(subTasksInfos == null || subTasksInfos.isEmpty()) {
            rootTaskDetailsEntry.setProblematicSubtasks(summary.getProblematicTasks());
            HTML noSubTasksLabel = new HTML(MESSAGES.noSubtasks());
            noSubTasksLabel.addStyleName(CSS.internalContainer());
            noSubTasksLabel.addStyleName(APPStyle.getCss().label12_16_M());
            noSubTasksLabel.getElement().getStyle().setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Unit.PX);
            subTasksContainer.add(noSubTasksLabel);
        } else {
            // The layout is a title, a container holding the state summary line, and below it a
            // container for problematic subtasks that stays hidden until it is filled.
            Label summaryTitleLabel = new Label(MESSAGES.subTaskSummary());
            summaryTitleLabel.addStyleName(CSS.internalContainerTitle());
            summaryTitleLabel.addStyleName(APPStyle.getCss().label12_16_R_g());
            subTasksContainer.add(summaryTitleLabel);
            //Container
            FlowPanel container = new FlowPanel();
            container.addStyleName(CSS.internalContainer());
            subTasksContainer.add(container);
           //Summary of the subtask states:
            HTML generalSubTaskInfoLabel = new HTML();
            generalSubTaskInfoLabel.addStyleName(APPStyle.getCss().label12_16_M());
            container.add(generalSubTaskInfoLabel);
            FlowPanel problematicSubTasksContainer = new FlowPanel();
            problematicSubTasksContainer.setVisible(false);
            problematicSubTasksContainer.addStyleName(CSS.problematicSubtasksContainer());
            subTasksContainer.add(problematicSubTasksContainer);
           //Count subtasks per state:
            int numSubTasks = subTasksInfos.size(),
                   numScheduled = 0, numQueued = 0, numRunning = 0,
                   numCancelled = 0, numCancelling = 0, numFailed = 0, numFinished = 0,
                   numProblematic = 0;
            
            for(SubTaskInformation subTaskInfo : subTasksInfos) {
                if(subTaskInfo.getState() == TaskState.RUNNING) {
                    numRunning++;
                }
                if(subTaskInfo.getState() == TaskState.SCHEDULED) {
                    numScheduled++;
                }
                if(subTaskInfo.getState() == TaskState.QUEUED) {
                    numQueued++;
                }
                if(subTaskInfo.getState() == TaskState.CANCELED) {
                    numCancelled++;
                }
                if(subTaskInfo.getState() == TaskState.CANCELING) {
                    numCancelling++;
                }
                if(subTaskInfo.getState() == TaskState.FAILED) {
                    numFailed++;
                }
                if(subTaskInfo.getState() == TaskState.FINISHED) {
                    numFinished++;
                }
                // Failed subtasks already appear in the failed count, so problems are counted only
                // for other states; for example, two failed subtasks with problems and one
                // finished subtask with problems give numProblematic = 1.
                if(subTaskInfo.hasProblems() && subTaskInfo.getState() != TaskState.FAILED) {
                    numProblematic++;
                }
            }
            //Set general subtasks info summary:
            List<String> subtaskMessagesList = new ArrayList<>();
            if(numQueued > 0) {
                // Passing -1 when the task has exactly one subtask selects the "=-1" form, which
                // leaves out the count. That yields "Total: 1 subtask, which&nbsp&nbspis queued"
                // rather than repeating "1". For more subtasks the real count selects "=1" or the
                // default form.
                subtaskMessagesList.add(MESSAGES.queuedSubtasks(numSubTasks == 1 ? -1 : numQueued));
            }
            if(numScheduled > 0) {
                subtaskMessagesList.add(MESSAGES.scheduledSubtasks(numSubTasks == 1 ? -1 : numScheduled));
            }
            if(numRunning > 0) {
                subtaskMessagesList.add(MESSAGES.runningSubtasks(numSubTasks == 1 ? -1 : numRunning));
            }
            if(numCancelled > 0) {
                subtaskMessagesList.add(MESSAGES.cancelledSubtasks(numSubTasks == 1 ? -1 : numCancelled));
            }
            if(numCancelling > 0) {
                subtaskMessagesList.add(MESSAGES.cancellingSubtasks(numSubTasks == 1 ? -1 : numCancelling));
            }
            if(numFinished > 0) {
                String outcome;
                if(numProblematic > 0) {
                    outcome = "";
                } else {
                    outcome = "successfully";
                }
                // With problematic subtasks the outcome argument is empty, and trim drops the
                // trailing space, e.g. "3 were finished " becomes "3 were finished".
                // "successfully" appears only when no non-failed subtask has problems.
                subtaskMessagesList.add(MESSAGES.finishedSubtasks(numSubTasks == 1 ? -1 : numFinished, outcome).trim());
            }
            if(numFailed > 0) {
                subtaskMessagesList.add(MESSAGES.failedCounterSubtasks(numSubTasks == 1 ? -1 : numFailed));
            }
            // Example: 3 subtasks, 2 running and 1 finished, none problematic, gives "Total: 3
            // subtasks of which&nbsp&nbsp2 are running,&nbsp&nbsp1 is finished successfully".
            // Parts follow the order queued, scheduled, running, cancelled, cancelling, finished,
            // failed.
            String generalInfo = MESSAGES.stateOfSubtasks(numSubTasks) 
                    + Joiner.on(",&nbsp&nbsp").join(subtaskMessagesList);
            // Appended as its own sentence, for example ".&nbsp&nbsp2 tasks show potential
            // problems" when two non-failed subtasks have problems out of several.
            if(numProblematic > 0) {
                generalInfo = generalInfo + ".&nbsp&nbsp" + MESSAGES.problematicCounterSubtasks(
                        numSubTasks == 1 ? -1 : numProblematic);
            }
            
            //set summary info about subtasks
            generalSubTaskInfoLabel.setHTML(generalInfo);
            
            problematicSubTasksContainer.clear();
            // Clearing before createSubTaskDetails runs drops the entries of the previous summary,
            // so ids left over from an earlier task are not looked up.
            subTaskDetailsMap.clear();
            List<TaskInfo> problematicSubTasks = summary.getProblematicTasks();
            // The root entry receives the problematic list, even when it is null or empty.
            rootTaskDetailsEntry.setProblematicSubtasks(problematicSubTasks);
            
            if(problematicSubTasks != null && !problematicSubTasks.isEmpty()) {
                problematicSubTasksContainer.setVisible(true);
                Label subTaskDetailsLabel = new Label(MESSAGES.followingSubtaskProblems());
                subTaskDetailsLabel.addStyleName(CSS.internalContainer());
                subTaskDetailsLabel.addStyleName(APPStyle.getCss().label12_16_R_g());
                subTaskDetailsLabel.getElement().getStyle().setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Unit.PX);
                problematicSubTasksContainer.add(subTaskDetailsLabel);
                // First every subtask container is created and added, which also registers its
                // entry in subTaskDetailsMap; the second loop then looks up each entry by id and
                // gives it its data.
                for(TaskInfo problematicSubTask : problematicSubTasks) {
                    problematicSubTasksContainer.add(createSubTaskDetails(problematicSubTask));
                }
                for(TaskInfo problematicSubTask : problematicSubTasks) {
                    TaskDetailsEntry entry = subTaskDetailsMap.get(problematicSubTask.getTaskId());
                    if (entry != null) {
                        entry.setData(problematicSubTask);
                    }
                }
            } else {
                problematicSubTasksContainer.setVisible(false);
                // Removes any inline height on this widget's element when there are no problematic
                // subtasks to show.
                getElement().getStyle().clearHeight();
            }
        }
    }
    
    /**
     * Builds one subtask block with a header of id and lowercased state name and a new
     * TaskDetailsEntry; the entry is stored by id in subTaskDetailsMap and filled later by the
     * caller.
     */
    private Widget createSubTaskDetails(TaskInfo subTask) {
        FlowPanel container = new FlowPanel();
        container.addStyleName(CSS.subTaskEntry());
        Label headerLabel = new Label(MESSAGES.subTaskEntryHeader(subTask.getTaskId(),
                subTask.getTaskState().name().toLowerCase()));
        headerLabel.addStyleName(APPStyle.getCss().label12_16_M());
        container.add(headerLabel);
        TaskDetailsEntry detailsEntry = new TaskDetailsEntry(tenantResolver,
                volumeResolver, externalStorageResolver, userPrivileges);
        // Forwards the entry's navigation requests to this widget's observers.
        detailsEntry.addGoToTargetObserver(new Observer<Target>() {
            @Override
            public void update(Target value) {
                goToTargetObservable.notifyObservers(value);
            }
        });
        subTaskDetailsMap.put(subTask.getTaskId(), detailsEntry);
        container.add(detailsEntry);
        return container;
    }
    
    /**
     * Creates all widgets and assigns the widget fields, so it must run before any setter. The
     * grid holds the task id at (0,0), timing at (1,0), the audit log at (0,1) and the Health
     * Manager cell at (1,1); the scheduling cell, root entry and subtask container follow below
     * the grid.
     */
    private Panel createDetails() {
        taskDetails = new FlowPanel();
        
        FlexTableExtended cellTable = new FlexTableExtended(0);
        taskDetails.add(cellTable);
        
        //Task ID
        generalInfoLabel = new HTML();
        cellTable.setWidget(0, 0, new DetailsCell(DetailsCell.CellStyle.PLAIN, 
                MESSAGES.taskInfoTitle(), generalInfoLabel, 500));
        // Top alignment keeps cells of different heights in one row starting at the same line.
        cellTable.getCellFormatter().setVerticalAlignment(0, 0, HasVerticalAlignment.ALIGN_TOP);
        //Timing info
        timeInfoLabel = new HTML();
        timeInfoLabel.addStyleName(CSS.internalContainer());
        timeInfoLabel.addStyleName(APPStyle.getCss().label12_16_M());
        timeInfoLabel.getElement().getStyle().setPaddingBottom(
                APPStyle.getCss().marginItemAndRightLabel(), Unit.PX);
        cellTable.setWidget(1, 0, timeInfoLabel);
        cellTable.getCellFormatter().setVerticalAlignment(1, 0, HasVerticalAlignment.ALIGN_TOP);

        //Latest log Entry
        latestLogEvent = new LatestAuditLogCell(userPrivileges, COMMENT_CELL_WIDTH, DetailsCell.CellStyle.PLAIN);
        latestLogEvent.addGoToTargetObserver(new Observer<Target>() {
            @Override
            public void update(Target value) {
                goToTargetObservable.notifyObservers(value);
            }
        });
        cellTable.setWidget(0, 1, latestLogEvent);
        cellTable.getCellFormatter().setVerticalAlignment(0, 1, HasVerticalAlignment.ALIGN_TOP);
        
        //Latest Health Manager log
        latestHmLogEvent = new HTML("\u2014");
        latestHmLogEventCell = new DetailsCell(DetailsCell.CellStyle.PLAIN, MESSAGES.latestHmLogEvent(), 
                latestHmLogEvent, COMMENT_CELL_WIDTH);
        cellTable.setWidget(1, 1, latestHmLogEventCell);
        cellTable.getCellFormatter().setVerticalAlignment(1, 1, HasVerticalAlignment.ALIGN_TOP);
        
        //Latest Scheduling decision
        schedulingDecisionsReasonLabel = new Label();
        latestSchedulingDecisionReasonCell = new DetailsCell(DetailsCell.CellStyle.PLAIN, 
                MESSAGES.schedulingDecisionReason(), schedulingDecisionsReasonLabel, 1139);
        // Starts hidden; setRootTaskData shows it only for scheduled or queued tasks with reasons.
        latestSchedulingDecisionReasonCell.setVisible(false);
        taskDetails.add(latestSchedulingDecisionReasonCell);
        //Root task data:
        rootTaskDetailsEntry = new TaskDetailsEntry(tenantResolver, volumeResolver,
                externalStorageResolver, userPrivileges);
        rootTaskDetailsEntry.addGoToTargetObserver(new Observer<Target>() {
            @Override
            public void update(Target value) {
                goToTargetObservable.notifyObservers(value);
            }
        });
        taskDetails.add(rootTaskDetailsEntry);
        //Subtasks
        subTasksContainer = new FlowPanel();
        // Holds everything setSubTasksSummary builds; the method clears it on each call.
        subTasksContainer.addStyleName(CSS.stuckOperationsContainer());
        taskDetails.add(subTasksContainer);
        return taskDetails;
    }
}
