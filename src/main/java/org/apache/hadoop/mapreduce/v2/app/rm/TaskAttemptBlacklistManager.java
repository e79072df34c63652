package org.apache.hadoop.mapreduce.v2.app.rm;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.mapreduce.v2.api.records.TaskAttemptId;
import org.apache.hadoop.thirdparty.com.google.common.annotations.VisibleForTesting;
import org.apache.hadoop.yarn.api.records.Container;

/**
 * Remembers, per task attempt, the hosts that attempt must not be placed on.
 */
public class TaskAttemptBlacklistManager {
  /**
   * The maps here are only added/removed once for a task, but there are many reads.
   * Use a concurrent hash map can help.
   */
  private Map<TaskAttemptId, Set<String>> taskAttemptToBlacklistedHosts;

  public TaskAttemptBlacklistManager () {
    taskAttemptToBlacklistedHosts = new ConcurrentHashMap<TaskAttemptId, Set<String>>();
  }

  /**
   * Only non-empty blacklists are stored, so an absent entry means the attempt has no blacklisted
   * hosts.
   */
  public void addToTaskAttemptBlacklist(ContainerRequestEvent event) {
    if (null != event.getBlacklistedNodes() &&
        event.getBlacklistedNodes().size() > 0) {
      taskAttemptToBlacklistedHosts
          .put(event.getAttemptID(), event.getBlacklistedNodes());
    }
  }

  /**
   *
   * @param tId TaskAttemptId
   * @param allocated Container obj for the host attempted. Assuming all events
   *                  are only at host level (not rack level).
   * @return true if blacklisted.
   */
  public boolean isNodeBlacklisted(TaskAttemptId tId, Container allocated) {
    // Matching is by host name only, so every container on a listed host is rejected whatever its
    // port.
    if (null == taskAttemptToBlacklistedHosts.get(tId)){
      return false;
    }
    String host = allocated.getNodeId().getHost();
    return taskAttemptToBlacklistedHosts.get(tId).contains(host);
  }

  public void removeFromTaskAttemptBlacklist(TaskAttemptId tId) {
    taskAttemptToBlacklistedHosts.remove(tId);
  }


  @VisibleForTesting
  public boolean checkIfAttemptRemovedFromMap(TaskAttemptId tId) {
   // Also true for attempts whose blacklist was empty and so never stored.
   return null == taskAttemptToBlacklistedHosts.get(tId);
  }
}
