package tools.illumina;

/**
 * Pairs a line with an integer reader index; tuples order by lexicographic comparison of the line
 * text only.
 */
class analyzeClonality_sortTuple implements Comparable<analyzeClonality_sortTuple> {
	int reader;
	String line;
	public analyzeClonality_sortTuple (int reader, String line) {
		this.reader=reader;
		this.line=line;
	}
	@Override
	public int compareTo(analyzeClonality_sortTuple arg0) {
		return this.line.compareTo(arg0.line);
	}
	
}
