/*
 * Starts an in-process AM through MRApp with the requested maps and reduces and pagination turned
 * on, then prints the map tasks page URL and blocks forever. It is used to view the paginated
 * pages by hand. The threshold argument sets the pagination threshold.
 */
package org.apache.hadoop.mapreduce.v2.app.webapp;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.v2.api.records.JobState;
import org.apache.hadoop.mapreduce.v2.app.MRApp;
import org.apache.hadoop.mapreduce.v2.app.client.MRClientService;
import org.apache.hadoop.mapreduce.v2.app.job.Job;

/**
 * Start: runs a job of the given number of maps and reduces in the real AM, with MRApp standing
 * in for the cluster, and serves the AM web app with task and attempt pagination on at the given
 * threshold until stopped. The tasks never finish.
 * Usage: PaginatedPagesStart MAPS REDUCES THRESHOLD
 */
public class PaginatedPagesStart {

  public static void main(String[] args) throws Exception {
    MRApp app = new MRApp(Integer.parseInt(args[0]), Integer.parseInt(args[1]), false,
        "PaginatedPagesStart", true);
    Configuration conf = new Configuration();
    conf.setBoolean("yarn.app.mapreduce.am.pagination.enable", true);
    conf.setInt("yarn.app.mapreduce.am.pagination.threshold", Integer.parseInt(args[2]));
    Job job = app.submit(conf);
    // Waiting for RUNNING ensures the tasks exist and the web app is listening before the URL is
    // printed.
    app.waitForState(job, JobState.RUNNING);
    // No state or page segment is given, so the page shows the first page of map tasks in the
    // default state.
    System.out.println("Tasks page: http://localhost:" + ((MRClientService) app
        .getClientService()).getWebApp().getListenerAddress().getPort()
        + "/mapreduce/tasks/" + job.getID() + "/m");
    // A thread joining itself never returns, so the AM keeps serving until the process is killed.
    Thread.currentThread().join();
  }
}
