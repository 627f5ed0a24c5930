/*
 * Gathers one motif's passing hits in one sequence and prints them as a scanned-sequence element
 * around each hit's matched-element line.
 */
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class PossumHitCollection{
	Possum possum;
	Sequence seq;
	List hits = new ArrayList();
	/**
	 * Stays 1.0 unless rover assigns the binomial result.
	 */
	double pval = 1.0;
	
	PossumHitCollection(Possum possum, Sequence seq){
		this.possum = possum;
		this.seq = seq;
	}
	
	void add(PossumHit hit){
		hits.add(hit);
	}
	
	int size(){return hits.size();}
	
	void print_cisml(){
		System.out.println("\t\t<scanned-sequence accession=\"" + seq.accession + 
						   "\" name=\"" + seq.name + 
						   "\" length=\"" + seq.length() + 
						   "\" pvalue=\"" + pval + 
						   "\">");
		for (Iterator it = hits.iterator(); it.hasNext(); ){
			PossumHit hit = (PossumHit)it.next();
			hit.print_cisml();
		}
		System.out.println("\t\t</scanned-sequence>");
	}
}
