/*
 * Command-line tools for a chain of clonality steps over paired reads, dispatched by main and
 * meant to run in the numbered order the help text gives. analyzeClonality feeds fastq reads to
 * clonalityChecker, optionally spread over sequence-prefix buckets in temporary files, and merges
 * the per-bucket sorted output lines into one file. combineClonalityPairs merge-joins two
 * tab-separated clonality files (read name, length, N count, cluster) by read pair. It prints each
 * pair with a numbered cluster combination to standard output and writes unmatched reads to
 * .singlets files. filterClonalityPairs keeps the longest pair per combination, and
 * filterClonalitySinglets keeps the longest singlets per cluster unless that cluster's kept good
 * read is as long. newblerHeader is a separate fastq to fasta/qual conversion.
 */
package tools.illumina;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import tools.fastq.FastqSeq;
import tools.fastq.fastqParser;

public class illuminaUtils {

	/**
	 * Column separator for the rows combineClonalityPairs prints to standard output.
	 */
	static final String sep = "\t";

	/**
	 * Dispatches on args[0], and each branch checks the argument count for its command; anything
	 * unrecognized or too short prints the usage text to standard error and exits with status 616.
	 * For analyzeClonality, args[1..4] are min length, radix, outfile and temp prefix, and every
	 * argument from index 5 on is a fastq file.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length > 0) {
			if (args[0].equals("newblerHeader") && args.length > 3) {
				newblerHeader(args[1], args[2], args[3]);
			} else if (args[0].equals("analyzeClonality") && args.length > 5) {
				ArrayList<String> files = new ArrayList<String>();
				for (int i = 5; i < args.length; i++) {
					files.add(args[i]);
				}
				analyzeClonality(files, Integer.parseInt(args[1]), Integer.parseInt(args[2]), args[3], args[4]);
				return;
			} else if (args[0].equals("combineClonalityPairs") && args.length > 4) {
				combineClonalityPairs(args[1], args[2], Integer.parseInt(args[3]), Integer.parseInt(args[4]));
			} else if (args[0].equals("filterClonalityPairs") && args.length == 3) {
				filterClonalityPairs(args[1], args[2]);
			} else if (args[0].equals("filterClonalitySinglets") && args.length == 4) {
				// With exactly four arguments the singlet filter keeps at most one singlet per
				// cluster.
				filterClonalitySinglets(args[1], args[2], args[3], 1);
			} else if (args[0].equals("filterClonalitySinglets") && args.length > 4) {
				filterClonalitySinglets(args[1], args[2], args[3], Integer.parseInt(args[4]));			
			}else if (args[0].equals("tabulatedTopOnly") && args.length==2){
				// accepted, but does nothing
			} else {
				System.err.println(printHelp());
				System.exit(616);
			}
		} else {
			System.err.println(printHelp());
			System.exit(616);
		}

	}

	/**
	 * Builds the usage text by concatenation; main prints it before exiting on bad arguments.
	 */
	private static String printHelp() {
		String help = "Usage: illuminaUtils <cmd> <input>\n";
		help += "where <cmd> is:\n";
		help += "newblerHeader - Takes one of the fastq files from a paired run and generates a fasta and qual file with newbler headers\n";
		help += "\t<input> = <fastq file> <library name> <outprefix>\n";
		help += "analyzeClonality - (step 01, mem) takes multiple trimmed fastq file, counts the N and identifies clonality reads. The radix will split the file into buckets if larger than 0\n";
		help += "\t<input> = <min length> <radix> <outfile> <tmpPrefix> <fastqFile 1> ... <fastqFile N>\n";
		help += "combineClonalityPairs - (step 02, stdout) takes two clonality files and combines them into a single file\n";
		help += "\t<input> = <clonality_1 file> <clonality_2 file> <min length> <max N count>\n";
		help += "filterClonalityPairs - (step 03, mem) takes a merged clonality file and outputs the longest pair for each cluster pair\n";
		help += "\t<input> = <clonality merge file> <outprefix>\n";
		help += "filterClonalitySinglets - (step 04, mem) takes a clonality file and a file with singlet ids The output consist of the longest singlet from each clonality cluster.\n";
		help += "\t<input> = <clonality file> <singlet ids file> <good ids file> <max to return=1>\n";
		
		return help;
	}

