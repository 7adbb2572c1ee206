/*
 * Checked exception of every FtpClient operation: an optional message and, where the server
 * answered, the reply that it sent.
 */
package bellano.ftp;

/**
 * FTP exception with the server's reply.
 */
public class FtpException2 extends Exception
{
	private FtpReply reply;
	
	public FtpException2 ()
	{
		super ();
	}
	
	public FtpException2 (String message)
	{
		super (message);
	}
	
	public FtpException2 (String message, FtpReply reply)
	{
		super (message);
		this.reply = reply;
	}
	
	public FtpReply getReply ()
	{
		return reply;
	}
	
}
