/*
 * Starts an Apache FtpServer on 127.0.0.1 and a free port before each test, with one user whose
 * home is a temporary folder (server) and with write permission; a second temporary folder
 * serves as the client's local directory. A test may restart it with some replies replaced.
 */
package bellano.ftp;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.message.MessageResourceFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

public abstract class FtpServerTestBase
{
	protected static final String USER = "tester";
	protected static final String PASSWORD = "secret";
	
	@Rule
	public TemporaryFolder temp = new TemporaryFolder ();
	
	protected File serverHome;
	protected File localDir;
	protected int port;
	private FtpServer server;
	
	@Before
	public void startServer () throws Exception
	{
		serverHome = temp.newFolder ("server");
		localDir = temp.newFolder ("local");
		start (null);
	}
	
	/** Restarts the server with the given replies, as lines such as "215.SYST=text". */
	protected void restartServer (String... replies) throws Exception
	{
		stopServer ();
		File messages = temp.newFolder ();
		Files.write (new File (messages, "FtpStatus.gen").toPath (), Arrays.asList (replies));
		start (messages);
	}
	
	private void start (File messages) throws Exception
	{
		port = freePort ();
		
		FtpServerFactory serverFactory = new FtpServerFactory ();
		ListenerFactory listener = new ListenerFactory ();
		listener.setServerAddress ("127.0.0.1");
		listener.setPort (port);
		serverFactory.addListener ("default", listener.createListener ());
		
		UserManager users = new PropertiesUserManagerFactory ().createUserManager ();
		BaseUser user = new BaseUser ();
		user.setName (USER);
		user.setPassword (PASSWORD);
		user.setHomeDirectory (serverHome.getAbsolutePath ());
		user.setAuthorities (List.of (new WritePermission ()));
		users.save (user);
		serverFactory.setUserManager (users);
		MessageResourceFactory replies = new MessageResourceFactory ();
		replies.setCustomMessageDirectory (messages);
		serverFactory.setMessageResource (replies.createMessageResource ());
		
		server = serverFactory.createServer ();
		server.start ();
	}
	
	@After
	public void stopServer ()
	{
		server.stop ();
	}
	
	protected static int freePort () throws Exception
	{
		try (ServerSocket socket = new ServerSocket (0))
		{
			return socket.getLocalPort ();
		}
	}
	
	/** A client logged in as USER, with localDir as its local directory. */
	protected FtpClient loggedIn () throws Exception
	{
		FtpClient client = new FtpClient ();
		client.connect ("127.0.0.1", port);
		client.login (USER, PASSWORD);
		client.changeLocalDirectory (localDir.getAbsolutePath ());
		return client;
	}
}