	/**
	 * Loads both id files into memory, scans the clonality file once to collect per-cluster
	 * candidates, then writes the chosen singlet ids to singletIdFile plus ".good".
	 */
	public static void filterClonalitySinglets(String clonalityFile, String singletIdFile, String goodIdFile, int max)
			throws Exception {
		// Both id sets are presized for tens of millions of entries, since each whole id file is
		// held in memory.
		HashSet<String> singlets = new HashSet<String>(30000000);
		HashSet<String> good = new HashSet<String>(30000000);
		// Only clusters that received at least one singlet are listed here, so clusters holding
		// only good reads are never printed.
		HashSet<String> clustersToParse = new HashSet<String>();
		// Maps cluster number (as text) to a map with key "s" for the kept singlets and "g" for
		// the single kept good read of that cluster.
		HashMap<String, HashMap<String, ArrayList<filteredPairs_item>>> clusters = new HashMap<String, HashMap<String, ArrayList<filteredPairs_item>>>();
		
		BufferedReader in = new BufferedReader(new FileReader(singletIdFile));
		
		System.err.println("Read singlets...");
		int linenr = 1;
		String singletLine = in.readLine();
		while (singletLine != null) {
			if (linenr % 100000 == 0) {
				System.err.print("\t" + linenr + "\r");
			}
			singlets.add(singletLine);
			singletLine = in.readLine();
			linenr++;
		}

		System.err.println("Read the good ids...");
		linenr = 1;
		in = new BufferedReader(new FileReader(goodIdFile));
		String goodLine = in.readLine();
		while (goodLine != null) {
			if (linenr % 100000 == 0) {
				System.err.print("\t" + linenr + "\r");
			}
			good.add(goodLine);
			goodLine = in.readLine();
			linenr++;
		}
		
		System.err.println("Read clonality file...");
		in = new BufferedReader(new FileReader(clonalityFile));
		linenr=1;
		String clonalityLine = in.readLine();
		while (clonalityLine!=null){
			if (linenr % 10000 == 0) {
				System.err.print("\t" + linenr + "\r");
			}
			String cols[] = clonalityLine.split("\t");
			//cols[0]==readname, cols[1]==length, cols[2]==Ncount, cols[3]==cluster
			boolean isSinglet = false;
			if (singlets.contains(cols[0])){
				isSinglet = true;
				//add singlet to list
				filteredPairs_item fpi = new filteredPairs_item(cols[0],Integer.parseInt(cols[1]),Integer.parseInt(cols[3]));
				if (clusters.containsKey(cols[3])){
					//the cluster has already been added
					HashMap<String, ArrayList<filteredPairs_item>> cl = clusters.get(cols[3]);
					if (cl.containsKey("s")){
						ArrayList<filteredPairs_item> tmpAL = cl.get("s");
						//since we always keep the array sorted, we only need to check if we have to add the single extra item --> insert it, sort and if very large remove the shortest.
						tmpAL.add(fpi);
						Collections.sort(tmpAL);
						// Example with max 1, following the ordering the comment above describes:
						// a cluster holding a 40-long singlet receives a 55-long one, the sorted
						// list is [40,55], and dropping index 0 leaves [55].
						while (tmpAL.size()>max){tmpAL.remove(0);}
					}else{
						//add a new array for the singlets
						ArrayList<filteredPairs_item> tmpAL = new ArrayList<filteredPairs_item>();
						tmpAL.add(fpi);
						cl.put("s", tmpAL);
						// A cluster first created by a good read still has to be registered for
						// output when its first singlet arrives.
						clustersToParse.add(cols[3]);
					}
				}else{
					//the cluster has never been added
					HashMap<String, ArrayList<filteredPairs_item>> cl = new HashMap<String, ArrayList<filteredPairs_item>>();
					ArrayList<filteredPairs_item> tmpAL = new ArrayList<filteredPairs_item>();
					tmpAL.add(fpi);
					cl.put("s", tmpAL);
					clusters.put(cols[3], cl);
					clustersToParse.add(cols[3]);
				}
			}
			// Runs independently of the singlet branch, so an id found in both sets is stored in
			// both lists and reported.
			if (good.contains(cols[0])){
				//add good to list
				if (isSinglet){System.err.println("both singlet and pair: "+cols[0]);}
				filteredPairs_item fpi = new filteredPairs_item(cols[0],Integer.parseInt(cols[1]),Integer.parseInt(cols[3]));
				if (clusters.containsKey(cols[3])){
					//the cluster has already been added
					HashMap<String,ArrayList<filteredPairs_item>> cl = clusters.get(cols[3]);
					if (cl.containsKey("g")){
						//the arrayList was already added
						ArrayList<filteredPairs_item> tmpAL = cl.get("g");
						// The "g" list always holds exactly one item, so get(0) is the current
						// good read; only a strictly longer read replaces it.
						if (fpi.getLength1()>tmpAL.get(0).getLength1()){
							tmpAL.remove(0);//remove the smallest
							tmpAL.add(fpi);//add the new large
						}//else we do nothing
					}else{
						//add a new good arrayList
						ArrayList<filteredPairs_item> tmpAL = new ArrayList<filteredPairs_item>();
						tmpAL.add(fpi);
						cl.put("g", tmpAL);
					}
				}else{
					//the cluster has never been added
					HashMap<String, ArrayList<filteredPairs_item>> cl = new HashMap<String, ArrayList<filteredPairs_item>>();
					ArrayList<filteredPairs_item> tmpAL = new ArrayList<filteredPairs_item>();
					tmpAL.add(fpi);
					cl.put("g", tmpAL);
					clusters.put(cols[3], cl);
				}
			}
			clonalityLine = in.readLine();
			linenr++;
		}
		
		//parse clusters and print singlets
		System.err.println("Printing...");
		BufferedWriter out = new BufferedWriter(new FileWriter(singletIdFile+".good"));
		for (String cluster:clustersToParse){
			HashMap<String, ArrayList<filteredPairs_item>> cl = clusters.get(cluster);
			//singlets are always available
			ArrayList<filteredPairs_item> tmpAL = cl.get("s");
			// A singlet is written only if strictly longer than the cluster's good read: a good
			// length of 50 lets a 55-long singlet through but not a 50-long one.
			if (cl.containsKey("g")){
				//there is a good clonality umi here
				filteredPairs_item fpi = cl.get("g").get(0);
				for (filteredPairs_item fpi_out:tmpAL){
					if (fpi_out.getLength1()>fpi.getLength1()){
						out.write(fpi_out.getName1()+"\n");
					}
				}
			}else{
				//there is no good clonality umi here
				for (filteredPairs_item fpi_out:tmpAL){
					out.write(fpi_out.getName1()+"\n");
				}
			}
		}
		out.close();
		System.err.println("Done!");
	}

