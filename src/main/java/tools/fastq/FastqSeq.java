/*
 * Holds one FASTQ record's header, sequence and quality string, and turns it into FASTA records
 * for either the bases or the numeric qualities. The stored header keeps its leading '@', which
 * getQname and both conversions strip off.
 */
package tools.fastq;

import java.io.Serializable;

import tools.fasta.FastaSeq;

public class FastqSeq implements Serializable {

	private static final long serialVersionUID = 1L;
	private String header;
	private String seq;
	private String qual;

	public FastqSeq (String header, String seq, String qual) {
		this.header = header;
		this.seq = seq;
		this.qual = qual;
	}

	public String getHeader() {
		return this.header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public String getSeq() {
		return this.seq;
	}

	public String getQname() {
		// Drops the first character and keeps the text before the first whitespace, so "@r1/1 x"
		// gives "r1/1".
		return this.header.substring(1).split("\\s")[0];
	}

	public FastaSeq toFastaSeq() {
		return new FastaSeq(this.header.substring(1), this.seq);
	}

	// Illumina 1.3+ qualities: Phred + 64
	public FastaSeq toPhredQualSeq() {
		StringBuilder phred = new StringBuilder();
		for (int i = 0; i < qual.length(); i++) {
			if (i > 0)
				phred.append(' ');
			// Subtracting 64 from a char gives an int, so 'h' (104) is appended as 40.
			phred.append(qual.charAt(i) - 64);
		}
		return new FastaSeq(this.header.substring(1), phred.toString());
	}

}
