/*
 * Renders one job's task-attempt table with optional paging. doPagination collects the attempts of
 * the requested task type whose state matches the requested attempt state and sorts them by
 * attempt ID. Once their count reaches the threshold, it builds a PaginationHandler and writes a
 * warning header and First/Previous/Next/Last/Go links. getTaskAttempts then gives the table
 * either the handler's slice of that sorted set or the parent's full list, so doPagination must
 * run first for the paged branch to find the set and handler it fills in.
 */
package org.apache.hadoop.mapreduce.v2.app.webapp;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.v2.api.records.TaskAttemptId;
import org.apache.hadoop.mapreduce.v2.api.records.TaskType;
import org.apache.hadoop.mapreduce.v2.app.job.Task;
import org.apache.hadoop.mapreduce.v2.app.job.TaskAttempt;
import org.apache.hadoop.mapreduce.v2.util.MRApps;
import org.apache.hadoop.yarn.webapp.PaginationHandler;
import org.apache.hadoop.yarn.webapp.View;
import org.apache.hadoop.yarn.webapp.view.HtmlBlock;

public class AMAttemptsPaginationBlock extends AttemptsPage.FewAttemptsBlock {

  private boolean paginationEnabled;
  private int paginationThreshold;
  private Configuration conf;
  private SortedSet<TaskAttempt> taskAttempts;
  private int totalAttemptsCount = 0;
  private PaginationHandler<TaskAttempt> pagination;

  @Inject
  AMAttemptsPaginationBlock(App ctx, Configuration conf, View.ViewContext viewCtx) {
    super(ctx, conf, viewCtx);
    this.conf = conf;
    // Both keys are read once in the constructor, and paging stays off unless the enable key is
    // true.
    this.paginationEnabled =
        conf.getBoolean("yarn.app.mapreduce.am.pagination.enable",
            false);
    this.paginationThreshold =
        conf.getInt("yarn.app.mapreduce.am.pagination.threshold",
            1000);

    // A zero or negative configured threshold is replaced by 1000, the same value used when the
    // key is absent.
    if (paginationThreshold <= 0) {
      this.paginationThreshold = 1000;
    }
  }

  @Override
  protected void doPagination(HtmlBlock.Block html) {
    if (!paginationEnabled) {
      return;
    }
    List<TaskAttempt> fewTaskAttempts = new ArrayList<>();
    String taskTypeStr = $("task.type");
    TaskType taskType = MRApps.taskType(taskTypeStr);
    String attemptStateStr = $("attempt.state");
    MRApps.TaskAttemptStateUI neededState = MRApps.taskAttemptState(attemptStateStr);
    // Every task of the requested type is scanned, and an attempt is kept only when the requested
    // UI state accepts its current state.
    for (Task task : super.app.getJob().getTasks(taskType).values()) {
      Map<TaskAttemptId, TaskAttempt> attempts = task.getAttempts();
      for (TaskAttempt attempt : attempts.values()) {
        if (neededState.correspondsTo(attempt.getState())) {
          fewTaskAttempts.add(attempt);
        }
      }
    }
    // Ordering by attempt ID gives pages a stable order between requests; the comparator is also
    // the set's equality, so attempts sharing an ID would collapse into one entry.
    taskAttempts = new TreeSet<TaskAttempt>(new Comparator<TaskAttempt>() {

      @Override
      public int compare(TaskAttempt o1, TaskAttempt o2) {
        return o1.getID().compareTo(o2.getID());
      }

    });

    taskAttempts.addAll(fewTaskAttempts);
    totalAttemptsCount = taskAttempts.size();
    // With the default 1000, 999 matching attempts render in full while 1000 or more switch to the
    // handler, which receives the same threshold as its first argument.
    if (totalAttemptsCount < paginationThreshold) {
      return;
    }
    String taskPageNumber = $("page.number");
    pagination = new PaginationHandler<TaskAttempt>(paginationThreshold,
        totalAttemptsCount, taskPageNumber);
    html.h2(pagination
        .setHeader("WARNING!  TaskAttempt pagination is enabled for this page.  The table below does not contain all the attempts for the job. Table contains attempts "));

    // Every navigation link embeds the job ID, so the links are left out when the job or its ID is
    // missing, even though the warning header has already been written.
    if (super.app.getJob() == null || super.app.getJob().getID() == null) {
      return;
    }
    script(html, attemptStateStr, taskTypeStr);
  }

  /**
   * Builds one paragraph of links back to the attempts page that keep the current task type and
   * attempt state and differ only in page number: page 1, the handler's previous, next and last
   * pages, and a Go link with an empty page part beside the jump_to input, followed by the
   * handler's script.
   */
  private void script(HtmlBlock.Block html, String attemptStateStr, String type) {
    final String pageType = "attempts";
    html
        .p()
        .__("Jump to attempts: ")
        .a(
            url(pageType, app.getJob().getID().toString(), type,
                attemptStateStr, Integer.toString(1)), "First")
        .__("")
        .a(
            url(pageType, app.getJob().getID().toString(), type,
                attemptStateStr, Integer.toString(pagination.prevPage())),
            "Previous")
        .__("")
        .a(
            url(pageType, app.getJob().getID().toString(), type,
                attemptStateStr, Integer.toString(pagination.nextPage())),
            "Next")
        .__("")
        .a(
            url(pageType, app.getJob().getID().toString(), type,
                attemptStateStr, Integer.toString(pagination.getMaxPage())),
            "Last")
        .__("").input(("jump_to"))
        .$style(pagination.getPageStyle()).__()
        .a("goto", url(pageType, app.getJob().getID().toString(), type,
            attemptStateStr, ""), "Go").__("")
        .script().__(pagination.getScript()).__().__("").__();
  }

  @Override
  protected Collection<TaskAttempt> getTaskAttempts() {

    // Repeats doPagination's test, so the slice is used exactly when the handler was created;
    // otherwise the parent supplies the attempts.
    if (paginationEnabled && totalAttemptsCount >= paginationThreshold) {
      return pagination.getSubList(taskAttempts);
    }
    return super.getTaskAttempts();
  }

}