	/**
	 * For each cluster combination, keeps the pair with the largest getTotalLength and writes its
	 * mate names to outprefix_1.good and outprefix_2.good; every losing pair goes to the matching
	 * .bad files.
	 */
	public static void filterClonalityPairs(String mergeFile, String outprefix) throws Exception {
		BufferedReader in = new BufferedReader(new FileReader(mergeFile));
		// keyed by cluster (cols[3])
		HashMap<String, filteredPairs_item> items = new HashMap<String, filteredPairs_item>();
		HashSet<String> bad1 = new HashSet<String>();
		HashSet<String> bad2 = new HashSet<String>();
		HashSet<String> good1 = new HashSet<String>();
		HashSet<String> good2 = new HashSet<String>();
		System.err.println("Reading file...");
		int linenr = 1;
		String line = in.readLine();
		while (line != null) {
			if (linenr % 10000 == 0) {
				System.err.print("\t" + linenr + "\r");
			}
			String[] cols = line.split("\t");
			// Each merge-file row names one pair by its base id; the /1 and /2 suffixes form the
			// mate names, followed by the two lengths and the combination number in cols[3].
			filteredPairs_item fpi = new filteredPairs_item(cols[0] + "/1", cols[0] + "/2", Integer.parseInt(cols[1]),
					Integer.parseInt(cols[2]), Integer.parseInt(cols[3]));
			if (items.containsKey(cols[3])) {
				// Example: rows "rA 50 60 4" then "rB 70 45 4" give totals 110 and 115, so rB
				// replaces rA for combination 4 and rA's mates become bad.
				if (fpi.getTotalLength() > items.get(cols[3]).getTotalLength()) {
					// an equal length does not replace the stored pair.
					// put returns the previous item if there was one
					fpi = items.put(cols[3], fpi);
					if (fpi != null) {
						bad1.add(fpi.getName1());
						bad2.add(fpi.getName2());
					}
				} else {
					// The incoming row lost or tied, so its own mates are marked bad.
					bad1.add(cols[0] + "/1");
					bad2.add(cols[0] + "/2");
				}
			} else {
				items.put(cols[3], fpi);
			}
			line = in.readLine();
			linenr++;
		}
		System.err.println("Printing good pairs...");
		BufferedWriter out1 = new BufferedWriter(new FileWriter(outprefix + "_1.good"));
		BufferedWriter out2 = new BufferedWriter(new FileWriter(outprefix + "_2.good"));
		// One read can win in several combinations, so good1 and good2 make each name print once.
		// Removing the name from the bad set means a read that won anywhere is never listed as
		// bad, even where it lost.
		for (filteredPairs_item fpi_out : items.values()) {
			if (good1.add(fpi_out.getName1())) {
				out1.write(fpi_out.getName1() + "\n");
				bad1.remove(fpi_out.getName1());
			}
			if (good2.add(fpi_out.getName2())) {
				out2.write(fpi_out.getName2() + "\n");
				bad2.remove(fpi_out.getName2());
			}
		}
		out1.close();
		out2.close();
		System.err.println("Printing 1.bad...");
		// The bad files are written only after every winning name has been removed from the bad
		// sets.
		out1 = new BufferedWriter(new FileWriter(outprefix + "_1.bad"));
		for (String name : bad1) {
			out1.write(name + "\n");
		}
		out1.close();
		System.err.println("Printing 2.bad...");
		out1 = new BufferedWriter(new FileWriter(outprefix + "_2.bad"));
		for (String name : bad2) {
			out1.write(name + "\n");
		}
		out1.close();
		System.err.println("Done!");
	}

