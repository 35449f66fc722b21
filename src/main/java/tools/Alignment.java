/*
 * Contract for an alignment record: strand, target name and coordinates, query name, type code,
 * and an overlap test.
 */
package tools;

public interface Alignment {

	public boolean overlaps(Alignment a) throws Exception;
	public char getStrand();
	public String getTname();
	public int getTstart();
	public int getTend();
	public String getQname();
	public int getType();

}
