/*
 * Tries to create one directory on an FTP server and reports the outcome as an int code instead of
 * throwing. It connects, optionally logs in, then tests for the directory by changing into it,
 * creating it only when that fails. The codes are 1 if the directory exists, 0 if created, and -1
 * to -4 for connect, login, create and other failures. Disconnect errors are ignored on every
 * path.
 */
package bellano.FTPDirCreator;

import bellano.ftp.FtpClient;
import bellano.ftp.FtpException2;

public class FTPDirCreator
{
  public static void main (String [] args)
  {
   // With fewer than four arguments nothing happens, and the returned code is discarded rather
   // than used as an exit status.
   if (args.length >= 4)
   {
    createFtpDir (args [0], 21, args [1], args [2], args [3]);
   }
  }

  public static int createFtpDir (
   String host, int port, String user, String password, String directory)
  {
   try
   {
    FtpClient client = new FtpClient ();

    try
    {
      client.connect (host, port);
    }
    catch (FtpException2 ex)
    {
     return -1;  // Connection error
    }

    try
    {
      // A null user skips login entirely.
      if (user != null)   client.login (user, password);
    }
    catch (FtpException2 ex)
    {
      try
      {
         client.disconnect ();
      }
      catch (FtpException2 ex2)
      {
      }
      return -2;  // Login error
    }

    try
    {
     try
     {
       // Any failure to change directory, not just a missing one, leads to a creation attempt.
       client.changeDirectory (directory);
       try
       {
         client.disconnect ();
       }
       catch (FtpException2 ex)
       {       }
       return 1;  // Directory already exists
     }
     catch (FtpException2 ex)
     {
      // A failure here reaches the outer catch below and yields -3.
      client.makeDirectory (directory);
     }
    }
    catch (FtpException2 ex)
    {
      try
      {
         client.disconnect ();
      }
      catch (FtpException2 ex2)
      {
      }
      return -3;  // Directory creation error
    }

     try
     {
        client.disconnect ();
     }
     catch (FtpException2 ex)
     {
     }
     return 0;  // Directory created
   }
   catch (Exception e)
   {
    // Anything the inner handlers let through ends here, so callers always get a code.
    return -4;  // Unknown error
   }
  }
}