	/**
	 * Both clonality files must be sorted by getPair value, because the loop advances whichever
	 * side has the smaller value, like a merge join. Lines failing minLength or maxNcount are
	 * skipped as they are read.
	 */
	public static void combineClonalityPairs(String clonality1File, String clonality2File, int minLength, int maxNcount)
			throws Exception {
		// algorithm to extract singlets and make pairs with clonality
		// information.

		BufferedReader cf1 = new BufferedReader(new FileReader(clonality1File));
		BufferedReader cf2 = new BufferedReader(new FileReader(clonality2File));
		// Singlet ids go to files named after each input with ".singlets" appended.
		BufferedWriter singlets1 = new BufferedWriter(new FileWriter(clonality1File + ".singlets"));
		BufferedWriter singlets2 = new BufferedWriter(new FileWriter(clonality2File + ".singlets"));
		// fpi1 and fpi2 are the current reads; nextfpi1 and nextfpi2 hold one item of lookahead,
		// where null means another item must be read.
		filteredPairs_item fpi1 = getItemFromClonalityFile(cf1, minLength, maxNcount);
		filteredPairs_item fpi2 = getItemFromClonalityFile(cf2, minLength, maxNcount);
		filteredPairs_item nextfpi1 = null, nextfpi2 = null;

		System.err.println("Reading both files:");
		int f1 = 0, f2 = 0, pairNr = 0;
		// Maps each distinct (cluster1, cluster2) combination to a sequential number from 0,
		// shared by all pairs for the whole run.
		HashMap<filteredPairs_pair, Integer> pairs = new HashMap<filteredPairs_pair, Integer>();
		while (fpi1 != null && fpi2 != null) {
			if (f1 % 10000 == 0 || f2 % 10000 == 0) {
				System.err.print("\t" + f1 + "/" + f2 + "\r");
			}
			// fill up the next if there is one for both;
			// consecutive lines of the same read add their cluster to the current item
			if (nextfpi1 == null) {
				// A following line with the same read name only adds its cluster to the current
				// item and clears the lookahead, so the next pass reads again. The current item is
				// complete once the lookahead holds a different read or the end marker.
				nextfpi1 = getItemFromClonalityFile(cf1, minLength, maxNcount);
				f1++;
				if (nextfpi1 == null) {
					nextfpi1 = new filteredPairs_item("", -1, -1);
				}
				if (fpi1.getName1().equals(nextfpi1.getName1())) {
					fpi1.addCluster1(nextfpi1.getOneCluster());
					nextfpi1 = null;
				}
			}
			if (nextfpi2 == null) {
				nextfpi2 = getItemFromClonalityFile(cf2, minLength, maxNcount);
				f2++;
				if (nextfpi2 == null) {
					nextfpi2 = new filteredPairs_item("", -1, -1);
				} else if (fpi2.getName1().equals(nextfpi2.getName1())) {
					fpi2.addCluster1(nextfpi2.getOneCluster());
					nextfpi2 = null;
				}
			}

			if (nextfpi1 != null && nextfpi2 != null) {
				// both current items have all their clusters collected.
				// an exhausted file is marked by a next item with length -1.
				if (fpi1.getPair().equals(fpi2.getPair())) {
					// ONLY WRITE TO OUT FILE AND ITERATE!
					String rowStart = fpi1.getPair() + sep + fpi1.getLength1() + sep + fpi2.getLength1() + sep;
					for (Integer c1 : fpi1.getClusters1()) {
						for (Integer c2 : fpi2.getClusters1()) {
							filteredPairs_pair fpp = new filteredPairs_pair(c1, c2);
							if (pairs.containsKey(fpp) == false) {
								pairs.put(fpp, pairNr++);
							}
							System.out.println(rowStart + pairs.get(fpp));
						}
					}
					// Advancing copies the lookahead into a new current item and clears it; an
					// end-marker lookahead ends that side instead.
					if (nextfpi1.getLength1() == -1) {
						fpi1 = null;
					} else {
						fpi1 = new filteredPairs_item(nextfpi1);
						nextfpi1 = null;
					}
					if (nextfpi2.getLength1() == -1) {
						fpi2 = null;
					} else {
						fpi2 = new filteredPairs_item(nextfpi2);
						nextfpi2 = null;
					}
				} else if (fpi1.getPair().compareTo(fpi2.getPair()) < 0) {
					// WRITE SINGLET 1 AND ITERATE 1!
					singlets1.write(fpi1.getName1() + "\n");
					if (nextfpi1.getLength1() == -1) {
						fpi1 = null;
					} else {
						fpi1 = new filteredPairs_item(nextfpi1);
						nextfpi1 = null;
					}
				} else if (fpi1.getPair().compareTo(fpi2.getPair()) > 0) {
					// WRITE SINGLET 2 AND ITERATE 2!
					singlets2.write(fpi2.getName1() + "\n");
					if (nextfpi2.getLength1() == -1) {
						fpi2 = null;
					} else {
						fpi2 = new filteredPairs_item(nextfpi2);
						nextfpi2 = null;
					}
				} else {
					System.err.println("strange combination: \t" + fpi1.getName1() + "\t" + fpi2.getName1());
				}
			}
		}

		// if anything's left, then we have trailing singlets!
		String last = "";
		// After the loop one side may still hold reads. Its current item is written, then the
		// lookahead and the rest of the file, with consecutive repeats of a name skipped through
		// last.
		if (fpi1 != null) {
			System.err.println("printing the remenenants of file 1");
			last = fpi1.getName1();
			singlets1.write(last + "\n");
			// A null lookahead was already folded into the current item, so reading resumes from
			// the file. An end-marker lookahead leaves fpi1 unchanged, so the loop below sees the
			// same name, skips it and reaches end of file.
			if (nextfpi1 == null) {
				fpi1 = getItemFromClonalityFile(cf1, minLength, maxNcount);
			} else if (nextfpi1.getLength1() != -1) {
				fpi1 = new filteredPairs_item(nextfpi1);
			}
			while (fpi1 != null) {
				if (fpi1.getName1().equals(last) == false) {
					last = fpi1.getName1();
					singlets1.write(last + "\n");
				}
				fpi1 = getItemFromClonalityFile(cf1, minLength, maxNcount);
			}
		}
		if (fpi2 != null) {
			System.err.println("printing the remenenants of file 2");
			last = fpi2.getName1();
			singlets2.write(last + "\n");
			if (nextfpi2 == null) {
				fpi2 = getItemFromClonalityFile(cf2, minLength, maxNcount);
			} else if (nextfpi2.getLength1() != -1) {
				fpi2 = new filteredPairs_item(nextfpi2);
			}
			while (fpi2 != null) {
				if (fpi2.getName1().equals(last) == false) {
					last = fpi2.getName1();
					singlets2.write(last + "\n");
				}
				fpi2 = getItemFromClonalityFile(cf2, minLength, maxNcount);
			}
		}

		// close
		singlets1.close();
		singlets2.close();

	}

