/*
 * One test per FtpClient job against the test server, checking the server's or the local folder.
 */
package bellano.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import bellano.messages.LocalizedMessages;

public class FtpClientTest extends FtpServerTestBase
{
	/**
	 * Each byte holds its index cast to byte, so values run 0 to 255 and wrap: index 256 holds 0
	 * and index 300 holds 44. Any change to a byte value in transfer shows up in the array
	 * comparisons.
	 */
	private static final byte [] DATA = new byte [3000];
	
	static
	{
		for (int i = 0; i < DATA.length; i++)
		{
			DATA [i] = (byte) i;
		}
	}
	
	private static void write (File dir, String name, byte [] bytes) throws Exception
	{
		Files.write (new File (dir, name).toPath (), bytes);
	}
	
	private static byte [] read (File dir, String name) throws Exception
	{
		return Files.readAllBytes (new File (dir, name).toPath ());
	}
	
	/**
	 * Passes only if the call throws FtpException2 or a subclass, and the message must match
	 * exactly, so a change to the message text breaks these tests.
	 */
	private static void assertFails (String message, ThrowingRunnable call)
	{
		assertEquals (message, assertThrows (FtpException2.class, call).getMessage ());
	}
	
	@Test
	public void sessionConnectsLogsInAndDisconnects () throws Exception
	{
		FtpClient client = loggedIn ();
		assertEquals ("/", client.getRemoteDirectory ());
		client.disconnect ();
		// After disconnect the client is back in the unconnected state, so a later call fails as
		// if it had never connected.
		assertFails ("Not connected to an FTP server.", client::getStatus);
	}
	
	@Test
	public void sessionErrors () throws Exception
	{
		FtpClient client = new FtpClient ();
		// Before connect the client throws FtpException, a different class from the FtpException2
		// that the other checks expect.
		assertEquals ("Not connected to an FTP server.",
			assertThrows (FtpException.class, () -> client.makeDirectory ("x")).getMessage ());
		client.connect ("127.0.0.1", port);
		// Once connected but before login, the failure message changes.
		assertFails ("Connected, but not logged in.", () -> client.makeDirectory ("x"));
		FtpException2 e = assertThrows (FtpException2.class, () -> client.login (USER, "wrong"));
		assertEquals ("Login failed for user tester.", e.getMessage ());
		// A refused login keeps the server's reply in the exception, and that reply is of type
		// five.
		assertEquals (FtpReply.TYPE_FIVE, e.getReply ().getType ());
		// freePort's socket is closed before connect, so the connection is refused.
		assertFails ("Cannot connect to 127.0.0.1.", () -> new FtpClient ().connect ("127.0.0.1", freePort ()));
	}
	
	@Test
	public void remoteFolders () throws Exception
	{
		FtpClient client = loggedIn ();
		client.makeDirectory ("a");
		assertTrue (new File (serverHome, "a").isDirectory ());
		client.changeDirectory ("a");
		// The path is reported from the server's root, which is the user's home folder.
		assertEquals ("/a", client.getRemoteDirectory ());
		client.makeDirectory ("b");
		assertTrue (new File (serverHome, "a/b").isDirectory ());
		client.removeDirectory ("b");
		assertFalse (new File (serverHome, "a/b").exists ());
		assertFails ("Cannot change the remote directory to nothere.", () -> client.changeDirectory ("nothere"));
		// The absolute path names the folder made at the start of the test, so MKD fails because
		// it already exists.
		assertFails ("Cannot create the remote directory /a.", () -> client.makeDirectory ("/a"));
		client.disconnect ();
	}
	
	@Test
	public void remoteFiles () throws Exception
	{
		write (serverHome, "old.txt", DATA);
		FtpClient client = loggedIn ();
		client.rename ("old.txt", "new.txt");
		assertFalse (new File (serverHome, "old.txt").exists ());
		assertArrayEquals (DATA, read (serverHome, "new.txt"));
		client.deleteFile ("new.txt");
		assertFalse (new File (serverHome, "new.txt").exists ());
		// This server accepts RNFR for a missing file, so RNTO fails.
		assertFails ("Cannot rename old.txt to other.txt.", () -> client.rename ("old.txt", "other.txt"));
		// The file was deleted two steps earlier, so DELE fails.
		assertFails ("Cannot delete the remote file new.txt.", () -> client.deleteFile ("new.txt"));
		client.disconnect ();
	}
	
	@Test
	public void listingNamesFilesAndFolders () throws Exception
	{
		write (localDir, "f.bin", DATA);
		FtpClient client = loggedIn ();
		client.upload ("f.bin");
		client.makeDirectory ("sub");
		Map<String, FileInfo> byName = new HashMap<> ();
		// getFileList returns an untyped collection, so each element is cast to FileInfo.
		for (Object o : client.getFileList ())
		{
			byName.put (((FileInfo) o).getName (), (FileInfo) o);
		}
		// Only the uploaded file and the new folder are listed.
		assertEquals (2, byName.size ());
		// As FtpClient fills it: the flag is true for a file, and a folder's owner is "DIR".
		assertTrue (byName.get ("f.bin").isDirectory ());
		// For a file, the owner field holds the size: 3000 is DATA.length.
		assertEquals ("3000", byName.get ("f.bin").getOwner ());
		assertFalse (byName.get ("sub").isDirectory ());
		assertEquals ("DIR", byName.get ("sub").getOwner ());
		client.disconnect ();
	}
	
