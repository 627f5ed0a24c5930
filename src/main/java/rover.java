/*
 * Runs the command-line motif scan: it parses options, reads target sequences, background
 * sequences and count matrices, and writes CisML-style XML to standard output. For each motif,
 * every clean window of every background sequence is scored on both strands into one ascending
 * list. Target windows are then scored against that list, and a site is kept when its empirical
 * p-value passes the site cutoff. A binomial test per sequence decides which sequences are
 * printed, and a second test over all targets gives the motif's p-value.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.math.MathException;
import org.apache.commons.math.distribution.BinomialDistribution;
import org.apache.commons.math.distribution.DistributionFactory;

import pmh.util;

public class rover {

	public static void main(String[] args) throws IOException{
		
		// Matrices, sequences and background sequences,
		// parsed out of files given at the command line.
		// Sequences are FASTA with a tab-deliminated header in the form:
		// > accession	<tab> <additional names>
		// The additional names and their tab are optional.
		List matrices = new ArrayList();
		List sequences = new ArrayList();
		List background_sequences = new ArrayList();
		
		// Defaults, replaced by -p and -P only after all input files are read.
		double site_pval_cutoff = .001;
		double seq_pval_cutoff = .01;
		
		// Command line option parsing
		// Using Apache Commons CLI
		Options options = new Options();
		options.addOption("C", true, "Pseudo-counts to add to each PWM cell. Default is 0.375."); 
		options.addOption("p", true, "Cutoff for single site P-value. Default is 0.001."); 
		options.addOption("P", true, "Cutoff for whole sequence P-value. Default is 0.01."); 
		options.addOption("S", true, "File containing Fasta formatted sequences."); 
		options.addOption("B", true, "File containing Fasta formatted background sequences."); 
		options.addOption("M", true, "File containing PSSMs."); 
		options.addOption("f", "filter", false, "Filter out lower case characters (masked repeats)."); 
		options.addOption("h", "help", false, "Print help message.");
		options.addOption("F", "flat_base_frequencies", false, "ACGT have equal (or flat) background frequencies."); 
		HelpFormatter formatter = new HelpFormatter(); 
		CommandLineParser parser = new PosixParser();
		CommandLine line;
		try{
			line = parser.parse(options, args);
			if (line.hasOption("h")){
				formatter.printHelp("rover", options);
				System.exit(0);
			}
			// All three input files are required; if any is absent, help is printed and the
			// program exits with status 1.
			if (!line.hasOption("S") || !line.hasOption("M") || !line.hasOption("B")) {
				formatter.printHelp("ROVER", options);
				System.exit(1);
			}
			// Set before parsing because encoding reads this flag to decide whether lower-case
			// bases stay ambiguous.
			if (line.hasOption("f")) Sequence.filter = true;
			// Must be set before any PossumScan is built, since each scan checks it to decide
			// whether to refit the matrix.
			if (line.hasOption("F")) Possum.use_fixed_bg_freqs = true;
			// The pseudocount is set before parse_matrices, which applies it while building each
			// log-odds matrix.
			Possum.pseudocount = Double.valueOf(line.getOptionValue("C", String.valueOf(Possum.pseudocount)));
			String sequence_filename = line.getOptionValue("S");
			sequences = Sequence.parse_sequences(sequence_filename);
			String background_filename = line.getOptionValue("B");
			background_sequences = Sequence.parse_sequences(background_filename);
			String matrix_filename = line.getOptionValue("M");
			matrices = Possum.parse_matrices(matrix_filename);
			
			site_pval_cutoff = Double.valueOf(line.getOptionValue("p", Double.toString(site_pval_cutoff)));
			seq_pval_cutoff = Double.valueOf(line.getOptionValue("P", Double.toString(seq_pval_cutoff)));
			
			// XML is printed only after every file has parsed, so an input error ends the run
			// before any output appears.
			System.out.println("<?xml version=\"1.0\"?>\n" +
							   "<cis-element-search\n" +
							   "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
							   "xsi:schemaLocation=\"http://zlab.bu.edu/schema/cisml cisml.xsd\"\n" +
							   "xmlns=\"http://zlab.bu.edu/schema/cisml\"\n" +
							   ">");
			System.out.println("\t<program-name>ROVER</program-name>");
			System.out.println("\t<parameters>");
			System.out.println("\t\t<pattern-file>" + matrix_filename + "</pattern-file>");
			System.out.println("\t\t<sequence-file>" + sequence_filename + "</sequence-file>");
			System.out.println("\t\t<background-seq-file>" + background_filename + "</background-seq-file>");
			System.out.println("\t\t<sequence-pvalue-cutoff>" + seq_pval_cutoff + "</sequence-pvalue-cutoff>");
			System.out.println("\t\t<site-pvalue-cutoff>" + site_pval_cutoff + "</site-pvalue-cutoff>");
			System.out.print("\t\t<sequence-filtering on-off=\"");
			if (Sequence.filter) System.out.print("on"); else System.out.print("off");
			System.out.println("\"/>");
			System.out.println("\t</parameters>");
		}
		catch(ParseException exp) {
			System.err.println("Command-Line parsing error: " + exp.getMessage());
			formatter.printHelp("ROVER", options);
			System.exit(1);
    	}
    	
    	// One factory serves the binomial distributions for every sequence and motif.
    	final DistributionFactory distributionFactory = DistributionFactory.newInstance();
		
		for (Iterator motif_it = matrices.iterator(); motif_it.hasNext(); ){
			Possum possum = (Possum) motif_it.next();
			List hit_collections = new ArrayList();
			int num_target_sites = 0;
			int num_signif_sites = 0;
			double max_site_p_value = -1;
			// Collects forward and reverse scores of all background windows for this motif and
			// keeps them ascending by inserting each at its binary-search position.
			List sorted_bg_scores = new ArrayList();	//keeps all background scores
			for (Iterator it = background_sequences.iterator(); it.hasNext(); ){
				Sequence sequence = (Sequence) it.next();
				// The scanner may refit the shared motif to this background sequence before
				// scoring, so each sequence is scored with its own background.
				PossumScan hit_gen = new PossumScan(possum, sequence);
				int start = 0;
				//add all scores to global array of sorted background scores
				while ((start = hit_gen.next_start()) >= 0){
					double score[] = hit_gen.next_score();
					Double dscore = new Double(score[0]);
					int instance = Collections.binarySearch(sorted_bg_scores, dscore);
					// For a result of -3, (-3 + 1) * -1 = 2, the index where the new score keeps
					// the list ascending.
					if (instance < 0) instance = (instance + 1) * -1;	// if instance < 0
																	// item not present
																	// -(low) - 1
																	// just multiply by -1
					sorted_bg_scores.add(instance, dscore);
					dscore = new Double(score[1]);
					instance = Collections.binarySearch(sorted_bg_scores, dscore);
					if (instance < 0) instance = (instance + 1) * -1;
					sorted_bg_scores.add(instance, dscore);
				}
			}
			for (Iterator it = sequences.iterator(); it.hasNext(); ){
				Sequence sequence = (Sequence) it.next();
				// The motif is refitted again, now to each target sequence's base weights, unless
				// fixed frequencies are in use.
				PossumScan hit_gen = new PossumScan(possum, sequence);
				int start = 0;
				PossumHitCollection hit_collection = new PossumHitCollection(possum, sequence);
				int seq_num_sites = 0;
				double seq_max_site_p_value = -1;
				while ((start = hit_gen.next_start()) >= 0){
					// Both strands count as sites, so each window adds 2.
					seq_num_sites += 2;
					num_target_sites += 2;
					double score[] = hit_gen.next_score();
					//Determine single site significance using p-values 
					//of the positive and negative strands
					for (int i =0; i < 2; i++){
						//p = (size - index)/size
						int instance = util.binarySearchFirst(sorted_bg_scores, new Double(score[i]));
						// With 1000 background scores and instance 998, p = 2/1000 = 0.002.
						double p = ((double)(sorted_bg_scores.size() - instance)
									/ sorted_bg_scores.size());
						// Each strand is tested on its own, so one window can add two hits, with i
						// = 0 forward and i = 1 reverse.
						if ( p <= site_pval_cutoff){
							hit_collection.add(
								new PossumHit(p, score[i], (start + 1), (start + possum.length()), i, 
										  sequence.substring(start, (start + possum.length())))
							);
							// The largest passing p-value, per motif and per sequence, becomes the
							// success rate of the binomial tests below.
							if (p > max_site_p_value) max_site_p_value = p;
							if (p > seq_max_site_p_value) seq_max_site_p_value = p;
							num_signif_sites++;
						}
					}
				}
				// Stays -1 unless a site passed, so a sequence with no hits gets no test and is
				// never printed.
				if (seq_max_site_p_value >= 0) {
					BinomialDistribution binom = 
						distributionFactory.createBinomialDistribution(seq_num_sites, seq_max_site_p_value);
					try{
						// cumulativeProbability(k - 1) is P(X ≤ k - 1), so this is the chance of k
						// or more passing sites out of seq_num_sites.
						hit_collection.pval = 1 - binom.cumulativeProbability(hit_collection.size() - 1);
						// Only sequences whose binomial p-value meets the -P cutoff are kept for
						// printing.
						if (hit_collection.pval <= seq_pval_cutoff) hit_collections.add(hit_collection);
					}
					catch(MathException me){
						System.err.println("Math Error in Sequence Pvalue calculation");
					}
				}
			}
			// A motif with no passing site in any target sequence prints no pattern element at
			// all.
			if (max_site_p_value >= 0){
				BinomialDistribution b = 
							 	distributionFactory.createBinomialDistribution(num_target_sites, max_site_p_value);
				try{
					// The same test over all target windows: the chance of num_signif_sites or
					// more passes at rate max_site_p_value.
					double p = 1 - b.cumulativeProbability(num_signif_sites - 1);
					System.out.println("\t<pattern accession=\"" + possum.accession +
									   "\" name=\"" + possum.name +
									   "\" pvalue=\"" + p +
									   "\">");
					// Only sequences that passed their own test appear under the pattern.
					for (Iterator it2 = hit_collections.iterator(); it2.hasNext(); ){
						PossumHitCollection hc = (PossumHitCollection) it2.next();
						hc.print_cisml();
					}
					System.out.println("\t</pattern>");
				}
				catch(MathException me){
					System.err.println("Math Error in Possum Pvalue calculation");
				}
			}
		}
		// Closes the root element opened before the motif loop; it is printed even when no motif
		// produced output.
		System.out.println("</cis-element-search>");
	}
}
