/*
 * Immutable record of one base correction at a read position: original base, replacement base and
 * a quality value. Instances sort in ascending position order.
 */
package tools.fastq;

public class FastqCorrection implements Comparable<FastqCorrection> {
	
	private int pos;
	private int qual;
	private char to;
	private char from;
	
	public FastqCorrection (int pos, int qual, char to, char from) {
		this.pos = pos;
		this.qual = qual;
		this.to = to;
		this.from = from;
	}
	
	public int getPos () {
		return this.pos;
	}
	
	public int getQual() {
		return this.qual; 
	}
	
	public char getTo () {
		return this.to;
	}
	
	public char getFrom () {
		return this.from;
	}
	
	public String toString() {
		return "Pos: " + getPos() + ": " + getFrom() + " to " + getTo() + ", qual: " + getQual();
	}
	
	@Override
	public int compareTo(FastqCorrection arg0) {
		return this.getPos() - arg0.getPos();
	}

}
