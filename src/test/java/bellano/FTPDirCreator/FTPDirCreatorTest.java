/*
 * FTPDirCreator.createFtpDir against the test server: each of its return codes.
 */
package bellano.FTPDirCreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import bellano.ftp.FtpServerTestBase;

public class FTPDirCreatorTest extends FtpServerTestBase
{
	@Test
	public void createsTheDirectoryThenFindsIt ()
	{
		// A first call on a name not yet present returns 0, and the folder appears under the
		// server's home.
		assertEquals (0, FTPDirCreator.createFtpDir ("127.0.0.1", port, USER, PASSWORD, "made"));
		assertTrue (new File (serverHome, "made").isDirectory ());
		// Calling again with the same name returns 1 once the folder already exists.
		assertEquals (1, FTPDirCreator.createFtpDir ("127.0.0.1", port, USER, PASSWORD, "made"));
	}
	
	@Test
	public void reportsLoginAndConnectionErrors () throws Exception
	{
		// A wrong password gives -2, and a port from freePort gives -1 because freePort has
		// already closed its socket and nothing listens there.
		assertEquals (-2, FTPDirCreator.createFtpDir ("127.0.0.1", port, USER, "wrong", "made"));
		assertEquals (-1, FTPDirCreator.createFtpDir ("127.0.0.1", freePort (), USER, PASSWORD, "made"));
		// Neither failed call left anything in the empty server home.
		assertEquals (0, serverHome.list ().length);
	}
}
