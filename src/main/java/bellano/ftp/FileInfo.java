/*
 * Holds one remote file entry: a name, owner, path, a date kept as text, and a directory flag. The
 * string fields start empty rather than null, the setters accept null, and the flag defaults to
 * false.
 */
package bellano.ftp;

public class FileInfo
{
	protected String	name = "";
	protected String	owner = "";
	protected String	path = "";
	protected String	date = "";
	protected boolean	directory;
	
	public String	getPath() { return path; }
	
	public void		setPath( String p ) { path = p; }
	
	public String	getName() { return name; }
	
	public void		setName( String n ) { name = n; }
	
	public String	getOwner() { return owner; }
	
	public void		setOwner( String o ) { owner = o; }
	
	public String	getDate() { return date; }
	
	public void		setDate( String d ) { date = d; }
	
	public boolean	isDirectory() { return directory; }
	
	public void		setDirectory( boolean d ) { directory = d; }	
}
