/*
 * Streams completed map attempts to the hosts that ran them. taskSucceeded updates the job
 * counters and, for jobs with reducers, queues a "host attemptId" string on the static
 * completedMapList. The run loop waits on that list, takes entries in order and writes each
 * attempt ID over a socket to that host on mapreduce.am-nm.port, which defaults to 8989. Each new
 * connection first receives the job ID and reduce count. After numMapTasks IDs are sent, every
 * host gets "terminate" and its socket is closed.
 */
package org.apache.hadoop.mapreduce.v2.app.job.impl;

import java.io.PrintWriter;
import java.net.Socket;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.v2.api.records.JobId;
import org.apache.hadoop.mapreduce.v2.api.records.TaskAttemptId;
import org.apache.hadoop.mapreduce.v2.api.records.TaskAttemptState;
import org.apache.hadoop.mapreduce.v2.api.records.TaskType;
import org.apache.hadoop.mapreduce.v2.app.job.Task;
import org.apache.hadoop.util.StringUtils;

public class TalkToNMSender extends Thread {

	private Map<String, Socket> connections = new ConcurrentHashMap<String, Socket>();
	private Map<String, PrintWriter> writers = new ConcurrentHashMap<String, PrintWriter>();
	/**
	 * Records hosts in connection order so that shutdown can walk them.
	 */
	private List<String> hosts = Collections.synchronizedList(new LinkedList<String>());
	private Configuration conf;
	private int port;
	public static Log LOG = LogFactory.getLog(TalkToNMSender.class);
	/**
	 * Static, so every sender in the JVM shares one queue; producers and the consumer synchronize
	 * on the list itself for wait and notify.
	 */
	public static List<String> completedMapList = Collections.synchronizedList(new LinkedList<String>());
	private int numMapTasks;
	private int numReduceTasks;
	private JobId jobId;

	public TalkToNMSender (Configuration conf, JobId jobId, int numMapTasks, int numReduceTasks) {
		super();
		this.conf = conf;
		this.port = conf.getInt(
				"mapreduce.am-nm.port", 8989);
		this.jobId = jobId;
		this.numMapTasks = numMapTasks;
		this.numReduceTasks = numReduceTasks;
	}

	/**
	 * For a map in a job with reducers, queues "host attemptId" for the attempt that succeeded and
	 * wakes the sender thread.
	 */
	public static void taskSucceeded(JobImpl job, Task task) {
		if (task.getType() == TaskType.MAP) {
			job.succeededMapTaskCount++;
			if(job.numReduceTasks != 0) {
				String str = "";
				for (TaskAttemptId t : task.getAttempts().keySet()) {
					try {
						// Attempts that did not succeed are skipped; if several succeeded, the
						// last one iterated is reported.
						if (task.getAttempt(t).getState() != TaskAttemptState.SUCCEEDED) continue;
						str = task.getAttempt(t).getNodeId().getHost() + " " + t.toString();
					} catch (Exception e) {
						LOG.info("Exception to get entry in AM for a completed map " + e.getMessage());
					}
				}
				// An empty string means no succeeded attempt was found, so nothing is queued.
				if (!str.equals("")) {
					synchronized(completedMapList) {
						completedMapList.add(str);
						completedMapList.notify();
					}
				}
			}
		} else {
			job.succeededReduceTaskCount++;
		}
		JobImpl.metrics.completedTask(task);
	}

	@Override
	public void run() {
		try {
			Socket s;
			boolean allMapsSent=false;
			int mapCount=0;
			PrintWriter out;
			String inLine;
			while (!allMapsSent) {
				inLine = "";
				synchronized(completedMapList) {
					// Looping re-checks the list after any wakeup; wait releases the lock while
					// blocked.
					while (completedMapList.size() == 0) {
						completedMapList.wait();
					}
					inLine = completedMapList.remove(0);
				}
				
				if (!inLine.equals("")) {
					StringTokenizer str = new StringTokenizer(inLine, " ");
					String host = str.nextToken();
					// On first contact with a host, this opens an auto-flushing writer and sends
					// the header "jobId numReduceTasks" before any attempt ID.
					if (connections.get(host) == null) {
						hosts.add(host);
						s = new Socket(host, port);
						connections.put(host, s);
						out = new PrintWriter(s.getOutputStream(), true);
						writers.put(host, out);
						out.println(jobId.toString() + " " + numReduceTasks);
					} else {
						s = connections.get(host);
						out = writers.get(host);
					}

					// The second token of the queued string is the attempt ID.
					out.println(str.nextToken());
					mapCount++;
					// The loop ends only after exactly numMapTasks IDs have been sent across all
					// hosts.
					if (mapCount == numMapTasks ) {
						allMapsSent = true;
					}
				}
			}
			//close all the connections
			for (int i = 0; i < hosts.size(); i++) {
				s = connections.get(hosts.get(i));
				writers.get(hosts.get(i)).println("terminate");
				s.close();
			}
		} catch (Exception e) {
			// Any error, including an interrupt during wait, ends the thread and is only logged.
			LOG.info("Exception in TalkToNMSender while talking to NM " + StringUtils.stringifyException(e));
		}
	}
}
