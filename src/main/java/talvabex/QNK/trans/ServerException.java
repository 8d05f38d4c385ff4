/*
 * Checked exception carrying only a message; TransServer uses it for unexpected HTTP status codes.
 */
package talvabex.QNK.trans;

@SuppressWarnings("serial")
public class ServerException extends Exception
{  
	public ServerException(String ErrDesc)
    {  
        super(ErrDesc);
    }  
}
