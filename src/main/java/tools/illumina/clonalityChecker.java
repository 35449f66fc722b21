/*
 * Buckets reads by their first minLength bases, each bucket holding a list of ClonalityItems. add
 * places a read in the first item of its bucket that accepts it, or starts a new item. postPooling
 * merges the items within each bucket, and outList and print number every item as a cluster.
 * Pooling affects only items present when it runs.
 */
package tools.illumina;

import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import tools.fastq.FastqSeq;

public class clonalityChecker {
	private int minLength;
	private int endCluster;
	private HashMap<String, ArrayList<ClonalityItem>> store;
	private ArrayList<ClonalityItem> tmpAL;
	private boolean added;
	
	public clonalityChecker(int minLength) {
		this.minLength = minLength;
		store = new HashMap<String, ArrayList<ClonalityItem>>();
	}
	
	public void add (FastqSeq fqs) {
		// A read shorter than minLength makes substring throw StringIndexOutOfBoundsException.
		String key = fqs.getSeq().substring(0, minLength);
		if (store.containsKey(key)) {

			added = false;
			
			tmpAL = store.get(key);
			for (ClonalityItem ci : tmpAL) {
				added = ci.add(fqs);
				if (added)
					break;
			}
			if(!added)
				tmpAL.add(new ClonalityItem(fqs));
		}
		else {
			tmpAL = new ArrayList<ClonalityItem>();
			tmpAL.add(new ClonalityItem(fqs));
			store.put(key,tmpAL);
		}
	}
	
	public void postPooling() {
		for (String key : store.keySet()) {
			store.put(key, pool(store.get(key)));
		}
	}
	
	public ArrayList<String> outList (int start) throws Exception {
		ArrayList<String> list = new ArrayList<String>();
		
		// Clusters are numbered from start+1, and endCluster keeps the last number so later
		// numbering can continue past it.
		int cluster = start;
		for (String key : store.keySet()) {
			for (ClonalityItem ci : store.get(key)) {
				cluster++;
				list.addAll(ci.outList(String.valueOf(cluster)));
			}
		}
		
		this.endCluster = cluster;
		
		return list;
	}
	
	public int getEndCluster() {
		return this.endCluster;
	}
	
	public void print(BufferedWriter out) throws Exception {
		// Numbering here always starts at 1, whatever start outList was given.
		int cluster = 0;
		for (String key : store.keySet()) {
			for (ClonalityItem ci : store.get(key)) {
				cluster++;
				ci.print(out, String.valueOf(cluster));
			}
		}
	}
	
	/**
	 * Sorted ascending by length, the loop repeatedly takes the longest remaining item and absorbs
	 * and removes every item whose representative is a prefix of it. Iterating backwards keeps
	 * indices valid across removals. The second pass lets each survivor pull in the matching
	 * shorter length groups of the others.
	 */
	private ArrayList<ClonalityItem> pool(ArrayList<ClonalityItem> in) {
		ArrayList<ClonalityItem> out = new ArrayList<ClonalityItem>();
		
		Collections.sort(in);
		while (in.size() > 0) {
			ClonalityItem ci = in.remove(in.size()-1);
			
			for (int i=in.size()-1; i>-1;i--) {
				if (ci.addWholeClonalityItem(in.get(i)))
					in.remove(i);
			}
			
			out.add(ci);
		}
		
		// All ClonalityItems are in Out and maximum length.  Need to move up ClonalityItem subsets
		
		for (int i=0;i<out.size();i++) {
			ClonalityItem ci = out.get(i);
			for (int j = 0;j<out.size();j++) {
				if (i == j)
					continue;
				ci.addValidSubset(out.get(j));
			}
		}
		
		return out;
		
	}

}
