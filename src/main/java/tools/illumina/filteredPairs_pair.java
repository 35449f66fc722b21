/*
 * A key for a pair of cluster numbers, compared on both numbers in order so it can be used in
 * hash-based collections.
 */
package tools.illumina;

class filteredPairs_pair {

	private int cluster1;
	private int cluster2;

	filteredPairs_pair (int cluster1, int cluster2) {
		this.cluster1 = cluster1;
		this.cluster2 = cluster2;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof filteredPairs_pair))
			return false;
		filteredPairs_pair p = (filteredPairs_pair) o;
		return this.cluster1 == p.cluster1 && this.cluster2 == p.cluster2;
	}

	@Override
	public int hashCode() {
		// (1,2) hashes to 33 and (2,1) to 63, so swapped pairs usually land apart.
		return 31 * cluster1 + cluster2;
	}

}
