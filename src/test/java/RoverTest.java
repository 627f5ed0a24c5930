/*
 * These tests drive rover.main in-process with the example matrix and background files plus a
 * target file, capture System.out into a string, and check the XML text it prints. Sequence and
 * Possum keep options in static fields that outlive a run, so reset_statics runs before each test
 * and again between two runs inside one test. Only the command-line test launches a separate JVM,
 * because it needs real exit codes and merged error output.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The program's jobs, run through rover.main on example/ or on small files written here.
 */
public class RoverTest {
	static final String[] EXAMPLE = {"-M", "example/matrices.txt", "-B", "example/background.fa"};
	static final String SITE = "TATAAAAG";

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A run with "-f" or "-F" can leave these flags set, which would change every later run in
	 * this JVM.
	 */
	@Before public void reset_statics(){
		Sequence.filter = false;
		Possum.use_fixed_bg_freqs = false;
		Possum.pseudocount = 0.375;
	}

	String write(String text) throws Exception {
		File f = tmp.newFile();
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f.getPath();
	}

	/**
	 * Arguments come out as the example options, then -S and the targets, then the extras, e.g.
	 * run("t.fa", "-f") gives -M example/matrices.txt -B example/background.fa -S t.fa -f;
	 * System.out is restored in finally even when main throws.
	 */
	static String run(String targets, String... extra) throws Exception {
		List args = new ArrayList(List.of(EXAMPLE));
		args.add("-S");
		args.add(targets);
		args.addAll(List.of(extra));
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try { rover.main((String[]) args.toArray(new String[0])); }
		finally { System.setOut(old); }
		return out.toString();
	}

	/** Scores of the first motif's forward-strand sites at 11-18, in the order they are printed. */
	static List site_scores(String xml){
		List scores = new ArrayList();
		// Keeping only the text before the MA0002 pattern element limits the match to the first
		// motif's sites.
		String first_motif = xml.split("<pattern accession=\"MA0002\"")[0];
		// A site planted after ten leading residues spans 1-based positions 11 to 18; start below
		// stop selects the forward strand, as reverse hits are printed with start above stop.
		Matcher m = Pattern.compile("start=\"11\" stop=\"18\" pvalue=\"[^\"]*\" score=\"([^\"]*)\"").matcher(first_motif);
		while (m.find()) scores.add(Double.valueOf(m.group(1)));
		return scores;
	}

	@Test public void scan_reports_planted_sites_on_both_strands() throws Exception {
		String xml = run("example/targets.fa");
		assertTrue(xml.contains("<matched-element start=\"31\" stop=\"38\""));
		// A reverse-strand hit is reported with start greater than stop.
		assertTrue(xml.contains("<matched-element start=\"71\" stop=\"64\""));
		assertFalse(xml.contains("accession=\"seq4\""));
		assertTrue(xml.trim().endsWith("</cis-element-search>"));
	}

	@Test public void filter_drops_lowercase_sites() throws Exception {
		String lowercase_site = "<matched-element start=\"36\" stop=\"43\"";
		assertTrue(run("example/targets.fa").contains(lowercase_site));
		reset_statics();
		assertFalse(run("example/targets.fa", "-f").contains(lowercase_site));
	}

	@Test public void flat_frequencies_score_a_site_alike_in_any_composition() throws Exception {
		// Each target is 10 + 8 + 10 = 28 residues, with the same site between GC-rich or AC-rich
		// flanks.
		String targets = write(">gc\n" + "GCGCGGCCGC" + SITE + "CGGCGCGCCG\n>ac\n" + "ACACAACCAA" + SITE + "CAACACCAAC\n");
		List scores = site_scores(run(targets, "-p", "0.05", "-P", "1"));
		assertEquals(2, scores.size());
		// Without -F the two scores are expected to differ, since only the flanks differ.
		assertNotEquals(scores.get(0), scores.get(1));
		reset_statics();
		scores = site_scores(run(targets, "-p", "0.05", "-P", "1", "-F"));
		assertEquals(2, scores.size());
		assertEquals(scores.get(0), scores.get(1));
	}

	@Test public void ambiguous_codes_leave_site_scores_alone() throws Exception {
		String plain = "GCGCGGCCGC" + SITE + "CAACACCAAC";
		// The padded copy adds 200 ambiguous residues after the plain sequence.
		String targets = write(">plain\n" + plain + "\n>padded\n" + plain + "N".repeat(200) + "\n");
		List scores = site_scores(run(targets, "-p", "0.05", "-P", "1"));
		assertEquals(2, scores.size());
		assertEquals((double) scores.get(0), (double) scores.get(1), 1e-9);
	}

	@Test public void every_site_passing_is_certain() throws Exception {
		String xml = run("example/targets.fa", "-p", "1");
		assertTrue(xml.contains("<pattern accession=\"MA0001\" name=\"TATA-box\" pvalue=\"1.0\">"));
		// The test expects a pattern p-value of 1.0 and no scanned-sequence element at all.
		assertFalse(xml.contains("<scanned-sequence"));
	}

	static Process child(String... args) throws Exception {
		List cmd = new ArrayList(List.of(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "rover"));
		cmd.addAll(List.of(args));
		// Standard error is merged into standard output, so usage and error messages are read from
		// one stream.
		return new ProcessBuilder(cmd).redirectErrorStream(true).start();
	}

	static String output(Process p) throws Exception {
		// Reading everything before waitFor keeps the child from stalling on a full output pipe.
		String text = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return text;
	}

	@Test public void command_line_help_and_errors() throws Exception {
		Process p = child("-h");
		assertTrue(output(p).contains("usage: rover"));
		assertEquals(0, p.exitValue());
		// Without the -B background option the run is expected to exit with 1 and print usage
		// before any XML.
		p = child("-S", "example/targets.fa", "-M", "example/matrices.txt");
		String text = output(p);
		assertEquals(1, p.exitValue());
		assertTrue(text.contains("usage: ROVER"));
		assertFalse(text.contains("<?xml"));
		assertTrue(output(child("-Z")).contains("Command-Line parsing error"));
	}
}
