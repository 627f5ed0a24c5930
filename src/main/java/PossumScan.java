/**
 * Walks a motif along one encoded sequence, yielding window starts that hold only codes 0–3, and
 * scores each start on both strands. The constructor may refit the shared motif in place to this
 * sequence's base weights, and it moves start past any ambiguous code in the first window. Callers
 * then alternate next_start and next_score, which steps start by one, until next_start returns -1.
 */
public class PossumScan{
	static boolean verbose = false;
	static boolean normalized_scores = false;
	int start = 0;
	Possum possum;
	Sequence seq;
	
	PossumScan(Possum possum, Sequence sequence){
		this.possum = possum;
		this.seq = sequence;
		if (!Possum.use_fixed_bg_freqs) this.possum.update_pwm(seq.base_weights);
		if (verbose){
			this.possum.print();
			this.seq.print();
		}
		//make sure no ambiguous characters are within the range of the first alignment position
		for (int i = 0; i < (start + this.possum.length()) && i < this.seq.length(); i++){
			if (this.seq.sequence[i] < 0 || this.seq.sequence[i] > 3) start = i + 1; 
		}
	}//end constructor
		
	int next_start(){
		if (start > seq.length() - possum.length()) {
			start = -1;
			return start;
		}
		for (int i = start-1+possum.length(); i < start + possum.length(); i++){
			if (seq.sequence[i] < 0 || seq.sequence[i] > 3){
				start = i+1;
				if (start > seq.length() - possum.length()) {
					start = -1;	
					return start;
				}
			}
		}//end for
		return start;
	}//end next_start


	
	double[] next_score(){
		double score[] = {0, 0};
		if (normalized_scores)
			score = possum.get_normalized_score(seq, start);
		else
			score = possum.get_score(seq, start);
		start++;
		return score;
	}
}//end PossumScan class
