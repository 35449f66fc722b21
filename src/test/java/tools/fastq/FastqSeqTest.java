/*
 * Tests that the parser joins wrapped sequence and quality lines, that FastqSeq converts to FASTA
 * and Phred text, and that the two comparators order reads.
 */
package tools.fastq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class FastqSeqTest {

	@Test
	void parserJoinsWrappedLinesAndTakesAnAtQualityLineAsQuality() throws Exception {
		// The first quality block "@@hh" starts with '@' but is read as quality, because the
		// parser fills qualities up to the sequence length of 6.
		fastqParser fqp = new fastqParser(new BufferedReader(new StringReader(
				"@r1/1 x\nACGT\nAC\n+\n@@hh\nhh\n@r2/1\nGG\n+r2/1\nJf\n")), "");
		fqp.hasNext();
		FastqSeq fqs = fqp.next();
		assertEquals("ACGTAC", fqp.getSeq());
		assertEquals("r1/1", fqs.getQname());
		// '@' is 64 and 'h' is 104, which gives Phred values 0 and 40.
		assertEquals(">r1/1 x\n0 0 40 40 40 40", fqs.toPhredQualSeq().toString());
		fqp.hasNext();
		assertEquals(">r2/1\nGG", fqp.next().toFastaSeq().toString());
		assertFalse(fqp.hasNext());
	}

	@Test
	void comparatorsOrderByHeaderAndBySequenceIgnoringCase() {
		FastqSeq b = new FastqSeq("@b", "acg", "hhh"), a = new FastqSeq("@a", "TTT", "hhh"), c = new FastqSeq("@c", "AAA", "hhh");
		List<FastqSeq> reads = new ArrayList<FastqSeq>(Arrays.asList(b, a, c));
		Collections.sort(reads, new FastqSeq_headerComp());
		assertEquals(Arrays.asList(a, b, c), reads);
		Collections.sort(reads, new FastqSeq_seqComp());
		// Sequence order ignores case, so AAA comes before acg, which comes before TTT.
		assertEquals(Arrays.asList(c, b, a), reads);
	}

}
