/*
 * Renders one job's task table with optional paging. doPagination takes the job's tasks, of one
 * type when given, filters them by the requested task state and sorts them by task ID. Once their
 * count reaches the threshold, it creates a PaginationHandler and writes a warning header and
 * navigation links. getTasks then returns the handler's slice of the sorted set or the parent's
 * full list, relying on doPagination having run first to fill both fields.
 */
package org.apache.hadoop.mapreduce.v2.app.webapp;

import com.google.inject.Inject;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.v2.api.records.TaskId;
import org.apache.hadoop.mapreduce.v2.api.records.TaskType;
import org.apache.hadoop.mapreduce.v2.app.job.Task;
import org.apache.hadoop.mapreduce.v2.util.MRApps;
import org.apache.hadoop.yarn.webapp.PaginationHandler;
import org.apache.hadoop.yarn.webapp.view.HtmlBlock;

public class TasksPaginatedBlock extends TasksBlock {

  private boolean paginationEnabled;
  private int paginationThreshold;
  private Configuration conf;
  private int totalTasksCount = 0;
  private SortedSet<Task> tasks;
  private PaginationHandler<Task> pagination;

  @Inject
  TasksPaginatedBlock(App ctx, Configuration conf) {
    super(ctx);
    this.conf = conf;
    this.paginationEnabled =
        conf.getBoolean("yarn.app.mapreduce.am.pagination.enable",
            false);
    this.paginationThreshold =
        conf.getInt("yarn.app.mapreduce.am.pagination.threshold",
            1000);
    // A non-positive threshold falls back to 1000, matching the default for a missing key.
    if (paginationThreshold <= 0) {
      this.paginationThreshold = 1000;
    }
  }

  @Override
  protected void doPagination(HtmlBlock.Block html, TaskType type) {
    if (!paginationEnabled) {
      return;
    }
    String taskType = $("task.type");
    Map<TaskId, Task> taskMap = null;
    // A null type means all task types, so taskMap then holds every task of the job.
    if (type != null) {
      taskMap = app.getJob().getTasks(type);
    } else {
      taskMap = app.getJob().getTasks();
    }
    // Task ID order keeps pages stable between requests; because the comparator also serves as the
    // set's equality, tasks sharing an ID would merge.
    this.tasks = new TreeSet<Task>(new Comparator<Task>() {
      @Override
      public int compare(Task t1, Task t2) {
        return t1.getID().compareTo(t2.getID());
      }
    });
    String taskStateStr = $("task.state");
    // A missing or blank state counts as ALL. taskStateStr is rewritten so the navigation links
    // carry "ALL" rather than an empty value, and ALL in any letter case also skips filtering.
    if ((taskStateStr == null) || (taskStateStr.trim().equals(""))) {
      taskStateStr = "ALL";
      tasks.addAll(taskMap.values());
    } else {
      if (taskStateStr.equalsIgnoreCase("ALL")) {
        tasks.addAll(taskMap.values());
      } else {
        addTasks(taskMap, taskStateStr);
      }
    }
    totalTasksCount = tasks.size();
    // With the default 1000, 999 selected tasks render unpaged, while 1000 or more are handed to
    // the handler.
    if (totalTasksCount < paginationThreshold) {
      return;
    }

    String taskPageNumber = $("page.number");
    pagination =
        new PaginationHandler<Task>(paginationThreshold, totalTasksCount,
            taskPageNumber);

    html.h2(pagination.setHeader("WARNING!  Task pagination is enabled for this page.  The table below does not contain all the tasks for the job. Table contains tasks "));

    // The links below each embed the job ID, so they are skipped when the job or its ID is absent,
    // after the header is already written.
    if (super.app.getJob() == null || super.app.getJob().getID() == null) {
      return;

    }
    script(html, taskType, taskStateStr);
  }

  /**
   * Emits First, Previous, Next and Last links plus a Go link with an empty page part beside the
   * jump_to input. Each link targets the tasks page with the current type and state, and the
   * handler's script follows.
   */
  private void script(HtmlBlock.Block html, String taskType, String taskStateStr) {
    final String pageType = "tasks";
    html
        .p()
        .__("Jump to tasks: ")
        .a(
            url(pageType, app.getJob().getID().toString(), taskType,
                taskStateStr, Integer.toString(1)), "First")
        .__("")
        .a(
            url(pageType, app.getJob().getID().toString(), taskType,
                taskStateStr, Integer.toString(pagination.prevPage())),
            "Previous")
        .__("")
        .a(
            url(pageType, app.getJob().getID().toString(), taskType,
                taskStateStr, Integer.toString(pagination.nextPage())),
            "Next")
        .__("")
        .a(
            url(pageType, app.getJob().getID().toString(), taskType,
                taskStateStr, Integer.toString(pagination.getMaxPage())),
            "Last")
        .__("").input(("jump_to"))
        .$style(pagination.getPageStyle()).__()
        .a("goto", url(pageType, app.getJob().getID().toString(), taskType,
            taskStateStr, ""), "Go").__("")
        .script().__(pagination.getScript()).__().__("").__();
  }

  /**
   * The state name is parsed inside the loop, so an empty map never parses it, and a name that
   * fails to parse leaves the set without any task.
   */
  private void addTasks(Map<TaskId, Task> taskMap, String taskStateStr) {
    for (Task t : taskMap.values()) {
      MRApps.TaskStateUI stateUI = null;
      try {
        stateUI = MRApps.taskState(taskStateStr);
        if (!stateUI.correspondsTo(t.getState())) {
          continue;
        }

      } catch (IllegalArgumentException e) {
        // an unknown state name matches no task
        continue;
      }
      this.tasks.add(t);
    }
  }

  @Override
  protected Collection<Task> getTasks() {
    if (paginationEnabled) {
      // Same condition under which doPagination created the handler; disabled paging or a smaller
      // set falls back to the parent's tasks.
      if (tasks.size() >= paginationThreshold) {

        return pagination.getSubList(tasks);
      }
    }
    return super.getTasks();
  }

}
