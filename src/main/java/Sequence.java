import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

class Sequence{
	String accession;
	String name;
	byte sequence[];
	/**
	 * Unfilled until string2bytes. A base absent from the sequence gets log(0), negative infinity.
	 */
	double base_weights[] = new double[4];	// log base frequencies of sequence
	
	/**
	 * Header fields split on '>', '|' or tab.
	 */
	static Pattern sep_pattern = Pattern.compile(">|\\||\t");
	static char alphabet[] = {'A','C','G','T','N'};
	static boolean filter = false;	//when set, lower case (masked) nt are
									//not upper-cased and so are treated
									//as ambiguous nt
	
	Sequence(){
	}
	
	Sequence(String header_line){
		String info[] = sep_pattern.split(header_line);
		accession = info[1];
		if (info.length > 2)
			name = info[2];
		else
			name = accession;
	}
	
	/**
	 * The divisor is the number of codes 0–3 counted, ambiguous codes left out. For "ACGN", A gets
	 * log(1/3) and the four frequencies sum to 1.
	 */
	void set_base_weights(){
		for (int i = 0; i < 4; base_weights[i++]=0);
		for (int i = 0; i < length(); i++){
			if (sequence[i] >= 0 && sequence[i] <= 3) base_weights[sequence[i]]++;
		}
		double counted = base_weights[0] + base_weights[1] + base_weights[2] + base_weights[3];
		for (int i = 0; i < 4; i++)
			base_weights[i] = Math.log(base_weights[i]/counted);
	}
	
	public int length(){return sequence.length;}
	
	void string2bytes(String sequence_string){
		// Drops tabs, spaces and '|' characters.
		sequence_string = sequence_string.replaceAll("[\\t| ]","");
		// filter must be set before parsing, since case is decided here.
		if (!Sequence.filter)
			sequence_string = sequence_string.toUpperCase();
			
		sequence = new byte[sequence_string.length()];
		for (int i = 0; i < sequence.length; i++){
			char ch = sequence_string.charAt(i);
			// Codes 0–3 follow alphabet order; every other character becomes 4.
			if (ch == 'A') sequence[i] = 0;
			else if (ch == 'C') sequence[i] = 1;
			else if (ch == 'G') sequence[i] = 2;
			else if (ch == 'T') sequence[i] = 3;
			//anything else is treated as an ambiguous nt
			else sequence[i] = 4; 
		}
		set_base_weights();
	}
	
	void print(){
		System.out.println(">" + accession + "\t" + name);
		for (int i = 0; i < sequence.length; i++)
			System.out.print(alphabet[sequence[i]]);
		System.out.print("\n");
	}
	
	/**
	 * Code 4, any ambiguous nt, prints as N.
	 */
	void print(int start, int stop){
		for (int i = start; i < stop; i++)
			System.out.print(alphabet[sequence[i]]);
	}
	
	String substring(int start, int stop){
		StringBuffer substr = new StringBuffer(stop-start);
		for (int i = start; i < stop; i++)
			substr.append(alphabet[sequence[i]]);
		return substr.toString();
	}
	
	static List parse_sequences(String filename) throws IOException{
		List sequences = new ArrayList();
		BufferedReader in = new BufferedReader(new FileReader(filename));
		try {
			String line = in.readLine();
			// The first line must be a header. Residue lines may span several lines and are joined.
			Sequence last_seq = new Sequence(line);	// header line should be first
			StringBuffer seq_string = new StringBuffer(1100);
			while ((line = in.readLine()) != null){
				if (line.startsWith(">")){
					// A header with no residue lines before the next header is dropped.
					if (seq_string.length() > 0){
						last_seq.string2bytes(seq_string.toString());
						sequences.add(last_seq);
					}
					last_seq = new Sequence(line);
					seq_string = new StringBuffer(1100);
				}
				else{
					seq_string.append(line);	
				}
			}
			// The last record is added even when it has no residue lines.
			last_seq.string2bytes(seq_string.toString());
			sequences.add(last_seq);
		} finally {
			in.close();
		}
		return sequences;
	}
}
