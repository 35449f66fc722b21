/*
 * Comparator that orders FastqSeq records by sequence text, ignoring letter case.
 */
package tools.fastq;

import java.util.Comparator;

public class FastqSeq_seqComp implements Comparator<FastqSeq> {

	@Override
	public int compare(FastqSeq arg0, FastqSeq arg1) {
		return arg0.getSeq().compareToIgnoreCase(arg1.getSeq());
	}

}
