/*
 * Computes the memory, in megabytes, to give each reduce-task JVM. When the flag passed in is
 * false, the result is the larger of the configured reduce container memory and the scheduler's
 * minimum allocation. Otherwise it estimates the memory the node can spare from the output of free
 * -m, the daemon heap sizes grepped from hadoop-env.sh and yarn-env.sh, any RAM_DISK share and a
 * fixed reserve. It then subtracts map heaps and shuffle packet buffers and divides the rest among
 * reduce slots. Intermediate results are left in public static fields, so every call overwrites
 * them for all callers.
 */
package org.apache.hadoop.mapred;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.StringTokenizer;

import org.apache.hadoop.util.StringUtils;

public class HOMRMapReduceChildJVM {

	/**
	 * Node memory in MB left after the two daemon heaps, the RAM disk share and the 2000 MB
	 * reserve are subtracted.
	 */
	public static long systemMemory;

	public static long heapPerMap;

	/**
	 * Shuffle packet buffer memory in MB for all reduce slots across every line of the slaves
	 * file.
	 */
	public static long jniAllocateMemory;

	public static int maxReduceSlots;

	public static int maxMapSlots;

	/**
	 * Set when the map and reduce slot counts together exceed the number of minimum-size
	 * containers a node fits; map heaps are then left out of the reduce estimate.
	 */
	public static boolean overwriteByResource;
	
	public static long helperOverrideJVMForReduce(JobConf conf, boolean mapredIBEnabled){
		long overridedJVMForReduce = -1;
		
		if (mapredIBEnabled == false) {
			overridedJVMForReduce = Math.max(conf.getInt("mapreduce.reduce.memory.mb", 1024), 
					conf.getInt("yarn.scheduler.minimum-allocation-mb", 1024));
		} else {
			// -1 means the env file could not be read, so 1000 MB is assumed.
			int hadoopHeapSize = HOMRMapReduceChildJVM.getDaemonHeapSize("HADOOP_HEAPSIZE");
			if(hadoopHeapSize == -1)
				hadoopHeapSize = 1000;
			int yarnHeapSize = HOMRMapReduceChildJVM.getDaemonHeapSize("YARN_HEAPSIZE");
			if(yarnHeapSize == -1)
				yarnHeapSize = 1000;
			HOMRMapReduceChildJVM.systemMemory = HOMRMapReduceChildJVM.getSystemMemory();
			/*
			 * getSystemMemory() - hadoopDaemonSize - yarnDaemonSize - ramDiskUsage - 2000 MB reserve
			 */
			long ramDiskUsage = HOMRMapReduceChildJVM.getRamDiskUsage(conf);
			// Example: free reports 64000, both heaps are 1000 and there is no RAM disk, giving
			// 64000 - 4000 = 60000.
			systemMemory -= (hadoopHeapSize + yarnHeapSize + ramDiskUsage + 2000);

			heapPerMap = HOMRMapReduceChildJVM.getHeapPerMapTasks(conf);

			int numSlaves = GetSlaves();

			// Slots are bounded by both memory and vcores; with the defaults, min(8192/1024, 8/1)
			// = 8.
			maxReduceSlots = Math.min(
					conf.getInt("yarn.nodemanager.resource.memory-mb",
							8192)
							/ conf.getInt("mapreduce.reduce.memory.mb",
							1024),
					conf.getInt("yarn.nodemanager.resource.cpu-vcores",
							8)
							/ conf.getInt("mapreduce.reduce.cpu.vcores",
							1));

			maxMapSlots = Math.min(
					conf.getInt("yarn.nodemanager.resource.memory-mb",
							8192)
							/ conf.getInt("mapreduce.map.memory.mb",
							1024),
					conf.getInt("yarn.nodemanager.resource.cpu-vcores",
							8)
							/ conf.getInt("mapreduce.map.cpu.vcores",
							1));

			HOMRMapReduceChildJVM.overwriteByResource = false;
			
			// With the defaults, 8 + 8 = 16 exceeds 8192/1024 = 8, so both counts are capped at 8
			// and the flag is set.
			if (maxMapSlots + maxReduceSlots > conf.getInt(
					"yarn.nodemanager.resource.memory-mb",
					8192)
					/ conf.getInt("yarn.scheduler.minimum-allocation-mb",
					1024) ) {
					maxMapSlots = Math.min(
							maxMapSlots,
							conf.getInt(
									"yarn.nodemanager.resource.memory-mb",
									8192)
									/ conf.getInt("yarn.scheduler.minimum-allocation-mb",
									1024));
					maxReduceSlots = Math.min(
							maxReduceSlots,
							conf.getInt(
									"yarn.nodemanager.resource.memory-mb",
									8192)
									/ conf.getInt("yarn.scheduler.minimum-allocation-mb",
									1024));
					HOMRMapReduceChildJVM.overwriteByResource = true;
			}

			int packetSize = conf.getInt("mapred.shuffle.packet.size", 
					131072);
			// This equals (4 + 4·R·N)·P bytes; for R=8, N=4 and P=131072 it is 132·131072 =
			// 17301504 bytes, which becomes 16 MB after the integer division below.
			HOMRMapReduceChildJVM.jniAllocateMemory = (4 + 2L*maxReduceSlots*numSlaves) * packetSize + 2L * maxReduceSlots*numSlaves * packetSize;   
			HOMRMapReduceChildJVM.jniAllocateMemory = HOMRMapReduceChildJVM.jniAllocateMemory/(1024 * 1024);
			/** Increase to reduce memory
			 * reduceMemory = (systemMemory - mapMemory - jniAllocateMemory)/reduceSlot
			 * 				= (systemMemory - (maps)*maxMapSlots - jniAllocateMemory)/reduceSlots
			 */
			long reduceMemory;
			if(HOMRMapReduceChildJVM.overwriteByResource){
				// Continuing the example, (60000 - 16) / 8 = 7498 MB per reduce.
				reduceMemory = (long) (((double) systemMemory - jniAllocateMemory) / maxReduceSlots);
			}else{
				reduceMemory = (long) ((systemMemory - ((double) (maxMapSlots*heapPerMap) + jniAllocateMemory)) / maxReduceSlots);
			}

			// The estimate is never allowed below the configured reduce memory or the scheduler
			// minimum.
			overridedJVMForReduce = Math.max(reduceMemory,  
					Math.max(conf.getInt("mapreduce.reduce.memory.mb", 
							1024), 
							conf.getInt("yarn.scheduler.minimum-allocation-mb",
									1024)));

			int reduceHeapThreshold = 
					conf.getInt("mapreduce.rdma.reduce.heap.threshold", -1);		
			// A positive threshold replaces the computed value outright and skips the 200 to 4000
			// MB clamp.
			if(reduceHeapThreshold > 0){
				overridedJVMForReduce = reduceHeapThreshold;
			}
			else if(overridedJVMForReduce > 4000){
				// This is to make sure reduce memory is not too large. 
				overridedJVMForReduce = 4000;
			}
			else if(overridedJVMForReduce < 200){
				overridedJVMForReduce = 200;
			}
			
		}
		return overridedJVMForReduce;
	}

