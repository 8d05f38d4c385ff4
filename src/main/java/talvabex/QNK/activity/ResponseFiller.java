/*
 * Each screen task builds one ResponsePacket, wraps it in a filler and hands the filler to
 * TransServer.request. Whichever callback is made writes into that packet, and the task then
 * returns the same packet to onPostExecute.
 */
package talvabex.QNK.activity;

import android.content.Context;

import cn.dravovia.qnk.R;

import talvabex.QNK.entity.ResponseError;
import talvabex.QNK.trans.RequestPacket;
import talvabex.QNK.trans.ResponseHandler;
import talvabex.QNK.trans.ResponsePacket;
import talvabex.QNK.trans.ServerException;

/**
 * Fills a ResponsePacket as the screens' tasks do: the server or network error for a failure,
 * else the reply and its session, unless the reply is itself a Code/Message error.
 */
class ResponseFiller extends ResponseHandler {
	private final Context context;
	private final ResponsePacket response;

	ResponseFiller(Context context, ResponsePacket response) {
		this.context = context;
		this.response = response;
	}

	@Override
	public void onError(Object source, RequestPacket request, Exception e) {
		response.Error = new ResponseError();
		// Only the exact ServerException class counts as a server error; any other exception,
		// subclasses included, is shown as a network error.
		if (e.getClass().equals(ServerException.class)) {
			response.Error.Code = R.string.error_ServerErr;
		} else {
			response.Error.Code = R.string.error_NetWorkErr;
		}
		response.Error.Message = context.getString(response.Error.Code);
	}

	@Override
	public void onReceive(Object source, RequestPacket request, String responseHtml, String sessionId) {
		response.Error = ResponseError.parseJson(responseHtml);
		// On an error reply ResponseHTML and SessionId stay unset, so callers must check Error
		// before parsing.
		if (response.Error == null) {
			response.ResponseHTML = responseHtml;
			response.SessionId = sessionId;
		}
	}
}