	/**
	 * Returns the next line's item that passes both filters, or null at end of file. Example with
	 * minLength 30 and maxNcount 2: "r1 25 0 7" and "r2 40 3 8" are skipped, and "r3 40 1 9"
	 * yields r3 with length 40 and cluster 9.
	 */
	private static filteredPairs_item getItemFromClonalityFile(BufferedReader in, int minLength, int maxNcount)
			throws Exception {
		boolean done = false;
		filteredPairs_item fpi = null;
		while (done == false) {
			String line = in.readLine();
			if (line == null) {
				done = true;
			} else {
				String[] cols = line.split("\t");
				int length = Integer.parseInt(cols[1]);
				if (length >= minLength) {
					int nCount = Integer.parseInt(cols[2]);
					if (nCount <= maxNcount) {
						fpi = new filteredPairs_item(cols[0], length, Integer.parseInt(cols[3]));
						done = true;
					}
				}
			}
		}
		return fpi;
	}

	/**
	 * Reads are split by sequence prefix so each bucket can be analyzed separately. Every bucket's
	 * sorted output lines are then merged into outfile.
	 */
	public static void analyzeClonality(ArrayList<String> fastqFiles, int minLength, int radix, String outfile,
			String tmpPrefix) throws Exception {
		char[] alphabet = { 'A', 'C', 'G', 'N', 'T' };
		ArrayList<String> buckets = new ArrayList<String>();
		buckets.add("");
		// Builds every prefix of length radix over A, C, G, N, T by replacing each prefix of
		// length i at the head with its five extensions, in alphabetical order. Radix 1 gives A,
		// C, G, N, T; radix 2 gives 25 prefixes from AA to TT.
		for (int i = 0; i < radix; i++) {
			while (buckets.get(0).length() == i) {
				String prefix = buckets.remove(0);
				for (char c : alphabet) {
					buckets.add(prefix + c);
				}
			}
		}

		// The first prefix's reads stay in memory. With radix 0 it is the empty string, no
		// temporary files are made and every read goes to ccCur.
		String first = buckets.remove(0);

		// buckets now contain all the remaining prefixes

		// make all the necessary tmp files for now calling it buckets
		HashMap<String, ObjectOutputStream> tmpOuts = new HashMap<String, ObjectOutputStream>();
		for (String bucket : buckets) {
			// Each temporary file first holds serialized FastqSeq records and is later overwritten
			// with that bucket's sorted output lines.
			tmpOuts.put(bucket, new ObjectOutputStream(new FileOutputStream(tmpPrefix + "_" + bucket + ".dat")));
		}

		// now go through all the fastq files and sort them into the correct
		// buckets.
		clonalityChecker ccCur = new clonalityChecker(minLength);
		System.err.println("Reading the files...");
		for (String fastqFile : fastqFiles) {
			fastqParser fqp = new fastqParser(new BufferedReader(new FileReader(fastqFile)), "");
			System.err.println(fastqFile);
			int i = 0;
			while (fqp.hasNext()) {
				if (i % 10000 == 0) {
					System.err.print("\t" + i + "\r");
				}
				FastqSeq fqs = fqp.next();
				// The bucket is chosen by the first radix characters of the sequence returned by
				// fqp.getSeq().
				String curPrefix = fqp.getSeq().substring(0, radix);
				if (curPrefix.equals(first)) {
					ccCur.add(fqs);
				} else {
					tmpOuts.get(curPrefix).writeObject(fqs);
				}
				i++;
			}
		}

		// flush and close all files:
		for (ObjectOutputStream tmpOut : tmpOuts.values()) {
			tmpOut.flush();
		}

		for (ObjectOutputStream tmpOut : tmpOuts.values()) {
			tmpOut.close();
		}

		// first check out the ccCur since that is the first bucket
		System.err.print("Analyzing and sorting... \n\tBucket 1\r");
		// The first bucket is analyzed before the others because its reads are already in ccCur
		// rather than on disk.
		ccCur.postPooling();
		ArrayList<String> curStringList;
		int cluster = 0;
		// The value from getEndCluster is passed to the next bucket's outList call, carrying the
		// cluster counter from one bucket to the next.
		curStringList = ccCur.outList(cluster);
		cluster = ccCur.getEndCluster();
		// output the strings...
		ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(tmpPrefix + "_" + first + ".dat"));
		Collections.sort(curStringList);
		for (String line : curStringList) {
			oos.writeObject(line);
		}
		oos.flush();
		oos.close();
		int count = 2;
		for (String bucket : buckets) {
			System.err.print("\tBucket " + (count++) + ": (" + bucket + ")\n");
			// open the file and generate a clonalityChecker
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(tmpPrefix + "_" + bucket + ".dat"));
			ccCur = new clonalityChecker(minLength);
			// initialize:
			FastqSeq fqs;
			try {
				// readObject signals the end of the stream with EOFException, which is turned into
				// null to end the loop.
				fqs = (FastqSeq) ois.readObject();
			} catch (EOFException eofe) {
				fqs = null;
			}
			while (fqs != null) {
				ccCur.add(fqs);
				try {
					fqs = (FastqSeq) ois.readObject();
				} catch (EOFException eofe) {
					fqs = null;
				}
			}
			ois.close();
			ccCur.postPooling();

