/**
 * Records one passing window: its site p-value, raw score, 1-based first and last positions,
 * strand (0 forward, 1 reverse) and matched bases. print writes a tab-separated line, while
 * print_cisml swaps start and stop for the reverse strand.
 */
class PossumHit{
	double pval;
	double score;
	int start;
	int stop;
	int strand;
	String site;
	
	PossumHit(double p, double s, int first, int last, int strand, String match){
		pval = p;
		score = s;
		start = first;
		stop = last;
		this.strand = strand; 
		site = match;
	}
	
	void print(){
		System.out.print(pval + "\t" + start + "\t" + stop + "\t");
		if (strand == 0) System.out.print("+");
		else System.out.print("-");
		System.out.print("\t" + site + "\n");
	}
	
	void print_cisml(){
		int first = start;
		int last = stop;
		if (strand == 1){
			first = stop;
			last = start;
		}
		System.out.println("\t\t\t<matched-element start=\"" + first + 
						   "\" stop=\"" + last + 
						   "\" pvalue=\"" + pval + 
						   "\" score=\"" + score + 
						   "\"><sequence>" + site +
						   "</sequence></matched-element>");
	}
}
