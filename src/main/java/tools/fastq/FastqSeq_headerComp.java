/*
 * Comparator that orders FastqSeq records by header text, case-sensitive and lexicographic.
 */
package tools.fastq;

import java.util.Comparator;

public class FastqSeq_headerComp implements Comparator<FastqSeq> {

	@Override
	public int compare(FastqSeq o1, FastqSeq o2) {
		return o1.getHeader().compareTo(o2.getHeader());
	}

}
