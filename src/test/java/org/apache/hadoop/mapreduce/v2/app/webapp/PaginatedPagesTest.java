/*
 * Starts one MRApp AM with 7 maps and a pagination threshold of 3, finishes maps 0 and 1, and then
 * fetches the tasks and attempts pages over HTTP. Each test reads which map numbers a page lists
 * and checks the header and link text. All tests share the AM built in setUp. One test also starts
 * a second AM with pagination off, to check that it lists every task.
 */
package org.apache.hadoop.mapreduce.v2.app.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.v2.api.records.JobState;
import org.apache.hadoop.mapreduce.v2.api.records.TaskState;
import org.apache.hadoop.mapreduce.v2.api.records.TaskType;
import org.apache.hadoop.mapreduce.v2.app.MRApp;
import org.apache.hadoop.mapreduce.v2.app.client.MRClientService;
import org.apache.hadoop.mapreduce.v2.app.job.Job;
import org.apache.hadoop.mapreduce.v2.app.job.Task;
import org.apache.hadoop.mapreduce.v2.app.job.event.TaskAttemptEvent;
import org.apache.hadoop.mapreduce.v2.app.job.event.TaskAttemptEventType;
import org.apache.hadoop.mapreduce.v2.util.MRBuilderUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tasks and attempts pages of a running AM (MRApp) with 7 maps, 2 of them done, and a
 * pagination threshold of 3.
 */
public class PaginatedPagesTest {

  private static MRApp app;
  private static String base;

  private static MRApp startApp(int maps, boolean pagination) throws Exception {
    // The flag is part of the name so that the paginated and unpaginated apps differ when both
    // run.
    MRApp mrApp = new MRApp(maps, 1, false, "PaginatedPagesTest" + pagination, true);
    Configuration conf = new Configuration();
    conf.setBoolean("yarn.app.mapreduce.am.pagination.enable", pagination);
    // With a threshold of 3, the pages the tests fetch hold at most 3 rows.
    conf.setInt("yarn.app.mapreduce.am.pagination.threshold", 3);
    Job job = mrApp.submit(conf);
    mrApp.waitForState(job, JobState.RUNNING);
    return mrApp;
  }

  private static String base(MRApp mrApp) {
    return "http://localhost:" + ((MRClientService) mrApp.getClientService()).getWebApp()
        .getListenerAddress().getPort() + "/mapreduce/";
  }

  @BeforeClass
  public static void setUp() throws Exception {
    app = startApp(7, true);
    // The app submits one job, so the first entry is it.
    Job job = app.getContext().getAllJobs().values().iterator().next();
    for (int i = 0; i < 2; i++) {
      Task task = job.getTask(MRBuilderUtils.newTaskId(job.getID(), i, TaskType.MAP));
      app.waitForState(task, TaskState.RUNNING);
      // Sends TA_DONE to the task's only attempt and waits for SUCCEEDED, leaving maps 0 and 1
      // done and maps 2 to 6 running.
      app.getContext().getEventHandler().handle(new TaskAttemptEvent(
          task.getAttempts().keySet().iterator().next(), TaskAttemptEventType.TA_DONE));
      app.waitForState(task, TaskState.SUCCEEDED);
    }
    // Two %s slots: the page name ("tasks" or "attempts"), then the trailing state and page
    // segments, such as "ALL/2".
    base = base(app) + "%s/" + job.getID() + "/m/%s";
  }

  @AfterClass
  public static void tearDown() {
    app.stop();
  }

  private static String get(String url) throws Exception {
    try (InputStream in = new URL(url).openStream()) {
      // "\\A" matches only at the start of input, so the whole response body comes back as one
      // token.
      return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }
  }

  /** The numbers of the maps (or map attempts) that the page lists. */
  private static List<Integer> rows(String page, String kind) {
    TreeSet<Integer> rows = new TreeSet<Integer>();
    // Picks the map number out of IDs such as task_0_0000_m_000003, giving 3; the set drops
    // repeats when an ID appears in both a link and its text.
    Matcher m = Pattern.compile(kind + "_0_0000_m_(\\d+)").matcher(page);
    while (m.find()) {
      rows.add(Integer.parseInt(m.group(1)));
    }
    // TreeSet order makes the list ascending, so assertions compare against sorted numbers.
    return Arrays.asList(rows.toArray(new Integer[0]));
  }

  @Test
  public void tasksPageShowsOnePageOfTasks() throws Exception {
    // Page 2 of 7 tasks in pages of 3 lists maps 3 to 5. Previous is 1, Next and Last are both 3,
    // and the Go link ends at "ALL/" so the script can append the typed number.
    String page = get(String.format(base, "tasks", "ALL/2"));
    assertEquals(Arrays.asList(3, 4, 5), rows(page, "task"));
    assertTrue(page.contains("Table contains tasks 4 to 6 out of 7"));
    String link = "href=\"/mapreduce/tasks/job_0_0000/m/ALL/";
    assertTrue(page.contains(link + "1\">First"));
    assertTrue(page.contains(link + "1\">Previous"));
    assertTrue(page.contains(link + "3\">Next"));
    assertTrue(page.contains(link + "3\">Last"));
    assertTrue(page.contains(link + "\">Go"));

    // Page 9 is clamped to the last page, which holds only map 6.
    assertEquals(Arrays.asList(6), rows(get(String.format(base, "tasks", "ALL/9")), "task"));
    // A page number that is not a number falls back to the first page.
    assertEquals(Arrays.asList(0, 1, 2),
        rows(get(String.format(base, "tasks", "ALL/x")), "task"));
    // With no page segment, the first page shows the 5 running maps 2 to 6 as 2, 3 and 4.
    page = get(String.format(base, "tasks", "RUNNING"));
    assertEquals(Arrays.asList(2, 3, 4), rows(page, "task"));
    assertTrue(page.contains("Table contains tasks 1 to 3 out of 5"));

    // The two completed maps fit within the threshold, and the page must carry no WARNING text.
    page = get(String.format(base, "tasks", "COMPLETED"));
    assertEquals(Arrays.asList(0, 1), rows(page, "task"));
    assertFalse(page.contains("WARNING"));

    // Uses a second AM so that pagination can be off; its 4 maps all appear, and finally stops it
    // even when an assertion fails.
    MRApp off = startApp(4, false);
    try {
      page = get(base(off) + "tasks/job_0_0000/m");
      assertEquals(Arrays.asList(0, 1, 2, 3), rows(page, "task"));
      assertFalse(page.contains("WARNING"));
    } finally {
      off.stop();
    }
  }

  @Test
  public void attemptsPageShowsOnePageOfAttemptsInTheState() throws Exception {
    // The 5 running attempts, in pages of 3, put attempts 5 and 6 on page 2.
    String page = get(String.format(base, "attempts", "RUNNING/2"));
    assertEquals(Arrays.asList(5, 6), rows(page, "attempt"));
    assertTrue(page.contains("Table contains attempts 4 to 5 out of 5"));
    assertTrue(page.contains("href=\"/mapreduce/attempts/job_0_0000/m/RUNNING/1\">First"));

    // Only the attempts of maps 0 and 1 succeeded, and the page must carry no WARNING text.
    page = get(String.format(base, "attempts", "SUCCESSFUL"));
    assertEquals(Arrays.asList(0, 1), rows(page, "attempt"));
    assertFalse(page.contains("WARNING"));
  }
}
