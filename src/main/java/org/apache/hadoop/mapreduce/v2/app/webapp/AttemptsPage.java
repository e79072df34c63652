/*
 * The attempts page lists every attempt, across all tasks of the requested type, whose state
 * matches the requested attempt state. Its body is AMAttemptsPaginationBlock. FewAttemptsBlock
 * supplies the attempt selection and row links, plus an empty doPagination hook that runs before
 * the inherited table is rendered.
 */
package org.apache.hadoop.mapreduce.v2.app.webapp;

import static org.apache.hadoop.mapreduce.v2.app.webapp.AMParams.ATTEMPT_STATE;
import static org.apache.hadoop.mapreduce.v2.app.webapp.AMParams.TASK_TYPE;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.v2.api.records.TaskId;
import org.apache.hadoop.mapreduce.v2.app.job.Task;
import org.apache.hadoop.mapreduce.v2.app.job.TaskAttempt;
import org.apache.hadoop.mapreduce.v2.app.webapp.dao.TaskAttemptInfo;
import org.apache.hadoop.mapreduce.v2.util.MRApps;
import org.apache.hadoop.yarn.webapp.SubView;
import org.apache.hadoop.yarn.webapp.View;
import org.apache.hadoop.yarn.webapp.view.HtmlBlock;

import com.google.inject.Inject;

/**
 * The attempts of one task type in one attempt state, shown by AMAttemptsPaginationBlock.
 */
public class AttemptsPage extends TaskPage {
  /**
   * Reuses the TaskPage attempts table, but feeds it attempts from many tasks instead of one.
   */
  static class FewAttemptsBlock extends TaskPage.AttemptsBlock {
    @Inject
    FewAttemptsBlock(App ctx, Configuration conf, View.ViewContext viewCtx) {
      super(ctx, conf);
    }

    /**
     * Writes what goes before the attempts table; nothing by default.
     */
    protected void doPagination(HtmlBlock.Block html) {
    }

    @Override
    protected void render(Block html) {
      // Runs first so that anything the hook writes, such as page links, appears above the table.
      doPagination(html);
      super.render(html);
    }

    /**
     * Accepts every request, because this page is keyed by type and state rather than by a single
     * task ID.
     */
    @Override
    protected boolean isValidRequest() {
      return true;
    }

    @Override
    protected String getAttemptId(TaskId taskId, TaskAttemptInfo ta) {
      // The link goes to the owning task's page, with the attempt ID as its text.
      return "<a href='" + url("task", taskId.toString()) + "'>" + ta.getId() + "</a>";
    }

    @Override
    protected Collection<TaskAttempt> getTaskAttempts() {
      // Converts the URL state name into a UI state. Each attempt is matched through
      // correspondsTo, so one UI state can cover several internal attempt states.
      MRApps.TaskAttemptStateUI neededState = MRApps.taskAttemptState($(ATTEMPT_STATE));
      List<TaskAttempt> attempts = new ArrayList<TaskAttempt>();
      for (Task task : app.getJob().getTasks(MRApps.taskType($(TASK_TYPE))).values()) {
        for (TaskAttempt attempt : task.getAttempts().values()) {
          if (neededState.correspondsTo(attempt.getState())) {
            attempts.add(attempt);
          }
        }
      }
      return attempts;
    }
  }

  @Override
  protected Class<? extends SubView> content() {
    return AMAttemptsPaginationBlock.class;
  }
}
