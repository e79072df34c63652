/*
 * Builds a job's tasks table as an empty HTML table plus a JavaScript array, tasksTableData, that
 * holds one row per task. The rows come from getTasks, which filters the job's tasks by the
 * TASK_TYPE and TASK_STATE URL parameters. A subclass can override getTasks to return a subset and
 * doPagination to write page links first. Through @ImplementedBy, injection yields
 * TasksPaginatedBlock wherever TasksBlock is requested.
 */
package org.apache.hadoop.mapreduce.v2.app.webapp;

import static org.apache.hadoop.mapreduce.v2.app.webapp.AMParams.TASK_STATE;
import static org.apache.hadoop.mapreduce.v2.app.webapp.AMParams.TASK_TYPE;
import static org.apache.hadoop.yarn.webapp.view.JQueryUI.C_PROGRESSBAR;
import static org.apache.hadoop.yarn.webapp.view.JQueryUI.C_PROGRESSBAR_VALUE;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.hadoop.mapreduce.v2.api.records.TaskType;
import org.apache.hadoop.mapreduce.v2.app.job.Task;
import org.apache.hadoop.mapreduce.v2.app.webapp.dao.TaskInfo;
import org.apache.hadoop.mapreduce.v2.util.MRApps;
import org.apache.hadoop.util.StringUtils;
import org.apache.hadoop.yarn.webapp.view.HtmlBlock;

import com.google.inject.ImplementedBy;
import com.google.inject.Inject;

/**
 * The tasks table of a job. Subclasses may write a block before the table with doPagination and
 * choose its rows with getTasks. The tasks page gets TasksPaginatedBlock in its place.
 */
@ImplementedBy(TasksPaginatedBlock.class)
public class TasksBlock extends HtmlBlock {
  /**
   * The running AM's context; its job is null when the URL names no known job, and render checks
   * for that.
   */
  final App app;

  @Inject TasksBlock(App app) {
    this.app = app;
  }

  /**
   * Writes what goes before the tasks table; nothing by default.
   */
  protected void doPagination(HtmlBlock.Block html, TaskType type) {
  }

  /**
   * The requested task type, or null for every type.
   */
  private TaskType taskType() {
    String symbol = $(TASK_TYPE);
    // An empty parameter means the URL gave no type, so no type filter applies.
    return symbol.isEmpty() ? null : MRApps.taskType(symbol);
  }

  /**
   * The tasks of the requested type and state.
   */
  protected Collection<Task> getTasks() {
    TaskType type = taskType();
    // Trimmed so that a state with stray spaces still matches; an empty state and "ALL" in any
    // case both keep every state.
    String state = $(TASK_STATE).trim();
    List<Task> tasks = new ArrayList<Task>();
    for (Task task : app.getJob().getTasks().values()) {
      if (type != null && task.getType() != type) {
        continue;
      }
      // The state check runs per task, so an unknown state name throws once for each task. That
      // skips every task and yields an empty list, not an error page.
      if (!state.isEmpty() && !state.equalsIgnoreCase("ALL")) {
        try {
          if (!MRApps.taskState(state).correspondsTo(task.getState())) {
            continue;
          }
        } catch (IllegalArgumentException e) {
          continue; // an unknown state name matches no task
        }
      }
      tasks.add(task);
    }
    return tasks;
  }

  @Override protected void render(Block html) {
    // Without a job there are no tasks to list, so only the page title is written.
    if (app.getJob() == null) {
      html.h2($(TITLE));
      return;
    }
    // The hook gets the already-parsed type, so pagination links can be built without parsing it
    // again.
    doPagination(html, taskType());
    List<String> rows = new ArrayList<String>();
    for (Task task : getTasks()) {
      TaskInfo info = new TaskInfo(task);
      String tid = info.getId();
      // Two decimals, so a progress of 37.5 becomes "37.50", which is used both as a tooltip and
      // as the bar width in percent.
      String pct = StringUtils.format("%.2f", info.getProgress());
      // The status is free text placed inside a quoted JavaScript string that ends up as HTML. It
      // is escaped for HTML first and then for ECMAScript, so quotes and angle brackets cannot end
      // the string or open tags.
      rows.add("[\"<a href='" + url("task", tid) + "'>" + tid + "</a>\",\"<br title='" + pct
          + "'> <div class='" + C_PROGRESSBAR + "' title='" + pct + "%'> <div class='"
          + C_PROGRESSBAR_VALUE + "' style='width:" + pct + "%'> </div> </div>\",\""
          + StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(info.getStatus()))
          + "\",\"" + info.getState() + "\",\"" + info.getStartTime() + "\",\""
          + info.getFinishTime() + "\",\"" + info.getElapsedTime() + "\"]");
    }
    // The tbody is left empty; the rows exist only in tasksTableData.
    html.table("#tasks").thead().tr().th("Task").th("Progress").th("Status").th("State")
        .th("Start Time").th("Finish Time").th("Elapsed Time").__().__().tbody().__().__();
    // Joins the rows with ",\n", so an empty task list gives an empty array literal.
    html.script().$type("text/javascript")
        .__("var tasksTableData=[\n" + String.join(",\n", rows) + "\n]").__();
  }
}
