/*
 * Tests HOMRMapReduceChildJVM's reduce-heap sizing against a temporary conf folder, named by the
 * hadoop.conf.dir system property, that holds hadoop-env.sh, yarn-env.sh and slaves, plus a
 * JobConf with fixed defaults. Each test makes a single call and then checks the return value or
 * the static fields it leaves. The expected figures are worked out in the comments beside the
 * assertions.
 */
package org.apache.hadoop.mapred;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HOMRMapReduceChildJVMTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File confDir;

	@Before
	public void setUp() throws Exception {
		confDir = folder.newFolder("conf");
		// Every test gets a new, empty conf folder; tests that write no files exercise the
		// defaults used when the files are absent.
		System.setProperty("hadoop.conf.dir", confDir.getPath());
	}

	@After
	public void tearDown() {
		// Cleared so that the folder does not leak into other test classes through the JVM-wide
		// property.
		System.clearProperty("hadoop.conf.dir");
	}

	private void write(String name, String text) throws Exception {
		Files.write(new File(confDir, name).toPath(), text.getBytes("UTF-8"));
	}

	/** Writes the conf folder so that the memory left after daemons and reserve is left. */
	private void writeConfDir(long left, int slaves) throws Exception {
		// Picks HADOOP_HEAPSIZE so that the machine's memory, minus it, YARN's 2500, and a 2000
		// reserve, equals left; with 64000 MB of memory and left 12000 it writes 47500, and
		// systemMemory then reads 12000.
		long hadoopHeap = HOMRMapReduceChildJVM.getSystemMemory() - 2500 - 2000 - left;
		write("hadoop-env.sh", "export HADOOP_HEAPSIZE=" + hadoopHeap + "\n");
		write("yarn-env.sh", "YARN_HEAPSIZE=2500\n");
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < slaves; i++) {
			names.append("node").append(i).append('\n');
		}
		write("slaves", names.toString());
	}

	/**
	 * Baseline settings: 16384 MB and 4 vcores per node, a 1024 MB minimum allocation, 1024 MB
	 * maps, 2048 MB reduces, 64 KB shuffle packets and 512 MB map heaps. Pairs passed in override
	 * them in order.
	 */
	private static JobConf jobConf(String... keyValues) {
		JobConf conf = new JobConf();
		conf.set("dfs.datanode.data.dir", "/data");
		conf.setInt("yarn.nodemanager.resource.memory-mb", 16384);
		conf.setInt("yarn.nodemanager.resource.cpu-vcores", 4);
		conf.setInt("yarn.scheduler.minimum-allocation-mb", 1024);
		conf.setInt("mapreduce.map.memory.mb", 1024);
		conf.setInt("mapreduce.reduce.memory.mb", 2048);
		conf.setInt("mapred.shuffle.packet.size", 65536);
		conf.set("mapred.map.child.java.opts", "-Xmx512m");
		for (int i = 0; i < keyValues.length; i += 2) {
			conf.set(keyValues[i], keyValues[i + 1]);
		}
		return conf;
	}

	@Test
	public void sizesReduceJVMFromConfFolderAndSettings() throws Exception {
		// Expects jniAllocateMemory 3: 52 * 65536 = 3,407,872 bytes is 3.25 MB, and the fraction
		// is dropped.
		writeConfDir(12000, 3);
		long reduceJVM = HOMRMapReduceChildJVM.helperOverrideJVMForReduce(jobConf(), true);

		assertEquals(12000, HOMRMapReduceChildJVM.systemMemory);
		assertEquals(512, HOMRMapReduceChildJVM.heapPerMap);
		// memory 16384/1024 and 16384/2048 against 4 vcores
		assertEquals(4, HOMRMapReduceChildJVM.maxMapSlots);
		assertEquals(4, HOMRMapReduceChildJVM.maxReduceSlots);
		// ((4 + 24) * 65536 + 24 * 65536) bytes from 4 slots on 3 slaves
		assertEquals(3, HOMRMapReduceChildJVM.jniAllocateMemory);
		assertFalse(HOMRMapReduceChildJVM.overwriteByResource);
		// (12000 - (4 * 512 + 3)) / 4
		assertEquals(2487, reduceJVM);
	}

	@Test
	public void shuffleBuffersOfManyReduceSlotsOnManyNodesDoNotOverflow() throws Exception {
		// 64004 * 131072 = 8,389,132,288 bytes, past the int range, so the expected 8000 (8000.5
		// MB truncated) only holds with long arithmetic.
		writeConfDir(12000, 2000);
		HOMRMapReduceChildJVM.helperOverrideJVMForReduce(jobConf(
				"yarn.nodemanager.resource.cpu-vcores", "8",
				"mapred.shuffle.packet.size", "131072"), true);

		assertEquals(8, HOMRMapReduceChildJVM.maxReduceSlots);
		// ((4 + 32000) * 131072 + 32000 * 131072) bytes from 8 slots on 2000 slaves
		assertEquals(8000, HOMRMapReduceChildJVM.jniAllocateMemory);
	}

	@Test
	public void flagOffTakesTheLargerMemorySetting() {
		// The larger of reduce memory and minimum allocation: 3072 over 1024, then 4096 over 2048.
		// No conf folder is read.
		assertEquals(3072, HOMRMapReduceChildJVM.helperOverrideJVMForReduce(
				jobConf("mapreduce.reduce.memory.mb", "3072"), false));
		assertEquals(4096, HOMRMapReduceChildJVM.helperOverrideJVMForReduce(
				jobConf("yarn.scheduler.minimum-allocation-mb", "4096"), false));
	}

	@Test
	public void slotsAboveMinimumAllocationAreCappedAndMapHeapsLeftOut() throws Exception {
		// With 512 MB containers under the 1024 MB minimum, the expected 4 slots match 4096 / 1024
		// rather than 4096 / 512 or 8 vcores. The map heaps then drop out of the sum: (12000 - 3)
		// / 4 = 2999.
		writeConfDir(12000, 3);
		long reduceJVM = HOMRMapReduceChildJVM.helperOverrideJVMForReduce(jobConf(
				"yarn.nodemanager.resource.memory-mb", "4096",
				"yarn.nodemanager.resource.cpu-vcores", "8",
				"mapreduce.map.memory.mb", "512",
				"mapreduce.reduce.memory.mb", "512"), true);

		assertTrue(HOMRMapReduceChildJVM.overwriteByResource);
		assertEquals(4, HOMRMapReduceChildJVM.maxMapSlots);
		assertEquals(4, HOMRMapReduceChildJVM.maxReduceSlots);
		assertEquals(3, HOMRMapReduceChildJVM.jniAllocateMemory);
		// (12000 - 3) / 4
		assertEquals(2999, reduceJVM);
	}

	@Test
	public void thresholdReplacesResultOtherwiseBoundedTo200And4000() throws Exception {
		writeConfDir(12000, 3);
		// 8192 MB of reduce memory is held to the upper bound of 4000.
		assertEquals(4000, HOMRMapReduceChildJVM.helperOverrideJVMForReduce(
				jobConf("mapreduce.reduce.memory.mb", "8192"), true));
		assertEquals(3000, HOMRMapReduceChildJVM.helperOverrideJVMForReduce(
				jobConf("mapreduce.reduce.memory.mb", "8192",
						"mapreduce.rdma.reduce.heap.threshold", "3000"), true));
		// -Xmx100g is 102400 MB per map, far more than is left, so the result falls to the lower
		// bound of 200.
		assertEquals(200, HOMRMapReduceChildJVM.helperOverrideJVMForReduce(
				jobConf("mapreduce.reduce.memory.mb", "100",
						"yarn.scheduler.minimum-allocation-mb", "100",
						"mapred.map.child.java.opts", "-Xmx100g"), true));
	}

	@Test
	public void heapPerMapParsesXmx() {
		assertEquals(512, HOMRMapReduceChildJVM.getHeapPerMapTasks(
				jobConf("mapred.map.child.java.opts", "-server -Xmx512m")));
		assertEquals(2048, HOMRMapReduceChildJVM.getHeapPerMapTasks(
				jobConf("mapred.map.child.java.opts", "-Xmx2g")));
		assertEquals(200, HOMRMapReduceChildJVM.getHeapPerMapTasks(
				jobConf("mapred.map.child.java.opts", "")));
		// A size with no unit letter is not taken, so it gives the same 200 default as an empty
		// option string.
		assertEquals(200, HOMRMapReduceChildJVM.getHeapPerMapTasks(
				jobConf("mapred.map.child.java.opts", "-Xmx1024")));
	}

	@Test
	public void daemonHeapSizeReadsOnlyAnExportedLine() throws Exception {
		// No hadoop-env.sh exists yet, so the default of 1000 comes back; a commented-out line
		// below gives the same.
		assertEquals(1000, HOMRMapReduceChildJVM.getDaemonHeapSize("HADOOP_HEAPSIZE"));
		write("hadoop-env.sh", "#HADOOP_HEAPSIZE=3000\n");
		assertEquals(1000, HOMRMapReduceChildJVM.getDaemonHeapSize("HADOOP_HEAPSIZE"));
		write("hadoop-env.sh", "#HADOOP_HEAPSIZE=3000\nexport HADOOP_HEAPSIZE=2000\n");
		assertEquals(2000, HOMRMapReduceChildJVM.getDaemonHeapSize("HADOOP_HEAPSIZE"));
	}

	@Test
	public void ramDiskUsageTakesTheTaggedDataDir() throws Exception {
		File ramDir = folder.newFolder("ram");
		assertEquals(0, HOMRMapReduceChildJVM.getRamDiskUsage(jobConf()));
		JobConf conf = jobConf("dfs.datanode.data.dir",
				"[DISK]/data,[RAM_DISK]file:///" + ramDir.getPath(),
				"dfs.rdma.memory.percentage", "0.5");
		// Half of the RAM disk's total space, truncated to a long and then divided into whole MB.
		assertEquals((long) (ramDir.getTotalSpace() * 0.5f) / (1024 * 1024),
				HOMRMapReduceChildJVM.getRamDiskUsage(conf));
	}
}
