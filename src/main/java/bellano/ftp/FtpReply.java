/*
 * Pairs an FTP reply type with its text. TYPE_ONE to TYPE_FIVE are the values 1 to 5, and no value
 * is checked. The constructor is package-private, so only bellano.ftp classes can create
 * replies.
 */
package bellano.ftp;

public class FtpReply
{
	public static final int TYPE_ONE 	=	1;
	public static final int TYPE_TWO 	= 	2;
	public static final int TYPE_THREE 	= 	3;
	public static final int TYPE_FOUR 	= 	4;
	public static final int TYPE_FIVE 	= 	5;
	
	private int type;
	private String text;
	
	FtpReply( int type, String text )
	{
		this.type = type;
		this.text = text;
	}
	
	public int getType()
	{
		return type;
	}
	
	public void setType( int type )
	{
		this.type = type;
	}
		
	public String getText()
	{
		return text;
	}
	
	public void setText( String text )
	{
		this.text = text;
	}
}