	@Test
	public void uploadActiveAndPassive () throws Exception
	{
		write (localDir, "f.bin", DATA);
		FtpClient client = loggedIn ();
		// Binary mode keeps every byte as sent, so the stored file equals DATA.
		client.setTransferMode (FtpClient.BINARY_TRANSFER_MODE);
		client.upload ("f.bin");
		assertArrayEquals (DATA, read (serverHome, "f.bin"));
		// The same session switches from active to passive transfers between uploads.
		client.enterPassiveMode ();
		client.upload ("f.bin", "p.bin");
		assertArrayEquals (DATA, read (serverHome, "p.bin"));
		// A missing local file fails before anything is stored.
		assertFails ("Cannot read or send the local file none.", () -> client.upload ("none"));
		// The server can't store on a full disk and says so after the transfer.
		Files.createSymbolicLink (new File (serverHome, "full").toPath (), new File ("/dev/full").toPath ());
		// The transfer runs, but the server's final reply is negative, and that reply is what
		// fails the upload.
		assertFails ("Cannot upload f.bin.", () -> client.upload ("f.bin", "full"));
		client.disconnect ();
		// Without changeLocalDirectory, files are read from the working directory.
		FtpClient plain = new FtpClient ();
		plain.connect ("127.0.0.1", port);
		plain.login (USER, PASSWORD);
		// This relies on pom.xml being in the directory the tests run from.
		plain.upload ("pom.xml");
		assertArrayEquals (read (new File ("."), "pom.xml"), read (serverHome, "pom.xml"));
		plain.disconnect ();
	}
	
	@Test
	public void uploadAsciiAndBinary () throws Exception
	{
		// CRLF line ends, sent first in the default mode and then in binary mode.
		byte [] text = "a\r\nb\r\n".getBytes (StandardCharsets.US_ASCII);
		write (localDir, "t.txt", text);
		FtpClient client = loggedIn ();
		client.upload ("t.txt", "ascii.txt");
		client.setTransferMode (FtpClient.BINARY_TRANSFER_MODE);
		client.upload ("t.txt", "binary.txt");
		// In ASCII mode (the default) the server stores its own line ends.
		assertArrayEquals ("a\nb\n".getBytes (StandardCharsets.US_ASCII), read (serverHome, "ascii.txt"));
		// Binary mode stores the CRLF bytes unchanged.
		assertArrayEquals (text, read (serverHome, "binary.txt"));
		client.disconnect ();
	}
	
	@Test
	public void downloadActiveAndPassive () throws Exception
	{
		write (serverHome, "f.bin", DATA);
		FtpClient client = loggedIn ();
		client.setTransferMode (FtpClient.BINARY_TRANSFER_MODE);
		client.download ("f.bin");
		assertArrayEquals (DATA, read (localDir, "f.bin"));
		client.enterPassiveMode ();
		// The existing local file is twice as long as DATA. Equality afterwards shows that the
		// download replaces the file instead of overwriting only its start.
		write (localDir, "p.bin", new byte [2 * DATA.length]);
		client.download ("f.bin", "p.bin");
		assertArrayEquals (DATA, read (localDir, "p.bin"));
		// A RETR for a missing remote file fails with the remote name in the message.
		assertFails ("Cannot download none.", () -> client.download ("none"));
		client.disconnect ();
		// A local disk that is full fails the download.
		FtpClient active = loggedIn ();
		// With /dev as the local directory, the target "full" is /dev/full, where every write
		// fails for lack of space.
		active.changeLocalDirectory ("/dev");
		assertFails ("Cannot write the local file full.", () -> active.download ("f.bin", "full"));
	}
	
	@Test
	public void passiveReplyWithoutParentheses () throws Exception
	{
		// The PASV reply is replaced with text that has no parentheses around the address and
		// port, so the client must find the numbers without them.
		restartServer ("227.PASV=Entering Passive Mode {output.msg}");
		write (serverHome, "f.bin", DATA);
		FtpClient client = loggedIn ();
		client.setTransferMode (FtpClient.BINARY_TRANSFER_MODE);
		client.enterPassiveMode ();
		client.download ("f.bin");
		assertArrayEquals (DATA, read (localDir, "f.bin"));
		client.disconnect ();
	}
	
