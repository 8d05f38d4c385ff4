/*
 * Serializable request description passed to TransServer: the action path, form arguments or a raw
 * body, and the session token sent as a header. date and clientOS are fixed when the packet is
 * constructed, and clientOS is "Android " followed by the OS release.
 */
package talvabex.QNK.trans;

import android.os.Build;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

public class RequestPacket implements Serializable
{
	private static final long serialVersionUID = 1L;
    public String action;
    public String responseHtml;
    public Date date = new java.util.Date();
    public HashMap<String,Object> arguments = new HashMap<String,Object>();
    public String sessionId ;//SessionId
    public String clientOS ="Android "+ Build.VERSION.RELEASE;
    public String body ;

    public void addArgument(String key,Object value){
    	// A repeated key replaces the earlier value.
    	arguments.put(key, value);
    }
    public Object getArgument(String key){
    	return arguments.get(key);
    }
    public void clearItem(){
    	arguments.clear();
    }
}
