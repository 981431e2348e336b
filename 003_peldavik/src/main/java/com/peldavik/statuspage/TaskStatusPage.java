/*
 * Holds registered tasks in a map keyed by task id. On each request it renders an optional details
 * section, then one heading and one escaped state block per task. Registration and snapshotting
 * share the object lock, so render works on a copy and never iterates the live map while register
 * runs.
 */
package com.peldavik.statuspage;

import com.google.common.html.HtmlEscapers;

import com.peldavik.maintenance.Task;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Lists the maintenance tasks the task manager started in this process, each with its current
 * state. A task registered again under the same id replaces the earlier entry.
 */
public class TaskStatusPage extends StatusModule {

  /**
   * Insertion-ordered. Registering an existing id again replaces the value but keeps the entry's
   * original position.
   */
  private final Map<String, Task> tasks = new LinkedHashMap<>();

  public synchronized void register(Task task) {
    tasks.put(task.getStatus().getTaskDescriptor().getTaskId(), task);
  }

  synchronized List<Task> getTasks() {
    // Copies under the lock so that callers can iterate outside it.
    return new ArrayList<>(tasks.values());
  }

  @Override
  public void render(String uri, HttpServletRequest request, HttpServletResponse response) {
    StringBuilder page = new StringBuilder();
    HtmlWriter.writeHeader(page, getTitle());
    // This is empty by default. A subclass in this package can override it to add sections above
    // the task list.
    appendDetails(page);
    page.append("<h2>Tasks</h2>\n");
    List<Task> current = getTasks();
    if (current.isEmpty()) {
      page.append("<i>No tasks.</i>\n");
    }
    for (Task task : current) {
      MAINTENANCEDATAMODEL$TaskState state = task.getStatus().getTaskState();
      page.append("<h3>").append(task.getStatus().getTaskDescriptor().getTaskId()).append("</h3>\n")
          .append("<pre>").append(HtmlEscapers.htmlEscaper().escape(String.valueOf(state))).append("</pre>\n");
    }
    HtmlWriter.writeFooter(page);
    HtmlWriter.writeHtml(response, page.toString());
  }

  /** Extra sections shown above the task list. */
  void appendDetails(StringBuilder page) {
  }

  @Override
  public String getTitle() {
    return "Maintenance Tasks";
  }

  @Override
  public String getPath() {
    return "/tasks";
  }

  @Override
  public boolean isPublic() {
    return false;
  }
}
