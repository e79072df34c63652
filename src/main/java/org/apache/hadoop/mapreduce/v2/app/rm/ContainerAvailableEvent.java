/*
 * Event carrying a YARN container together with the task attempt it concerns, tagged with an
 * RMContainerReuseRequestor.EventType; both values are fixed at construction and read back through
 * getters.
 */
package org.apache.hadoop.mapreduce.v2.app.rm;

import org.apache.hadoop.mapreduce.v2.api.records.TaskAttemptId;
import org.apache.hadoop.yarn.api.records.Container;
import org.apache.hadoop.yarn.event.AbstractEvent;

public class ContainerAvailableEvent extends AbstractEvent<RMContainerReuseRequestor.EventType> {

  private final TaskAttemptId taskAttemptId;
  private final Container container;

  /**
   * Neither argument is checked for null, so the getters return exactly what was passed here.
   */
  public ContainerAvailableEvent(RMContainerReuseRequestor.EventType eventType, TaskAttemptId taskAttemptId, Container container) {
    super(eventType);
    this.taskAttemptId = taskAttemptId;
    this.container = container;
  }

  public TaskAttemptId getTaskAttemptId() {
    return taskAttemptId;
  }

  public Container getContainer() {
    return container;
  }
}
