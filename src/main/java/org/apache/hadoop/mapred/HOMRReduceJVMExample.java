/*
 * Prints the reduce JVM size in MB that HOMRMapReduceChildJVM.helperOverrideJVMForReduce computes
 * for the settings given on the command line, first with the flag off and then with it on. After
 * both calls it prints the static fields of HOMRMapReduceChildJVM. Those fields are read only
 * after the flag-on call, so they show whatever the last call left there.
 */
package org.apache.hadoop.mapred;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Example: prints the reduce JVM size that HOMRMapReduceChildJVM gives for the job settings on
 * the command line (-D key=value, -conf file), with the flag off and on, and the figures it
 * leaves in its static fields. hadoop-env.sh, yarn-env.sh and slaves are read from the folder in
 * the hadoop.conf.dir (or hadoop.home.dir) system property.
 */
public class HOMRReduceJVMExample extends Configured implements Tool {

	/**
	 * Both calls get the same JobConf, so the two sizes differ only by the boolean flag.
	 */
	public int run(String[] args) {
		JobConf conf = new JobConf(getConf());
		System.out.println("flag off: " + HOMRMapReduceChildJVM.helperOverrideJVMForReduce(conf, false) + " MB");
		System.out.println("flag on: " + HOMRMapReduceChildJVM.helperOverrideJVMForReduce(conf, true) + " MB");
		// These are static fields shared by every caller, so they only mean something right after
		// a call to helperOverrideJVMForReduce.
		System.out.println("systemMemory: " + HOMRMapReduceChildJVM.systemMemory + " MB");
		System.out.println("heapPerMap: " + HOMRMapReduceChildJVM.heapPerMap + " MB");
		System.out.println("maxMapSlots: " + HOMRMapReduceChildJVM.maxMapSlots);
		System.out.println("maxReduceSlots: " + HOMRMapReduceChildJVM.maxReduceSlots);
		System.out.println("jniAllocateMemory: " + HOMRMapReduceChildJVM.jniAllocateMemory + " MB");
		System.out.println("overwriteByResource: " + HOMRMapReduceChildJVM.overwriteByResource);
		return 0;
	}

	public static void main(String[] args) throws Exception {
		// ToolRunner parses the generic options (-D key=value, -conf file) into the Configuration
		// before run sees the rest of args.
		ToolRunner.run(new Configuration(), new HOMRReduceJVMExample(), args);
	}
}
