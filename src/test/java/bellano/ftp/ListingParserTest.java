/*
 * The listing parsers on fixed lines, with the flags and fields as FtpClient fills them.
 */
package bellano.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ListingParserTest
{
	/**
	 * Parsing needs no connection, so one unconnected client serves every test.
	 */
	private final FtpClient client = new FtpClient ();
	
	@Test
	public void unixLines ()
	{
		// The size goes into the owner field, the month and day go into the path field with two
		// spaces between them, and the time goes into the date field. The name keeps its inner
		// space.
		FileInfo file = client.parseUnixLine ("-rw-r--r--   1 user group   1234 Dec 24 03:10 my file.txt");
		assertTrue (file.isDirectory ());
		assertEquals ("1234", file.getOwner ());
		assertEquals ("Dec  24", file.getPath ());
		assertEquals ("03:10", file.getDate ());
		assertEquals ("my file.txt", file.getName ());
		
		FileInfo folder = client.parseUnixLine ("drwxr-xr-x   2 user group   4096 Jan  5  2024 docs");
		assertFalse (folder.isDirectory ());
		assertEquals ("DIR", folder.getOwner ());
		// A line showing a year in place of a time gets "00:00" as its date.
		assertEquals ("00:00", folder.getDate ());
		assertEquals ("docs", folder.getName ());
		
		// With no group column, the size and name are still found.
		FileInfo noGroup = client.parseUnixLine ("-rw-r--r--   1 user   77 Feb  1 10:00 x");
		assertEquals ("77", noGroup.getOwner ());
		assertEquals ("Feb  1", noGroup.getPath ());
		assertEquals ("x", noGroup.getName ());
		
		// A link's name stops before the arrow.
		assertEquals ("link", client.parseUnixLine ("lrwxrwxrwx 1 u g 4 Dec 24 03:10 link -> target").getName ());
		// An unparseable line gives an empty name, not an exception.
		assertEquals ("", client.parseUnixLine ("garbage").getName ());
	}
	
	@Test
	public void mvsLines ()
	{
		FileInfo migrated = client.parseMvsLine ("Migrated  USER.OLD.DATA");
		assertFalse (migrated.isDirectory ());
		assertEquals ("USER.OLD.DATA", migrated.getName ());
		
		FileInfo dataSet = client.parseMvsLine ("VOL001 3390 2024/01/05 1 15 FB 80 3120 PS USER.DATA");
		assertTrue (dataSet.isDirectory ());
		// A PS data set on a disk unit gets "0000" as its owner and its date as the path.
		assertEquals ("0000", dataSet.getOwner ());
		assertEquals ("2024/01/05", dataSet.getPath ());
		assertEquals ("USER.DATA", dataSet.getName ());
		
		FileInfo other = client.parseMvsLine ("VOL002 9999 USER.LIB");
		assertFalse (other.isDirectory ());
		// An unrecognized unit gives the owner "TAPE".
		assertEquals ("TAPE", other.getOwner ());
		assertEquals ("USER.LIB", other.getName ());
	}
}
