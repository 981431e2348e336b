/*
 * Renders the copyworker status page from a list source. The first item of the source holds worker
 * counts, and each later item describes one running copy task. render reads the counts by
 * position, then prints either a no-tasks line or an eleven-column table with one row per task,
 * built through HtmlTables.tableRow.
 */
package com.peldavik.statuspage;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CopyworkerPage extends StatusModule {
  /**
   * Supplies the page's data on each render as a list of lists, in the shape described in render.
   */
  private ListSource tasks;

  public CopyworkerPage(ListSource tasks) {
    this.tasks = tasks;
  }

  @Override
  public String getTitle() {
    return "Copyworker";
  }

  @Override
  public String getPath() {
    return "/copyworker";
  }

  @Override
  public boolean isPublic() {
    return false;
  }

    @Override
    public void render(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        StringBuilder page = new StringBuilder();

        HtmlWriter.writeHeader(page, "Copyworker");
        List list = tasks.getItems();
        // The assert runs only when assertions are enabled; without them, an empty list fails at
        // get(0) with an IndexOutOfBoundsException.
        assert list.size() >= 1;
        // Item 0 must be a list of at least three counts: short-task workers, long-task workers
        // and jni clients, read at index 0, 1 and 2.
        List counts = (List) list.get(0);
        page.append("<p>Active short task copyworkers: ");
        page.append(counts.get(0));
        page.append("<p>Active long task copyworkers: ");
        page.append(counts.get(1));
        page.append("<br>Active copyworker jni clients: ");
        page.append(counts.get(2));
        page.append("</p><br>\n");

        // A list holding only the counts item means no tasks. For example, a list of size 3 gives
        // two table rows, from items 1 and 2.
        if (list.size() <= 1) {
            page.append("No tasks running.");
        } else {
            page.append("<table class=\"mainTable\"><tr>\n");
            page.append("<th>job-id</th>\n");
            page.append("<th>source-registries</th>\n");
            page.append("<th>source-volumeUuid</th>\n");
            page.append("<th>source-fileId</th>\n");
            page.append("<th>target-registries</th>\n");
            page.append("<th>target-volumeUuid</th>\n");
            page.append("<th>target-fileId</th>\n");
            page.append("<th>offset</th>\n");
            page.append("<th>length</th>\n");
            page.append("<th>status</th>\n");
            page.append("<th>bytes-copied</th></tr>\n");
            for (int i = 1; i < list.size(); i++) {
                List task = (List) list.get(i);
                // Each task list is passed with the column count 11, which matches the eleven
                // header cells above.
                page.append(HtmlTables.tableRow(task, 11));
            }
            page.append("</table><br><br>\n");
        }

        HtmlWriter.writeFooter(page);
        HtmlWriter.writeHtml(response, page.toString());
    }
}
