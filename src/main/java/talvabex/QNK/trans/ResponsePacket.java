/*
 * Plain holder for an error, a result, a session token and raw response text.
 */
package talvabex.QNK.trans;

import talvabex.QNK.entity.ResponseError;

public class ResponsePacket {
	 public ResponseError  Error=null;
	 public Object Result=null;
	 public String SessionId=null;
	 public String ResponseHTML=null;
}