	@Test
	public void mvsTransfersConvertEbcdicInBothModes () throws Exception
	{
		// The SYST reply names MVS, and that switches the client to converting between EBCDIC and
		// ASCII.
		restartServer ("215.SYST=MVS is the operating system of this server.");
		byte [] ascii = "HELLO".getBytes (StandardCharsets.US_ASCII);
		// The test expects these five bytes to become HELLO on download, and HELLO to become these
		// bytes on upload.
		byte [] ebcdic = {(byte) 0xC8, (byte) 0xC5, (byte) 0xD3, (byte) 0xD3, (byte) 0xD6};
		write (serverHome, "e.txt", ebcdic);
		write (localDir, "a.txt", ascii);
		FtpClient client = loggedIn ();
		// Still in the default mode and an active connection, so the conversion happens outside
		// binary mode too.
		client.download ("e.txt", "active.txt");
		client.enterPassiveMode ();
		client.download ("e.txt", "passive.txt");
		client.upload ("a.txt", "passive.txt");
		assertArrayEquals (ascii, read (localDir, "active.txt"));
		assertArrayEquals (ascii, read (localDir, "passive.txt"));
		assertArrayEquals (ebcdic, read (serverHome, "passive.txt"));
		client.disconnect ();
	}
	
	@Test
	public void commandsReturnTheReply () throws Exception
	{
		FtpClient client = loggedIn ();
		// executeCommand sends the raw command and returns the server's reply whenever that reply
		// is positive.
		FtpReply reply = client.executeCommand ("NOOP");
		assertEquals (FtpReply.TYPE_TWO, reply.getType ());
		assertTrue (reply.getText ().startsWith ("200"));
		assertTrue (client.site ("HELP").getText ().startsWith ("200"));
		assertTrue (client.getStatus ().getText ().startsWith ("211"));
		// The unmodified test server reports UNIX.
		assertTrue (client.getSystemType ().getText ().startsWith ("215 UNIX"));
		// After ABOR the control connection is still usable, as the folder made next shows.
		client.abort ();
		client.makeDirectory ("after");
		assertTrue (new File (serverHome, "after").isDirectory ());
		assertFails ("The command XYZZY failed.", () -> client.executeCommand ("XYZZY"));
		// site prefixes its argument with SITE, which the message shows.
		assertFails ("The command SITE XYZZY failed.", () -> client.site ("XYZZY"));
		client.disconnect ();
	}
	
	@Test
	public void localFiles () throws Exception
	{
		// A fresh client lists its working directory, which is not empty while the tests run.
		assertFalse (new FtpClient ().listLocalFiles ().isEmpty ());
		FtpClient client = new FtpClient ();
		client.changeLocalDirectory (localDir.getAbsolutePath ());
		assertEquals (localDir.getAbsolutePath (), client.getLocalDirectory ());
		client.makeLocalDirectory ("d");
		assertTrue (new File (localDir, "d").isDirectory ());
		write (localDir, "f.txt", DATA);
		client.renameLocalFile ("f.txt", "g.txt");
		assertArrayEquals (DATA, read (localDir, "g.txt"));
		Vector files = client.listLocalFiles ();
		// The folder d and the renamed file g.txt are the only entries.
		assertEquals (2, files.size ());
		for (Object o : files)
		{
			FileInfo info = (FileInfo) o;
			// As in the remote listing, the flag is true only for the file g.txt and false for the
			// folder d.
			assertEquals (info.getName ().equals ("g.txt"), info.isDirectory ());
		}
		client.deleteLocalFile ("g.txt");
		assertFalse (new File (localDir, "g.txt").exists ());
		client.deleteLocalDirectory ("d");
		assertFalse (new File (localDir, "d").exists ());
		assertFails ("The local file g.txt does not exist.", () -> client.deleteLocalFile ("g.txt"));
		assertFails ("The local directory d does not exist.", () -> client.deleteLocalDirectory ("d"));
		// The new name must be relative, and the check happens before looking for the file a.
		assertFails ("Cannot rename a to /b: the new name must not be an absolute path.",
			() -> client.renameLocalFile ("a", "/b"));
		assertFails ("Cannot change the local directory to nothere.", () -> client.changeLocalDirectory ("nothere"));
		String missing = new File (localDir, "nothere").getAbsolutePath ();
		// An absolute path that does not exist is reported as given.
		assertFails ("Cannot change the local directory to " + missing + ".", () -> client.changeLocalDirectory (missing));
		client.changeLocalDirectory ("..");
		// ".." is resolved against the current local directory, and the stored path is normalized,
		// so it equals the parent.
		assertEquals (localDir.getParent (), client.getLocalDirectory ());
	}
	
	@Test
	public void messagesComeFromTheResourceManager () throws Exception
	{
		LocalizedMessages messages = new LocalizedMessages ("bellano.ftp.resource.ftp");
		// Messages are looked up by key, and the two arguments fill the placeholders in order.
		assertEquals ("Cannot rename a to b.", messages.format ("FTPE-12", "a", "b"));
		FtpClient client = new FtpClient ();
		client.setResourceManager (new LocalizedMessages ("bellano.ftp.test"));
		// After setResourceManager, the not-connected message comes from the test bundle.
		assertFails ("test: no server", client::getStatus);
	}
	
	@Test
	public void debugPrintsTheProtocol () throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream ();
		// Debug output goes to System.out, so it is captured here. The finally block restores the
		// stream so that later tests print normally.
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
		// The log holds both the commands sent and the server's replies.
		assertTrue (log.contains ("230 "));
	}
}
