/*
 * One test per FtpClient job against the test server, checking the server's or the local folder.
 */
package bellano.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

import bellano.messages.LocalizedMessages;

public class FtpClientTest extends FtpServerTestBase
{
	private static final byte [] DATA = new byte [3000];
	
	static
	{
		for (int i = 0; i < DATA.length; i++)
		{
			DATA [i] = (byte) i;
		}
	}
	
	private void writeLocal (String name, byte [] bytes) throws Exception
	{
		Files.write (new File (localDir, name).toPath (), bytes);
	}
	
	private static byte [] read (File dir, String name) throws Exception
	{
		return Files.readAllBytes (new File (dir, name).toPath ());
	}
	
	private static void assertThrows (String message, Call call) throws Exception
	{
		try
		{
			call.run ();
			fail ("no FtpException2");
		}
		catch (FtpException2 e)
		{
			assertEquals (message, e.getMessage ());
		}
	}
	
	private interface Call
	{
		void run () throws Exception;
	}
	
	@Test
	public void sessionConnectsLogsInAndDisconnects () throws Exception
	{
		FtpClient client = loggedIn ();
		assertEquals ("/", client.getRemoteDirectory ());
		client.disconnect ();
		assertThrows ("Not connected to an FTP server.", client::getStatus);
	}
	
	@Test
	public void sessionErrors () throws Exception
	{
		FtpClient client = new FtpClient ();
		try
		{
			client.makeDirectory ("x");
			fail ("no FtpException");
		}
		catch (FtpException e)
		{
			assertEquals ("Not connected to an FTP server.", e.getMessage ());
		}
		client.connect ("127.0.0.1", port);
		assertThrows ("Connected, but not logged in.", () -> client.makeDirectory ("x"));
		try
		{
			client.login (USER, "wrong");
			fail ("no FtpException2");
		}
		catch (FtpException2 e)
		{
			assertEquals ("Login failed for user tester.", e.getMessage ());
			assertEquals (FtpReply.TYPE_FIVE, e.getReply ().getType ());
		}
		assertThrows ("Cannot connect to 127.0.0.1.", () -> new FtpClient ().connect ("127.0.0.1", freePort ()));
	}
	
	@Test
	public void remoteFolders () throws Exception
	{
		FtpClient client = loggedIn ();
		client.makeDirectory ("a");
		assertTrue (new File (serverHome, "a").isDirectory ());
		client.changeDirectory ("a");
		assertEquals ("/a", client.getRemoteDirectory ());
		client.makeDirectory ("b");
		assertTrue (new File (serverHome, "a/b").isDirectory ());
		client.removeDirectory ("b");
		assertFalse (new File (serverHome, "a/b").exists ());
		assertThrows ("Cannot change the remote directory to nothere.", () -> client.changeDirectory ("nothere"));
		assertThrows ("Cannot create the remote directory /a.", () -> client.makeDirectory ("/a"));
		client.disconnect ();
	}
	
	@Test
	public void remoteFiles () throws Exception
	{
		Files.write (new File (serverHome, "old.txt").toPath (), DATA);
		FtpClient client = loggedIn ();
		client.rename ("old.txt", "new.txt");
		assertFalse (new File (serverHome, "old.txt").exists ());
		assertArrayEquals (DATA, read (serverHome, "new.txt"));
		client.deleteFile ("new.txt");
		assertFalse (new File (serverHome, "new.txt").exists ());
		// This server accepts RNFR for a missing file, so RNTO fails.
		assertThrows ("Cannot rename old.txt to other.txt.", () -> client.rename ("old.txt", "other.txt"));
		assertThrows ("Cannot delete the remote file new.txt.", () -> client.deleteFile ("new.txt"));
		client.disconnect ();
	}
	
	@Test
	public void listingNamesFilesAndFolders () throws Exception
	{
		writeLocal ("f.bin", DATA);
		FtpClient client = loggedIn ();
		client.upload ("f.bin");
		client.makeDirectory ("sub");
		Map<String, FileInfo> byName = new HashMap<> ();
		for (Object o : client.getFileList ())
		{
			byName.put (((FileInfo) o).getName (), (FileInfo) o);
		}
		assertEquals (2, byName.size ());
		// As FtpClient fills it: the flag is true for a file, and a folder's owner is "DIR".
		assertTrue (byName.get ("f.bin").isDirectory ());
		assertEquals ("3000", byName.get ("f.bin").getOwner ());
		assertFalse (byName.get ("sub").isDirectory ());
		assertEquals ("DIR", byName.get ("sub").getOwner ());
		client.disconnect ();
	}
	
	@Test
	public void uploadActiveAndPassive () throws Exception
	{
		writeLocal ("f.bin", DATA);
		FtpClient client = loggedIn ();
		client.setTransferMode (FtpClient.BINARY_TRANSFER_MODE);
		client.upload ("f.bin");
		assertArrayEquals (DATA, read (serverHome, "f.bin"));
		client.enterPassiveMode ();
		client.upload ("f.bin", "p.bin");
		assertArrayEquals (DATA, read (serverHome, "p.bin"));
		assertThrows ("Cannot read or send the local file none.", () -> client.upload ("none"));
		client.disconnect ();
	}
	
