/*
 * Reads FASTQ records one at a time from a reader, skipping lines until it finds a header that
 * begins with '@' plus the given prefix. The constructor reads the first line ahead. hasNext must
 * be called before each next so that the held line is a matching header. getSeq returns the
 * sequence of the record that next last returned.
 */
package tools.fastq;

import java.io.BufferedReader;
import java.io.IOException;

public class fastqParser {

	private BufferedReader reader;
	private String start;
	private String line;
	private FastqSeq current;

	public fastqParser (BufferedReader reader, String prefix) throws IOException {
		this.reader = reader;
		this.start = "@" + prefix;
		this.line = reader.readLine();
	}

	public boolean hasNext() throws IOException {
		while (line != null && !line.startsWith(start)) {
			line = reader.readLine();
		}
		return line != null;
	}

	// a record: the header, sequence lines up to the '+' line, then quality lines until it is as long as the sequence
	public FastqSeq next() throws IOException {
		String header = line;
		StringBuilder seq = new StringBuilder();
		line = reader.readLine();
		while (line != null && !line.startsWith("+")) {
			seq.append(line);
			line = reader.readLine();
		}
		StringBuilder qual = new StringBuilder();
		// Quality lines are read until their length reaches the sequence length, so a quality line
		// that starts with '@' is not taken as a header.
		while (qual.length() < seq.length() && (line = reader.readLine()) != null) {
			qual.append(line);
		}
		// Reads past the record so that hasNext starts from the line after it.
		line = reader.readLine();
		current = new FastqSeq(header, seq.toString(), qual.toString());
		return current;
	}

	public String getSeq() {
		return current.getSeq();
	}

}
