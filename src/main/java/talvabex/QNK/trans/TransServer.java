/*
 * Sends requests with the Apache HttpClient and reports outcomes through a ResponseHandler instead
 * of return values. Each call builds a new client with 30-second connect and read timeouts and
 * runs synchronously on the caller's thread. The POST overloads send RequestPacket arguments as a
 * form or the body as text. On success they pass the body and the first x-auth-token response
 * header to the four-argument onReceive, and the GET overload does the same for a full URL.
 * Download streams a file to the handler in slices and honours the handler's stop flag.
 */
package talvabex.QNK.trans;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;

import talvabex.QNK.util.Utility;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class TransServer {
        
	 private String serverAddress;
	 private String charset="UTF-8";
	 /**
	  * 30*1000 ms is 30 seconds, used as the read timeout for both HttpClient and the plain URL
	  * connection.
	  */
	 public static final int SO_TIMEOUT = 30*1000;
	 public static final int CONNECTION_TIMEOUT = 30*1000;
     public String sessionId ="";

     public TransServer(){
    	 
     }
    
    public TransServer(String serverAddr){
    	serverAddress = serverAddr;
    }
   
    public void request(RequestPacket request,ResponseHandler listener){
    	
    	String url ="http://"+serverAddress+request.action;
    	System.out.println("Request("+Thread.currentThread().getId()+"):url="+url);
    	HttpPost httpPost = new HttpPost(url);  
    	
        // The packet's token goes out on every call, as an empty string when sessionId is null.
        httpPost.setHeader("x-auth-token", (request.sessionId!=null? request.sessionId:""));

        java.util.List<NameValuePair> params =new ArrayList<NameValuePair>();
        System.out.println("Request("+Thread.currentThread().getId()+"):"+request.action);
        for (Map.Entry<String, Object> item : request.arguments.entrySet()) {
        	// Every argument value is converted with toString, so a null value throws
        	// NullPointerException, which the catch blocks below do not handle.
        	params.add(new BasicNameValuePair(item.getKey().toString(), item.getValue().toString()));
  			System.out.println(item.getKey()+"="+item.getValue());
		}
        HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters,SO_TIMEOUT);
    	DefaultHttpClient httpClient=new DefaultHttpClient(httpParameters);
    	try {
        	// Non-empty arguments win: they are sent form-encoded and request.body is ignored.
        	// Only with no arguments is a non-empty body sent as text, and with neither the POST
        	// has no entity.
        	if((params.size() >0))
        	{
        		HttpEntity httpEntity;
    			httpEntity = new UrlEncodedFormEntity(params,charset);
    			httpPost.setEntity(httpEntity);
        	}else if((request.body !=null) && (request.body.length() >0)){
    			StringEntity httpEntity = new StringEntity(request.body,charset);
    			httpPost.setEntity(httpEntity);
        	}
			HttpResponse httpResponse = httpClient.execute(httpPost);	
			// Only 200 counts as success; any other status, including other 2xx codes, goes to
			// onError as a ServerException carrying the code.
			if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
			{
	            String responseHTML ="";
	            responseHTML=EntityUtils.toString(httpResponse.getEntity(), charset);
	            String sessionId="";
	            // Only the first x-auth-token header is used, and an empty string is passed when
	            // there is none; this method never updates the sessionId field.
	            if((httpResponse.getHeaders("x-auth-token")!=null)&&(httpResponse.getHeaders("x-auth-token").length>0))
	            {
	            	sessionId = httpResponse.getHeaders("x-auth-token")[0].getValue().toString();
	            }
	            System.out.println("Response("+Thread.currentThread().getId()+"):"+responseHTML);
	            // The four-argument onReceive is an empty default in ResponseHandler, so the
	            // handler must override it to see the response.
	            listener.onReceive(this, request, responseHTML,sessionId);
			}
			else
			{
				 listener.onError(this, request, new ServerException("Server error code:"+httpResponse.getStatusLine().getStatusCode()));
			}

		} catch (UnsupportedEncodingException e) {
			// Encoding errors, protocol errors, timeouts and other I/O failures all reach onError
			// with the original exception.
			Utility.printStackTrace(e);
			listener.onError(this, request, e);
		} catch (ClientProtocolException e) {
			Utility.printStackTrace(e);
			listener.onError(this, request, e);
		} catch (IOException e) {
			Utility.printStackTrace(e);
			listener.onError(this, request, e);
		} finally{
			
		}
    }
    
    /**
     * With requestShake true, request.action is used as a complete URL instead of a path under
     * serverAddress. Unlike the other POST, this one sends JSON Accept and Content-type headers
     * and no x-auth-token, and expects 201 Created.
     */
    public void request(boolean requestShake,RequestPacket request,ResponseHandler listener){
    	
    	String url ="";
    	if( requestShake==false){
    	      url ="http://"+serverAddress+request.action;
    	}else{
    		url =request.action ;
    	}
    	System.out.println("Request("+Thread.currentThread().getId()+"):url="+url);
    	HttpPost httpPost = new HttpPost(url);  
    	httpPost.addHeader("Accept","application/json");//application/json类型
    	httpPost.addHeader("Content-type","application/json");

        java.util.List<NameValuePair> params =new ArrayList<NameValuePair>();
        System.out.println("Request("+Thread.currentThread().getId()+"):"+request.action);
        for (Map.Entry<String, Object> item : request.arguments.entrySet()) {
        	params.add(new BasicNameValuePair(item.getKey().toString(), item.getValue().toString()));
  			System.out.println(item.getKey()+"="+item.getValue());
		}
        HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters,SO_TIMEOUT);
    	DefaultHttpClient httpClient=new DefaultHttpClient(httpParameters);
    	try {
        	if((params.size() >0))
        	{
        		HttpEntity httpEntity;
    			httpEntity = new UrlEncodedFormEntity(params,charset);
    			httpPost.setEntity(httpEntity);
        	}else if((request.body !=null) && (request.body.length() >0)){
    			StringEntity httpEntity = new StringEntity(request.body,charset);
    			httpPost.setEntity(httpEntity);
        	}
			HttpResponse httpResponse = httpClient.execute(httpPost);	
			// Success here is 201 only, so a 200 reply goes to onError.
			if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_CREATED)
			{
				
	            String responseHTML="";
	            responseHTML=EntityUtils.toString(httpResponse.getEntity(), charset);
	            
	           
	            
	            String sessionId="";
	            if((httpResponse.getHeaders("x-auth-token")!=null)&&(httpResponse.getHeaders("x-auth-token").length>0))
	            {
	            	sessionId = httpResponse.getHeaders("x-auth-token")[0].getValue().toString();
	            }
	            
	            System.out.println("Response("+Thread.currentThread().getId()+"):"+responseHTML);
	            listener.onReceive(this, request, responseHTML,sessionId);
			}
			else
			{
				String responseHTML="";
	              responseHTML=EntityUtils.toString(httpResponse.getEntity(), charset);
	              // The error body is stored in request.responseHtml before onError, so the
	              // handler can read the server's message from the packet.
	              request.responseHtml = responseHTML;
				 listener.onError(this, request, new ServerException("Server error code:"+httpResponse.getStatusLine().getStatusCode()));
			}

		} catch (UnsupportedEncodingException e) {
			Utility.printStackTrace(e);
			listener.onError(this, request, e);
		} catch (ClientProtocolException e) {
			Utility.printStackTrace(e);
			listener.onError(this, request, e);
		} catch (IOException e) {
			Utility.printStackTrace(e);
			listener.onError(this, request, e);
		} finally{
			
		}
}
    
    /**
     * Plain GET of a full URL with no token header; the handler receives null as the request in
     * every callback.
     */
    public void request(String url,ResponseHandler listener){
    	HttpGet httpGet = new HttpGet(url);  
    	HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters,SO_TIMEOUT);
    	DefaultHttpClient httpClient=new DefaultHttpClient(httpParameters);
    	try {
        	
			HttpResponse httpResponse = httpClient.execute(httpGet);	
			if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
			{
	            String responseHTML ="";
	            responseHTML=EntityUtils.toString(httpResponse.getEntity(), charset);
	            String sessionId="";
	            if((httpResponse.getHeaders("x-auth-token")!=null)&&(httpResponse.getHeaders("x-auth-token").length>0))
	            {
	            	sessionId = httpResponse.getHeaders("x-auth-token")[0].getValue().toString();
	            }
	            System.out.println("Response("+Thread.currentThread().getId()+"):"+responseHTML);
	            listener.onReceive(this, null, responseHTML,sessionId);
			}
			else
			{
				 listener.onError(this, null, new ServerException("Server error code:"+httpResponse.getStatusLine().getStatusCode()));
			}

		} catch (UnsupportedEncodingException e) {
			Utility.printStackTrace(e);
			listener.onError(this, null, e);
		} catch (ClientProtocolException e) {
			Utility.printStackTrace(e);
			listener.onError(this, null, e);
		} catch (IOException e) {
			Utility.printStackTrace(e);
			listener.onError(this, null, e);
		} finally{
			
		}
    }
    
    /**
     * Streams the resource at urlStr in chunks of up to 8 KB and reports each one through
     * onArriveSlice with the running total. For a 20000-byte file where every read fills the
     * buffer, slices 1 to 3 report 8192, 16384 and 20000 of 20000.
     */
    public void Download(String urlStr,ResponseHandler listener)
    {
    	java.io.InputStream is = null; 
    	 try { 
  		   URL url = new URL(urlStr); 
  		   URLConnection conn = url.openConnection(); 
  		   conn.setConnectTimeout(CONNECTION_TIMEOUT);
  		   conn.setReadTimeout(SO_TIMEOUT);
  		   conn.connect(); 
  		   is = conn.getInputStream(); //获取连接输入流
  		   // This is -1 when the server sends no length, and then the completion check below
  		   // always passes.
  		   int totalSize = conn.getContentLength(); //获取数据的大小，即文件大小
  		   int completedSize=0 ;
  		   int sliceNo=0;
  		   byte[] buf =new byte[8*1024];
  		   while(true)
  		   {
  			   int size =is.read(buf);
  			   if(size<0)
  			   {
  				   break;
  			   }
	  		   // The flag is checked only after a read, so a stop takes effect at the next chunk
	  		   // and the chunk just read is not delivered; onStop then clears the flag.
	  		   if(listener.callStop )
	 		   {
	 			   is.close();
	 			   listener.onStop(this, null);
	 			   return;
	 		   }else if(size!=0)
	 		   {
	 			  // Zero-byte reads skip this block, so sliceNo counts only slices that carry
	 			  // data.
	 			  completedSize=completedSize+size;
	 			  sliceNo++;
	 			  listener.onArriveSlice(this, totalSize, completedSize, sliceNo,buf,size); //调用监听器 
	 		   }
  		   }
  		   
  		   // If the stream ends short of totalSize, no completion callback is made.
  		   if(completedSize>= totalSize)
  		   {
  			// totalSize is boxed to an Integer, so this calls the Object overload of onReceive,
  			// not the JSON-parsing String one.
  			listener.onReceive(this, null, totalSize); //调用监听器 
  		   }
  		   
  		     } catch (MalformedURLException e) { 
  		    	 Utility.printStackTrace(e);
  		    	 listener.onError(this, null, e);
  		      } catch (IOException e) { 
  		    	 Utility.printStackTrace(e);
  		    	 listener.onError(this, null, e);
  		      } finally { 
  		     try { 
  		    	// Closes the stream on every path, including after a stop, where it was already
  		    	// closed once.
  		    	if (is != null) {
  		    		is.close(); //关闭输入流，释放空间
  		    	}
  		     } catch (IOException e) { 
  		    	 Utility.printStackTrace(e);
  		    } 
  		    } 
    }
  
    
    
}