	public static String execCmd(String command) throws IOException {
		String s;
		// Runtime.exec splits the command on whitespace and runs it without a shell, so pipes and
		// quoting are not interpreted.
		Process p = Runtime.getRuntime().exec(command);
		@SuppressWarnings("resource")
		Scanner s2 = new Scanner(p.getInputStream()).useDelimiter("\\A");
		s = s2.hasNext() ? s2.next() : "";
		p.destroy();
		return s;
	}

	/**
	 * Get the system memory.
	 */
	public static long getSystemMemory() {
		String result = null;
		try {
			result = execCmd("free -m");
			// In free -m output the "Mem:" label splits into "Mem" followed by the total column,
			// which is returned; -1 comes back on no match or any error.
			StringTokenizer st = new StringTokenizer(result, ": \t\n\r\f");
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				if (token.equals("Mem") || token.indexOf("Mem") != -1) {
					return Long.parseLong(st.nextToken());
				}
			}
			return -1;
		} catch (Exception e) {
			return -1;
		}
	}

	public static int getDaemonHeapSize(String daemon){
		String result = null;
		String fileName = null;
		try {
			// The env file comes from hadoop.conf.dir when set and non-empty, and otherwise from
			// hadoop.home.dir/etc/hadoop.
			String hadoop_conf_dir = System.getProperty("hadoop.conf.dir");
			if(hadoop_conf_dir == null){
				if(daemon.equals("HADOOP_HEAPSIZE")){
					fileName = System.getProperty("hadoop.home.dir") + "/etc/hadoop/hadoop-env.sh";
				}else{
					fileName = System.getProperty("hadoop.home.dir") + "/etc/hadoop/yarn-env.sh";
				}
			}else if(!hadoop_conf_dir.equals("")) {
				if(daemon.equals("HADOOP_HEAPSIZE")){
					fileName = hadoop_conf_dir + "/hadoop-env.sh";
				}else{
					fileName = hadoop_conf_dir + "/yarn-env.sh";
				}
			}else{
				if(daemon.equals("HADOOP_HEAPSIZE")){
					fileName = System.getProperty("hadoop.home.dir") + "/etc/hadoop/hadoop-env.sh";
				}else{
					fileName = System.getProperty("hadoop.home.dir") + "/etc/hadoop/yarn-env.sh";
				}
			}
			String command = "grep " + daemon + " " + fileName;
			result = execCmd(command);
			int size = 1000;
			// Splitting on ':' and '=' turns "export HADOOP_HEAPSIZE=2048" into tokens ending in
			// HADOOP_HEAPSIZE and 2048, so 2048 is returned.
			StringTokenizer st = new StringTokenizer(result, ":= \t\n\r\f");
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				if (token.equals(daemon))
				{
					try {
						size = Integer.parseInt(st.nextToken());
						return size;
					} catch (NumberFormatException e) {
						// not a number, keep looking for another entry
					}
				}
			}

			// Reached when grep found no numeric value, in which case 1000 is returned.
			return size;
		} catch (Exception e) {
			return -1;
		}
	}

	public static long getHeapPerMapTasks(JobConf conf){
		String map_java_opts = conf.get("mapred.map.child.java.opts", "-Xmx200m") ;
		// The general child options are used only when the map-specific value is absent or equals
		// the default.
		if(map_java_opts.equals("-Xmx200m"))
			map_java_opts = conf.get("mapred.child.java.opts", "-Xmx200m");

		try{
			if(map_java_opts.equals(""))
				return 200;

			List<Character> charList = new ArrayList<Character>();
			int i;
			// Collects the digits after -Xmx up to the unit letter: "-Xmx512m" gives 512 and
			// "-Xmx2g" gives 2·1024 = 2048; any parse failure yields 200.
			for(i=map_java_opts.indexOf("-Xmx")+4; 
					map_java_opts.charAt(i) != 'm' && map_java_opts.charAt(i) != 'M'
					&& map_java_opts.charAt(i) != 'g' && map_java_opts.charAt(i) != 'G'; i++)
			{
				charList.add(map_java_opts.charAt(i));
			}
			String num_to_be_parsed = "";
			char unit = map_java_opts.charAt(i);
			for(Character c : charList){
				num_to_be_parsed += c;
			}
			if (unit == 'm' || unit == 'M') {
				return Long.parseLong(num_to_be_parsed);
			} else {
				return (Long.parseLong(num_to_be_parsed) * 1024);
			}
		}catch(Exception e){
			return 200;
		}
	}

	public static int GetSlaves() {
		int num = 0 ;
		try {
			File file;
			String hadoop_conf_dir = System.getProperty("hadoop.conf.dir");
			if(hadoop_conf_dir == null){
				file = new File(System.getProperty("hadoop.home.dir") + "/etc/hadoop/slaves");
			}
			else if(!hadoop_conf_dir.equals("")) {
				file = new File(hadoop_conf_dir + "/slaves");
			}
			else{
				file = new File(System.getProperty("hadoop.home.dir") + "/etc/hadoop/slaves");
			}
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line = null ;

			// Every line is counted, blank ones included; if the file cannot be opened the count
			// stays 0.
			while ((line = reader.readLine()) != null) {
				num ++ ;
			}
			reader.close() ;
		} catch (Exception ex) {
			System.err.println("GetSlaves : Got exception " + StringUtils.stringifyException(ex)) ;
		}
		return num ;
	}

	public static long getRamDiskUsage(JobConf conf){
		String result = conf.get("dfs.datanode.data.dir");
		// Without a [RAM_DISK] data directory, no memory is set aside for it.
		if(result.indexOf("[RAM_DISK]") == -1){
			return 0;
		}
		else{
			String ramFiles = "";
			StringTokenizer st = new StringTokenizer(result, ",");
			while (st.hasMoreTokens()) {
				ramFiles = st.nextToken();
				if (ramFiles.indexOf("[RAM_DISK]") != -1) 
				{
					// Removes the ten-character [RAM_DISK] tag, which assumes the tag starts the
					// entry.
					ramFiles = ramFiles.substring(10);
					break;
				}
			}
			if(ramFiles.startsWith("file:")){
				ramFiles = ramFiles.substring(5);
				int index = 0;
				while(ramFiles.charAt(index) == '/'){
					index ++;
				}
				ramFiles = "/" + ramFiles.substring(index);
			}

			File ramDir = new File(ramFiles);
			long capacity = ramDir.getTotalSpace();
			float percentage = conf.getFloat("dfs.rdma.memory.percentage", 0.7f);
			// The share of the volume's total size given by dfs.rdma.memory.percentage (default
			// 0.7), converted from bytes to MB.
			return (long)(capacity * percentage)/ (1024 * 1024);
		}       
	}
}
