/*
 * Holds one motif as a base count matrix and an eight-row log-odds matrix, and scores windows of
 * an encoded sequence on both strands. Matrices are read from a file where each header line is
 * followed by four rows in A, C, G, T order. parse_matrices turns counts into log-odds with
 * update_pwm, while parse_pwms takes log-odds as given. Both then fill the reverse rows and set
 * the score range used for normalizing.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

class Possum {
	/**
	 * Counts per base (rows A, C, G, T) by motif position; only parse_matrices fills it.
	 */
	double [][] pfm = new double[4][];
	/**
	 * Rows 0–3 score A, C, G, T on the forward strand and rows 4–7 the same codes read on the
	 * reverse strand, so get_score adds row code+4 for the reverse score.
	 */
	double [][] pwm = new double[8][];
	double [] min_score = new double[2];
	double [] max_score = new double[2];
	String accession = "";
	String name = "";
	/**
	 * Added to every count before it becomes a frequency, so no cell takes the log of zero; rover
	 * can replace it with -C.
	 */
	static double pseudocount = 0.375;
	/**
	 * When true, PossumScan keeps each matrix as built instead of rebuilding it against each
	 * sequence's own base frequencies.
	 */
	static boolean use_fixed_bg_freqs = false;
	/**
	 * Log of one quarter per base: the flat background applied when matrices are first read.
	 */
	static double fixed_bg_weights[] = {Math.log(.25), Math.log(.25), 
					 					Math.log(.25), Math.log(.25)};
					 					
	//patterns for splitting header and row lines
	static Pattern header_delim_pattern = Pattern.compile(">|\t");
	static Pattern row_delim_pattern = Pattern.compile(" |\t");
	
	/**
	 * Splitting '>acc<tab>name' on '>' or tab puts the text before '>' in info[0], so the
	 * accession is info[1] and the optional name is info[2].
	 */
	Possum(String header_line){
		String [] info = header_delim_pattern.split(header_line);
		accession = info[1];
		if (info.length > 2) name = info[2];
	}
	
	public int length(){return pwm[0].length;}
	
	void print(){
		System.out.println(accession + "\t" + name);
		System.out.println("Min Score: " + min_score[0] + ", " + min_score[1]);
		System.out.println("Max Score: " + max_score[0] + ", " + max_score[1]);
		for (int i =0; i < 8; i++){
			System.out.print(pwm[i][0]);
			for (int j = 1; j < length(); j++){
				System.out.print("\t" + pwm[i][j]);
			}
			System.out.print("\n");
		}
	}
	
	// forward strand score in [0], reverse strand score in [1]
	double[] get_score(Sequence seq, int seq_offset){
		// Every code from seq_offset to seq_offset+length()-1 must be 0–3; PossumScan only hands
		// over windows that meet this.
		double [] score = {0, 0};
		for (int i =0; i < length(); i++){
			score[0] += pwm[seq.sequence[seq_offset + i]][i];
			score[1] += pwm[seq.sequence[seq_offset + i]+4][i];
		}
		return score;
	}
	
	double[] get_normalized_score(Sequence seq, int seq_offset){
		double [] score = get_score(seq, seq_offset);
		// Maps each strand's score onto 0..1 between the sums of column minima and maxima, so the
		// best possible window gives 1.
		score[0] = (score[0] - min_score[0])/(max_score[0]-min_score[0]);
		score[1] = (score[1] - min_score[1])/(max_score[1]-min_score[1]);
		return score;
	}

	void set_min_max_score(){
		min_score[0] = 0;
		max_score[0] = 0;
		min_score[1] = 0;
		max_score[1] = 0;
		// Each strand's range is the sum, over positions, of the lowest and highest of its four
		// cells, which bounds any window of codes 0–3.
		for (int i = 0; i < length(); i++){
			double[] min = {pwm[0][i], pwm[4][i]};
			double[] max = {pwm[0][i], pwm[4][i]};
			for (int j = 1; j < 4; j++){
				if (pwm[j][i] < min[0]) min[0] = pwm[j][i];
				if (pwm[j][i] > max[0]) max[0] = pwm[j][i];
				if (pwm[j+4][i] < min[1]) min[1] = pwm[j+4][i];
				if (pwm[j+4][i] > max[1]) max[1] = pwm[j+4][i];
			}
			min_score[0] += min[0];
			max_score[0] += max[0];
			min_score[1] += min[1];
			max_score[1] += max[1];
		}
	}	

	//we expect bg weights in alphabetical order A, C, G, T
	void update_pwm(double [] weights){
		double sum;
		for (int i = 0; i < length(); i++){
			sum = 0;
			for (int j = 0; j < 4; j++){
				// With the default pseudocount and counts 10, 0, 0, 0, the cells become 10.375 and
				// three times 0.375, summing to 11.5, so A scores log(10.375/11.5) - log(0.25) ≈
				// 1.283 and each other base ≈ -2.037.
				pwm[j][i] = pfm[j][i] + pseudocount;
				sum += pwm[j][i];
			}
			//We need to reverse compliment the forward PWM to get the reverse PWM when populating it
			//because letters are out of order for complimentation when using ACGT
			//so complimentary letters are 0 <-> 3 and 1<->2
			//which is (3 - currentIndex)
			for (int j = 0; j < 4; j++){
				// Must run before the next line overwrites pwm[j][i] with its log value; the
				// complement base 3-j, at the mirrored position, takes base j's frequency minus
				// the background of base 3-j.
				pwm[8 - (j + 1)][length() - (i+1)] = Math.log(pwm[j][i]/sum) - weights[4 - (j + 1)];
				pwm[j][i] = Math.log(pwm[j][i]/sum) - weights[j];
			}
		}
		// The range must be recomputed whenever the cells change, or normalized scores use stale
		// bounds.
		set_min_max_score();
	}

	static List parse_matrices(String filename) throws IOException{
		List matrices = new ArrayList();
		BufferedReader in = new BufferedReader(new FileReader(filename));
		try {
			String line;
			while ((line = in.readLine()) != null){
				Possum p = new Possum(line);
				for (int i = 0; i < 4; i++){
					line = in.readLine();
					String [] row = row_delim_pattern.split(line);
					// Each row's field count sets the motif length; length() reads only the first
					// row.
					p.pfm[i] = new double[row.length];
					p.pwm[i] = new double[row.length];
					p.pwm[i+4] = new double[row.length];
					for (int j = 0; j < row.length; j++) p.pfm[i][j] = Double.valueOf(row[j]);
				}
				p.update_pwm(fixed_bg_weights);
				matrices.add(p);
			}
		} finally {
			in.close();
		}
		return matrices;
	}

	static List parse_pwms(String filename) throws IOException{
		// Marks the loaded log-odds as final so PossumScan never calls update_pwm, which reads
		// pfm, and pfm is left unfilled here.
		use_fixed_bg_freqs = true;
		List matrices = new ArrayList();
		BufferedReader in = new BufferedReader(new FileReader(filename));
		try {
			String line;
			while ((line = in.readLine()) != null){
				Possum p = new Possum(line);
				for (int i = 0; i < 4; i++){
					line = in.readLine();
					String [] row = row_delim_pattern.split(line);
					p.pwm[i] = new double[row.length];
					p.pwm[i+4] = new double[row.length];
					for (int j = 0; j < row.length; j++) p.pwm[i][j] = Double.valueOf(row[j]);
				}
				// Reverse rows are the plain reverse complement of the given forward rows, with no
				// background term added or removed.
				for (int i = 0; i < 4; i++)
					for (int j =0; j < p.length(); j++)
						p.pwm[8 - (i + 1)][p.length() - (j+1)] = p.pwm[i][j];
				p.set_min_max_score();
				matrices.add(p);
			}
		} finally {
			in.close();
		}
		return matrices;
	}
}
