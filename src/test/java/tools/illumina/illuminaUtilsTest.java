/*
 * Runs the illuminaUtils commands on temporary files and checks their output. The tests cover
 * FASTA and quality output with template, direction and library headers, and clustering reads by
 * shared prefixes across files. They also cover pairing mates across two clonality tables, keeping
 * the longest pair or singlet per group, and the usage message shown for a missing or unknown
 * command.
 */
package tools.illumina;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class illuminaUtilsTest {

	@TempDir
	Path dir;

	/**
	 * Joins the lines with newlines, adds a trailing newline, writes the result into the temporary
	 * directory and returns the path.
	 */
	private String write(String name, String... lines) throws Exception {
		Path p = dir.resolve(name);
		Files.writeString(p, String.join("\n", lines) + "\n");
		return p.toString();
	}

	/**
	 * Builds a FASTQ record with no trailing newline whose qualities are all 'h', which is Phred
	 * 40 at offset 64.
	 */
	private static String fastq(String name, String seq) {
		return "@" + name + "\n" + seq + "\n+\n" + "h".repeat(seq.length());
	}

	private static HashSet<String> lines(String file) throws Exception {
		return new HashSet<String>(Files.readAllLines(Path.of(file)));
	}

	@Test
	void newblerHeaderWritesFastaAndPhredQual() throws Exception {
		String fq = write("r_1.fq", "@rA/1 x", "ACGT", "+", "JfFh", "@rB/1", "GG", "+", "hh");
		String out = dir.resolve("nb").toString();
		illuminaUtils.newblerHeader(fq, "lib1", out);
		assertEquals(">rA/1 template=rA dir=F library=lib1\nACGT\n>rB/1 template=rB dir=F library=lib1\nGG\n",
				Files.readString(Path.of(out + ".fa")));
		// The quality characters J, f, F and h minus 64 give 10, 38, 6 and 40.
		assertEquals(">rA/1 template=rA dir=F library=lib1\n10 38 6 40\n>rB/1 template=rB dir=F library=lib1\n40 40\n",
				Files.readString(Path.of(out + ".qual")));

		// A read ending in /3 has no mate direction, so the call is expected to fail with an
		// "Unknown direction" message.
		String bad = write("r_3.fq", "@rX/3", "ACGT", "+", "hhhh");
		Exception e = assertThrows(Exception.class, () -> illuminaUtils.newblerHeader(bad, "lib1", out));
		assertTrue(e.getMessage().startsWith("Unknown direction"));
	}

	@Test
	void analyzeClonalityClustersPrefixesAcrossFilesAndBuckets() throws Exception {
		// a is 40 bases long, and rB and rD are its first 32 and 36 bases. n has three Ns, and its
		// 25-base prefix used for rM has two, which matches the expected third column.
		String a = "ACGTTGCA".repeat(5), n = "CANNA" + "T".repeat(25) + "N" + "GGGG";
		String f1 = write("a_1.fq", fastq("rA/1", a), fastq("rB/1", a.substring(0, 32)), fastq("rN/1", n));
		String f2 = write("b_1.fq", fastq("rD/1", a.substring(0, 36)), fastq("rC/1", "AC" + "GGGG".repeat(9)),
				fastq("rM/1", n.substring(0, 25)));
		String out = dir.resolve("c.txt").toString();
		illuminaUtils.analyzeClonality(new ArrayList<String>(Arrays.asList(f1, f2)), 20, 1, out, dir.resolve("tmp").toString());

		List<String> result = Files.readAllLines(Path.of(out));
		List<String> sorted = new ArrayList<String>(result);
		sorted.sort(null);
		// The output lines must already be in sorted order.
		assertEquals(sorted, result);
		HashMap<String, String[]> cols = new HashMap<String, String[]>();
		for (String line : result) {
			cols.put(line.split("\t")[0], line.split("\t"));
		}
		assertEquals(6, cols.size());
		// The reads that share a's prefix must share the cluster id in column four and the longest
		// length, 40, in column five.
		for (String name : new String[] { "rA/1", "rB/1", "rD/1" }) {
			assertEquals(cols.get("rA/1")[3], cols.get(name)[3]);
			assertEquals("40", cols.get(name)[4]);
		}
		assertEquals("36", cols.get("rD/1")[1]);
		// rC shares only its first two bases with a, so it is expected in a different cluster.
		assertNotEquals(cols.get("rA/1")[3], cols.get("rC/1")[3]);
		assertEquals(cols.get("rN/1")[3], cols.get("rM/1")[3]);
		assertEquals("3", cols.get("rN/1")[2]);
		assertEquals("2", cols.get("rM/1")[2]);
	}

	@Test
	void combineClonalityPairsPairsMatesAndWritesSinglets() throws Exception {
		// rD's mate-1 length of 20 is below the 25 passed below, and rE's mate-1 third column of 5
		// is above the 3. Neither is expected as a pair, and only their mate-2 names are expected
		// among the singlets.
		String c1 = write("c_1.txt", "rA/1\t40\t0\t1\t40", "rB/1\t32\t0\t1\t40", "rC/1\t38\t0\t1\t40", "rC/1\t38\t0\t2\t38",
				"rD/1\t20\t0\t3\t20", "rE/1\t30\t5\t4\t30", "rZ/1\t30\t0\t5\t30");
		String c2 = write("c_2.txt", "rA/2\t40\t0\t7\t40", "rB/2\t30\t0\t7\t40", "rC/2\t35\t0\t8\t35",
				"rD/2\t30\t0\t9\t30", "rE/2\t30\t0\t9\t30", "rY/2\t30\t0\t6\t30");
		PrintStream stdout = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Paired results go to standard output, so it is captured here and restored in finally
		// even if the call throws.
		System.setOut(new PrintStream(captured, true));
		try {
			illuminaUtils.combineClonalityPairs(c1, c2, 25, 3);
		} finally {
			System.setOut(stdout);
		}
		assertEquals(new HashSet<String>(Arrays.asList("rA\t40\t40\t0", "rB\t32\t30\t0", "rC\t38\t35\t1", "rC\t38\t35\t2")),
				new HashSet<String>(Arrays.asList(captured.toString().split("\n"))));
		assertEquals("rZ/1\n", Files.readString(Path.of(c1 + ".singlets")));
		assertEquals("rD/2\nrE/2\nrY/2\n", Files.readString(Path.of(c2 + ".singlets")));
	}

	@Test
	void filterClonalityPairsKeepsTheLongestPairOfEachClusterPair() throws Exception {
		// Among entries with last column 0, rA and rF tie at 40 and 40 and only rA is expected
		// good. For 1, rG's 50 beats rC's 38. rC alone under 2 is good.
		String merged = write("merged.txt", "rA\t40\t40\t0", "rB\t32\t30\t0", "rF\t40\t40\t0", "rC\t38\t35\t1",
				"rG\t50\t50\t1", "rC\t38\t35\t2");
		String out = dir.resolve("out").toString();
		illuminaUtils.filterClonalityPairs(merged, out);
		for (String mate : new String[] { "1", "2" }) {
			assertEquals(new HashSet<String>(Arrays.asList("rA/" + mate, "rG/" + mate, "rC/" + mate)), lines(out + "_" + mate + ".good"));
			assertEquals(new HashSet<String>(Arrays.asList("rB/" + mate, "rF/" + mate)), lines(out + "_" + mate + ".bad"));
		}
	}

	@Test
	void filterClonalitySingletsKeepsTheLongestAndThoseLongerThanAGoodRead() throws Exception {
		// In cluster 1, rD (36) is the longest, rX (34) is also expected good and rB (32) is not.
		// In cluster 2, rK (40) is longer than the good read rA (36), while rH (30) is not.
		String clonality = write("c_1.txt", "rB/1\t32\t0\t1\t40", "rD/1\t36\t0\t1\t40", "rX/1\t34\t0\t1\t40",
				"rA/1\t36\t0\t2\t40", "rH/1\t30\t0\t2\t40", "rK/1\t40\t0\t2\t40");
		String singlets = write("singlets", "rB/1", "rD/1", "rX/1", "rH/1", "rK/1");
		illuminaUtils.filterClonalitySinglets(clonality, singlets, write("good", "rA/1"), 2);
		assertEquals(new HashSet<String>(Arrays.asList("rD/1", "rX/1", "rK/1")), lines(singlets + ".good"));
	}

	@Test
	void noOrWrongCommandPrintsUsageAndExits616() throws Exception {
		// Runs the main class in a child JVM with the current classpath, because its exit call
		// would otherwise end the test JVM.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		for (String[] args : new String[][] { {}, { "bogus" } }) {
			List<String> cmd = new ArrayList<String>(Arrays.asList(java, "-cp", System.getProperty("java.class.path"),
					"tools.illumina.illuminaUtils"));
			cmd.addAll(Arrays.asList(args));
			Process p = new ProcessBuilder(cmd).start();
			assertTrue(new String(p.getErrorStream().readAllBytes()).startsWith("Usage: illuminaUtils <cmd> <input>"));
			// The exit status is compared as its low eight bits, so 616 shows up as 104.
			assertEquals(616 & 0xFF, p.waitFor());
		}
	}

}
