package org.apache.hadoop.mapreduce.v2.app;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.TaskAttemptID;
import org.apache.hadoop.mapreduce.security.token.JobTokenSecretManager;
import org.apache.hadoop.mapreduce.v2.api.records.JobId;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.yarn.api.records.ApplicationAttemptId;

/**
 * Stores and recovers the AM address and job-token data. The AM calls init, storeAMAddress and
 * storeTokenInfo; readers rebuild the address and a job token with getAMAddress and setTokenInfo.
 */
public interface AMWorkPreserve {

  /**
   * Initialize the object
   */
  public void init(Configuration conf, AppContext context) throws Exception;


  /**
   * Store AM address in a known place like yarn registry.
   */
  public void storeAMAddress(InetSocketAddress address,
      JobId jobId);

  /**
   * Store token info in a known place so that it can be
   * used to rebuild the job token.
   */
  public void storeTokenInfo(ApplicationAttemptId attemptId, String name,
      AppContext context, JobTokenSecretManager jobTokenSecretManager,
      Configuration currentConf) throws IOException;

  /**
   * Get the AM address that was stored earlier.
   */
  public InetSocketAddress getAMAddress(Configuration conf, String jobID,
      String user, String applicationId,
      ApplicationAttemptId appAttemptId) throws Exception;

  /**
   * Get the job token that was put in a place earlier.
   * @return the task owner holding the job token
   */
  public UserGroupInformation setTokenInfo(String currentJobId, String appID,
      InetSocketAddress addr, TaskAttemptID firstTaskId) throws Exception;

}
