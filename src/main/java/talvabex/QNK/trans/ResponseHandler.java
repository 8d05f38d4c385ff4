/*
 * Callback base for TransServer. onError must be implemented, and every other callback is an empty
 * default to override. The String overload of onReceive parses the text as JSON with json-simple
 * and forwards the result to the Object overload. callStop is a cooperative stop flag: Stop sets
 * it, TransServer.Download polls it between reads, and onStop clears it so the handler can be
 * reused.
 */
package talvabex.QNK.trans;

import java.io.IOException;
import java.util.EventListener;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public abstract class ResponseHandler   implements EventListener {
	
	public void onReceive(Object Sender,RequestPacket request,String ResponseHTML){
		 	JSONParser parser = new JSONParser();
	        Object obj = null;
	        try {
	        	// On a parse error obj stays null, so the Object overload is still called, with
	        	// null.
	        	obj = parser.parse(ResponseHTML);
	        }
	        catch(ParseException pe){
	          System.err.println("position: " + pe.getPosition());
	          System.err.println(pe);
	        }
	        onReceive(Sender,request,obj);
	 }
	 public boolean callStop=false;
	public abstract void onError(Object Sender,RequestPacket request,Exception Error);
	public void onReceive(Object Sender,RequestPacket request,Object obj){
		
	}
	public void onReceive(Object Sender,RequestPacket request,String responseHtml,String sessionId){
		
	}
	public void onTimeout(Object Sender,RequestPacket request){
		
	}
	public void onArriveSlice(Object Sender,int Total,int Size,int SliceNo){
		
	}
	public void onArriveSlice(Object Sender,int Total,int Size,int SliceNo,byte[] buf,int len) throws IOException{
		
	}
	public void Stop(){
		callStop=true;
	}
	public void onStop(Object Sender,RequestPacket request){
		callStop=false;
	}

}
