/*
 * These tests call Possum, PossumScan, Sequence and util.binarySearchFirst directly instead of
 * going through rover.main. The static filter and fixed-frequency flags are cleared before each
 * test so no earlier run leaks into these checks.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pmh.util;

/**
 * Rules the scan rests on: matrix strands, window choice, FASTA reading and the rank search.
 */
public class RulesTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Before public void reset_statics(){
		Sequence.filter = false;
		Possum.use_fixed_bg_freqs = false;
	}

	static Sequence sequence(String residues){
		Sequence s = new Sequence();
		s.string2bytes(residues);
		return s;
	}

	static Possum tata() throws Exception {
		// The first matrix in the example file is the eight-wide TATA-box motif.
		return (Possum) Possum.parse_matrices("example/matrices.txt").get(0);
	}

	@Test public void reverse_rows_score_the_reverse_complement() throws Exception {
		// The reverse complement lies on the other strand, whose composition is complemented.
		double[] weights = {Math.log(.1), Math.log(.2), Math.log(.3), Math.log(.4)};
		double[] complemented = {weights[3], weights[2], weights[1], weights[0]};
		Possum p = tata();
		p.update_pwm(weights);
		// Index 1 of get_score is read as the reverse-strand score; it must equal the forward
		// score, index 0, of the reverse complement CGTCTATA once the weights are complemented.
		double reverse = p.get_score(sequence("TATAGACG"), 0)[1];
		p.update_pwm(complemented);
		assertEquals(p.get_score(sequence("CGTCTATA"), 0)[0], reverse, 1e-9);
	}

	@Test public void scan_skips_windows_holding_ambiguous_codes() throws Exception {
		// N sits at indexes 0 and 10 of 21 residues, so an eight-wide window fits at starts 0 to
		// 13; start 0 and starts 3 to 10 contain an N, leaving 1, 2, 11, 12 and 13.
		Sequence s = sequence("NACGTACGTANACGTACGTAC");
		PossumScan scan = new PossumScan(tata(), s);
		List starts = new ArrayList();
		int start;
		// A negative start ends the scan; next_score is called after each start before the next
		// start is asked for.
		while ((start = scan.next_start()) >= 0){
			starts.add(start);
			scan.next_score();
		}
		assertEquals(Arrays.asList(1, 2, 11, 12, 13), starts);
	}

	@Test public void parse_sequences_joins_lines_and_reads_header() throws Exception {
		File f = tmp.newFile();
		FileWriter w = new FileWriter(f);
		// The tab splits the header into accession and name, and the second header has no name
		// part.
		w.write(">acc1\tfirst one\nACGT\nacgt\n>acc2\nGG\n");
		w.close();
		List seqs = Sequence.parse_sequences(f.getPath());
		assertEquals(2, seqs.size());
		Sequence first = (Sequence) seqs.get(0);
		assertEquals("acc1", first.accession);
		assertEquals("first one", first.name);
		// The two sequence lines are joined, and the lowercase line comes back uppercase.
		assertEquals("ACGTACGT", first.substring(0, first.length()));
		// With no name in the header, the name equals the accession.
		assertEquals("acc2", ((Sequence) seqs.get(1)).name);
	}

	@Test public void binary_search_first_of_equals_or_insertion_point(){
		List<Double> scores = Arrays.asList(1.0, 2.0, 2.0, 2.0, 3.0);
		assertEquals(1, util.binarySearchFirst(scores, 2.0));
		// When the key is absent, the insertion point is returned: 2.5 goes before 3.0 at 4, and
		// 0.5 goes before everything at 0.
		assertEquals(4, util.binarySearchFirst(scores, 2.5));
		assertEquals(0, util.binarySearchFirst(scores, 0.5));
	}

	@Test public void verbose_scan_and_log_odds_reading_print_only_what_they_mean() throws Exception {
		File f = tmp.newFile();
		FileWriter w = new FileWriter(f);
		// One motif with four rows of two columns each.
		w.write(">M1 one\n1 0\n0 1\n0 0\n0 0\n");
		w.close();
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			Possum p = (Possum) Possum.parse_pwms(f.getPath()).get(0);
			assertEquals("", captured.toString());
			PossumScan.verbose = true;
			new PossumScan(p, sequence("GATTACAN"));
		} finally {
			System.setOut(out);
			// verbose is static, so it is cleared in finally to keep later scans quiet.
			PossumScan.verbose = false;
		}
		assertTrue(captured.toString(), captured.toString().endsWith("\nGATTACAN\n"));
	}
}
