/*
 * Groups reads whose sequences are prefixes of one another into one cluster led by the longest
 * sequence seen, the representative. The store maps each read length to the names of reads with
 * that length. add accepts a read that extends the representative or matches its start.
 * addWholeClonalityItem and addValidSubset fold other items in. outList then reports every name
 * with its length, its count of 'N' bases, a cluster label and the representative length.
 */
package tools.illumina;

import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import tools.fastq.FastqSeq;

public class ClonalityItem implements Comparable<ClonalityItem>{
	private String representiveSeq;
	private int representiveLength;
	private HashMap<Integer,HashSet<String>> store;
	
	/**
	 * The representative must be set before add, so the first read matches itself in the prefix
	 * branch and is stored under its own length.
	 */
	public ClonalityItem (FastqSeq fqs) {
		updateRepresentive(fqs.getSeq());
		store = new HashMap<Integer, HashSet<String>>();
		add(fqs);
	}

	public boolean add(FastqSeq fqs) {
		String tmpSeq = fqs.getSeq();
		int tmpLength = tmpSeq.length();
		boolean added = false;
		
		// A longer read joins only if it starts with the whole representative, and then it becomes
		// the new representative; for example, representative "ACGT" and read "ACGTTG" give a new
		// length of 6.
		if (tmpLength > this.getRepresentiveLength()) {
			if (tmpSeq.substring(0,this.getRepresentiveLength()).equals(this.getRepresentiveSeq())) {
				// No stored length exceeds the representative length, so this length is always a
				// new key.
				store.put(tmpLength, new HashSet<String>());
				store.get(tmpLength).add(fqs.getQname());
				this.updateRepresentive(tmpSeq);
				added = true;
			}
		}
		
		else {
			// A read that is equal or shorter must be a prefix of the representative; otherwise
			// false lets the caller try another item.
			if (tmpSeq.equals(this.getRepresentiveSeq().substring(0, tmpLength))) {
				if (!store.containsKey(tmpLength))
					store.put(tmpLength, new HashSet<String>());
				store.get(tmpLength).add(fqs.getQname());
				added = true;
			}
		}

		return added;
	}
	
	// Adds elements within ClonalityItem Argument (ci) It will merge the containing names in ci if ci is a subset of the
	// current ClonalityItem
	public boolean addWholeClonalityItem(ClonalityItem ci) {
		boolean added = false;
		int ci_length = ci.getLength();
		if (this.getLength() >= ci_length) {
			if (this.getRepresentiveSeq().substring(0,ci_length).equals(ci.getRepresentiveSeq())) {
				for (Integer size : ci.getSizes()) {
					if (store.containsKey(size))
						store.get(size).addAll(ci.getNames(size));
					else 
						store.put(size, ci.getNames(size));
				}
				added = true;
			}
		}
		
		return added;
	}

	/* 
	 * If one of the subsets of ci is smaller than our Representive but it matches the start of our
	 * representive seq then it is valid to merge that subset and down
	 */
	public void addValidSubset(ClonalityItem ci) {
		ArrayList<Integer> sizes = ci.getSizes();
		Collections.sort(sizes);
		String ciSeq = ci.getRepresentiveSeq();
		String curSeq = this.getRepresentiveSeq();
		
		// Sizes are walked from largest to smallest, and sizes at or above this item's length are
		// skipped. At the first size whose prefix agrees, that size and every smaller one are
		// merged, and i reaches -1, which ends the loop. For example, sizes 3, 5 and 8 against
		// length 6: 8 is skipped, and if the first 5 bases match, sizes 5 and 3 are merged.
		search_loop:
		for(int i = sizes.size()-1; i > -1; i--) {
			int size = sizes.get(i);
			if (size >= this.getLength())
				continue search_loop;
			if (ciSeq.substring(0, size).equals(curSeq.substring(0,size))) {
				do {
					size = sizes.get(i);
					if (!store.containsKey(size))
						store.put(size, new HashSet<String>());
					store.get(size).addAll(ci.getNames(size));
					i--;
				} while (i > -1);
			}
			
		}
	}
	
	public void print(BufferedWriter out, String cluster) throws Exception {
		for (String line : this.outList(cluster)) {
			out.write(line+"\n");
		}
	}
	
	public ArrayList<String> outList (String cluster) throws Exception {
		ArrayList<String> list = new ArrayList<String>();
		
		ArrayList<Integer> sizes = this.getSizes();
		// Ascending order makes the N count cumulative. For representative "ANCNG" with sizes 2
		// and 5, the counts are 1 and 2.
		Collections.sort(sizes);

		int lastSize = 0;
		int curCount = 0;
		for (Integer curSize : sizes) {
			curCount += countNs(this.getRepresentiveSeq().substring(lastSize, curSize));
			for (String name : this.getNames(curSize)) {
				list.add(name + "\t" + curSize +"\t" + curCount + "\t" + cluster + "\t" + getLength());
			}
			lastSize = curSize;
		}
		
		return list;
	}
	
	private int countNs(String s) {
		int count = 0;
		for (int i=0;i<s.length();i++) {
			if (s.charAt(i) == 'N')
				count++;
		}
		
		return count;
	}

	public ArrayList<Integer> getSizes() {
		// A new list each time, so callers may sort it without touching the store.
		return new ArrayList<Integer>(store.keySet());
	}
	
	public HashSet<String> getNames(int size) {
		return store.get(size);
	}
	
	private void updateRepresentive(String seq) {
		this.representiveSeq = seq;
		this.representiveLength = seq.length();
	}
	
	private String getRepresentiveSeq() {
		return this.representiveSeq;
	}
	
	private int getRepresentiveLength() {
		return this.representiveLength;
	}
	
	public int getLength() {
		return this.getRepresentiveLength();
	}
	
	@Override
	public int compareTo(ClonalityItem arg0) {
		return this.getLength() - arg0.getLength();
	}


}