	@Test
	public void uploadAsciiAndBinary () throws Exception
	{
		byte [] text = "a\r\nb\r\n".getBytes (StandardCharsets.US_ASCII);
		writeLocal ("t.txt", text);
		FtpClient client = loggedIn ();
		client.upload ("t.txt", "ascii.txt");
		client.setTransferMode (FtpClient.BINARY_TRANSFER_MODE);
		client.upload ("t.txt", "binary.txt");
		// In ASCII mode (the default) the server stores its own line ends.
		assertArrayEquals ("a\nb\n".getBytes (StandardCharsets.US_ASCII), read (serverHome, "ascii.txt"));
		assertArrayEquals (text, read (serverHome, "binary.txt"));
		client.disconnect ();
	}
	
	@Test
	public void downloadActiveAndPassive () throws Exception
	{
		Files.write (new File (serverHome, "f.bin").toPath (), DATA);
		FtpClient client = loggedIn ();
		client.setTransferMode (FtpClient.BINARY_TRANSFER_MODE);
		client.download ("f.bin");
		assertArrayEquals (DATA, read (localDir, "f.bin"));
		client.enterPassiveMode ();
		client.download ("f.bin", "p.bin");
		assertArrayEquals (DATA, read (localDir, "p.bin"));
		assertThrows ("Cannot download none.", () -> client.download ("none"));
		client.disconnect ();
	}
	
	@Test
	public void commandsReturnTheReply () throws Exception
	{
		FtpClient client = loggedIn ();
		FtpReply reply = client.executeCommand ("NOOP");
		assertEquals (FtpReply.TYPE_TWO, reply.getType ());
		assertTrue (reply.getText ().startsWith ("200"));
		assertTrue (client.site ("HELP").getText ().startsWith ("200"));
		assertTrue (client.getStatus ().getText ().startsWith ("211"));
		assertTrue (client.getSystemType ().getText ().startsWith ("215 UNIX"));
		client.abort ();
		client.makeDirectory ("after");
		assertTrue (new File (serverHome, "after").isDirectory ());
		assertThrows ("The command XYZZY failed.", () -> client.executeCommand ("XYZZY"));
		assertThrows ("The command SITE XYZZY failed.", () -> client.site ("XYZZY"));
		client.disconnect ();
	}
	
	@Test
	public void localFiles () throws Exception
	{
		FtpClient client = new FtpClient ();
		client.changeLocalDirectory (localDir.getAbsolutePath ());
		assertEquals (localDir.getAbsolutePath (), client.getLocalDirectory ());
		client.makeLocalDirectory ("d");
		assertTrue (new File (localDir, "d").isDirectory ());
		writeLocal ("f.txt", DATA);
		client.renameLocalFile ("f.txt", "g.txt");
		assertArrayEquals (DATA, read (localDir, "g.txt"));
		Vector files = client.listLocalFiles ();
		assertEquals (2, files.size ());
		for (Object o : files)
		{
			FileInfo info = (FileInfo) o;
			assertEquals (info.getName ().equals ("g.txt"), info.isDirectory ());
		}
		client.deleteLocalFile ("g.txt");
		assertFalse (new File (localDir, "g.txt").exists ());
		client.deleteLocalDirectory ("d");
		assertFalse (new File (localDir, "d").exists ());
		assertThrows ("The local file g.txt does not exist.", () -> client.deleteLocalFile ("g.txt"));
		assertThrows ("The local directory d does not exist.", () -> client.deleteLocalDirectory ("d"));
		assertThrows ("Cannot rename a to /b: the new name must not be an absolute path.",
			() -> client.renameLocalFile ("a", "/b"));
		client.changeLocalDirectory ("..");
		assertEquals (localDir.getParent (), client.getLocalDirectory ());
	}
	
	@Test
	public void messagesComeFromTheResourceManager () throws Exception
	{
		LocalizedMessages messages = new LocalizedMessages ("bellano.ftp.resource.ftp");
		assertEquals ("Cannot rename a to b.", messages.format ("FTPE-12", "a", "b"));
		FtpClient client = new FtpClient ();
		client.setResourceManager (new LocalizedMessages ("bellano.ftp.test"));
		assertThrows ("test: no server", client::getStatus);
	}
	
	@Test
	public void debugPrintsTheProtocol () throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream ();
		System.setOut (new PrintStream (printed, true));
		try
		{
			FtpClient client = new FtpClient ();
			client.setDebug (true);
			client.connect ("127.0.0.1", port);
			client.login (USER, PASSWORD);
			client.disconnect ();
		}
		finally
		{
			System.setOut (out);
		}
		String log = printed.toString ();
		assertTrue (log.contains ("USER tester"));
		assertTrue (log.contains ("230 "));
	}
}
