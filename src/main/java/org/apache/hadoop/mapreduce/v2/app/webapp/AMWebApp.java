/*
 * Registers the application master's web services and maps each URL path to an AppController
 * action. Each path segment after the first becomes a named parameter that the page reads. The
 * tasks and attempts routes end in a page.number segment, so /tasks/JOB/m/ALL/2 asks for page 2 of
 * all map tasks.
 */
package org.apache.hadoop.mapreduce.v2.app.webapp;

import static org.apache.hadoop.yarn.util.StringHelper.pajoin;

import org.apache.hadoop.yarn.webapp.GenericExceptionHandler;
import org.apache.hadoop.yarn.webapp.WebApp;

/**
 * Application master webapp. The tasks and attempts routes take the page number as their last
 * path segment.
 */
public class AMWebApp extends WebApp implements AMParams {

  @Override
  public void setup() {
    // The JAXB resolver, the exception handler and AMWebServices serve the REST side, alongside
    // the HTML routes below.
    bind(JAXBContextResolver.class);
    bind(GenericExceptionHandler.class);
    bind(AMWebServices.class);
    route("/", AppController.class);
    route("/app", AppController.class);
    route(pajoin("/job", JOB_ID), AppController.class, "job");
    route(pajoin("/conf", JOB_ID), AppController.class, "conf");
    route(pajoin("/jobcounters", JOB_ID), AppController.class, "jobCounters");
    route(pajoin("/singlejobcounter", JOB_ID, COUNTER_GROUP, COUNTER_NAME),
        AppController.class, "singleJobCounter");
    // "page.number" is a literal parameter name rather than an AMParams constant. Leaving it out
    // of the URL gives an empty value, which the pagination code treats as page 1.
    route(pajoin("/tasks", JOB_ID, TASK_TYPE, TASK_STATE, "page.number"),
        AppController.class, "tasks");
    route(pajoin("/attempts", JOB_ID, TASK_TYPE, ATTEMPT_STATE, "page.number"),
        AppController.class, "attempts");
    route(pajoin("/task", TASK_ID), AppController.class, "task");
    route(pajoin("/taskcounters", TASK_ID), AppController.class, "taskCounters");
    route(pajoin("/singletaskcounter", TASK_ID, COUNTER_GROUP, COUNTER_NAME),
        AppController.class, "singleTaskCounter");
  }
}
