/*
 * Holds one read, or a read and its mate: names, lengths and their sum, a set of cluster numbers,
 * and a singlet flag cleared once a second name is set. The pair key is name1 without its last two
 * characters. Items sort by total length.
 */
package tools.illumina;

import java.util.HashSet;

class filteredPairs_item implements Comparable<filteredPairs_item> {
	
	filteredPairs_item (String [] l){
		// Fields 0, 1 and 3 match the name, length and cluster columns written by
		// ClonalityItem.outList; a non-numeric field throws NumberFormatException.
		this(l[0], Integer.parseInt(l[1]),Integer.parseInt(l[3]));
	}
	
	filteredPairs_item (String name, int length, int cluster1) {
		this.setName1(name);
		this.setLength1(length);
		clusters1 = new HashSet<Integer>();
		this.addCluster1(cluster1);
		singlet = true;
	}

	filteredPairs_item (String name1, String name2, int length1, int length2, int cluster) {
		this(name1, length1, cluster);
		this.setLength2(length2);
		this.setName2(name2);
	}
	

	/**
	 * Copies every field but builds a new cluster set, so the copy's clusters change
	 * independently.
	 */
	filteredPairs_item (filteredPairs_item fpi) {
		this.name1 = fpi.name1;
		this.name2 = fpi.name2;
		this.pair = fpi.pair;
		this.length1 = fpi.length1;
		this.length2 = fpi.length2;
		this.totalLength = fpi.totalLength;
		this.singlet = fpi.singlet;
		this.clusters1 = new HashSet<Integer>();
		this.clusters1.addAll(fpi.clusters1);
	}
	
	/**
	 * Returns whichever member the HashSet yields first, or -1 when the set is empty.
	 */
	public int getOneCluster () {
		int cluster = -1;
		for (Integer i : this.clusters1) {
			cluster = i;
			break;
		}
		return cluster;
	}
	
	public HashSet<Integer> getClusters1 () {
		// Returns the live set, so changes by the caller alter this item.
		return this.clusters1;
	}
	
	private void updatePair (){
		// For example, "read7/1" gives the pair key "read7"; names of two characters or fewer give
		// "".
		if (name1.length()>2) {
			this.pair = name1.substring(0, name1.length()-2);
		} else {
			this.pair = "";
		}
	}

	void addCluster1 (int cluster1) {
		this.clusters1.add(cluster1);
	}

	public boolean getSinglet() {
		return this.singlet;
	}

	public String getName1() {
		return name1;
	}

	public void setName1(String name1) {
		this.name1 = name1;
		this.updatePair();
	}

	public int getLength1() {
		return length1;
	}

	public void setLength1(int length1) {
		this.length1 = length1;
		// length2 is still 0 in the single-read constructor, so the total then equals length1.
		this.totalLength = this.length1 + length2;
	}

	public String getName2() {
		return name2;
	}

	public void setName2(String name2) {
		this.name2 = name2;
		this.addMate();
	}

	public int getLength2() {
		return length2;
	}

	public int getTotalLength() {
		return this.totalLength;
	}

	public void setLength2(int length2) {
		this.length2 = length2;
		this.totalLength = this.length1+this.length2;
	}

	public String getPair() {
		return pair;
	}

	public void addMate() {
		singlet=false;
	}

	private String name1;
	private String pair;
	private String name2;
	private int length1;
	private int length2;
	private int totalLength;
	private HashSet<Integer> clusters1;
	private boolean singlet;
	@Override
	public int compareTo(filteredPairs_item o) {
		return this.getTotalLength()-o.getTotalLength();
	}

	}
