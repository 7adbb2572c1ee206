/*
 * Passes an optional message, or null, to the FtpException2 constructor.
 */
package bellano.ftp;

/**
 * FTP exception.
 */
public class FtpException extends FtpException2
{
	public FtpException ()
	{
		super (null);
	}
	
	public FtpException (String message)
	{
		super (message);
	}
	
}
