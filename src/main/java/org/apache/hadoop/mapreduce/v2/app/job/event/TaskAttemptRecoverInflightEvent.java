package org.apache.hadoop.mapreduce.v2.app.job.event;

import org.apache.hadoop.mapreduce.OutputCommitter;
import org.apache.hadoop.mapreduce.jobhistory.JobHistoryParser;
import org.apache.hadoop.mapreduce.v2.api.records.TaskAttemptId;
import org.apache.hadoop.mapreduce.v2.app.rm.ContainerAllocator;

/**
 * Recovery event for a task attempt that was in flight. It carries the prior attempt's history
 * record, the committer, the output-recovery flag and the container allocator.
 */
public class TaskAttemptRecoverInflightEvent extends TaskAttemptEvent {
  private OutputCommitter committer;
  private JobHistoryParser.TaskAttemptInfo taInfo;
  private boolean recoverAttemptOutput;
  private ContainerAllocator containerAllocator;

  /**
   * Create a new TaskAttemptEvent, which may be used to recover an
   * attempt and run it.
   * @param id task attempt ID
   * @param taInfo info about the previous attempt
   * @param committer the output committer for this job
   * @param recoverOutput whether or not recovery is enabled
   * @param containerAllocator the container allocator
   */
  public TaskAttemptRecoverInflightEvent(TaskAttemptId id,
      JobHistoryParser.TaskAttemptInfo taInfo, OutputCommitter committer,
      boolean recoverOutput, ContainerAllocator containerAllocator) {
    // The type is always TA_RECOVER_INFLIGHT. The fields are set only here and have no setters.
    super(id, TaskAttemptEventType.TA_RECOVER_INFLIGHT);
    this.taInfo = taInfo;
    this.committer = committer;
    this.recoverAttemptOutput = recoverOutput;
    this.containerAllocator = containerAllocator;
  }

  public JobHistoryParser.TaskAttemptInfo getTaskAttemptInfo() {
    return taInfo;
  }

  /**
   * @return the committer for the job
   */
  public OutputCommitter getCommitter() {
    return committer;
  }

  /**
   * Is output recovery enabled?
   * @return is output recovery enabled?
   */
  public boolean getRecoverOutput() {
    return recoverAttemptOutput;
  }

  public ContainerAllocator getContainerAllocator() {
    return containerAllocator;
  }
}
