/*
 * Holds a FASTA record's header and body, and prints them as a '>' header line followed by the
 * body.
 */
package tools.fasta;

public class FastaSeq {

	private String header;
	private String body;

	public FastaSeq (String header, String body) {
		this.header = header;
		this.body = body;
	}

	public String toString() {
		return ">" + header + "\n" + body;
	}

}