			curStringList = ccCur.outList(cluster);
			cluster = ccCur.getEndCluster();
			Collections.sort(curStringList);
			oos = new ObjectOutputStream(new FileOutputStream(tmpPrefix + "_" + bucket + ".dat"));
			for (String line : curStringList) {
				oos.writeObject(line);
			}
			oos.flush();
			oos.close();
		}
		System.err.println("Merging temporary files...");
		// now merge all of them to the outfile
		BufferedWriter out = new BufferedWriter(new FileWriter(outfile));
		// Index 0 is the first bucket's file and index i is the file of buckets.get(i-1), so a
		// tuple's reader index identifies its stream.
		ObjectInputStream[] oiss = new ObjectInputStream[1 + buckets.size()];
		// add the first
		oiss[0] = new ObjectInputStream(new FileInputStream(tmpPrefix + "_" + first + ".dat"));
		for (int i = 1; i < oiss.length; i++) {
			oiss[i] = new ObjectInputStream(new FileInputStream(tmpPrefix + "_" + buckets.get(i - 1) + ".dat"));
		}
		ArrayList<analyzeClonality_sortTuple> firstLines = new ArrayList<analyzeClonality_sortTuple>();
		for (int i = 0; i < oiss.length; i++) {
			String line;
			try {
				line = (String) oiss[i].readObject();
			} catch (EOFException eofe) {
				line = null;
			}
			if (line != null) {
				firstLines.add(new analyzeClonality_sortTuple(i, line));
			}
		}
		// Merges the streams: firstLines holds one pending line per open stream and is re-sorted
		// after each insert. The head line is written, then its stream keeps writing directly
		// while its lines sort before the next head's line.
		Collections.sort(firstLines);
		while (firstLines.size() > 0) {
			// the best is taken along with the next (line) of that reader.
			analyzeClonality_sortTuple tuple = firstLines.remove(0);
			out.write(tuple.line + "\n");
			String line;
			try {
				line = (String) oiss[tuple.reader].readObject();
			} catch (EOFException eofe) {
				line = null;
			}
			// now we check, how many we can just add (could add all after
			// comparison though)
			if (firstLines.size() > 0) {
				while (line != null && line.compareTo(firstLines.get(0).line) < 0) {
					// add the stuff...
					out.write(line + "\n");
					try {
						line = (String) oiss[tuple.reader].readObject();
					} catch (EOFException eofe) {
						line = null;
					}
				} // the new firstline is greater than the first in the list or
					// the reader was empty
				if (line == null) {
					oiss[tuple.reader].close();
				} else {
					tuple.line = line;
					firstLines.add(tuple);
					Collections.sort(firstLines);
				}
			} else { // no more since the list is empty!
				// Only this stream is left, so the rest of it is copied unchanged.
				while (line != null) {
					out.write(line + "\n");
					try {
						line = (String) oiss[tuple.reader].readObject();
					} catch (EOFException eofe) {
						line = null;
					}
				}
				oiss[tuple.reader].close();
			}
		}

		out.close();
	}

	public static void newblerHeader(String fastqFile, String library, String outprefix) throws Exception {
		fastqParser fqp = new fastqParser(new BufferedReader(new FileReader(fastqFile)), "");
		BufferedWriter fasta = new BufferedWriter(new FileWriter(outprefix + ".fa"));
		BufferedWriter qual = new BufferedWriter(new FileWriter(outprefix + ".qual"));
		boolean initialize = true;
		String tail = "";
		while (fqp.hasNext()) {
			FastqSeq fqs = fqp.next();
			if (initialize) {
				// we assume all sequences to have the same tail!
				char end = fqs.getQname().charAt(fqs.getQname().length() - 1);
				tail = " dir=";
				if (end == '1') {
					tail += "F";
				} else if (end == '2') {
					tail += "R";
				} else {
					throw new Exception("Unknown direction of read with header:\n" + fqs.getHeader());
				}
				tail += " library=" + library;
			}
			String header = "@" + fqs.getQname() + " template=" + fqs.getQname().substring(0, fqs.getQname().length() - 2)
					+ tail;
			fqs.setHeader(header);
			fasta.write(fqs.toFastaSeq().toString() + "\n");
			qual.write(fqs.toPhredQualSeq().toString() + "\n");
		}
		fasta.close();
		qual.close();
	}

}
